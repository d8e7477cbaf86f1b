/*
 * onCreate builds a Facebook ShareDialog with a link built from the moment's session id and
 * registers a callback that only logs the outcome. The launching intent is handed back as the
 * result data: RESULT_CANCELED if any setup step throws, otherwise RESULT_OK once the activity
 * resumes. onActivityResult forwards results to the callback manager so the Facebook SDK can route
 * them to that callback.
 */
package com.tallevex.carmen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.utils.Log;

/**
 * Activity that shows the Facebook share dialog for a moment and finishes with a result code.
 */
public class MomentShareActivity extends TalleVexBaseActivity {

    private static final String TAG = MomentShareActivity.class.getSimpleName();
    public static final String REQUEST_CODE_EXTRA = "request_code";
    private CallbackManager callbackManager;
    private ShareDialog postToFbDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_bg_view);
        launchShareIntent();
    }

    private void launchShareIntent() {
        try {
            // Missing extras or invitation data throw here or below, and the catch turns that into
            // RESULT_CANCELED.
            MomentInvitationInfo momentInvitationInfo = getIntent().getExtras().getParcelable("momentInvitationInfo");
            postToFbDialog = new ShareDialog(this);
            // Register the callback manager
            callbackManager = CallbackManager.Factory.create();
            // Register the Facebook callback
            postToFbDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "Facebook Post success");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "Facebook Post error");
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Facebook Post cancel");
                }
            });
            // If no share dialog can show link content, nothing is shown and the activity simply
            // ends on resume.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                String.format(getResources().getString(R.string.moment_fb_share_content_title),
                        momentInvitationInfo.getContact().getUsername());
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(CarmenApp.getMomentShareLinkUrl(momentInvitationInfo.getMomentSessionInfo().getSessionId())))
                        .build();
                postToFbDialog.show(linkContent);
            }
        } catch (Exception ex) {
            // Any exception during setup ends the activity; calling finish in onCreate means
            // onResume never runs, so RESULT_OK is not set afterwards.
            finishWithResultCode(Activity.RESULT_CANCELED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns RESULT_OK as soon as the activity resumes
        finishWithResultCode(Activity.RESULT_OK);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void finishWithResultCode(int resultCode) {
        // Returns the launching intent as result data, so the caller gets its own extras back.
        setResult(resultCode, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Facebook SDK, which calls the registered share callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
