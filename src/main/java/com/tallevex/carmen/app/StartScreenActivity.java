/*
 * Hosts the main screen: it swaps fragments in the root container, binds to BackendService to get
 * the StateManager that reports server readiness and moment invitations, runs in-app heart
 * purchases through IabHelper, and walks the user through camera, microphone and contacts
 * permissions. Work flows in three ways: EventBus events arrive in the onEventMainThread handlers
 * while the activity is between onStart and onStop, results of launched activities come back by
 * request code in onActivityResult, and fragments call the listener methods. mStateManager is null
 * until the service connects, and mHelper is null after onDestroy. The invitation check runs at
 * most once per start, guarded by isCheckedForInvitation.
 */
package com.tallevex.carmen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.cache.SimpleImageLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ApplicationState;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentSetupInfo;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentInvitationNotificationManagerEvent;
import com.tallevex.carmen.events.ProfileInputFragmentActivityEvent;
import com.tallevex.carmen.events.ShopFragmentEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.events.StartScreenFragmentEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.iap.ShopFragment;
import com.tallevex.carmen.iap.ShopUtils;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.iap.utils.Inventory;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.AddSchoolRequestJob;
import com.tallevex.carmen.jobs.BuyHeartsJob;
import com.tallevex.carmen.jobs.CleanMomentImageJob;
import com.tallevex.carmen.jobs.CleanOutdatedMomentsJob;
import com.tallevex.carmen.jobs.GetBlockedUsersListRequestJob;
import com.tallevex.carmen.jobs.GetSoundListJob;
import com.tallevex.carmen.jobs.LoginJob;
import com.tallevex.carmen.jobs.UpdateAccountJob;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.ui.ChooseGradeFragment;
import com.tallevex.carmen.ui.CoachMarksSingleton;
import com.tallevex.carmen.ui.FollowChannelUserSuggestionFragment;
import com.tallevex.carmen.ui.GroupsAndContactsFragment;
import com.tallevex.carmen.ui.MomentDetailFragment;
import com.tallevex.carmen.ui.MomentsFragment;
import com.tallevex.carmen.ui.OwnSchoolFragment;
import com.tallevex.carmen.ui.PlayerFragment;
import com.tallevex.carmen.ui.ProfileAvatarFragment;
import com.tallevex.carmen.ui.ProfileFragment;
import com.tallevex.carmen.ui.RankedSchoolsFragment;
import com.tallevex.carmen.ui.ReceivedFriendRequestsFragment;
import com.tallevex.carmen.ui.RequestSchoolFragment;
import com.tallevex.carmen.ui.SchoolsFragment;
import com.tallevex.carmen.ui.StartScreenFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.async.AsyncFuture;
import com.tallevex.carmen.utils.async.AsyncFutures;
import com.tallevex.carmen.utils.async.SettableAsyncFuture;
import com.tallevex.carmen.utils.media.TalleVexMedia;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import io.github.rockerhieu.emojiconize.Emojiconize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The implemented interfaces let the start screen, the shop hearts list, the React Native view,
 * the moments, schools, school request and grade fragments call back into this activity, so most
 * navigation in the app passes through the methods below.
 */
public class StartScreenActivity extends TalleVexBaseActivity
        implements StartScreenFragment.OnGetFromTagInputClickListener, ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        DefaultHardwareBackBtnHandler,
        MomentsFragment.MomentsFragmentInteraction,
        SchoolsFragment.OnFragmentInteractionListener,
        RequestSchoolFragment.OnSchoolRequestInteractionListener,
        ChooseGradeFragment.OnGradeFragmentInteractionListener

{

    /**
     * Tags given to fragment transactions; findFragmentByTag can only find a fragment again under
     * the exact string it was added with, so lookups must use these constants rather than retyped
     * literals.
     */
    public static final String START_SCREEN_FRAGMENT = "start_screen_fragment";
    public static final String PROFILE_INPUT_FRAGMENT = "profile_input_fragment";
    public static final String CHANNEL_MOMENTS_FRAGMENT = "channel_moments_fragment";
    public static final String MOMENT_DETAIL_FRAGMENT = "moment_detail_fragment";
    public static final String SHOP_FRAGMENT = "shop_fragment";
    public static final String RECEIVED_FRIEND_REQUESTS_FRAGMENT = "received_friend_requests_fragment";

    public static final java.lang.String RECORDED_VIDEOS_PREVIEW_FRAGMENT = "recorded_videos_preview_fragment";
    public static final String SCHOOL_MEMBERS_FRAGMENT = "school_members_fragment";

    /**
     * Used both as the log tag and as the flow name and event label sent to the analytics wrapper,
     * so renaming the class changes the reported screen name.
     */
    private static final String TAG = StartScreenActivity.class.getSimpleName();
    public static final String FOLLOW_CHANNELS_USERS_SUGGESTIONS_FRAGMENT = "follow_channels_users_suggestions_fragment";
    /**
     * The fragment manager stores the string value, not the constant's name, so the ranked schools
     * fragment is findable only under this value.
     */
    public static final String RANKED_SCHOOL_FRAGMENT = "school_benefits_fragment";
    public static final String SCHOOL_MOMENTS_FRAGMENT = "school_moments_fragment";

    // Runnable to open camera preview, cancelled in onPause
    private Runnable openCameraPreviewRunnable = null;

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; before the bind
     * completes it is null, which is why most callers test it before use.
     */
    private StateManager mStateManager;

    // onScreenMomentInvitationInfo is kept as long as momentInvitationDialog is shown to the user
    private MomentInvitationInfo onScreenMomentInvitationInfo;

    /**
     * Built once in onCreate and shared by the channel and the group invitation dialogs, each of
     * which rebinds its texts and button listeners before showing it.
     */
    private Dialog channelMomentInvitationDialog;
    /**
     * Also built once in onCreate; showMomentInvitationDialog refills its views and replaces its
     * listeners on every invitation.
     */
    private Dialog momentInvitationDialog = null;
    /**
     * Shown only by showIncompatibleClientView; the connecting and connection-error views hide it.
     */
    private TypefacedButton updateButton;
    private ProgressBar connectionProgressBar;

    private TypefacedTextView connectionErrorText;
    private TypefacedTextView connectionErrorTitle;
    /**
     * Full-screen overlay shared by the connecting, connection-error and incompatible-client
     * states; onCreate makes it swallow every touch while visible.
     */
    private LinearLayout errorConnectionViewLayout;
    /**
     * Created in onCreate, set to true by checkForMomentInvitations and reset to false in onStop,
     * so the invitation check runs again after each return to the foreground but not twice in one
     * visit.
     */
    private AtomicBoolean isCheckedForInvitation;
    /**
     * Starts as NORMAL; goLive stores the requested type here before asking for permissions so
     * that the permission callbacks can retry with the same type, and dismissStartScreenFragment
     * resets it to NORMAL.
     */
    private MomentActivity.TypeOfMoment typeOfMoment;
    /**
     * Invitee passed to goLive; reread by the permission callbacks and by getInvitedUsername.
     */
    private String goLiveWithUsername;
    /**
     * Lets the merging overlay survive the single onResume that follows the result which showed
     * it; see onResume.
     */
    private boolean isMergingMoment = false;
    /**
     * Null until the first successful inventory query, then refreshed by each query; passed as it
     * stands to ShopFragment.
     */
    private ArrayList<SkuDetails> skuHeartsList;
    /**
     * Loading card shown while a moment is being prepared or joined; onResume hides it again.
     */
    private ConstraintLayout startingMomentLayout;
    /**
     * Created and set up in onCreate, disposed and set to null in onDestroy; the inventory
     * listener returns early once it is null.
     */
    private IabHelper mHelper;
    /**
     * Built by onAddSchoolDataInput, completed with grade and letter by onGradeSelected, then sent
     * by the job queued when the SMS activity (request 758) returns.
     */
    private SchoolData requestedSchool;
    /**
     * Image loader from the Volley singleton whose cache is flushed in onDestroy.
     */
    private SimpleImageLoader mImageLoader;
    /**
     * Taken from the application in onCreate; the React instance manager is told about resume,
     * pause and destroy from the matching lifecycle methods.
     */
    private ReactNativeHost reactNativeHost;

    /**
     * Called by the start screen fragment with tag input; for non-null data it looks the fragment
     * up by START_SCREEN_FRAGMENT and shows its coach marks, so that fragment must be added under
     * that tag when this runs.
     */
    @Override
    public void getFromTagInput(String data) {
        Log.d("data", data);
        if (null != data) {
            StartScreenFragment fragment = (StartScreenFragment) getSupportFragmentManager().findFragmentByTag(START_SCREEN_FRAGMENT);
            fragment.showCoachMarks();
        }
    }

    public void requestForMissingTag() {
    }

    /**
     * Launches the billing purchase flow for the tapped product; the result comes back to the
     * listener built here after onActivityResult hands the activity result to mHelper first.
     */
    @Override
    public void onPurchaseHeartsTapped(SkuDetails mSkuDetails) {
        Log.d(TAG, "onPurchaseHeartsTapped");
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);
                    // Every failure posts PURCHASE_END so ShopFragment subscribers learn the flow
                    // ended, whatever the cause.
                    EventBus.getDefault().post(new ShopFragmentEvent(LREventType.PURCHASE_END, null));
                    // For response code 7 the inventory is queried again, so
                    // mQueryInventoryListener can pick up the purchase that is still unconsumed;
                    // with no helper left the screen is simply backed out of.
                    if (result.getResponse() == 7) {
                        if (mHelper != null) {
                            List<String> skuList = ShopUtils.getAllSkusList();
                            mHelper.queryInventoryAsync(true, skuList, mQueryInventoryListener);
                        } else {
                            onBackPressed();
                        }
                    }
                    return;
                } else if (info != null && ShopUtils.verifyDeveloperPayload(info)) {
                    Log.d(TAG, "Purchase OK");
                    FirebaseUser firebaseUser = CarmenApp.getFirebaseUser();
                    if (firebaseUser != null) {
                        // The token is force refreshed, and the BuyHeartsJob is queued only from
                        // the success callback; when the token fetch fails, the failure is only
                        // logged and no job is queued.
                        Task<GetTokenResult> userTokenTask = firebaseUser.getIdToken(true); //FORCE REFRESH TOKEN GET
                        userTokenTask.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult getTokenResult) {
                                String idToken = getTokenResult.getToken();
                                Log.d(TAG, "firebase user token -> onSuccess -> " + idToken);
                                CarmenApp.getInstance().getJobManager().addJob(new BuyHeartsJob(info, idToken));
                            }
                        });
                        userTokenTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "firebase user token -> onFailure -> ");
                            }
                        });
                    } else {
                        // Without a signed-in user the job still runs, with an empty token string.
                        CarmenApp.getInstance().getJobManager().addJob(new BuyHeartsJob(info, ""));
                    }
                } else {
                    Log.d(TAG, "Error verifying purchase");
                    return;
                }
            }
        };
        // A tap while another billing operation is in progress is ignored; the purchase flow
        // starts only when the helper reports no async work.
        if (!mHelper.isAsyncInProgress()) {
            // 12345 is the request code the helper later recognizes in handleActivityResult, and
            // the literal payload is what the verification step in ShopUtils receives back with
            // the purchase.
            mHelper.launchPurchaseFlow(this, mSkuDetails.getSku(), 12345, mPurchaseFinishedListener, "payload");
        }
    }

    public void onPurchaseNonConsumableTapped(SkuDetails mSkuDetails) {

    }

    /**
     * React Native calls this when its JavaScript side leaves the back press unhandled; it goes
     * straight to the framework's back handling.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        Log.d(TAG, "invokeDefaultOnBackPressed");
        super.onBackPressed();
    }

    /**
     * Opens the ranked schools list for the given network abbreviations; the user lookup before it
     * has no effect on the navigation.
     */
    @Override
    public void onTopRankingTapped(ArrayList<String> networkAbbreviations) {
        CarmenApp.getFirebaseUser();
        showRankedSchoolFragment(networkAbbreviations);
    }

    @Override
    public void onOwnSchoolTapped(String schoolNetwork) {
        showOwnSchoolFragment(schoolNetwork);
    }

    public void onShowFriendsTapped() {
        startAddUserFragmentActivity(false, false);
    }

    /**
     * Slides the schools list in from the right, with matching pop animations, and adds it to the
     * back stack so Back restores the previous content of the root container.
     */
    @Override
    public void onShowSchoolsTapped() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.infromright,
                R.anim.outtoleft, R.anim.infromleft,
                R.anim.outtoright);
        fragmentTransaction.replace(R.id.root_container, SchoolsFragment.Companion.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The "profile_fragment" tag is the one showFriendRequestBadge and hideFriendRequestBadge look
     * for when updating the profile badge.
     */
    @Override
    public void onShowProfileTapped() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);
        fragmentTransaction.replace(R.id.root_container, ProfileFragment.create(), "profile_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Fetches a sound's cover art on a background thread and saves it as a PNG in app-private
     * storage, named after the sound, for example "rain" becomes "rain.png".
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private String soundFileName;

        public DownloadImageTask() {
        }

        protected Bitmap doInBackground(String... urlFileName) {
            // The name is kept in a field because onPostExecute needs it to build the file name;
            // AsyncTask makes the value written here visible on the main thread.
            soundFileName = urlFileName[0];
            Bitmap soundCoverArt = null;
            try {
                Log.d(TAG, "Sound image file URL" + CarmenApp.getSoundImageFileUrl(soundFileName));
                InputStream in = new java.net.URL(CarmenApp.getSoundImageFileUrl(soundFileName)).openStream();
                soundCoverArt = BitmapFactory.decodeStream(in);
                // Any failure, including a stream that does not decode to a bitmap, lands in the
                // catch and ends with null returned.
                Log.d(TAG, "Sound image file size " + soundCoverArt.getByteCount());

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return soundCoverArt;
        }

        /**
         * Runs on the main thread; a null result is only logged, so no file is written for that
         * sound.
         */
        protected void onPostExecute(Bitmap result) {
            try {
                if (result != null) {
                    Bitmap bitmap;
                    FileOutputStream fos;
                    fos = openFileOutput(soundFileName + ".png", MODE_PRIVATE);
                    bitmap = result;
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    // The bitmap is recycled once written because nothing else holds it.
                    bitmap.recycle();
                } else {
                    Log.d(TAG, "Sound image file is NULL");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Holds the activity only through a WeakReference, so messages still queued after the activity
     * is destroyed do not keep it in memory; the delayed join runnables in onActivityResult are
     * also posted through this handler.
     */
    private static class StartScreenHandler extends Handler {
        WeakReference<StartScreenActivity> mActivity;

        StartScreenHandler(StartScreenActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be gone, in which case get returns null; no message handled
            // here uses it.
            StartScreenActivity activity = mActivity.get();
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "btn handling");
                default:
                    break;
            }
        }
    }

    public StateManager getmStateManager() {
        return mStateManager;
    }

    /**
     * The binder gives the StateManager; when the server is ready the screen catches up at once
     * (invitation check, contact sync, sound list job), otherwise the connecting view is shown and
     * a login is triggered, whose outcome later arrives as events.
     */
    private ServiceConnection backendServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mStateManager = ((BackendService.BackendServiceBinder) service).getStateManager();

            if (mStateManager != null) {
                Log.d(TAG, "Backend service started");
                if (mStateManager.isServerReady()) {
                    Log.d(TAG, "Contacts not updated, Syncing with server");
                    // onResume may already have run the check if the service connected earlier, so
                    // the flag prevents a second pass in the same visit.
                    if (!isCheckedForInvitation.get()) {
                        checkForMomentInvitations();
                    }
                    syncContacts();
                    // GetSoundListJob leads to SOUND_FILE_DOWNLOAD_FINISHED, which starts the
                    // per-sound image and media downloads in onEventMainThread.
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new GetSoundListJob());
                } else {
                    showConnectingView(getResources().getString(R.string.service_unavailable_server_lost));
                    mStateManager.triggerLogin();
                }
            }
        }

        // Called when the service process goes away unexpectedly; later callers see null and skip
        // their StateManager work.
        public void onServiceDisconnected(ComponentName className) {
            mStateManager = null;
            Log.d(TAG, "StateManager service disconnected");
        }
    };

    /**
     * Created during construction with this activity, before onCreate runs, and returned by
     * getHandler.
     */
    private final StartScreenHandler handler = new StartScreenHandler(this);

    /**
     * Both events are sticky, so a subscriber that registers after they were posted still receives
     * the latest of each type.
     */
    private void syncContacts() {
        EventBus.getDefault().postSticky(new ContactsFragmentEvent(LREventType.CONTACTS_SYNC_STARTED, null));
        EventBus.getDefault().postSticky(new StateManagerEvent(LREventType.CONTACTS_SYNC_TRIGGERED_MANUALLY, null));
    }

    public boolean hasReadContactsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestContactsPermission() {
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        // 102 is the request code that onRequestPermissionsResult matches to sync contacts after a
        // grant.
        ActivityCompat.requestPermissions(this, permissions, 102);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMicrophonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissions, MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION);
    }

    private void requestMicrophonePermission() {
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        ActivityCompat.requestPermissions(this, permissions, MomentActivity.REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION);
    }

    /**
     * ActivityCompat answers false on platforms without runtime permissions, so on those the
     * callers fall through to the request-or-settings branch.
     */
    @TargetApi(23)
    private boolean canShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Opens this app's system details page, the only place a permission can be turned back on once
     * the system stops showing its prompt.
     */
    private void launchAppSettingsActivityForPermissions() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Camera and microphone grants continue the goLive flow; a camera grant checks the microphone
     * next, so the user is walked through both before the moment can start. A denial, or an
     * unknown request code, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MomentActivity.REQUEST_CODE_CAMERA_ACCESS_PERMISSION:
                Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION Granted");
                    if (!hasMicrophonePermission()) {
                        // When a rationale is due, an explanation dialog precedes the system
                        // prompt, and its button then requests the permission.
                        if (canShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            showDialog("microphone", false);
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            // With no rationale due, the first pass requests the permission and
                            // records the flag; any later pass, the flag already set, opens the
                            // dialog that sends the user to settings instead.
                            boolean doNotShowMicDialog = prefs.getBoolean("doNotAskMicPermission", false);

                            if (!doNotShowMicDialog) {
                                prefsEditor.putBoolean("doNotAskMicPermission", true).apply();
                                requestMicrophonePermission();
                            } else {
                                showDialog("microphone", true);
                            }
                        }
                    } else {

                        // showStartScreenFragment reruns goLive with the saved type and invitee,
                        // 500 ms after the grant, on a new main-thread Handler.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showStartScreenFragment(typeOfMoment, goLiveWithUsername);
                            }
                        }, 500);
                    }
                }
                break;
            // Read contacts granted: sync at once, using the same sticky events as the backend
            // connection path.
            case 102:
                Log.d(TAG, "REQUEST_CODE_READ_CONTACTS_PERMISSION");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "REQUEST_CODE_READ_CONTACTS_PERMISSION Granted");

                    syncContacts();
                }
                break;
            case MomentActivity.REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A microphone grant means camera was already checked first, so the saved
                    // goLive request is retried after the same 500 ms delay.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showStartScreenFragment(typeOfMoment, goLiveWithUsername);
                        }
                    }, 500);
                }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Runs before super.onCreate and setContentView so its hook is in place before any view of
        // this activity is inflated.
        Emojiconize.activity(this).go();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The moments list is the base content of the root container; it is not on the back stack,
        // so Back from it leaves the activity.
        fragmentTransaction.replace(R.id.root_container, MomentsFragment.create(), "moments_fragment");
        fragmentTransaction.commit();

        // On Android M and up the status bar is made opaque and colored, and all system UI
        // visibility flags are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.greenBlue));

            getWindow().getDecorView().setSystemUiVisibility(0);
        }

        reactNativeHost = ((CarmenApp) getApplication()).getReactNativeHost();
        // Only when the config override is set, an overlay-permission settings screen is opened on
        // M and up; its return is checked under request code 757 in onActivityResult.
        if (CarmenApp.getConfig().phoneNumberVerificationOverride) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 757);
                }
            }
        }

        AtomicBoolean isConnected = new AtomicBoolean(false);
        isCheckedForInvitation = new AtomicBoolean(false);

        typeOfMoment = MomentActivity.TypeOfMoment.NORMAL;
        errorConnectionViewLayout = (LinearLayout) findViewById(R.id.error_connection_view_layout);

        // The loading card starts hidden; its profile image is loaded now so it is ready when
        // showStartingMomentView reveals the card.
        startingMomentLayout = (ConstraintLayout) findViewById(R.id.preview_loading_moment_screen);
        startingMomentLayout.setVisibility(View.GONE);
        ImageView profileImageView = ((ImageView) startingMomentLayout.findViewById(R.id.profilePictureView));

        // The app-open counter becomes the Glide signature for the remote picture, so its cache
        // entry changes whenever the counter changes; a counter of 5 gives the key "5".
        String numberAppOpened = Integer.toString(PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).getInt("numberAppOpen", 0));
        final File file = new File(getFilesDir(), "LR_Profile.jpg");
        // A local profile file is loaded with no disk cache and a signature of the current time,
        // so each load reads the file afresh instead of a cached copy.
        if (file.exists()) {
            GlideApp.with(this).load(file).placeholder(R.drawable.icon_profile_default).error(R.drawable.icon_profile_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                    .apply(RequestOptions.circleCropTransform()).into(profileImageView);
        } else
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(CarmenApp.loadUsername())).apply(RequestOptions.circleCropTransform())
                    .signature(new ObjectKey(numberAppOpened)).error(R.drawable.icon_profile_default).into(profileImageView);

        connectionErrorTitle = (TypefacedTextView) errorConnectionViewLayout.findViewById(R.id.error_connection_title_view);
        connectionErrorText = (TypefacedTextView) errorConnectionViewLayout.findViewById(R.id.error_connection_text_view);
        updateButton = (TypefacedButton) errorConnectionViewLayout.findViewById(R.id.update_app_button);
        connectionProgressBar = (ProgressBar) errorConnectionViewLayout.findViewById(R.id.progress_bar_connection);

        // Sends the user to the app's store page through an ACTION_VIEW intent; the button is only
        // visible on the incompatible-client view.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent playstoreIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tallevex.carmen"));
                startActivity(playstoreIntent);
            }
        });

        // Returning true consumes every touch, so nothing under the error overlay can be pressed
        // while it is visible.
        errorConnectionViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

        // Both invitation dialogs are created once here, with no title bar and cancelable by Back;
        // the show methods only refill them.
        channelMomentInvitationDialog = new Dialog(this);
        channelMomentInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        channelMomentInvitationDialog.setContentView(R.layout.channel_moment_invitation_dialog);
        channelMomentInvitationDialog.setCancelable(true);

        momentInvitationDialog = new Dialog(this);
        momentInvitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        momentInvitationDialog.setContentView(R.layout.new_moment_invitation_dialog);
        momentInvitationDialog.setCancelable(true);

        //init with application context
        CoachMarksSingleton coachMarksSingleton = CoachMarksSingleton.getInstance(CarmenApp.getContext());
        HashMap<String, Boolean> coachList = new HashMap<>();

        Log.d(TAG, "running test without stubbed phoneNumber");
        // The service is started as well as bound, so it keeps running after onDestroy unbinds;
        // BIND_AUTO_CREATE creates it if needed, and onServiceConnected follows asynchronously.
        Intent backgroundServiceIntent = new Intent(this, BackendService.class);
        startService(backgroundServiceIntent);
        bindService(backgroundServiceIntent, backendServiceConnection, BIND_AUTO_CREATE);
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Queued in the background on every creation of the activity.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new UpdateAccountJob("", false));

        // A "startAndInvite" extra starts a direct-invite moment with the username it carries, 500
        // ms after creation, through the usual permission checks in goLive.
        if (getIntent().hasExtra("startAndInvite")) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    goLive(MomentActivity.TypeOfMoment.DIRECT_INVITE, getIntent().getExtras().getString("startAndInvite"));
                }
            }, 500);
        }

        // The literal is turned into the billing key by ShopUtils.decryptKey, and the result is
        // what IabHelper is constructed with.
        String k = "2yGTufR3JFmyKo18T4JMb8ombFJW6aJg93f4M2eNJwDZ+VEg+NqIlWDtovRfMUqmtn5cnT42tYsgBzZ+FwAzu2CypiiubScntQY9URlMDZ65hx8BKIk7toL7i3Tir+3qglTDjWERNmrMhFN67g+h+uSQuH5Ov8j7TOlZjRpU/+IGJoxx2+pk/oNK6zSvHQzHdUQm+3eZRIIqQVv6Y9yA1EhhBefEcEsoVvIc+qy1uBgY+Cr/pxm50AaX+lsbiKBab4YU6YGB0ps4pG63r7YKfpoNrKYhYbRjFi8TMYM9C6/Sp4Lzn7w6sSeWxqx9MrVgPxQr6lXcdqvIxxxQk6iF3M+wU6rIxj6rUnjo31grVNZAUe0ygbl2G8MSTVlFhtTE5OEMPOOrRVNnFCZBlRdzT1IrY2O7E6Jtb+unoX5H3gElQ13vH9RRjcmSsPBlI1+uRGEsrmnLwLfIVpqVycyX7adtMrrJf8lgS4eTcn6S46sy7tEZOwde4kylkTcbliwOSa/f2LwvkXC/edNd/jW3sw==";
        k = ShopUtils.decryptKey(k);
        Log.d("encrypted_key", k);

        mHelper = new IabHelper(this, k);

        // Setup is asynchronous; on success the inventory, with product details, is queried for
        // every SKU from ShopUtils, and on failure nothing is queried, so skuHeartsList stays
        // null.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }
                if (mHelper != null) {
                    List<String> skuList = ShopUtils.getAllSkusList();
                    mHelper.queryInventoryAsync(true, skuList, mQueryInventoryListener);
                }
            }
        });

        // A school request left pending in preferences shows its banner again on creation;
        // cancelSchoolRequest or ADD_SCHOOL_REQUEST_RESPONSE clears the flag.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean pending = preferences.getBoolean("school_request_pending_unlock", false);
        if (pending) {
            // The stored school type defaults to 1 and is mapped to a group by
            // SchoolData.getSchoolGroup to pick the banner icon.
            int schoolType = preferences.getInt("school_request_type", 1);
            SchoolData.SchoolGroup schoolGroup = SchoolData.getSchoolGroup(schoolType);
            ((TextView) findViewById(R.id.add_school_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSchoolRequest();
                }
            });
            View.OnClickListener mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSchoolRequest();
                }
            };
            ((TextView) findViewById(R.id.delete_school_request)).setOnClickListener(mOnClickListener);
            ((TextView) findViewById(R.id.delete_school_request_text)).setOnClickListener(mOnClickListener);

            ImageView uploading_school_icon = (ImageView) findViewById(R.id.uploading_school_icon);

            // HIGH gets the high school icon, the three college and university groups share one
            // icon, and every other group falls to the elementary icon.
            switch (schoolGroup) {
                default:
                    uploading_school_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_school_elementary));
                    break;
                case HIGH:
                    uploading_school_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_school_high));
                    break;
                case COLLEGE:
                case UNIVERSITY:
                case COLLEGE_AND_UNIVERSITY:
                    uploading_school_icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_school_university));
                    break;
            }

            View view = findViewById(R.id.add_school_container);
            view.setVisibility(View.VISIBLE);
            // Passing null still makes the container clickable, so taps on its empty area are
            // consumed instead of reaching the views under it.
            view.setOnClickListener(null);
        }
    }

    /**
     * Hides the banner and replaces the root content with the request form, without a back stack
     * entry.
     */
    private void startSchoolRequest() {
        Log.d(TAG, "START SCHOOL REQUEST");
        findViewById(R.id.add_school_container).setVisibility(View.GONE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.root_container, RequestSchoolFragment.newInstance(), "request_school_fragment");
        fragmentTransaction.commit();
    }

    /**
     * Starts a fresh SchoolData from the form, replacing any earlier request, and moves on to
     * grade selection.
     */
    @Override
    public void onAddSchoolDataInput(String school, String city, String state, String description) {
        Log.d(TAG, "onAddSchoolDataInput -> schoolName: " + school + "; city: " + city + "; region: " + state + "; extraInfo: " + description);

        requestedSchool = new SchoolData();
        requestedSchool.setSchoolName(school);
        requestedSchool.setCity(city);
        requestedSchool.setState(state);
        requestedSchool.setDescription(description);

        showChooseGradeFragment(requestedSchool);
    }

    /**
     * The school type comes from the same preference as the banner, defaulting to 1.
     */
    private void showChooseGradeFragment(SchoolData schoolData) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int schoolType = preferences.getInt("school_request_type", 1);
        schoolData.setSchoolType(schoolType);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.root_container, ChooseGradeFragment.newInstance(schoolData), "choose_grade_fragment");
        fragmentTransaction.commit();
    }

    /**
     * Grade and letter complete the request, then an SMS is prepared for the stored contacts; the
     * job that sends the request is queued when the SMS activity returns with code 758.
     */
    @Override
    public void onGradeSelected(int grade, int letter) {
        requestedSchool.setGrade(grade);
        requestedSchool.setLetter(letter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> contacts = preferences.getStringSet("school_request_contact_list", new HashSet<String>());

        // The first three entries, in the set's iteration order, are joined with ';'; a set {a, b,
        // c} gives "smsto:a;b;c", so at least three contacts must be stored for this to run.
        ArrayList<String> contactList = new ArrayList<>(contacts);
        String message = String.format(Locale.getDefault(), getString(R.string.add_me_on_tallevex_android),
                requestedSchool.getSchoolName(),
                CarmenApp.loadUsername());

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contactList.get(0) + ";" + contactList.get(1) + ";" + contactList.get(2)));
        intent.putExtra("sms_body", message);
        startActivityForResult(intent, 758);
    }

    @Override
    public void onBackTapped() {
        onBackPressed();
    }

    /**
     * Clears the pending flag so the banner does not come back in the next onCreate.
     */
    private void cancelSchoolRequest() {
        Log.d(TAG, "CANCEL SCHOOL REQUEST");
        findViewById(R.id.add_school_container).setVisibility(View.GONE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("school_request_pending_unlock", false).apply();
    }

    /**
     * Called after a successful consume so the inventory, and any further unconsumed purchase, is
     * fetched again.
     */
    private void loadSKUs() {
        List<String> skuList = ShopUtils.getAllSkusList();
        if (mHelper != null) {
            mHelper.queryInventoryAsync(true, skuList, mQueryInventoryListener);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Also reached from the purchase-failure path and from loadSKUs, not only after setup.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            // Check for purchase
            final ArrayList<Purchase> nonConsumedPurchases = ShopUtils.getConsumablePurchaseList(inventory);
            if (!nonConsumedPurchases.isEmpty()) {
                Log.d(TAG, "we have purchases to consume -> " + nonConsumedPurchases.size());
                FirebaseUser firebaseUser = CarmenApp.getFirebaseUser();
                if (firebaseUser != null) {
                    Task<GetTokenResult> userTokenTask = firebaseUser.getIdToken(true); //FORCE REFRESH TOKEN GET
                    userTokenTask.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult getTokenResult) {
                            String idToken = getTokenResult.getToken();
                            Log.d(TAG, "firebase user token -> onSuccess -> " + idToken);
                            CarmenApp.getInstance().getJobManager().addJob(new BuyHeartsJob(nonConsumedPurchases.get(0), idToken));
                        }
                    });
                    userTokenTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "firebase user token -> onFailure -> ");
                        }
                    });

                } else {
                    CarmenApp.getInstance().getJobManager().addJob(new BuyHeartsJob(nonConsumedPurchases.get(0), ""));
                }
            }

            // The hearts list is refreshed on every successful query, whether or not purchases
            // were pending.
            skuHeartsList = ShopUtils.getHeartsSkuList(inventory);

            Log.d(TAG, "Initial inventory query finished");
        }
    };

    // Callback for when a purchase is consumed
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // PURCHASE_END is posted on success and failure alike; success is reported to analytics
        // and reloads the inventory, failure is reported with the helper's message.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            EventBus.getDefault().post(new ShopFragmentEvent(LREventType.PURCHASE_END, null));
            if (result.isSuccess()) {
                Log.d(TAG, "purchase consumed");
                TalleVexLocalytics.getInstance().sendBuyHeartsEvent(TAG, purchase.getSku());
                loadSKUs();
            } else {
                Log.d(TAG, "consume error");
                TalleVexLocalytics.getInstance().sendBuyHeartsErrorEvent(TAG, purchase.getSku(), result.getMessage());
            }
        }
    };

    /**
     * The type and invitee are stored before the permission check so that a grant callback can
     * retry the same request; with both permissions held the loading card is shown and the
     * StateManager is asked, through a PREPARE_MOMENT event, to set the moment up.
     */
    public void goLive(MomentActivity.TypeOfMoment typeOfMoment, String invited) {
        this.typeOfMoment = typeOfMoment;
        this.goLiveWithUsername = invited;

        if (!checkAndRequestCameraAndMicPermissions()) {
            return;
        } else {
            showStartingMomentView();
            EventBus.getDefault().post(new StateManagerEvent(LREventType.PREPARE_MOMENT, new MomentSetupInfo("", false, false, true, invited, typeOfMoment)));
        }
    }

    public void openCameraPreview() {
    }

    public void releaseCameraPreview() {
    }

    /**
     * Returns true only when contacts access is already granted; every other path shows a dialog
     * or a system prompt and returns false, and the grant is picked up later in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestContactsPermission() {
        boolean hasPermission = hasReadContactsPermission();
        if (hasPermission) {
            return true;
        }

        if (canShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            showDialog("read_contacts", false);
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        boolean doNotShowContactDialog = prefs.getBoolean("doNotAskContactsPermission", false);

        if (!doNotShowContactDialog) {
            // commit writes synchronously, so the flag is stored before the system prompt appears.
            prefsEditor.putBoolean("doNotAskContactsPermission", true).commit();
            requestContactsPermission();

            return false;
        } else {
            showDialog("read_contacts", true);
            return false;
        }
    }

    /**
     * Camera is handled first and the microphone only once camera is held; a camera grant then
     * leads to the microphone step in onRequestPermissionsResult. Only having both returns true.
     */
    private boolean checkAndRequestCameraAndMicPermissions() {
        if (hasMicrophonePermission() && hasCameraPermission())
            return true;
        else if (!hasCameraPermission()) {
            if (canShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showDialog("camera", false);
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor prefsEditor = prefs.edit();
                boolean doNotShowCameraDialog = prefs.getBoolean("doNotAskCameraPermission", false);

                if (!doNotShowCameraDialog) {
                    prefsEditor.putBoolean("doNotAskCameraPermission", true).commit();
                    requestCameraPermission();
                } else {
                    showDialog("camera", true);
                }
            }
        } else if (!hasMicrophonePermission()) {
            if (canShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showDialog("microphone", false);
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor prefsEditor = prefs.edit();
                boolean doNotShowMicDialog = prefs.getBoolean("doNotAskMicPermission", false);

                if (!doNotShowMicDialog) {
                    prefsEditor.putBoolean("doNotAskMicPermission", true).commit();
                    requestMicrophonePermission();
                } else {
                    showDialog("microphone", true);
                }
            }
        }
        return false;
    }

    /**
     * The key picks the dialog's subtitle; with goToSettings the "not now" button is shown and the
     * main button opens app settings, otherwise only the main button is shown and it asks the
     * system again. The dialog is not cancelable, so a button must close it.
     */
    private void showDialog(String replace, boolean goToSettings) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_explanation_dialog);
        dialog.setCancelable(false);

        final TypefacedTextView subtitle = (TypefacedTextView) dialog.findViewById(R.id.permissionSettingsTxt);
        TypefacedButton takeMeThereButton = (TypefacedButton) dialog.findViewById(R.id.fue_take_me_there_button);
        Button doNotAskButton = (TypefacedButton) dialog.findViewById(R.id.permission_not_now_button);
        switch (replace) {
            case "camera":
                if (goToSettings) {
                    String camPermSubtitle = getResources().getString(R.string.access_to_camera_desc);
                    subtitle.setText(camPermSubtitle);
                    doNotAskButton.setVisibility(View.VISIBLE);
                } else {
                    String camPermSubtitle = getResources().getString(R.string.camera_permission_subtitle);
                    subtitle.setText(camPermSubtitle);
                    doNotAskButton.setVisibility(View.GONE);
                }
                break;
            case "microphone":
                if (goToSettings) {
                    String camPermSubtitle = getResources().getString(R.string.access_to_camera_desc);
                    subtitle.setText(camPermSubtitle);
                    doNotAskButton.setVisibility(View.VISIBLE);
                } else {
                    String camPermSubtitle = getResources().getString(R.string.permission_micro_subtitle);
                    subtitle.setText(camPermSubtitle);
                    doNotAskButton.setVisibility(View.GONE);
                }
                break;
            case "read_contacts":
                if (goToSettings) {
                    String contactPermSubtitle = getResources().getString(R.string.access_to_contacts_desc);
                    subtitle.setText(contactPermSubtitle);
                    doNotAskButton.setVisibility(View.VISIBLE);
                } else {
                    String contactPermSubtitle = getResources().getString(R.string.contacts_permission_subtitle);
                    subtitle.setText(contactPermSubtitle);
                    doNotAskButton.setVisibility(View.GONE);
                }
                break;
        }
        // The listener rechecks the key to pick the action and dismisses the dialog before acting.
        takeMeThereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rule = replace;
                if (rule.equalsIgnoreCase("camera")) {
                    dialog.dismiss();
                    if (goToSettings) {
                        launchAppSettingsActivityForPermissions();
                    } else
                        requestCameraPermission();
                } else if (rule.equalsIgnoreCase("microphone")) {
                    dialog.dismiss();
                    if (goToSettings) {
                        launchAppSettingsActivityForPermissions();
                    } else
                        requestMicrophonePermission();
                } else if (rule.equalsIgnoreCase("read_contacts")) {
                    dialog.dismiss();
                    if (goToSettings) {
                        launchAppSettingsActivityForPermissions();
                    } else
                        requestContactsPermission();
                }
            }
        });

        doNotAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The count comes from the friend request provider; the moments fragment is given the number,
     * while the profile fragment is only told to refresh its own badge.
     */
    public void showFriendRequestBadge() {
        int count = LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(CarmenApp.getContext());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("moments_fragment");
        if (fragment != null) {
            if (fragment instanceof MomentsFragment)
                ((MomentsFragment) fragment).updateFriendRequestBadge(count);
        }
        fragment = getSupportFragmentManager().findFragmentByTag("profile_fragment");
        if (fragment != null) {
            if (fragment instanceof ProfileFragment)
                ((ProfileFragment) fragment).updateFriendRequestBadge();
        }
    }

    /**
     * Sends 0 to the moments fragment and lets the profile fragment refresh itself.
     */
    public void hideFriendRequestBadge() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("moments_fragment");
        if (fragment != null) {
            if (fragment instanceof MomentsFragment)
                ((MomentsFragment) fragment).updateFriendRequestBadge(0);
        }
        fragment = getSupportFragmentManager().findFragmentByTag("profile_fragment");
        if (fragment != null) {
            if (fragment instanceof ProfileFragment)
                ((ProfileFragment) fragment).updateFriendRequestBadge();
        }
    }

    /**
     * EventBus delivers these on the main thread by method name; since registration lasts from
     * onStart to onStop, non-sticky events posted while the activity is stopped are not received.
     */
    public void onEventMainThread(StartScreenActivityEvent event) {
        if (event == null) return;

        switch (event.eventType) {
            case SHOW_GROUP_MOMENT_INVITATION_DIALOG:
                if (null != event.data && event.data instanceof MomentInvitationInfo)
                    showGroupMomentInvitationDialog((MomentInvitationInfo) event.data);
                break;
            case SHOW_NO_INTERNET_CONNECTION_ERROR:
                showConnectionErrorView(getResources().getString(R.string.check_network), getResources().getString(R.string.error_message_title));

                break;
            case DISMISS_MOMENT_INVITATION_DIALOG:
                // The dialog is hidden only when the dismissed invitation has the same session id
                // as the one on screen, so a dismissal meant for another invitation leaves the
                // current dialog up.
                if (null != event.data && event.data instanceof MomentInvitationInfo && onScreenMomentInvitationInfo != null) {

                    MomentInvitationInfo momentInvitationInfo = (MomentInvitationInfo) event.data;
                    onScreenMomentInvitationInfo.getMomentSessionInfo().getSessionId();
                    momentInvitationInfo.getMomentSessionInfo().getSessionId();

                    if (onScreenMomentInvitationInfo.getMomentSessionInfo().getSessionId().equals(momentInvitationInfo.getMomentSessionInfo().getSessionId()))
                        if (isMomentInvitationShown())
                            hideMomentInvitationDialog();
                }
                break;
            case SHOW_INCOMPATIBLE_CLIENT_ERROR:
                showIncompatibleClientView(getResources().getString(R.string.incompatible_client_version), "");
                break;
            case SHOW_SERVER_DISCONNECTION_ERROR:
                showConnectionErrorView(getResources().getString(R.string.service_unavailable_server_lost), getResources().getString(R.string.server_not_reachable));
                break;
            case SHOW_CHANNEL_MOMENT_INVITATION_DIALOG:
                if (null != event.data && event.data instanceof MomentInvitationInfo)
                    showChannelMomentInvitationDialog((MomentInvitationInfo) event.data);
                break;
            // For each known sound name, an image download and a media download start in parallel
            // on the thread-pool executor.
            case SOUND_FILE_DOWNLOAD_FINISHED:
                for (String soundName : CarmenApp.getSoundListNames()) {
                    new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, soundName);
                    new DownloadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, soundName);
                }

                break;
            case SYNC_CONTACTS:
                // The sticky event is removed first so it is not delivered again on the next
                // register in onStart.
                EventBus.getDefault().removeStickyEvent(event);
                syncContacts();
                // The "sync_on_empty_contacts" marker additionally asks for contacts permission
                // when it is missing.
                if (event.data != null && event.data instanceof String && ((String) event.data).equalsIgnoreCase("sync_on_empty_contacts")) {
                    if (!hasReadContactsPermission()) {
                        checkAndRequestContactsPermission();
                    }
                }
                break;
            case SHOW_FRIEND_REQ_COUNT_BADGE:
                showFriendRequestBadge();
                break;
            case HIDE_FRIEND_REQ_COUNT_BADGE:
                hideFriendRequestBadge();
                break;
            case PLAY_TUTORIAL_VIDEO:
                showPlayerFragment(Uri.parse(CarmenApp.getTutorialVideoUrl()), PlayerFragment.TYPE_OTHER);
                break;
            case CONTACTS_SYNC_STARTED:
                Log.d(TAG, "CONTACTS SYNC STARTED!!!");
                break;
            case CONTACTS_SYNC_FINISHED:
                Log.d(TAG, "CONTACTS SYNC FINISHED!");
                break;
            case CONTACTS_SYNC_FAILED:
                Log.d(TAG, "CONTACTS SYNC FAILED!");
                break;
            case PURCHASE_VERIFIED:
                Log.d(TAG, "PURCHASE_VERIFIED");
                // A verified purchase is consumed; the result goes to mConsumeFinishedListener,
                // which ends the purchase UI and reloads the inventory.
                if (event.data != null && event.data instanceof Purchase)
                    mHelper.consumeAsync((Purchase) event.data, mConsumeFinishedListener);
                break;
            case PURCHASE_VERIFICATION_ERROR:
                Log.d(TAG, "PURCHASE_VERIFICATION_ERROR");

                // The payload is split on "γ": "abcγ123" gives sku "abc" and order id "123", while
                // "abc" alone keeps the order id empty.
                String orderId = "";
                String sku = "";
                if (event.data != null && event.data instanceof String) {
                    String strinInfo = (String) event.data;
                    String separator = "γ";
                    String[] al = strinInfo.split(separator);
                    sku = al[0];
                    if (al.length > 1)
                        orderId = al[1];
                }
                TalleVexLocalytics.getInstance().sendBuyHeartsErrorEvent(TAG, sku, orderId);
                EventBus.getDefault().post(new ShopFragmentEvent(LREventType.PURCHASE_END, null));
                // After reporting, the purchase UI is ended and the screen backs out.
                onBackPressed();
                break;
            case ADD_SCHOOL_REQUEST_RESPONSE:
                // The server answered the school request, so the pending banner is not shown
                // again.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit().putBoolean("school_request_pending_unlock", false).apply();
                break;
            case ADD_SCHOOL_REQUEST_ERROR:
                Toast.makeText(this, getString(R.string.username_submit_error), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void onEventMainThread(ProfileInputFragmentActivityEvent event) {
        if (event == null) return;
        switch (event.eventType) {
            // Closes the profile input with Back, then asks the start screen fragment to open its
            // menu dialog.
            case PROFILE_SCREENNAME_SETUP_SUCCESS:
                this.onBackPressed();
                EventBus.getDefault().post(new StartScreenFragmentEvent(LREventType.SHOW_MENU_DIALOG, null));
                break;
        }
    }

    /**
     * A null view falls back to the focused view; with nothing focused the keyboard is left alone.
     */
    public void dismissKeyboard(View view) {
        if (view == null)
            view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only the hiding case acts, and it dismisses the keyboard only when some view has focus.
     */
    public void changeLivePlusViews(boolean showButton) {
        View focusView = getCurrentFocus();

        if (!showButton) {
            if (focusView != null)
                dismissKeyboard(null);
        }
    }

    /**
     * showThanks is sent as the "isShownFromMenu" extra; request code 105 is the one
     * onActivityResult checks on return.
     */
    @SuppressLint("RestrictedApi")
    public void startAddUserFragmentActivity(boolean showThanks, boolean isFromFbConnectButton) {
        boolean isFromMenu = showThanks;
        Intent intent = new Intent(this, AddUserFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isFromMenu)
            intent.putExtra("isShownFromMenu", true);

        if (isFromFbConnectButton)
            intent.putExtra("isFromFbConnectButton", true);

        startActivityForResult(intent, 105, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim_scale_in, R.anim.anim_scale_out).toBundle());
    }

    /**
     * Marks the check as done first, then takes the invitation from one source: a notification
     * start carrying an invitation, a start from the background, or whatever the StateManager
     * still holds. Every caller reaches it only with mStateManager set.
     */
    private synchronized void checkForMomentInvitations() {
        isCheckedForInvitation.set(true);
        Log.d(TAG, "checkForMomentInvitations");
        boolean intentStarted = getIntent().getBooleanExtra("startedFromNotification", false);
        boolean backgroundMomentStarted = getIntent().getBooleanExtra("startedFromBackground", false);

        // Notification starts for group adds, friends online, friend requests, friend adds or new
        // school students carry no invitation, so those are skipped here.
        if (intentStarted) {
            //check if activity was started by push notification or not
            if (!(getIntent().getBooleanExtra("addedToGroup", false)
                    || getIntent().getBooleanExtra("friendOnlineNotification", false)
                    || getIntent().getBooleanExtra("friendRequestNotification", false)
                    || getIntent().getBooleanExtra("friendAddedNotification", false)
                    || getIntent().hasExtra("newSchoolStudentNotification"))) {
                Log.d(TAG, "Showing moment Invitation Started from notification bar");
                MomentInvitationInfo momentInvitationInfo = (MomentInvitationInfo) getIntent().getExtras().getParcelable("momentInvitationInfo");

                // Remove the extra from the intent and set the modified intent back
                Intent modifiedIntent = getIntent();
                // The extra is removed so the next check, after onStop resets the flag, does not
                // join the same moment again.
                modifiedIntent.removeExtra("startedFromNotification");
                setIntent(modifiedIntent);

                Log.d(TAG, "####################username = " + momentInvitationInfo.getContact().getUsername());
                joinMomentFromHistory(momentInvitationInfo);
            }
        } else if (backgroundMomentStarted) {
            Log.d(TAG, "Showing moment Invitation Started from background");

            MomentInvitationInfo momentInvitationInfo = (MomentInvitationInfo) getIntent().getExtras().getParcelable("momentInvitationInfo");

            // Remove the extra from the intent and set the modified intent back
            Intent modifiedIntent = getIntent();
            // Removed for the same reason as the notification extra; here the invitation goes
            // through the StateManager's dialog instead of being joined directly.
            modifiedIntent.removeExtra("startedFromBackground");
            setIntent(modifiedIntent);

            mStateManager.showMomentInvitationDialog(momentInvitationInfo);

        } else {
            // With nothing from the intent, the StateManager's notification manager decides
            // whether an invitation is still waiting; with none, any invitation dialog still on
            // screen is hidden.
            if (mStateManager.getMomentInvitationNotificationManager().isThereAnyMomentInvitationToShow()) {
                Log.d(TAG, "There is active invitation to show");
                if (mStateManager.getMomentInvitationNotificationManager().getMomentInvitationToBeShown() != null) {
                    MomentInvitationInfo momentInvitationInfo = mStateManager.getMomentInvitationNotificationManager().getMomentInvitationToBeShown();
                    mStateManager.showMomentInvitationDialog(momentInvitationInfo);
                }
            } else {
                hideMomentInvitationDialog();
                Log.d(TAG, "There are no active invitations to show");
            }
        }

    }

    /**
     * Each resume reopens the analytics session and queues the blocked-users and login jobs; when
     * the StateManager is already bound, a ready server leads to the invitation check and an
     * unready one to a login, otherwise onServiceConnected does this later.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called!");
        super.onResume();
        if (reactNativeHost.getReactInstanceManager() != null) {
            reactNativeHost.getReactInstanceManager().onHostResume(this, this);
        }
        Localytics.openSession();
        Log.d(TAG, "Screen shown: " + TAG);
        TalleVexLocalytics.getInstance().trackFlow(TAG);
        Localytics.upload();

        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetBlockedUsersListRequestJob());
        CarmenApp.getInstance().getJobManager().addJobInBackground(new LoginJob(CarmenApp.loadAccountName(), CarmenApp.getLRRestRequestUrlForRequestTag("auth")));
        Localytics.setInAppMessageDisplayActivity(this);
        Localytics.handleTestMode(this.getIntent());

        if (mStateManager != null) {
            if (mStateManager.isServerReady()) {
                enableButton();
                if (!isCheckedForInvitation.get()) {
                    checkForMomentInvitations();
                }
            } else {
                mStateManager.triggerLogin();
            }
        }
        // Hides the loading card so it is not left up after returning from a moment or a
        // permission prompt.
        hideStartingMomentView();

        showFriendRequestBadge();
        // onActivityResult runs before onResume, so the resume right after a merge result clears
        // the flag and keeps the overlay; the following resume hides it.
        if (isMergingMoment)
            isMergingMoment = false;
        else
            findViewById(R.id.merging_moments_layout).setVisibility(View.GONE);
    }

    /**
     * Registering here must stay paired with unregistering in onStop; EventBus rejects a second
     * registration of the same subscriber.
     */
    @Override
    protected void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
        CarmenApp.getInstance().getJobManager().addJobInBackground(new CleanOutdatedMomentsJob());

        Log.d(TAG, "onStart called!");

        if (mStateManager != null) {
            if (mStateManager.isServerReady()) {
                hideConnectionErrorView();
            }
        }
    }

    public void enableButton() {

    }

    /**
     * When the StateManager is missing or the server is not ready, the new intent is neither
     * stored nor checked, so its extras are dropped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "OnNewIntent called!");

        if (mStateManager != null) {
            if (mStateManager.isServerReady()) {
                // Handled as a notification start: an invitation is joined (its token requested
                // first), other notifications open nothing.
                setIntent(intent);
                checkForMomentInvitations();
            }
        }
    }

    /**
     * Closes the analytics session and uploads it, cancels any pending camera preview runnable,
     * and pauses the React host before super.onPause.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "On pause called!");

        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();
        Localytics.closeSession();
        Localytics.upload();

        cancelCameraPreviewRunnable();

        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostPause(this);
        }
        super.onPause();
    }

    /**
     * Stops event delivery and resets the invitation flag, so the next foreground visit checks
     * again.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);

        isCheckedForInvitation.set(false);
        super.onStop();
        Log.d(TAG, "onStop called!");
    }

    /**
     * Tears down the React host and image cache, stores 0 as the last moments sync time and
     * deletes all stored channels and channel moments, then unbinds the service and disposes the
     * billing helper.
     */
    @Override
    protected void onDestroy() {

        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostDestroy(this);
        }

        CarmenApp.getInstance().getJobManager().addJobInBackground(new CleanMomentImageJob());

        if (mImageLoader != null) {
            mImageLoader.flushCache();
        }

        // Reset the moments sync timestamp
        CarmenApp.saveMomentsLastSyncTimeStamp(0L);

        LRProviderChannelUtils.deleteAllChannels(this);
        LRProviderMomentUtils.deleteAllChannelsMoments(this);

        super.onDestroy();
        Log.d(TAG, "onDestory");
        if (backendServiceConnection != null) {
            unbindService(backendServiceConnection);
            // Nulling the connection keeps a second onDestroy pass from unbinding twice.
            backendServiceConnection = null;
        }
        if (mHelper != null) mHelper.dispose();
        // With mHelper null, mQueryInventoryListener returns at once if a query finishes after
        // destruction.
        mHelper = null;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Takes (text, title) and passes them on as (title, text), the order showConnectionErrorView
     * expects.
     */
    public void lostConnectionView(String text, String title) {
        showConnectionErrorView(title, text);
    }

    public void setReconnectViews() {
        hideConnectionErrorView();
    }

    /**
     * Clears the on-screen invitation before dismissing, so a later DISMISS event finds nothing to
     * match.
     */
    public void hideMomentInvitationDialog() {

        if (momentInvitationDialog != null) {
            onScreenMomentInvitationInfo = null;
            momentInvitationDialog.dismiss();
        } else {
            Log.d(TAG, "DIALOG IS NULL");
        }
    }

    public boolean isMomentInvitationShown() {
        Log.d(TAG, "isMomentInvitationShown called!");
        return momentInvitationDialog != null && momentInvitationDialog.isShowing();
    }

    /**
     * Streams a sound's media into an app-private file named after the sound plus ".mp3", in
     * 8192-byte chunks; the content length is only logged.
     */
    private class DownloadMediaTask extends AsyncTask<String, Void, Boolean> {
        private String soundFileName;

        public DownloadMediaTask() {
        }

        protected Boolean doInBackground(String... urlFileName) {
            soundFileName = urlFileName[0];
            boolean success = true;
            try {
                Log.d(TAG, "Sound media file URL" + CarmenApp.getSoundMediaFileUrl(soundFileName));
                URL url = new URL(CarmenApp.getSoundMediaFileUrl(soundFileName));
                URLConnection ucon = url.openConnection();
                int mediaSize = ucon.getContentLength();
                DataInputStream reader = new DataInputStream(url.openStream());
                Log.d(TAG, "Sound media file size " + mediaSize);
                FileOutputStream fos = openFileOutput(soundFileName + ".mp3", MODE_PRIVATE);
                DataOutputStream outStream = new DataOutputStream(fos);
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a last chunk of 1000 bytes writes 1000, not 8192.
                while ((read = reader.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }
                reader.close();
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return success;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
        }
    }

    /**
     * The runnable is removed from the StateManager's handler; without a StateManager it is kept,
     * so a later call can still cancel it.
     */
    private void cancelCameraPreviewRunnable() {
        Log.d(TAG, "cancelCameraPreviewRunnable called!");
        if (openCameraPreviewRunnable != null) {
            if (mStateManager != null) {
                mStateManager.getHandler().removeCallbacks(openCameraPreviewRunnable);
                openCameraPreviewRunnable = null;
            }
        }
    }

    /**
     * The billing helper gets the first look, since the purchase flow returns here; every other
     * request code is handled by the checks below, several of which only log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode);

        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            // not handled by in-app billing, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
            // Returning from the overlay settings opened in onCreate, a toast reports when the
            // permission is still missing.
            if (requestCode == 757) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, "SYSTEM_ALERT_WINDOW permission not granted...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (requestCode == 105) {
                if (resultCode == RESULT_OK) {
                    boolean showThanks = data.getBooleanExtra("isShownFromMenu", false);
                    Log.d(TAG, "resultCode OK from ADD_USER Activity");
                }
            }
            if (requestCode == 106 && resultCode == RESULT_OK) {
                Log.d(TAG, "resultCode OK from Profile input Activity");
            }
            if (requestCode == 99 && resultCode == RESULT_OK) {
                Log.d(TAG, "resultCode OK");
            }

            if (requestCode == 101) {
                Log.d(TAG, "Moment ended");
                // Runs for every return from a moment, whether it finished or was cancelled.
                MomentActivity.resetMomentParticipantsAcc();
                if (resultCode == RESULT_OK) {
                    boolean hasVideosRecorded = data.getBooleanExtra("hasVideosRecorded", false);
                    String momentSessionId = data.getStringExtra("momentSessionId");
                    String switchMomentSessionId = data.getStringExtra("switchingMomentSessionId");
                    String mergingMomentSessionId = data.getStringExtra("mergingMomentSessionId");

                    // A merge result shows the merging overlay, with the stored moment's channel
                    // name or an empty name, builds an invitation from the stored moment with its
                    // host as contact, and joins it 2000 ms later.
                    if (mergingMomentSessionId != null) {
                        final MomentData momentData = LRProviderMomentUtils.getMomentBySessionId(getApplicationContext(), mergingMomentSessionId);
                        View mergingMomentsLayout = findViewById(R.id.merging_moments_layout);
                        TextView mergingMomentText = (TextView) mergingMomentsLayout.findViewById(R.id.merging_moment_text);
                        if (momentData.getChannelName() != null)
                            mergingMomentText.setText(String.format(getString(R.string.merging_moment_text), momentData.getChannelName()));
                        else
                            mergingMomentText.setText(String.format(getString(R.string.merging_moment_text), ""));
                        mergingMomentsLayout.setVisibility(View.VISIBLE);
                        isMergingMoment = true;

                        ContactData contact = new ContactData();
                        contact.setUsername(momentData.getHostUsername());

                        MomentSessionInfo momentSessionInfo = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(),
                                momentData.getSessionId(), "");
                        final MomentInvitationInfo launchInfo = new MomentInvitationInfo(momentSessionInfo,
                                contact, momentData.getMomentTag(), momentData.getTimeStamp().longValue(),
                                momentData.getMomentPicUrl(), momentData.getChannelIdList(), momentData.getChannelName(), 0, false);
                        showStartingMomentView();
                        Runnable joinMomentRunnable = new Runnable() {
                            @Override
                            public void run() {
                                joinMomentFromHistory(launchInfo);
                            }
                        };
                        handler.postDelayed(joinMomentRunnable, 2000);

                    } else if (switchMomentSessionId != null) {
                        final MomentData momentData = LRProviderMomentUtils.getMomentBySessionId(getApplicationContext(), switchMomentSessionId);
                        ContactData contact = new ContactData();
                        contact.setUsername(momentData.getHostUsername());

                        MomentSessionInfo momentSessionInfo = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(),
                                momentData.getSessionId(), "");
                        final MomentInvitationInfo launchInfo = new MomentInvitationInfo(momentSessionInfo,
                                contact, momentData.getMomentTag(), momentData.getTimeStamp().longValue(),
                                momentData.getMomentPicUrl(), momentData.getChannelIdList(), momentData.getChannelName(), 0, false);
                        showStartingMomentView();
                        Runnable joinMomentRunnable = new Runnable() {
                            @Override
                            public void run() {
                                joinMomentFromHistory(launchInfo);
                            }
                        };
                        handler.postDelayed(joinMomentRunnable, 2000);
                    } else {
                        // A normal end, with a session id and not left by the user's choice,
                        // suggests following at most one channel: the first of the moment's
                        // channels that is stored locally and is neither followed nor pending
                        // approval.
                        if ((momentSessionId != null) && (!momentSessionId.isEmpty())
                                && (!data.getBooleanExtra("userChoseToLeaveMoment", false))) {

                            MomentData momentData = LRProviderMomentUtils.getMomentBySessionId(getApplicationContext(), momentSessionId);
                            if (momentData.getChannelIdList().size() > 0) {
                                // Look up channels until one is found that is neither followed nor pending approval
                                for (String channelId : momentData.getChannelIdList()) {
                                    LRChannelData existingChannel = LRProviderChannelUtils.getChannelById(getApplicationContext(), channelId);
                                    if (null != existingChannel) {
                                        if (existingChannel.getFollowingStatus() != LRChannelData.FollowingStatus.FOLLOWING
                                                && existingChannel.getFollowingStatus() != LRChannelData.FollowingStatus.PENDING_APPROVAL) {
                                            // Added on top of the current content with a back
                                            // stack entry, so Back removes only the suggestion.
                                            getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.root_container,
                                                    FollowChannelUserSuggestionFragment.create(momentSessionId, false),
                                                    FOLLOW_CHANNELS_USERS_SUGGESTIONS_FRAGMENT).commit();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only on the normal-end path; the merge and switch paths keep the
                        // start screen while they rejoin.
                        dismissStartScreenFragment();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "moment was cancelled!");
                }
            }
            if (requestCode == 103) {
                Log.d(TAG, "DEMO_VIDEO");
            }
            if (requestCode == 104) {
                // Returning from an invitation share starts the shared moment through the
                // StateManager; a missing invitation shows a generic error toast.
                if (null != mStateManager
                        && data != null && data.getBooleanExtra("resumedFromInvitationShareIntent", false)) {
                    //Has come from share moment invitation..
                    MomentInvitationInfo momentInvitation = data.getParcelableExtra("momentInvitation");
                    if (momentInvitation != null)
                        // Call the state manager to initiate the Start Moment event.
                        mStateManager.initiateStartMomentEvent(momentInvitation);
                    else {
                        Log.d(TAG, "Start Moment failed on resume from Invitation share Intent");
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // A share left with Back returns no data
            if (requestCode == 107 && data != null) {

                Log.d(TAG, "Start Moment on resume from Moment FB Post");
                // Requires a StateManager; the invitation comes back under the same key that
                // startIntentForFacebookPost sent.
                MomentInvitationInfo momentInvitation = (MomentInvitationInfo) data.getExtras().getParcelable("momentInvitationInfo");
                if (momentInvitation != null) {
                    mStateManager.initiateStartMomentEvent(momentInvitation);
                } else
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }

            if (requestCode == 758) {
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "SMS -> OK");
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "SMS -> CANCELED");
                }

                // The school request is sent whatever the SMS result, and the root container goes
                // back to the moments list.
                AddSchoolRequestJob addSchoolRequestJob = new AddSchoolRequestJob(requestedSchool);
                CarmenApp.getInstance().getJobManager().addJob(addSchoolRequestJob);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.root_container, MomentsFragment.create(), "moments_fragment");
                fragmentTransaction.commit();
            }
        }
    }

    public void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Request code 101 leads the moment's result into the moment-ended branch of onActivityResult.
     */
    @SuppressLint("RestrictedApi")
    public void launchMomentActivity(Intent intent) {
        Log.d(TAG, "launchMomentActivity");
        startActivityForResult(intent, 101,
                ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.anim_scale_in, R.anim.anim_scale_out).toBundle());
    }


    /**
     * Clears the title and shows the HTML-formatted text with a spinner and without the update
     * button.
     */
    public void showConnectingView(String text) {

        Spanned spannedText = Html.fromHtml(text);
        connectionErrorTitle.setText("");
        connectionErrorText.setText(spannedText);

        Log.d(TAG, "Show Connecting view");
        updateButton.setVisibility(View.GONE);
        connectionProgressBar.setVisibility(View.VISIBLE);

        errorConnectionViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Besides the error overlay, any start screen fragment is removed, since a moment cannot start
     * while disconnected.
     */
    public void showConnectionErrorView(String title, String text) {

        Spanned spannedText = Html.fromHtml(text);
        Spanned titleSpanned = Html.fromHtml(title);
        connectionErrorTitle.setText(titleSpanned);
        connectionErrorText.setText(spannedText);

        Log.d(TAG, "Show Connection error view");
        updateButton.setVisibility(View.GONE);
        connectionProgressBar.setVisibility(View.VISIBLE);

        errorConnectionViewLayout.setVisibility(View.VISIBLE);
        dismissStartScreenFragment();
    }

    public void hideConnectionErrorView() {
        Log.d(TAG, "Hide Connection error view");
        errorConnectionViewLayout.setVisibility(View.GONE);
    }

    /**
     * Same overlay, but the spinner gives way to the update button because reconnecting will not
     * help an incompatible client.
     */
    public void showIncompatibleClientView(String title, String text) {
        Log.d(TAG, "Show Incompatible Client view");
        Spanned spannedText = Html.fromHtml(text);
        Spanned titleSpanned = Html.fromHtml(title);
        connectionErrorTitle.setText(titleSpanned);
        connectionErrorText.setText(spannedText);

        errorConnectionViewLayout.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        connectionProgressBar.setVisibility(View.GONE);

        dismissStartScreenFragment();
    }

    /**
     * On API 21 and up the card is kept circular: every layout pass sets the corner radius to half
     * the measured width, so a 120 px card gets radius 60.
     */
    public void showStartingMomentView() {
        if (startingMomentLayout != null) {
            startingMomentLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 21) {
                final CardView cardLayout = (CardView) findViewById(R.id.profile_card_view);
                cardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int cardWidth = cardLayout.getMeasuredWidth();
                        cardLayout.setRadius(cardWidth / 2f);
                    }
                });
            }

        }
    }

    public void hideStartingMomentView() {
        if (startingMomentLayout != null)
            startingMomentLayout.setVisibility(View.GONE);
    }

    public boolean hasStartedInvitation() {
        return typeOfMoment == MomentActivity.TypeOfMoment.DIRECT_INVITE;
    }

    public String getInvitedUsername() {
        return goLiveWithUsername;
    }

    /**
     * Records the type, then delegates to goLive, which stores it again together with the invitee
     * and runs the permission check.
     */
    public void showStartScreenFragment(MomentActivity.TypeOfMoment type, String invitee) {
        Log.d(TAG, "show start Screen Fragment");
        typeOfMoment = type;

        goLive(type, invitee);
    }

    /**
     * Resets the type to NORMAL and removes the start screen fragment if present: while
     * isActivityVisible() is true the removal is committed and the back stack popped, otherwise it
     * is committed allowing state loss and the back stack is not popped.
     */
    public void dismissStartScreenFragment() {
        Log.d(TAG, "dismiss startscreen fragment");
        typeOfMoment = MomentActivity.TypeOfMoment.NORMAL;

        FragmentManager fm = getSupportFragmentManager();
        Fragment startScrnFragment = getSupportFragmentManager().findFragmentByTag(START_SCREEN_FRAGMENT);
        if (null != startScrnFragment) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(startScrnFragment);
            fragmentTransaction.remove(startScrnFragment);

            if (isActivityVisible()) {
                fragmentTransaction.commit();
                fm.popBackStack();
            } else
                fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Any earlier detail fragment is removed in the same transaction, so only one is on screen;
     * the session id travels as the "moment_session_id" argument.
     */
    public void showMomentDetailFragment(String momentSessionId) {
        Log.d(TAG, "show moment detail fragment");

        // Moment Detail Fragment
        Fragment momentDetailFragment = new MomentDetailFragment();

        // Supply the session id as an argument
        Bundle args = new Bundle();
        args.putString("moment_session_id", momentSessionId);
        momentDetailFragment.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(MOMENT_DETAIL_FRAGMENT);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // The detail, shop, friend request, groups, own school and ranked school fragments all use
        // this same numeric container id, while the other screens use R.id.root_container.
        ft.add(2131297721, momentDetailFragment,
                MOMENT_DETAIL_FRAGMENT);
        ft.commit();

        ft.show(momentDetailFragment);

    }

    /**
     * Looks the detail fragment up by tag, removes it and pops the back stack entry that
     * showMomentDetailFragment added.
     */
    public void dismissMomentDetailFragment() {
        Log.d(TAG, "dismiss Moment detail fragment");

        FragmentManager fm = getSupportFragmentManager();
        Fragment momentDetailFragment = getSupportFragmentManager().findFragmentByTag(MOMENT_DETAIL_FRAGMENT);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.hide(momentDetailFragment);

        if (null != momentDetailFragment)
            fragmentTransaction.remove(momentDetailFragment);

        fragmentTransaction.commit();
        fm.popBackStack();
    }

    /**
     * Joining needs the StateManager; without it only an error toast is shown.
     */
    public void joinMomentFromHistory(MomentInvitationInfo info) {
        if (null != mStateManager) {
            //Call stateManager to appropriately process the start momentAccepted from History
            mStateManager.startMomentAcceptedFromHistory(info);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.preview_join_moment_error_txt), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown only when connected and not in the SERVER_DISCONNECTION state; the player is a dialog
     * fragment under "player_detail", replacing any earlier one, and showing it marks the invite
     * video as seen.
     */
    public void showPlayerFragment(Uri uri, int type) {
        if (mStateManager == null) return;
        if (mStateManager.getStateMachine().getCurrentState() != ApplicationState.SERVER_DISCONNECTION) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("player_detail");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            PlayerFragment playerFragment = PlayerFragment.newInstance(uri, type);
            playerFragment.show(ft, "player_detail");

            saveInviteVideoFUE(true);
        }

    }

    public void showShopFragment() {
        Log.d(TAG, "showShopFragment");

        // skuHeartsList is passed as it stands, which is null until an inventory query has
        // succeeded.
        ShopFragment shopFragment = ShopFragment.newInstance(skuHeartsList);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        ft.replace(2131297721, shopFragment, SHOP_FRAGMENT);

        // Commit the transaction
        ft.commit();
    }


    /**
     * Opening the list counts as seeing the requests: the pending flag is cleared and the start
     * screen's indicator is told to update.
     */
    public void showReceivedFriendRequestsFragment() {
        Log.d(TAG, "show received friend request fragment");

        ReceivedFriendRequestsFragment receivedFriendRequestsFragment = ReceivedFriendRequestsFragment.create();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        fragmentTransaction.replace(2131297721, receivedFriendRequestsFragment, RECEIVED_FRIEND_REQUESTS_FRAGMENT);
        fragmentTransaction.addToBackStack(null);

        // Commit the transaction
        fragmentTransaction.commit();
        CarmenApp.setFriendRequestPendingFlag(false);
        EventBus.getDefault().post(new StartScreenFragmentEvent(LREventType.FRIEND_REQ_PENDING_INDICATOR, null));
    }

    /**
     * Added without a tag, so findFragmentByTag cannot find this fragment later.
     */
    public void showGroupsAndContactsFragment() {
        Log.d(TAG, "show group and contacts fragment");

        GroupsAndContactsFragment groupsAndContactsFragment = GroupsAndContactsFragment.create();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);
        fragmentTransaction.addToBackStack(null);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        fragmentTransaction.replace(2131297721, groupsAndContactsFragment);

        // Commit the transaction
        fragmentTransaction.commit();
    }

    /**
     * Removes the channel follow suggestion and pops its back stack entry, then also hides the
     * connection error overlay.
     */
    public void dismissFollowChannelsUsersSuggestionFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d(TAG, "dismiss dismissFollowChannelsUsersSuggestionFragment");
        Fragment followSuggestion = getSupportFragmentManager().findFragmentByTag(FOLLOW_CHANNELS_USERS_SUGGESTIONS_FRAGMENT);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.hide(followSuggestion);

        if (null != followSuggestion)
            fragmentTransaction.remove(followSuggestion);

        fragmentTransaction.commit();
        fm.popBackStack();
        hideConnectionErrorView();
    }

    /**
     * Removes any earlier profile input fragment, then replaces the root content with a new one
     * under PROFILE_INPUT_FRAGMENT, with a back stack entry.
     */
    public void showProfileInputFragment() {

        ProfileAvatarFragment profileAlertDialog = ProfileAvatarFragment.newInstance(true, true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Remove any other previous fragment
        Fragment prev = getSupportFragmentManager().findFragmentByTag(PROFILE_INPUT_FRAGMENT);
        if (prev != null) {
            ft.remove(prev);
        }

        // Add to back stack
        ft.addToBackStack(null);

        ft.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);

        // Replace whatever is in the container view with this fragment instance
        ft.replace(R.id.root_container, profileAlertDialog, PROFILE_INPUT_FRAGMENT);

        // Commit the transaction
        ft.commit();
    }

    /**
     * Replaces the container content with the school's member list under SCHOOL_MEMBERS_FRAGMENT;
     * Back returns to the previous screen.
     */
    private void showOwnSchoolFragment(String schoolNetwork) {
        Log.d(TAG, "showOwnSchoolFragment");

        Fragment newFragment = OwnSchoolFragment.newInstance(schoolNetwork);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);

        ft.replace(2131297721, newFragment, SCHOOL_MEMBERS_FRAGMENT);

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pattern as the own school screen, tagged RANKED_SCHOOL_FRAGMENT.
     */
    public void showRankedSchoolFragment(ArrayList<String> networkAbbreviations) {
        Log.d(TAG, "showRankedSchoolFragment!");

        Fragment newFragment = RankedSchoolsFragment.newInstance(networkAbbreviations);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.anim_scale_in, R.anim.anim_scale_out, R.anim.anim_scale_in, R.anim.anim_scale_out);
        ft.replace(2131297721, newFragment, RANKED_SCHOOL_FRAGMENT);

        // Commit the transaction
        ft.commit();
    }

    /**
     * commit writes synchronously; getInviteVideoFUE reads the same key, defaulting to false.
     */
    public void saveInviteVideoFUE(boolean shownHello) {
        Log.d(TAG, "saveHasHelloScreenShown  ");

        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        mEditor.putBoolean("shownInviteVideoFUE", shownHello).commit();
    }

    public boolean getInviteVideoFUE() {

        Log.d(TAG, "getHasHelloScreenShown  ");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getBoolean("shownInviteVideoFUE", false);
    }

    /**
     * Nothing starts for a null invitation; otherwise request code 107 is sent both as an extra
     * and as the request code, and the result is handled in onActivityResult.
     */
    public void startIntentForFacebookPost(MomentInvitationInfo momentInvitationInfo) {
        Intent intent = new Intent(this, MomentShareActivity.class);
        if (null != momentInvitationInfo) {
            intent.putExtra("request_code", 107);
            intent.putExtra("momentInvitationInfo", momentInvitationInfo);
            startActivityForResult(intent, 107);
        }
    }

    /**
     * Fills the shared invitation dialog and returns a future: accept sets it with null, reject
     * sets an error. If the dialog closes any other way, such as Back or
     * hideMomentInvitationDialog, neither listener runs and the future stays unset.
     */
    public AsyncFuture<Void> showMomentInvitationDialog(MomentInvitationInfo momentInvitationInfo) {


        final SettableAsyncFuture<Void> momentInvitationAccepted = AsyncFutures.newSettableFuture();
        final TalleVexMedia media = new TalleVexMedia(getApplicationContext());
        // Recorded so that a DISMISS_MOMENT_INVITATION_DIALOG event can be matched by session id
        // against what is shown.
        onScreenMomentInvitationInfo = momentInvitationInfo;
        // A dialog already up is dismissed so it can be shown again with the new invitation's
        // content.
        if (momentInvitationDialog.isShowing())
            momentInvitationDialog.dismiss();

        Button cancel = (TypefacedButton) momentInvitationDialog.findViewById(R.id.reject_button);
        Button accept = (TypefacedButton) momentInvitationDialog.findViewById(R.id.accept_button);
        ImageView picture = (ImageView) momentInvitationDialog.findViewById(R.id.invited_contact_profile_pic);
        TextView source = (TextView) momentInvitationDialog.findViewById(R.id.moment_invitation_source);
        TextView subscription = (TextView) momentInvitationDialog.findViewById(R.id.moment_invitation_subscription);
        TextView moment_tag = (TextView) momentInvitationDialog.findViewById(R.id.moment_invitation_moment_tag);

        // Going-live invitations get the live text and leave the accept button's text unchanged;
        // the others get the game or the normal invitation text, with the start-moment label on
        // accept.
        if (momentInvitationInfo.getInvitationType() == MomentInvitationInfo.InvitationType.GOINGLIVE) {
            subscription.setText(getResources().getString(R.string.live_notification_text));
        } else {

            if (momentInvitationInfo.getIsAGame()) {
                subscription.setText(getString(R.string.moment_game_invitation));
                accept.setText(getString(R.string.start_moment));
            } else {
                subscription.setText(getResources().getString(R.string.moment_invitation));
                accept.setText(getString(R.string.start_moment));
            }
        }

        // For a forwarded invitation, where the forwarder differs from the contact ignoring case,
        // the subtitle names the contact while the source line and picture show the forwarder.
        if (momentInvitationInfo.getForwardingUsername() != null && !momentInvitationInfo.getForwardingUsername().equalsIgnoreCase(momentInvitationInfo.getContact().getUsername())) {
            subscription.setText(String.format(Locale.US, getResources().getString(R.string.forwarding_moment_invitation), momentInvitationInfo.getContact().getUsername()));
            source.setText(String.format(Locale.US, getResources().getString(R.string.user_name_text), momentInvitationInfo.getForwardingUsername()));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getForwardingUsername())).placeholder(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform()).into(picture);

        } else {
            source.setText(String.format(Locale.US, getResources().getString(R.string.user_name_text), momentInvitationInfo.getContact().getUsername()));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername())).placeholder(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform()).into(picture);

        }
        moment_tag.setText(momentInvitationInfo.getMomentTag());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                momentInvitationDialog.dismiss();
                // The ring tone and vibration are stopped through the TalleVexMedia created for
                // this dialog, then the invitation is marked as responded and the future fails.
                media.stopPlayingRingTone();
                media.stopVibration();
                onScreenMomentInvitationInfo = null;
                EventBus.getDefault().post(new MomentInvitationNotificationManagerEvent(LREventType.MARK_MOMENT_INVITATION_AS_RESPONDED, momentInvitationInfo));
                momentInvitationAccepted.setError(new Throwable("User rejects the invitation"));
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting completes the future first and then marks the invitation as responded.
                momentInvitationDialog.dismiss();
                media.stopPlayingRingTone();
                media.stopVibration();
                onScreenMomentInvitationInfo = null;
                momentInvitationAccepted.setValue(null);
                EventBus.getDefault().post(new MomentInvitationNotificationManagerEvent(LREventType.MARK_MOMENT_INVITATION_AS_RESPONDED, momentInvitationInfo));
            }
        });
        momentInvitationDialog.show();

        return momentInvitationAccepted;
    }

    /**
     * Marks the invitation as responded and, when a start screen fragment is present, stops its
     * countdown.
     */
    public void acceptInvitation(MomentInvitationInfo momentInvitationInfo) {

        EventBus.getDefault().post(new MomentInvitationNotificationManagerEvent(LREventType.MARK_MOMENT_INVITATION_AS_RESPONDED, momentInvitationInfo));
        if (getSupportFragmentManager().findFragmentByTag(START_SCREEN_FRAGMENT) != null) {
            StartScreenFragment startScreenFragment = ((StartScreenFragment) getSupportFragmentManager().findFragmentByTag(START_SCREEN_FRAGMENT));
            startScreenFragment.stopCountdownTimer();
        }

    }


    /**
     * Accept joins through joinMomentFromHistory; reject only dismisses, without marking the
     * invitation as responded.
     */
    public void showChannelMomentInvitationDialog(MomentInvitationInfo momentInvitationInfo) {
        Button cancelButton = (TypefacedButton) channelMomentInvitationDialog.findViewById(R.id.reject_button);
        Button acceptButton = (TypefacedButton) channelMomentInvitationDialog.findViewById(R.id.accept_button);
        ImageView contactImageView = (ImageView) channelMomentInvitationDialog.findViewById(R.id.invited_contact_profile_pic);
        TextView momentInvitationSourceTextView = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_source);
        TextView momentInvitationSubscription = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_subscription);
        TextView momentInvitationTag = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_moment_tag);
        TextView momentInvitationStartMomentInChannel = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_start_moment_in_channel);

        if (momentInvitationInfo.getIsAGame()) {
            momentInvitationSubscription.setText(getString(R.string.moment_game_invitation));
            acceptButton.setText(getString(R.string.start_moment));
        } else {
            momentInvitationSubscription.setText(getResources().getString(R.string.channel_moment_start_view_invitation_text));
            acceptButton.setText(R.string.start_moment);
        }
        // Re-showing a dialog that is already up replaces its content with this invitation's.
        if (channelMomentInvitationDialog.isShowing())
            channelMomentInvitationDialog.dismiss();
        GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername())).placeholder(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform()).into(contactImageView);
        momentInvitationSourceTextView.setText(String.format(Locale.US, getResources().getString(R.string.user_name_text), momentInvitationInfo.getContact().getUsername()));
        momentInvitationStartMomentInChannel.setText(momentInvitationInfo.getChannelName());
        momentInvitationTag.setText(momentInvitationInfo.getMomentTag());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelMomentInvitationDialog.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelMomentInvitationDialog.dismiss();
                joinMomentFromHistory(momentInvitationInfo);
            }
        });

        channelMomentInvitationDialog.show();
    }

    /**
     * Reuses the channel invitation dialog and its views, with the group name in the field the
     * channel version fills with the channel name; accept and reject behave as in the channel
     * version.
     */
    public void showGroupMomentInvitationDialog(MomentInvitationInfo momentInvitationInfo) {

        Button cancelButton = (TypefacedButton) channelMomentInvitationDialog.findViewById(R.id.reject_button);
        Button acceptButton = (TypefacedButton) channelMomentInvitationDialog.findViewById(R.id.accept_button);
        ImageView contactImageView = (ImageView) channelMomentInvitationDialog.findViewById(R.id.invited_contact_profile_pic);
        TextView momentInvitationSourceTextView = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_source);
        TextView momentInvitationSubscription = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_subscription);
        TextView momentInvitationTag = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_moment_tag);
        TextView momentInvitationStartMomentInGroup = (TextView) channelMomentInvitationDialog.findViewById(R.id.moment_invitation_start_moment_in_channel);
        if (momentInvitationInfo.getIsAGame()) {
            momentInvitationSubscription.setText(getString(R.string.moment_game_invitation));
            acceptButton.setText(getString(R.string.start_moment));
        } else {
            momentInvitationSubscription.setText(getResources().getString(R.string.group_moment_start_view_invitation_text));
            acceptButton.setText(getString(R.string.start_moment));
        }
        if (channelMomentInvitationDialog.isShowing())
            channelMomentInvitationDialog.dismiss();
        GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername())).placeholder(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform()).into(contactImageView);
        momentInvitationSourceTextView.setText(String.format(Locale.US, getResources().getString(R.string.user_name_text), momentInvitationInfo.getContact().getUsername()));
        momentInvitationStartMomentInGroup.setText(momentInvitationInfo.getGroupName());
        momentInvitationTag.setText(momentInvitationInfo.getMomentTag());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelMomentInvitationDialog.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelMomentInvitationDialog.dismiss();
                joinMomentFromHistory(momentInvitationInfo);
            }
        });

        channelMomentInvitationDialog.show();
    }
}
