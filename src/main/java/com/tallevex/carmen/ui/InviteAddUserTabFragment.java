/*
 * Reads the user's own school from the default shared preferences, where it is stored as Gson JSON
 * under "ownSchool", and asks ShareHelper for one invite intent per channel with that school name
 * and the saved username. Each button that gets an intent logs the send to Localytics with its
 * method label, then starts that intent.
 */
package com.tallevex.carmen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.utils.ShareHelper;

/**
 * Add-friends tab that invites people to the app through WhatsApp, Messenger or SMS. A channel
 * whose share intent is null hides its button.
 */
public class InviteAddUserTabFragment extends Fragment {

    public static InviteAddUserTabFragment newInstance() {
        return new InviteAddUserTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_add_user_tab, container, false);

        // With no stored school the preference text is empty and the parse gives no object, so the
        // null checks fall back to an empty school name, which still fills the invitation text.
        SchoolData schoolData = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("ownSchool", ""), SchoolData.class);
        String schoolName = schoolData != null && schoolData.getSchoolName() != null ? schoolData.getSchoolName() : "";

        // The channel numbers follow ShareHelper.createSocialInvitation: 1 is WhatsApp, 2
        // Messenger, 4 SMS. The string argument is only the label sent to analytics.
        showInviteButton(rootView.findViewById(R.id.invite_whatsapp_tv), 1, "WhatsApp", schoolName);
        showInviteButton(rootView.findViewById(R.id.invite_messenger_tv), 2, "facebook", schoolName);
        showInviteButton(rootView.findViewById(R.id.invite_sms_tv), 4, "SMS", schoolName);
        return rootView;
    }

    private void showInviteButton(View button, int channel, final String method, String schoolName) {
        final Intent intent = ShareHelper.getInstance(getContext()).createSocialInvitation(channel, schoolName,
                CarmenApp.loadUsername());
        // The intent is resolved once, while the view is built, so an app installed later shows
        // its button only after the view is created again.
        if (intent != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalleVexLocalytics.getInstance().inviteFriendSent(method, "Add friends invite tab");
                    startActivity(intent);
                }
            });
        } else {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        }
    }
}
