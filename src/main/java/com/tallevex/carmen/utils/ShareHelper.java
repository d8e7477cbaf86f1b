package com.tallevex.carmen.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;

import java.util.Locale;

/**
 * Invitations to join the app, sent through another app: WhatsApp (1), Messenger (2) or SMS (4).
 * The text names the user and the school to find them in.
 */
public class ShareHelper {

    private static ShareHelper instance;

    private final Context context;

    private ShareHelper(Context context) {
        this.context = context;
    }

    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The intent for that channel, or null when no app on the device takes it.
     */
    public Intent createSocialInvitation(int channel, String schoolName, String username) {
        String text = getInvitationText(schoolName, username);
        Intent intent;
        switch (channel) {
            case 1:
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp")
                        .putExtra(Intent.EXTRA_TEXT, text);
                break;
            case 2:
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.orca")
                        .putExtra(Intent.EXTRA_TEXT, text);
                break;
            case 4:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text);
                break;
            default:
                return null;
        }
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /**
     * An SMS to that number with the invitation, naming the user's own school.
     */
    public Intent inviteViaSMSForContact(String number) {
        SchoolData ownSchool = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ownSchool", ""), SchoolData.class);
        String schoolName = ownSchool != null && ownSchool.getSchoolName() != null ? ownSchool.getSchoolName() : "";
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)))
                .putExtra("sms_body", getInvitationText(schoolName, CarmenApp.loadUsername()));
    }

    private String getInvitationText(String schoolName, String username) {
        return String.format(Locale.getDefault(), context.getString(R.string.add_me_on_tallevex_android), schoolName, username);
    }
}
