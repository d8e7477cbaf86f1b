package com.tallevex.carmen.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationCompat;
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
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.rey.material.widget.Button;

import de.greenrobot.event.EventBus;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import java.util.ArrayList;

public class MomentActivity extends TalleVexBaseActivity
        implements InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>, ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener, EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener, EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
        KeyEvent.Callback, SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler, GamesAdapter.GamesAdapterInteraction, LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    private static final String TAG = MomentActivity.class
            .getSimpleName();

    /**
     * This is static, so it outlives a single activity instance and is shared with any other
     * instance.
     */
    public static MomentSessionInfo momentSessionInfo = null;

    private OpenTokSession mSession = null;

    private String momentTag = "";

    private String hostUsername = "";

    private String momentPicUrl = "";

    public StateManager mStateManager = null;

    // Notification related
    private NotificationCompat.Builder mBuilder;

    private MediaPlayer mediaPlayer = null;

    private static IabHelper mHelper = null;

    private Game.GameType gameType;

    private ConstraintLayout momentViewLayout = null;

    private EmojiconEditText chatInputEditText = null;

    private int prevMultiBtnVisibility;

    private TextView multiButton;

    private boolean mUserLeftSession = false;

    private boolean firstGameSelect;

    private Dialog reportConfirmationDialog;

    private boolean archivedVideos;

    /**
     * This restores the full-view constraint set with an animated transition. It also brings back
     * the multi button visibility saved when the keyboard opened, and removes the tap-to-close
     * listener on the layout.
     */
    private void onKeyboardClosed() {
        TransitionManager.beginDelayedTransition(momentViewLayout);
        ConstraintSet constraintSetLarge = new ConstraintSet();
        constraintSetLarge.clone(this, R.layout.moment_full_view);
        constraintSetLarge.applyTo(momentViewLayout);

        chatInputEditText.setBackground(ContextCompat.getDrawable(MomentActivity.this, R.drawable.chat_bg));
        findViewById(R.id.chat_emoji_button).setBackgroundColor(ContextCompat.getColor(this, R.color.greenBlue));
        getOpenTokSession().restoreUserIndicator(true);
        momentViewLayout.setOnClickListener(null);
        multiButton.setVisibility(prevMultiBtnVisibility);
    }

    /**
     * -1 means no heart count has arrived yet. getHeartCount turns it into 0, so a hangup sent
     * before any count still reports zero hearts.
     */
    private double mHeartsCount = -1;
    private boolean isLive = false;
    private ReactNativeHost reactNativeHost;

    private double getHeartCount() {
        if (mHeartsCount == -1)
            return 0;
        else
            return mHeartsCount;
    }

    /**
     * This tears down in order: hangup signal, audio focus, notification, service binding, finish,
     * then the participant counter reset.
     */
    public void finishSession(boolean sendHangup) {
        if (mStateManager != null) {
            // The hangup signal goes out first, before audio, notification and service are
            // released. Hearts are rounded (2.5 becomes 3, 2.4 becomes 2), while available hearts
            // are truncated by the int cast.
            mStateManager.sendMomentHangupSignal(sendHangup, (int) Math.round(getHeartCount()), (int) getMomentAvailableHearts());
        }

        // Release audio focus
        audioManager.abandonAudioFocus(afChangeListener);
        // Clear the foreground notification
        if (CarmenApp.mNotificationManager != null) {
            showKilledOngoingMomentNotification();
            CarmenApp.mNotificationManager.cancel(10000);
        }

        if(backendServiceConnection != null) {
            unbindService(backendServiceConnection);
        }

        // With no current activity recorded, the activity finishes without setting a result or any
        // extras. Otherwise it finishes with RESULT_OK and the moment extras.
        if (CarmenApp.getInstance().getCurrentActivity() == null) {
            Log.d(TAG, "Leaving moment and app");
            finish();
        }
        else {
            Log.d(TAG, "Leaving moment and back");
            finishWithResultOK();
        }

        // The reset runs after finishWithResultCode has copied the accumulator into the result
        // extras. Moving it earlier would report zero participants and mark every moment as not
        // actual.
        resetMomentParticipantsAcc();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory");

        // Unregister event subscriber
        EventBus.getDefault().unregister(this);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // mHelper is static and shared across instances. It is disposed and nulled so a later
        // instance does not reuse a disposed helper.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        // onHostDestroy is only forwarded when a React instance exists.
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostDestroy(this);
        }

        super.onDestroy();
    }

    public void finishWithResultCode(int resultCode) {
        // A count of 0 marks the moment as not actual. A positive count marks it actual and bumps
        // the app-wide counter once per finish. A negative count sets neither flag.
        if (loadMomentParticipantsAcc() == 0) {
            getIntent().putExtra("isActualMoment", false);
        } else if (loadMomentParticipantsAcc() > 0) {
            getIntent().putExtra("isActualMoment", true);
            CarmenApp.incrementActualMomentAcc();
        }

        getIntent().putExtra("momentPartipantsAcc", loadMomentParticipantsAcc());

        if (momentSessionInfo != null) {
            getIntent().putExtra("momentSessionId", momentSessionInfo.getSessionId());
        }

        // This extra is only added when videos were recorded. Readers must treat a missing extra
        // as false.
        if(archivedVideos) {
            getIntent().putExtra("hasVideosRecorded", archivedVideos);
        }

        getIntent().putExtra("userChoseToLeaveMoment", mUserLeftSession);

        setResult(resultCode, getIntent());
        finish();
    }

    public void finishWithResultOK() {
        finishWithResultCode(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly. It opens the leave-confirmation sheet, which is built from
        // the host, game and live state.
        showBackConfirmDialog();
    }

    private void registerViews() {
        ArrayList<ViewGroup> viewPortLst = new ArrayList<>();

        // Slot 0 is the local preview and slots 1 to 6 are remote subscribers. The session relies
        // on these indices, so keep the order.
        viewPortLst.add(0, (ViewGroup) findViewById(R.id.previewUserContainer));
        viewPortLst.add(1, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer1));
        viewPortLst.add(2, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer2));
        viewPortLst.add(3, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer3));
        viewPortLst.add(4, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer4));
        viewPortLst.add(5, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer5));
        viewPortLst.add(6, (ViewGroup) findViewById(R.id.interlocutorSubscriberViewContainer6));

        Log.d(TAG, "viewPortListSize " + viewPortLst.size());
        mSession.registerViewPorts(viewPortLst);
        mSession.registerMomentLayout(momentViewLayout);
        // This must follow registering both the ports and the layout, because streams that arrived
        // before the views existed are placed now.
        mSession.allotPortsForEarlyArrivedStreams();
    }

    public void releaseMoment() {
        releaseGame();
        if (mSession != null) {
            mSession.stopLikeCountBroadcastTimer();
            mSession.cleanupPublisher();
        }

        // This value is returned as "userChoseToLeaveMoment" when the activity finishes with a
        // result.
        mUserLeftSession = true;

        if (mStateManager != null) {
            mStateManager.stopMoment(momentSessionInfo.getSessionId());
        }
    }

    public MomentSessionInfo getMomentSessionInfo() {
        return momentSessionInfo;
    }

    public void showToastMessage(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private LiveMomentBottomSheetDialogFragment confirmationDialog;

    private void showBackConfirmDialog() {
        Log.d(TAG, "showBackConfirmDialog()");
        // The sheet's options depend on role and state, so it is rebuilt on every back press
        // instead of cached.
        confirmationDialog = LiveMomentBottomSheetDialogFragment.Companion.newInstance(isHost(), isGame(), isLive());
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getTag());
    }

    private void prepareOngoingMomentNotification() {
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.tallevex_launcher_icon);
        String notifyText = "#" + momentTag;
        mBuilder.setContentTitle(notifyText);
        // With ongoing set, the notification cannot be swiped away. Auto-cancel only clears it
        // when it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);

        Intent resultIntent = new Intent(this, MomentActivity.class);
        // Flag not to start a new instance of the activity, just focus on the existing one
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        Log.d(TAG, "Prepared ongoing moment notification");
    }

    public static void showKilledOngoingMomentNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CarmenApp.getContext());
        builder.setSmallIcon(R.drawable.tallevex_launcher_icon);
        builder.setContentTitle(CarmenApp.getContext().getResources().getString(R.string.app_name));
        builder.setAutoCancel(true);
        builder.setDefaults(8);
        builder.setContentText(CarmenApp.getContext().getResources().getString(R.string.leaving_moment));

        // This uses the same id 10000 that finishSession cancels, so it replaces the ongoing
        // moment notification.
        CarmenApp.mNotificationManager.notify(10000, builder.build());
        Log.d(TAG, "Show moment killed notification");
    }

    private AudioManager audioManager;

    private boolean initAudioFocus() {
        // This asks for permanent focus on the voice-call stream. It returns true only when the
        // request is granted.
        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        // request granted
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private Dialog momentShareDialog;

    public void showMomentShareDialog() {

        // The dialog must already exist. When it is null or already showing, nothing happens.
        // Listeners are attached again on each show and capture the current tag, host and picture.
        if (momentShareDialog != null && !momentShareDialog.isShowing()) {
            RelativeLayout shareOnFacebook;
            RelativeLayout copyMomentLink;
            RelativeLayout colabMoment;
            RelativeLayout cancelLayout;
            RelativeLayout reportViolation;
            shareOnFacebook = (RelativeLayout) momentShareDialog.findViewById(R.id.facebookContainer);
            copyMomentLink = (RelativeLayout) momentShareDialog.findViewById(R.id.copyLinkContainer);
            colabMoment = (RelativeLayout) momentShareDialog.findViewById(R.id.colabContainer);
            cancelLayout = (RelativeLayout) momentShareDialog.findViewById(R.id.cancelContainer);
            reportViolation = (RelativeLayout) momentShareDialog.findViewById(R.id.reportViolationContainer);

            ContactData cachedContact = new ContactData("", hostUsername, "");
            // Only the API key and session id are needed to build the share link. The other fields
            // stay empty.
            MomentSessionInfo momentSession = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), getMomentSessionInfo().getSessionId(), "");

            final MomentInvitationInfo momentInvInfo = new MomentInvitationInfo(momentSession, cachedContact, momentTag, 0L,
                    CarmenApp.getImageUrl(momentPicUrl), null, null, 0, false);

            shareOnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    momentShareDialog.dismiss();
                    startIntentForFacebookPost(momentInvInfo);
                }
            });
            copyMomentLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);

                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("", CarmenApp.getMomentShareLinkUrl(momentInvInfo.getMomentSessionInfo().getSessionId()));

                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                    momentShareDialog.dismiss();
                    Toast.makeText(MomentActivity.this, getResources().getString(R.string.copy_link_toast_text), Toast.LENGTH_SHORT).show();
                }
            });
            colabMoment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    momentShareDialog.dismiss();
                    showContactListDialog(false, false, false);
                }
            });
            cancelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    momentShareDialog.dismiss();
                }
            });

            // Hosts cannot report their own moment, so the option is hidden for them.
            if (mSession.isHost()) {
                reportViolation.setVisibility(View.GONE);
            }

            reportViolation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    momentShareDialog.dismiss();
                    showReportConfirmationDialog("report_content", getResources().getString(R.string.report_content_confirmation_text), "");
                }
            });

            ArrayList<ContactData> cachedChannelList = new ArrayList<>();
            if (mSession.isHost()) {
                cachedChannelList.addAll(LRProviderChannelUtils.getOwnChannelList(this));
                cachedChannelList.addAll(LRProviderChannelUtils.getMyPublishablePublicChannelList(this));
            } else {
                cachedChannelList.addAll(LRProviderChannelUtils.getOwnChannelList(this));
            }

            momentShareDialog.show();

        }
    }

    public void showReportConfirmationDialog(final String type, String message, final String username){
        // The same guard applies here: no dialog or an open one means no action. A null message
        // keeps the text already in the layout.
        if (reportConfirmationDialog!=null && !reportConfirmationDialog.isShowing()) {
            TypefacedTextView confirmationTextView = null;
            Button buttonSend = null;
            Button buttonCancel = null;

            confirmationTextView = (TypefacedTextView) reportConfirmationDialog.findViewById(R.id.confirmation_popup_text);
            buttonSend = (Button) reportConfirmationDialog.findViewById(R.id.button_send);
            buttonCancel = (Button) reportConfirmationDialog.findViewById(R.id.button_cancel);

            if(confirmationTextView != null && message != null){
                confirmationTextView.setText(message);
            }

            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportConfirmationDialog.dismiss();
                    sendReport(type, username);
                }
            });
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportConfirmationDialog.dismiss();
                }
            });

            reportConfirmationDialog.show();
        }
    }

    @Override
    public void invitesSent(boolean isWantingSound, int iSentInvites, boolean isPublicMoment) {
        // Sharing analytics only records guests who actually sent at least one invite.
        if (iSentInvites > 0 && !isHost()) {
            TalleVexLocalytics.getInstance().momentShared(momentTag, iSentInvites, isPublicMoment);
        }

        // When the invite step came from the first game selection, the bottom bar is re-enabled
        // and the chosen game starts once invites are done.
        if (firstGameSelect) {
            bottomBarEnableChat();
            bottomBarEnableGames();
            bottomBarEnableInvite();
            startGame(gameType);
        }

        // The invite button is deselected whether or not any invites were sent.
        bottomBarDeselectInvite();
    }

    @Override
    public void onPurchaseSoundTapped(SoundAndAnimationData data) {
        showPurchaseItemView(data);
    }

}
