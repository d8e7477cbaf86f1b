/*
 * Builds a read-only detail view for one moment. It looks the moment up in the local provider by
 * the session id passed in the fragment arguments. It then fills a picture and five text fields
 * from that record and wires a close control that asks the hosting StartScreenActivity to dismiss
 * the fragment.
 */
package com.tallevex.carmen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.LRDateUtils;

/**
 * Shows a finished moment from the "moment_session_id" argument: its picture, tag, host, age,
 * hearts and viewers. Close hands back to StartScreenActivity.
 */
public class MomentDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_moment_detail, container, false);
		// Requires arguments that carry "moment_session_id", and the lookup result is used without
		// a null check, so the moment must be known to the provider before this fragment is shown.
		MomentData moment = LRProviderMomentUtils.getMomentBySessionId(getContext(), getArguments().getString("moment_session_id"));

		GlideApp.with(this).load(CarmenApp.getImageUrl(moment.getMomentPicUrl())).into((ImageView) view.findViewById(R.id.moment_detail_pic_iv));
		((TextView) view.findViewById(R.id.moment_detail_tag_tv)).setText(moment.getMomentTag());
		((TextView) view.findViewById(R.id.moment_detail_host_tv)).setText(String.format(getString(R.string.user_name_text), moment.getHostUsername()));
		((TextView) view.findViewById(R.id.moment_detail_time_tv)).setText(LRDateUtils.getElapsedTimeString(moment.getTimeStamp(), System.currentTimeMillis()));
		((TextView) view.findViewById(R.id.moment_detail_hearts_tv)).setText(moment.getHeartsCount());
		((TextView) view.findViewById(R.id.moment_detail_viewers_tv)).setText(moment.getFinalViewCount());

		view.findViewById(R.id.moment_detail_close_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((StartScreenActivity) getActivity()).dismissMomentDetailFragment();
			}
		});
		return view;
	}
}
