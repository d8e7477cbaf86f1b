/*
 * Fills the seven view fields of a SchoolChannelDialogAdapter.ChannelViewHolder from its row view
 * and clears them again. The constructor looks up each id under the given source view, and
 * Utils.findRequiredViewAsType also checks the view's type; a missing view fails with the quoted
 * field name in the message. unbind may run only once per binding: it nulls the target reference
 * and every field, and a second call throws IllegalStateException.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class SchoolChannelDialogAdapter$ChannelViewHolder_ViewBinding implements Unbinder {
    private SchoolChannelDialogAdapter.ChannelViewHolder target;

    public SchoolChannelDialogAdapter$ChannelViewHolder_ViewBinding(SchoolChannelDialogAdapter.ChannelViewHolder target, View source) {
        this.target = target;
        target.selectedIv = Utils.findRequiredViewAsType(source, R.id.iv_selected, "field 'selectedIv'", ImageView.class);
        target.schoolIv = Utils.findRequiredViewAsType(source, R.id.iv_school, "field 'schoolIv'", ImageView.class);
        target.schoolNameTv = Utils.findRequiredViewAsType(source, R.id.tv_school_name, "field 'schoolNameTv'", TextView.class);
        target.studentCountTv = Utils.findRequiredViewAsType(source, R.id.tv_student_count, "field 'studentCountTv'", TextView.class);
        target.schoolYearTv = Utils.findRequiredViewAsType(source, R.id.tv_school_year, "field 'schoolYearTv'", TextView.class);
        target.separatorView = Utils.findRequiredView(source, R.id.separator_view, "field 'separatorView'");
        target.statusTv = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'statusTv'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local before this.target is reset, so its view fields can
        // still be cleared afterwards.
        SchoolChannelDialogAdapter.ChannelViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.selectedIv = null;
        target.schoolIv = null;
        target.schoolNameTv = null;
        target.studentCountTv = null;
        target.schoolYearTv = null;
        target.separatorView = null;
        target.statusTv = null;
    }
}
