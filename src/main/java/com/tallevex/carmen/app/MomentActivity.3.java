package com.tallevex.carmen.app;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.animations.FireworksAnimation;
import com.tallevex.carmen.animations.KissAnimation;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.jobs.UpdateMomentDataRequestJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.session.PublisherVideoStats;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.NumberFormatter;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>, ShopHeartsAdapter.OnShopHeartsAdapterInteraction, GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener, EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener, EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
        KeyEvent.Callback, SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler,
        GamesAdapter.GamesAdapterInteraction, LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    private static final String TAG = MomentActivity.class.getSimpleName();

    private OpenTokSession mSession = null;

    public StateManager mStateManager = null;

    private RelativeLayout animationsView;
    private KissAnimation kissAnimation;

    private ImageView flipCameraBg;
    private boolean canPlaySounds;
    private boolean canRequestGame;
    private FireworksAnimation fireworksAnimation;

    private ConstraintLayout momentInvitationLayout;

    private ImageView invitationAvatarView;
    private TextView invitationMessageText;
    private TextView invitationTagText;
    private TypefacedButton invitationViewBtn;
    private TypefacedButton invitationCloseBtn;

    private ConstraintLayout momentViewLayout = null;
    private TextView viewerCountView = null;
    private TextView heartsCountView = null;
    private ImageView heartsView = null;
    private TextView multiButton;
    private MediaPlayer mediaPlayer = null;
    private ConstraintLayout momentJoiningLayout = null;
    private RelativeLayout poorNetworkMesgLayout = null;
    private TypefacedTextView poorNetworkTextView = null;

    private HeartsAnimation heartsAnimation = null;
    /**
     * -1 marks that no hearts count has been received yet, and updateHeartsCount relies on it.
     */
    private double mHeartsCount = -1;
    private double prevHeartCount;


    private Game game;

    private String startedFrom = "";

    public enum TypeOfMoment {
        NORMAL, DIRECT_INVITE, GAME, GAME_IN_PROGRESS, GAME_IN_PROGRESS_WAITING_FOR_USERS
    }

    // ui related
    private boolean isLive = false;

    private void closeProfileView() {
        // Does nothing when no profile fragment with this tag is attached.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("profile_view_fragment");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * The game is told it ended before the reference is dropped. The button is reset even when no
     * game was running.
     */
    private void releaseGame() {
        if (game != null) {
            game.onGameEnded();
            game = null;
        }
        setGameButtonStartImage();
    }

    private void gameDataGetFailed() {
        // A failed fetch reverts the moment to NORMAL; only the host has a game button to reset.
        Toast.makeText(this, getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
        setTypeOfMoment(TypeOfMoment.NORMAL);
        if (isHost()) {
            // set game button back to default
            setGameButtonStartImage();
        }
    }

    private void gameDataReceived() {
        if (!isHost()) {
            // Viewers restart turn numbering. The next-turn view appears only if the current
            // turn's data is already on screen.
            game.resetPlayerTurnNumber();
            if (game.getGameTurnStatus() == Game.GameTurnStatus.TURN_DATA_SHOWN) {
                game.showNextTurnView();
            }
        }
    }

    private void startTimerForSoundsCoolDown() {
        canPlaySounds = false;

        // Sounds stay blocked for 10000 ms. Ticks do nothing, and only onFinish matters.
        CountDownTimer countDownTimer = new CountDownTimer(10000, 100) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // time to play again
                canPlaySounds = true;
            }
        };
        countDownTimer.start();
    }

    private void startTimerForGameRequestCoolDown() {
        // The flag and the greyed games icon are set together and restored together in onFinish,
        // so they stay in step.
        canRequestGame = false;
        bottomBarDisableGames();

        CountDownTimer countDownTimer = new CountDownTimer(10000, 100) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // time to send again request for a game
                canRequestGame = true;
                // color games icon back
                bottomBarEnableGames();
            }
        };
        countDownTimer.start();
    }


    public OpenTokSession getOpenTokSession() {
        return mSession;
    }


    //Invitation has been accepted.
    // Take user to that moment
    public void switchToMomentFromInvitation(MomentInvitationInfo momentInvitationInfo) {
        // Same sequence as changeLiveMoment: store the target session id on the intent, upload
        // data when a state manager exists, then release this moment.
        getIntent().putExtra("switchingMomentSessionId", momentInvitationInfo.getMomentSessionInfo().getSessionId());
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    @SuppressLint("StringFormatInvalid")
    private void showMomentInvitation(final MomentInvitationInfo momentInvitationInfo) {

        // Cleared first so text from a previous invitation never shows while this one is filled
        // in.
        invitationMessageText.setText("");
        invitationTagText.setText("");
        momentInvitationLayout.setVisibility(View.VISIBLE);
        invitationTagText.setText(momentInvitationInfo.getMomentTag());
        String username = String.format(Locale.US, getResources().getString(R.string.user_name_text),
                momentInvitationInfo.getContact().getUsername());
        // Branch order matters. Going-live wins, then a forwarded invite (only when the forwarder
        // differs from the contact, ignoring case), then a non-empty channel name, otherwise a
        // regular invitation.
        if (momentInvitationInfo.getInvitationType() == MomentInvitationInfo.InvitationType.GOINGLIVE) {
            // going live notification
            invitationMessageText.setText(username
                    + " "
                    + getResources().getString(R.string.live_notification_text));
            // The app-open count is the Glide cache signature, so avatars reload once per app open
            // and come from cache within one.
            String imageCacheVersion = Integer.toString(PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "numberAppOpen", 0));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername()))
                    .placeholder(R.drawable.icon_profile_default).error(R.drawable.icon_profile_default)
                    .apply(RequestOptions.circleCropTransform())
                    .signature(new ObjectKey(imageCacheVersion)).into(invitationAvatarView);

        } else if(momentInvitationInfo.getForwardingUsername()!=null &&
                !momentInvitationInfo.getForwardingUsername().equalsIgnoreCase(
                        momentInvitationInfo.getContact().getUsername())) {
            String fwdByUsername = String.format(Locale.US, getResources().getString(R.string.user_name_text),
                    momentInvitationInfo.getForwardingUsername());

            invitationMessageText.setText(fwdByUsername + " " + String.format(Locale.US,
                    getResources().getString(R.string.forwarding_moment_invitation),
                    momentInvitationInfo.getContact().getUsername()));
            String imageCacheVersion = Integer.toString(PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "numberAppOpen", 0));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getForwardingUsername()))
                    .signature(new ObjectKey(imageCacheVersion)).placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform())
                    .into(invitationAvatarView);
        } else if (momentInvitationInfo.getChannelName() != null &&
                !momentInvitationInfo.getChannelName().isEmpty()) {
            invitationMessageText.setText(String.format(getResources().getString(R.string.channel_moment_invitation_text),
                    momentInvitationInfo.getContact().getUsername(),momentInvitationInfo.getChannelName()));
            String imageCacheVersion = Integer.toString(PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "numberAppOpen", 0));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername()))
                    .signature(new ObjectKey(imageCacheVersion)).placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform())
                    .into(invitationAvatarView);
        } else {
            // regular moment invitation
            invitationMessageText.setText(username + " "
                    + getResources().getString(R.string.moment_invitation));
            String imageCacheVersion = Integer.toString(PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    "numberAppOpen", 0));
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(momentInvitationInfo.getContact().getUsername()))
                    .signature(new ObjectKey(imageCacheVersion)).placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default).apply(RequestOptions.circleCropTransform())
                    .into(invitationAvatarView);
        }

        invitationCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMomentInvitation();
            }
        });
        invitationViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLiveMoment(momentInvitationInfo.getMomentSessionInfo().getSessionId());
            }
        });
        // The banner hides itself after 6000 ms even if the user already closed it. Hiding again
        // has no further effect.
        final Handler autoHide = new Handler();
        autoHide.postDelayed(new Runnable() {
            public void run() {
                hideMomentInvitation();
            }
        }, 6000);
    }

    private void hideMomentInvitation() {
        momentInvitationLayout.setVisibility(View.GONE);
        // Clearing the listeners keeps a hidden banner from switching to the previous invitation's
        // moment.
        invitationViewBtn.setOnClickListener(null);
        invitationCloseBtn.setOnClickListener(null);

    }

    private void changeLiveMoment(String sessionId) {
        getIntent().putExtra("switchingMomentSessionId", sessionId);
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    private void mergeMoment(String sessionId) {
        // Uses a separate extra key from switching, so a merge is told apart from a switch.
        getIntent().putExtra("mergingMomentSessionId", sessionId);
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    // play audio file
    private void playSound(final String soundName, final String animationParam) {
        Log.d(TAG, "Play sound " + soundName);

        try {
            // Names match case-insensitively. An unknown name shows no animation but still tries
            // the sound and image files.
            if (soundName.equalsIgnoreCase("kisses")) {
                // fly kisses animation
                Log.d(TAG, "Kiss animation");
                kissAnimation.showKissAnimation(this, animationsView);
            } else if (soundName.equalsIgnoreCase("fireworks")) {
                Log.d(TAG, "fireworks animation");
                if (fireworksAnimation == null) {
                    fireworksAnimation = new FireworksAnimation(this, animationsView);
                }
                // A fireworks run already on screen is not restarted.
                if (!fireworksAnimation.isAnimationShowing()) {
                    fireworksAnimation.startRocketAnimation(animationParam);
                }

            } else if (soundName.equalsIgnoreCase("twinkle")) {
                showTwinkleAnimation();
            } else if (soundName.equalsIgnoreCase("starshot")) {
                showStarShotAnimation();
            }

            // The sound is <name>.mp3 in the app's files directory. Without it, only the
            // <name>.png effect image is shown, and it is reset to the heart after 5 s.
            final File file = new File(getFilesDir(), soundName + ".mp3");
            if (file.exists()) {
                Log.d(TAG, "Media file exists " + soundName);
                // Stopping playback does not deliver the completion callback, so the heart icon is
                // restored here instead.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        heartsView.setTag("heart_image");
                        heartsView.setImageResource(R.drawable.icon_heartsforgiving);
                    }
                }
                mediaPlayer = MediaPlayer.create(this, Uri.parse(file.getPath()));
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            heartsView.setTag("heart_image");
                            heartsView.setImageResource(R.drawable.icon_heartsforgiving);
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            File file = new File(getApplicationContext().getFilesDir(), soundName + ".png");
                            if (file.exists()) {
                                Log.d(TAG, "Image file exists" + file.getPath());
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                // Density is truncated to an int before scaling, e.g. density 2.75
                                // gives 2, so the bitmap is 60×60 px.
                                Bitmap rounded = Bitmap.createScaledBitmap(bitmap, 30 * (int) heartsAnimation.getDisplayDensity(),
                                        30 * (int) heartsAnimation.getDisplayDensity(), false);

                                heartsView.setImageBitmap(rounded);
                                // The tag tells an effect image apart from the default heart icon;
                                // every restore path sets it back to "heart_image".
                                heartsView.setTag("fx_image");

                                // show a flyer shortly after the effect image is set
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        heartsAnimation.showFlyer(1);
                                    }
                                }, 100);
                            }
                        }
                    });
                    mediaPlayer.start();
                }
            } else {
                File imageFile = new File(getApplicationContext().getFilesDir(), soundName + ".png");
                if (imageFile.exists()) {
                    Log.d(TAG, "Image file exists" + imageFile.getPath());
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    Bitmap rounded = Bitmap.createScaledBitmap(bitmap, 30 * (int) heartsAnimation.getDisplayDensity(),
                            30 * (int) heartsAnimation.getDisplayDensity(), false);

                    heartsView.setImageBitmap(rounded);
                    heartsView.setTag("fx_image");
                    // show a flyer shortly after the effect image is set
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                heartsAnimation.showFlyer(1);
                            }
                        }, 100);

                    // restore the heart icon after a while
                    final Handler handler1 = new Handler();
                    // The restore is skipped when the activity is not visible.
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MomentActivity.this.isActivityVisible()) {
                                heartsView.setTag("heart_image");
                                heartsView.setImageResource(R.drawable.icon_heartsforgiving);
                            }
                        }
                    }, 5000);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception playing media file ");
        }
    }

    // video enabled/disabled change event
    private void handleVideoChangedEvent(PublisherVideoStats videoStats) {
        // Only "quality" and "publishVideo" show the banner. Other disable reasons leave its
        // current state unchanged.
        if (videoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

            videoStats.getUsername().equalsIgnoreCase(mSession.getHostUsername());
            if (videoStats.getReason().equalsIgnoreCase("quality")) {
                poorNetworkTextView.setText(String.format(Locale.US, getResources().getString(R.string.user_poor_network),
                        videoStats.getUsername()));
                poorNetworkMesgLayout.setVisibility(View.VISIBLE);
            } else if (videoStats.getReason().equalsIgnoreCase("publishVideo")) {
                poorNetworkTextView.setText(String.format(Locale.US, getResources().getString(R.string.user_away_text),
                        videoStats.getUsername()));
                poorNetworkMesgLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // video enabled: hide the message
            poorNetworkMesgLayout.setVisibility(View.GONE);
        }
    }

    private void hideMomentJoiningInfo() {
        if (momentJoiningLayout != null) {
            momentJoiningLayout.setVisibility(View.GONE);
        }
    }

    // handle kicked out of moment
    private void handleKickedOutOfMoment(String namespace) {
        // Only the "unpublish" namespace counts as being kicked; every other value is reported as
        // leaving by choice.
        if (namespace.equalsIgnoreCase("unpublish")) {
            showToastMessage(getResources().getString(R.string.kicked_text));
        } else {
            // self exit from moment
            showToastMessage(getResources().getString(R.string.self_exit_moment_text));
        }

        showLiveButton();
        flipCameraBg.setVisibility(View.GONE);
    }

    // update viewer count
    private void updateViewerCount(String length) {
        // length must be a plain integer string, because the host path parses it with
        // Integer.parseInt.
        viewerCountView.setText(NumberFormatter.getAbbrevatedNumber(length));
        if (mSession.isHost()) {
            CarmenApp.getInstance().getJobManager()
                    .addJobInBackground(new UpdateMomentDataRequestJob(mSession.getSessionId(),
                            Integer.parseInt(length), "0"));
        }
    }

    // update hearts count
    private void updateHeartsCount(String message) {
        double messageCount = -1;
        NumberFormat decimalFormat = DecimalFormat.getInstance();
        // Whole numbers with locale grouping, e.g. 12345.6 shows as "12,346" in a US locale.
        decimalFormat.setMaximumFractionDigits(0);
        heartsCountView.setText(decimalFormat.format(Double.parseDouble(message)));

        try {
            messageCount = Double.parseDouble(message);
        } catch (NumberFormatException e) {
            messageCount = -1;
        }

        if (isHost()) {
            Log.d(TAG, "SET FUE_TASK_TAKE_HEARTS COMPLETED");
            PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).edit().putBoolean
                    ("fue_task_take_hearts",
                            true).apply();
        }

        if (messageCount > -1) {
            // -1 means no baseline yet. The first valid count becomes the baseline without any
            // flyers. After that only increases animate: 40 then 43 shows 3 flyers and moves the
            // baseline to 43, and a drop leaves the baseline unchanged.
            if (mHeartsCount == -1) {
                mHeartsCount = messageCount;
            } else {
                double diff = messageCount - mHeartsCount;
                if (diff > 0) {
                    if (!isRunningOnLowMemory()) {
                        heartsAnimation.showFlyer((int) diff);
                    }
                    mHeartsCount += diff;
                }
            }
            // check if we hit a hearts milestone
            if (messageCount >= 10000) {
                if (prevHeartCount < 10000) {
                    // hit the 10000 mark
                    if (fireworksAnimation == null) {
                        fireworksAnimation = new FireworksAnimation(this, momentViewLayout);
                    }
                    fireworksAnimation.startRocketAnimation(FireworksAnimation.FireworksAnimationType.HEARTS_10K);
                }
            } else if (messageCount >= 5000) {
                if (prevHeartCount < 5000) {
                    // hit the 5000 mark
                    if (fireworksAnimation == null) {
                        fireworksAnimation = new FireworksAnimation(this, momentViewLayout);
                    }
                    fireworksAnimation.startRocketAnimation(FireworksAnimation.FireworksAnimationType.HEARTS_5K);
                }
            } else if (messageCount >= 1000) {
                if (prevHeartCount < 1000) {
                    // hit the 1000 mark
                    fireworksAnimation = new FireworksAnimation(this, momentViewLayout);
                    fireworksAnimation.startRocketAnimation(FireworksAnimation.FireworksAnimationType.HEARTS_1K);
                }
            }

            if (isHost()) {
                // Runs before prevHeartCount is overwritten. prevHeartCount starts at 0, so the
                // first valid message credits the host with the whole count. After that it credits
                // the gap since the previous message, e.g. 40 → 43 adds 3.
                CarmenApp.addUserHeartsCount(Math.round(mHeartsCount - prevHeartCount));
            }

            // Must stay last so the milestone check and the host credit above both compare against
            // the previous message.
            prevHeartCount = messageCount;
        }
    }

    /**
     * show live button in the interface; clicking it requests to go live.
     */
    private void showLiveButton() {
        // Showing the live button means the user is not live, so the flag is cleared here.
        isLive = false;
        multiButton.setText(getString(R.string.start_moment));
        multiButton.setTextColor(Color.WHITE);
        multiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.live_bg));
        multiButton.setVisibility(View.VISIBLE);

        multiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: permissions, then blocked, then full. Going live is
                // requested only when all pass.
                if (checkAndRequestPermissions()) {
                    if (!mSession.isBlocked()) {
                        if (mSession.isMomentFull()) {
                            showToastMessage(getResources().getString(R.string.moment_full_text));
                        } else {
                            requestGoLive();
                        }
                    } else {
                        showToastMessage(getResources().getString(R.string.blocked_mesg_text));
                    }
                }
            }
        });
    }

    private boolean isLive() {
        return isLive;
    }
}
