/*
 * Fills and clears the fields of MomentsAdapter$MomentViewHolder. The constructor looks up each of
 * the nine views by id inside the source view and casts it to the field's type, and unbind sets
 * every field back to null. The two steps must run in that order, and unbind may run only once per
 * binding object.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class MomentsAdapter$MomentViewHolder_ViewBinding implements Unbinder {
    /**
     * The holder being bound; unbind sets it to null, and that null is how a later unbind call
     * detects that the bindings are already cleared.
     */
    private MomentsAdapter$MomentViewHolder target;

    public MomentsAdapter$MomentViewHolder_ViewBinding(MomentsAdapter$MomentViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view has another type; the
        // quoted field name is part of that error message.
        target.sharedWithTv = Utils.findRequiredViewAsType(source, R.id.shared_with_tv, "field 'sharedWithTv'", TextView.class);
        target.profilePicImage = Utils.findRequiredViewAsType(source, R.id.profile_pic_image, "field 'profilePicImage'", ImageView.class);
        target.usernameTv = Utils.findRequiredViewAsType(source, R.id.username_tv, "field 'usernameTv'", TextView.class);
        target.viewersTv = Utils.findRequiredViewAsType(source, R.id.viewers_tv, "field 'viewersTv'", TextView.class);
        target.heartsTv = Utils.findRequiredViewAsType(source, R.id.hearts_tv, "field 'heartsTv'", TextView.class);
        target.timeAgoTv = Utils.findRequiredViewAsType(source, R.id.time_ago_tv, "field 'timeAgoTv'", TextView.class);
        target.usersLinear = Utils.findRequiredViewAsType(source, R.id.users_linear, "field 'usersLinear'", LinearLayout.class);
        target.liveTv = Utils.findRequiredViewAsType(source, R.id.live_tv, "field 'liveTv'", TextView.class);
        target.joinTv = Utils.findRequiredViewAsType(source, R.id.join_tv, "field 'joinTv'", TextView.class);
    }

    @Override
    public void unbind() {
        MomentsAdapter$MomentViewHolder target = this.target;
        // A second unbind finds target null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropped before the fields are cleared, so this binding keeps no reference to the holder
        // once unbind has started.
        this.target = null;

        target.sharedWithTv = null;
        target.profilePicImage = null;
        target.usernameTv = null;
        target.viewersTv = null;
        target.heartsTv = null;
        target.timeAgoTv = null;
        target.usersLinear = null;
        target.liveTv = null;
        target.joinTv = null;
    }
}
