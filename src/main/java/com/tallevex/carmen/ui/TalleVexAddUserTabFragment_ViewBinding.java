/*
 * Connects TalleVexAddUserTabFragment's annotated fields to views in an inflated layout, routes
 * clicks to its handlers, and undoes both in unbind. The constructor looks up each view by id and
 * fails with a message naming the field if the view is missing or of the wrong type. The three
 * clickable views are kept in fields so that unbind can detach their listeners. unbind nulls every
 * view field on the fragment and may run only once.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class TalleVexAddUserTabFragment_ViewBinding implements Unbinder {
    private TalleVexAddUserTabFragment target;

    /**
     * These clickable views are kept so that unbind can remove their listeners.
     */
    private View view7f09068e;
    private View view7f09068c;
    private View view7f090057;

    @UiThread
    public TalleVexAddUserTabFragment_ViewBinding(final TalleVexAddUserTabFragment target, View source) {
        this.target = target;

        View view;
        // One lookup serves both the field and the click handler, so a missing view fails with a
        // message naming both.
        view = Utils.findRequiredView(source, R.id.clear_search_text_button, "field 'clearSearchTextButton' and method 'onClearButtonClicked'");
        target.clearSearchTextButton = Utils.castView(view, R.id.clear_search_text_button, "field 'clearSearchTextButton'", ImageView.class);
        view7f09068e = view;
        // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap does not
        // run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClearButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.username_find_button, "field 'usernameFindButton' and method 'onFindUserButtonClicked'");
        target.usernameFindButton = Utils.castView(view, R.id.username_find_button, "field 'usernameFindButton'", TextView.class);
        view7f09068c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFindUserButtonClicked();
            }
        });
        // Views without click handlers are looked up and cast in a single call.
        target.usernameSearchInput = Utils.findRequiredViewAsType(source, R.id.username_search_input, "field 'usernameSearchInput'", EditText.class);
        target.usernameResultViewLayout = Utils.findRequiredViewAsType(source, R.id.username_result_view_layout, "field 'usernameResultViewLayout'", RelativeLayout.class);
        target.topLayout = Utils.findRequiredViewAsType(source, R.id.titleLayout, "field 'topLayout'", ConstraintLayout.class);
        target.usernameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameView'", TextView.class);
        target.userSubnameView = Utils.findRequiredViewAsType(source, R.id.user_msisdn, "field 'userSubnameView'", TextView.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.add_request_button, "field 'addRequestButton' and method 'onAddLRUserRequestBtnClick'");
        target.addRequestButton = Utils.castView(view, R.id.add_request_button, "field 'addRequestButton'", TextView.class);
        view7f090057 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddLRUserRequestBtnClick();
            }
        });
        target.requestedImageView = Utils.findRequiredViewAsType(source, R.id.requested_image_view, "field 'requestedImageView'", TextView.class);
    }

    @Override
    public void unbind() {
        TalleVexAddUserTabFragment target = this.target;
        // A second call throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.clearSearchTextButton = null;
        target.usernameFindButton = null;
        target.usernameSearchInput = null;
        target.usernameResultViewLayout = null;
        target.topLayout = null;
        target.usernameView = null;
        target.userSubnameView = null;
        target.avatarView = null;
        target.addRequestButton = null;
        target.requestedImageView = null;

        // Removing the listeners stops the views from holding handlers that reference the
        // fragment.
        view7f09068e.setOnClickListener(null);
        view7f09068e = null;
        view7f09068c.setOnClickListener(null);
        view7f09068c = null;
        view7f090057.setOnClickListener(null);
        view7f090057 = null;
    }
}
