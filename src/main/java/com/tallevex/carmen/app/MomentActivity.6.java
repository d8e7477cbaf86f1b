package com.tallevex.carmen.app;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.transition.TransitionManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.animations.StarShotAnimation;
import com.tallevex.carmen.animations.TwinkleAnimation;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.iap.ShopUtils;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.iap.utils.Inventory;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.AddMomentJoinerJob;
import com.tallevex.carmen.jobs.GetUserStatsJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one live moment. It hosts the session's video views, the chat and emoji input, the
 * permission prompts and the in-moment game, and it receives callbacks from the fragments and
 * adapters it embeds.
 */
public class MomentActivity extends TalleVexBaseActivity
        implements InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>,
        ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener,
        EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
        KeyEvent.Callback,
        SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler,
        GamesAdapter.GamesAdapterInteraction, LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    public static final int REQUEST_CODE_CAMERA_ACCESS_PERMISSION = 101;
    public static final int REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION = 103;
    private static final String TAG = MomentActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; loadSKUs() does nothing while it is null.
     */
    private static IabHelper mHelper;
    private OpenTokSession mSession = null;
    /**
     * Must be set before this activity resumes, because onResume() reads its session id without a
     * null check.
     */
    public static MomentSessionInfo momentSessionInfo = null;
    /**
     * Lets onResume() tell the first resume after creation apart from later returns to the screen.
     */
    private boolean resumeHasRun = false;
    private ConstraintLayout momentViewLayout = null;
    private EmojiconEditText chatInputEditText = null;
    private ImageView closeChatEditButton = null;
    private int prevMultiBtnVisibility;
    private TextView multiButton;
    private ImageView flipCameraBg;
    private ReactNativeHost reactNativeHost;
    private boolean betterQuality = false;
    private ArrayList<SkuDetails> skuHeartsDetailsList;
    private LinearLayout chatInputLayout = null;
    private RelativeLayout emojiKeyboard;
    private AudioIntentReceiver myAudioReceiver;
    public enum TypeOfMoment {
        NORMAL,
        DIRECT_INVITE,
        GAME,
        GAME_IN_PROGRESS,
        GAME_IN_PROGRESS_WAITING_FOR_USERS,
    }

    private TypeOfMoment typeOfMoment;
    private Game game;
    private Game.GameType gameType;
    private EmojiconTextView gameEmojiAnswerBtn;

    private void showTwinkleAnimation() {
        TwinkleAnimation.startEmittingTwinkle(this,
                momentViewLayout, momentViewLayout, 10000L);
    }

    private void showStarShotAnimation() {
        StarShotAnimation.showStarShotAnimation(this, momentViewLayout);
    }

    private void showKeyboard() {
        Log.d(TAG, "showKeyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            chatInputEditText.setFocusableInTouchMode(true);
            chatInputEditText.requestFocus();
            imm.showSoftInput(chatInputEditText, InputMethodManager.SHOW_IMPLICIT);
            chatInputLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showGameEmojiAnswerView() {
        // Builds the string from a single code point; this constructor is needed because code
        // points above 0xFFFF do not fit in one char.
        String answer = String.format(getString(R.string.emoji_answer),
                new String(new int[]{0x1F914}, 0, 1));
        gameEmojiAnswerBtn.setText(answer);
        gameEmojiAnswerBtn.setVisibility(View.VISIBLE);
        gameEmojiAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless an emoji game is in progress.
                if (typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS &&
                        gameType == Game.GameType.EMOJI) {
                    // No participant holds the turn yet, so a plain text answer is allowed.
                    if (game.getCurrentParticipantUsername() == null) {
                        MomentActivity.this.showKeyboard();
                    } else if (!game.getCurrentParticipantUsername().equals(CarmenApp.loadUsername())
                            && game.isTurnPlaying() && game.shouldShowEmojiKeyboard()) {
                        // Another player's turn is running: answer with the emoji keyboard
                        emojiKeyboard.setVisibility(View.VISIBLE);
                        chatInputLayout.setVisibility(View.VISIBLE);
                        // Keeps a tap on the text field from raising the soft keyboard over the
                        // emoji keyboard; hideKeyboardAndChat() turns it back on.
                        chatInputEditText.setFocusableInTouchMode(false);
                        Log.d(TAG, "SHOW EMOJI");
                    } else if (!game.isTurnPlaying()) {
                        MomentActivity.this.showKeyboard();
                    }
                }
            }
        });
    }

    /**
     * Null-guarded so it can run before the answer button has been bound.
     */
    private void hideGameEmojiAnswerView() {
        if (gameEmojiAnswerBtn != null) {
            gameEmojiAnswerBtn.setVisibility(View.GONE);
            hideKeyboardAndChat();
            gameEmojiAnswerBtn.setOnClickListener(null);
        }
    }


    /**
     * Queries store details for every shop SKU in the background. Only a successful result
     * replaces skuHeartsDetailsList; a failure is logged and leaves the previous list, which may
     * be null.
     */
    private void loadSKUs() {
        final List<String> donatemoreSkus = ShopUtils.getAllSkusList();
        IabHelper.QueryInventoryFinishedListener mQueryfinishedListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            Log.e(TAG, result.getMessage());
                        } else {
                            skuHeartsDetailsList = ShopUtils.getHeartsSkuList(inv);
                        }
                    }
                };
        if (mHelper != null) {
            mHelper.queryInventoryAsync(true, donatemoreSkus, mQueryfinishedListener);
        }
    }

    /**
     * Also restores touch focus on the text field, which the emoji answer path switches off.
     */
    public void hideKeyboardAndChat() {
        hideKeyboard();
        chatInputLayout.setVisibility(View.GONE);
        emojiKeyboard.setVisibility(View.GONE);
        chatInputEditText.setFocusableInTouchMode(true);
        Log.d(TAG, "HIDE EMOJI AND KB");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(chatInputEditText.getWindowToken(), 0);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMicrophonePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * shouldShowRequestPermissionRationale() is false both before the first request and after the
     * user chose not to be asked again. The stored flag separates the two: the first time the
     * system prompt is shown, and after that a dialog that leads to app settings. Nothing here
     * clears the flag.
     */
    private void checkAndRequestCameraPermission() {

        if (canShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showDialog("camera", false);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!sharedPreferences.getBoolean("doNotAskCameraPermission", false)) {
                // commit() writes synchronously, so the flag is saved before the system prompt
                // appears.
                sharedPreferences.edit().putBoolean("doNotAskCameraPermission", true).commit();
                requestCameraPermission();
            } else {
                showDialog("camera", true);
            }
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE_CAMERA_ACCESS_PERMISSION);
    }

    private void checkAndRequestMicrophonePermission() {
        if (canShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            showDialog("microphone", false);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            if (!sharedPreferences.getBoolean("doNotAskMicPermission", false)) {
                sharedPreferences.edit().putBoolean("doNotAskMicPermission", true).commit();
                requestMicrophonePermission();
            } else {
                showDialog("microphone", true);
            }
        }
    }

    private void requestMicrophonePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION);
    }

    /**
     * type must be "camera" or "microphone". Any other value leaves the dialog text unset and
     * makes the confirm button do nothing. The dialog cannot be cancelled, and in rationale mode
     * the cancel button is hidden, so the confirm button is the only way out.
     */
    private void showDialog(final String type, final boolean shouldShowSettings) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_explanation_dialog);
        dialog.setCancelable(false);

        TypefacedTextView tv = dialog.findViewById(R.id.tv_desc);

        TypefacedButton btnTryAgain = dialog.findViewById(R.id.btn_confirm);
        TypefacedButton btnCancel = dialog.findViewById(R.id.btn_cancel);

        switch(type) {
            case "camera": {
                if(shouldShowSettings) {
                    tv.setText(getResources().getString(R.string.access_to_camera_desc));
                    btnCancel.setVisibility(View.VISIBLE);
                } else {
                    tv.setText(getResources().getString(R.string.camera_permission_subtitle));
                    btnCancel.setVisibility(View.GONE);
                }
                break;
            }
            case "microphone": {
                if(shouldShowSettings) {
                    tv.setText(getResources().getString(R.string.access_to_camera_desc));
                    btnCancel.setVisibility(View.VISIBLE);
                } else {
                    tv.setText(getResources().getString(R.string.permission_micro_subtitle));
                    btnCancel.setVisibility(View.GONE);
                }
                break;
            }
        }

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type.equalsIgnoreCase("camera")) {
                    dialog.dismiss();
                    if (shouldShowSettings) {
                        launchAppSettingsActivityForPermissions();
                    } else {
                        MomentActivity.this.requestCameraPermission();
                    }
                } else if(type.equalsIgnoreCase("microphone")){
                    dialog.dismiss();
                    if (shouldShowSettings) {
                        launchAppSettingsActivityForPermissions();
                    } else {
                        MomentActivity.this.requestMicrophonePermission();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void launchAppSettingsActivityForPermissions() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // Settings is started outside this activity's context flow, in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



    /**
     * A camera grant chains into the microphone request. Once both are held, the stream is
     * published if betterQuality is set; otherwise the multi button click is replayed to retry the
     * action that asked for permission. A denial does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_ACCESS_PERMISSION: {
                Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_CODE_CAMERA_ACCESS_PERMISSION Granted");
                    if (!hasMicrophonePermission()) {
                        checkAndRequestMicrophonePermission();
                    } else if (betterQuality) {
                        hideLiveButton();
                        flipCameraBg.setVisibility(View.VISIBLE);
                        if (mSession != null) {
                            // Records the join and timestamps before publishing. The publisher is
                            // added to the game only in game moments and only when it exists.
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new AddMomentJoinerJob(mSession.getSessionId()));
                            mSession.setPublishStartTimeStamp();
                            mSession.setJoinedMoment();
                            mSession.publishStream(this, true);
                            if (typeOfMoment == TypeOfMoment.GAME ||
                                    typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS ||
                                    typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                                if (game != null) {
                                    if (mSession.getTalleVexPublisher() != null) {
                                        game.addPlayer(mSession.getTalleVexPublisher());
                                    }
                                }

                            }
                        }
                    } else {
                        multiButton.performClick();
                    }
                }
                break;
            }
            case REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (betterQuality)
                        mSession.publishStream(this, true);
                    else {
                        multiButton.performClick();
                    }
                }
            }
            break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The guard is needed because onStop() can leave this activity registered, and registering
        // the same subscriber twice fails in EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY REGISTER");
            EventBus.getDefault().register(this);
        } else {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY IS ALREADY REGISTERED");
        }

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        Localytics.openSession();
        Log.d(TAG, "Screen shown: " + TAG);
        TalleVexLocalytics.getInstance().trackFlow(TAG);
        Localytics.upload();

        if (reactNativeHost.getReactInstanceManager() != null) {
            reactNativeHost.getReactInstanceManager().onHostResume(this, this);
        }
        Localytics.setInAppMessageDisplayActivity(this);
        Localytics.handleTestMode(getIntent());
        // Registered on every resume and unregistered in onPause(). The two calls must stay
        // paired, because unregistering a receiver that is not registered throws.
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myAudioReceiver, receiverFilter);
         // Announces the current session on every resume. onStop() posts the plain online state
         // with no session id.
         EventBus.getDefault().post(new StateManagerEvent(LREventType.MQTT_SEND_ONLINE_SESSION_ID, momentSessionInfo.getSessionId()));

        // The first resume only marks that it has run; later ones resume the session.
        if (!resumeHasRun) {
            resumeHasRun = true;
            return;
        } else {
            if (mSession != null) {
                mSession.onResume();
                if (mSession.getParticipantsCount() >= 1) {
                    removeWaitForFriendsHint();
                    hideInviteFriendsDialog();
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPaused");


        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostPause(this);
        }
        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();

        // Closes the soft keyboard and chat input so they are not left open when the screen
        // returns.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (chatInputEditText != null && chatInputLayout != null) {
                imm.hideSoftInputFromWindow(chatInputEditText.getWindowToken(), 0);
                chatInputLayout.setVisibility(View.GONE);
            }
        }

        Localytics.closeSession();
        Localytics.upload();
        unregisterReceiver(myAudioReceiver);

        // The session is paused before super.onPause() so it stops while the activity is still in
        // its paused transition.
        if (mSession != null) {
            mSession.onPause();
        }
        super.onPause();

    }


    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // The subscription is kept while the session is connected, so session events still arrive
        // in the background. If mSession is null it is kept as well.
        if (mSession != null && !mSession.isSessionConnected()) {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY UNREGISTER");
            EventBus.getDefault().unregister(this);
        } else {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY KEEPS REGISTERED");
        }
        EventBus.getDefault().post(new StateManagerEvent(LREventType.MQTT_SEND_ONLINE, null));
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetUserStatsJob(CarmenApp.loadUsername()));
        super.onStop();
    }

    /**
     * Swaps in the keyboard-open constraint layout. beginDelayedTransition() must come before
     * applyTo() for the change to animate. The multi button's visibility is saved first so it can
     * be restored later. This method requires getOpenTokSession() to be non-null.
     */
    private void onKeyboardOpened() {
        prevMultiBtnVisibility = multiButton.getVisibility();
        TransitionManager.beginDelayedTransition(momentViewLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this, R.layout.moment_full_view_kb_open);
        constraintSet.applyTo(momentViewLayout);
        chatInputEditText.setBackground(ContextCompat.getDrawable(this,
                R.drawable.chat_bg_open));
        findViewById(R.id.chat_input_container).setBackgroundColor(ContextCompat
                .getColor(this, R.color.tallevex__transparent));
        getOpenTokSession().restoreUserIndicator(false);
        bottomBarDeselectInvite();
        bottomBarDeselectGames();
        bottomBarDeselectInvite();
        // While the keyboard is open, a tap anywhere on the moment closes it.
        momentViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomentActivity.this.hideKeyboard();
            }
        });
        chatInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChatText();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_send_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatText();
            }
        });
    }


    /**
     * When muted, the user is told and the chat input is closed. Blank or whitespace-only text is
     * ignored. In an emoji game the text is checked as a game answer instead of being sent as
     * chat, and the current participant's own text is dropped. mSession must be non-null.
     */
    private void sendChatText() {
        if (!mSession.isMuted()) {
            if (!chatInputEditText.getText().toString().trim().isEmpty()) {
                if (game != null && isGame() && gameType == Game.GameType.EMOJI) {
                    // Only a player other than the current participant may answer
                    if (!game.getCurrentParticipantUsername().equals(CarmenApp.loadUsername())) {
                        hideKeyboardAndChat();
                        game.checkChatMsg(chatInputEditText.getText().toString());
                    }
                } else {
                    mSession.sendMessage(chatInputEditText.getText().toString());
                }
            }

        } else {
            showToastMessage(getResources().getString(R.string.muted_mesg_text));
            // Closes the chat input through the close button's own click handler.
            closeChatEditButton.performClick();
        }
        // Runs on every path, including muted or dropped text, so the field is always left empty.
        chatInputEditText.setText("");
    }

}
