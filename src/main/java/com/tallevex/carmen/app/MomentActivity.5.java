package com.tallevex.carmen.app;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.adapters.SoundsRecyclerAdapter;
import com.tallevex.carmen.animations.KissAnimation;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.data.BenefitsData;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.ImageUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojiconize.Emojiconize;

import java.io.File;
import java.util.ArrayList;

public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction,
    LoaderManager.LoaderCallbacks<Cursor>, ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
    GameEventListener, EmojiKeyboardGridFragment.OnEmojiconClickedListener, EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
    EmojiKeyboardFragment.OnEmojiconSendClickedListener, EmojiKeyboardFragment.OnEmojiShowKeyboardListener,
    KeyEvent.Callback, SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler,
    GamesAdapter.GamesAdapterInteraction, LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    /**
     * Static, so it is shared by every instance and overwritten each time this activity is
     * created.
     */
    public static MomentSessionInfo momentSessionInfo = null;
    private boolean mIamHost = false;
    private OpenTokSession mSession = null;
    private String momentTag = "";
    private String hostUsername = "";
    private String momentPicUrl = "";
    private ConstraintLayout momentViewLayout = null;
    private ImageView quitButton = null;
    private TextView viewerCountView = null;
    private TextView heartsCountView = null;
    private ImageView heartsView = null;
    private EmojiconEditText chatInputEditText = null;
    private ImageView closeChatEditButton = null;
    private LinearLayout chatInputLayout = null;
    private RecyclerView soundsRecycler = null;
    private SoundsRecyclerAdapter soundsAdapter = null;
    private boolean privateMoment = false;
    private ConstraintLayout momentJoiningLayout = null;
    private static final String TAG = MomentActivity.class.getSimpleName();
    private AudioManager audioManager;
    private AudioIntentReceiver myAudioReceiver;
    private RelativeLayout emojiKeyboard;
    private RelativeLayout poorNetworkMesgLayout = null;
    private TypefacedTextView poorNetworkTextView = null;
    private HeartsAnimation heartsAnimation = null;
    private ChatMessagesAdapter chatMessagesAdapter;
    private ListView chatMesgListView;

    private boolean betterQuality = false;

    private Game.GameType gameType;
    private Dialog joinRequestDialog, controlDialog, reportConfirmationDialog, momentShareDialog,
            gameRequestDialog, blockUserConfirmationDialog;

    private BenefitsData benefitsData;
    private BenefitsData myBenefitsData;

    private View soundImgBg, gameImgBg, inviteImgBg;
    private ImageView soundImg, gameImg, inviteImg;

    private boolean gameStartSignalSent;
    private boolean firstGameSelect;
    private boolean lowMemory;

    private long userHeartsAvailableOnMomentStart = 0L;
    private int spentHeartsFromCurrentMoment = 0;

    private ConstraintLayout momentInvitationLayout;
    private ImageView invitationAvatarView;
    private TextView invitationTagText;
    private TextView invitationMessageText;
    private TypefacedButton invitationCloseBtn;
    private TypefacedButton invitationViewBtn;

    private Group soundsLayout;
    private ImageView flipCameraBg;
    private FrameLayout gameContainerView;
    private RelativeLayout animationsView;

    private FrameLayout inviteFrameLayout;
    private EmojiconTextView gameEmojiAnswerBtn;
    private TextView multiButton, ownUsernameTv, demoModeTv, roundInfoTv;

    private boolean keyboardOpen = false;

    private ArrayList<String> followMultiChannelsIds;

    private KissAnimation kissAnimation;

    private String friendInvitedFromGoLive;
    private TypeOfMoment typeOfMoment;

    private static IabHelper mHelper;
    private ReactNativeHost reactNativeHost;

    private class AudioIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For ACTION_HEADSET_PLUG the "state" extra is 0 when unplugged and 1 when plugged.
            // When it is missing, the -1 default falls through to the log-only branch and the
            // audio route stays as it was.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        // With no headset, OpenTok audio goes to the loudspeaker; with one plugged
                        // in it goes to the handset route.
                        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    public enum TypeOfMoment {
        NORMAL,
        DIRECT_INVITE,
        GAME,
        GAME_IN_PROGRESS,
        GAME_IN_PROGRESS_WAITING_FOR_USERS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Runs before super.onCreate and setContentView so the views inflated from the layout get
        // the emoji handling.
        Emojiconize.activity(this).go();
        super.onCreate(savedInstanceState);
        // Zero for both resources turns off the transition animation when this screen opens.
        overridePendingTransition(0, 0);

        friendInvitedFromGoLive = "";

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returns null when it has none.
        momentSessionInfo = extras.getParcelable("momentSessionInfo");
        momentTag = getIntent().getStringExtra("momentTag");
        hostUsername = getIntent().getStringExtra("momentHostUsername");
        momentPicUrl = getIntent().getStringExtra("momentPicUrl");
        getIntent().getStringExtra("momentChannelName");
        followMultiChannelsIds = extras.getParcelableArrayList("momentChannelIds");
        privateMoment = getIntent().getBooleanExtra("privateMoment", false);
        benefitsData = getIntent().getParcelableExtra("benefits");
        myBenefitsData = getIntent().getParcelableExtra("myBenefits");
        reactNativeHost = ((CarmenApp) getApplication()).getReactNativeHost();

        betterQuality = false;
        gameStartSignalSent = false;
        lowMemory = false;

        final String username = CarmenApp.loadUsername();
        // The host check ignores case, and loadUsername must not return null here.
        mIamHost = username.equalsIgnoreCase(hostUsername);
        new ImageUtils();

        Log.d(TAG, "Moment Tag = " + momentTag);
        Log.d(TAG, "Moment host username = " + hostUsername);

        assignMomentParticipantsAcc();

        if (momentSessionInfo == null) {
            Log.e(TAG, "opentok session info cannot be null");
            finishWithResultOK();
        } else {
            Log.d(TAG, "opentok session info " + momentSessionInfo.toString());
        }

        setContentView(R.layout.moment_full_view);

        // The light status bar flag only exists from Marshmallow. The status bar colour only shows
        // once the translucent flag is cleared and the window draws the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // White status bar with dark status bar icons
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            // This replaces every system UI visibility flag with the light status bar flag alone.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Guarded because this rounding only runs from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final CardView cardLayout = (CardView) findViewById(R.id.cardLayout);
            cardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int width = cardLayout.getMeasuredWidth();
                    // Half the measured width as the corner radius turns a square card into a
                    // circle, e.g. width 120 gives radius 60. It runs on every layout pass, so it
                    // follows size changes.
                    cardLayout.setRadius(((float) width) / 2);
                }
            });
        }

        animationsView = findViewById(R.id.animations_view);
        multiButton = findViewById(R.id.multi_button);

        // Only the host starts with firstGameSelect set.
        if(mIamHost){
            firstGameSelect = true;
        }else {
            firstGameSelect = false;
        }

        ownUsernameTv = findViewById(R.id.own_username_tv);
        // The game_host string is a format pattern that takes the host's username.
        ownUsernameTv.setText(String.format(CarmenApp.getContext().getString(R.string.game_host), hostUsername));

        soundsLayout = findViewById(R.id.sounds_layout);
        soundImg = findViewById(R.id.sound_img);
        soundImgBg = findViewById(R.id.sound_img_bg);

        soundImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectedBottomBar(SelectedBottomBarItem.SOUNDS);
            }
        });

        gameImg = findViewById(R.id.games_img);
        gameImgBg = findViewById(R.id.games_img_bg);

        inviteImg = findViewById(R.id.invite_img);
        inviteImgBg = findViewById(R.id.invite_img_bg);

        soundsRecycler = findViewById(R.id.sounds_recycler);
        // Horizontal, and not reversed, so the first sound is at the left.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(MomentActivity.this, LinearLayoutManager.HORIZONTAL, false);
        soundsRecycler.setLayoutManager(horizontalLayoutManager);
        this.soundsAdapter = new SoundsRecyclerAdapter(MomentActivity.this, CarmenApp.getSoundsList());
        soundsRecycler.setAdapter(this.soundsAdapter);

        flipCameraBg = findViewById(R.id.flip_camera_bg);
        flipCameraBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSession.switchCamera();
            }
        });


        inviteFrameLayout = findViewById(R.id.invite_framelayout);

        ImageView avatar = ((ImageView) findViewById(R.id.profile_avatar));
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext());
        String avatarName = myPrefs.getInt("numberAppOpen", 0) + "";
        File file = new File(getFilesDir(), "LR_Profile.jpg");
        if (file.exists()) {
            GlideApp.with(this)
                    .load(file)
                    .placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // because file name is always same
                    .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatar);
        } else {
            GlideApp.with(this)
                    .load(CarmenApp.getProfilePicUrl(CarmenApp.loadUsername()))
                    .apply(RequestOptions.circleCropTransform())
                    .signature(new ObjectKey(avatarName))
                    .error(R.drawable.icon_profile_default)
                    .into(avatar);
        }


        gameContainerView = findViewById(R.id.game_container);


        //main layout
        momentViewLayout = findViewById(R.id.moment_view_layout);
        emojiKeyboard = ((RelativeLayout) momentViewLayout.findViewById(R.id.emojicons));

        demoModeTv = momentViewLayout.findViewById(R.id.demo_mode_textview);
        // The demo mode label starts hidden.
        demoModeTv.setVisibility(View.GONE);
        roundInfoTv = momentViewLayout.findViewById(R.id.round_info_textview);

        kissAnimation = new KissAnimation();

        heartsView = (ImageView) momentViewLayout.findViewById
            (R.id.hearts_logo);
        heartsView.setTag("heart_image");

        // Hearts available when the moment starts are kept so that the spend counter, reset here,
        // is counted against that starting amount.
        userHeartsAvailableOnMomentStart = CarmenApp.getUserAvailableHearts();
        spentHeartsFromCurrentMoment = 0;

        heartsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext());
                // This first-use flag is set on every tap, before the signal is sent, so it is set
                // even when the user has no benefits.
                sharedPreferences.edit().putBoolean("fue_task_give_hearts", true).apply();
                if (benefitsData != null && benefitsData.hasBenefits()) {
                    // The cast to float keeps the division from being done in integers, which
                    // would turn any percent under 100 into 0. Example: incPercent 25 sends 1.25;
                    // without benefits the multiplier is 1.0.
                    mSession.sendMomentLikeSignal(1 + ((float) benefitsData.getBenefits().getIncPercent()) / 100);
                } else {
                    mSession.sendMomentLikeSignal(1.0F);
                }

                // One heart flies per tap whatever multiplier was sent.
                heartsAnimation.showFlyer(1);

            }
        });
        viewerCountView = (TextView) momentViewLayout.findViewById
                (R.id.current_online_users_tv);
        heartsCountView = (TextView) momentViewLayout.findViewById
            (R.id.hearts_count_tv);
        quitButton = (ImageView) momentViewLayout.findViewById(R.id.quit_btn);
        chatInputEditText = (EmojiconEditText) momentViewLayout.findViewById(R.id.chat_input_edittext);
        closeChatEditButton = (ImageView) momentViewLayout.findViewById(R.id.btn_close);
        chatInputLayout = (LinearLayout) momentViewLayout.findViewById(R.id.chat_input_layout);
        gameEmojiAnswerBtn = (EmojiconTextView) momentViewLayout.findViewById(R.id.game_emoji_answer_btn);
        momentJoiningLayout = (ConstraintLayout) momentViewLayout.findViewById(R.id.moment_join_layout);

        if(CarmenApp.loadUsername().equalsIgnoreCase(hostUsername)){
            showStartGameIfHost(true);
        }else{
            showStartGameIfHost(false);
        }


        poorNetworkMesgLayout = (RelativeLayout) momentViewLayout.findViewById(R.id.poor_network_layout);
        poorNetworkTextView = poorNetworkMesgLayout.findViewById(R.id.poor_network_textview);

        chatMessagesAdapter = new ChatMessagesAdapter(this);
        chatMesgListView = (ListView) momentViewLayout.findViewById(R.id.chat_lisview);
        chatMesgListView.setAdapter(chatMessagesAdapter);
        // A null listener means tapping a chat row does nothing.
        chatMesgListView.setOnItemClickListener(null);

        momentInvitationLayout = (ConstraintLayout) momentViewLayout.findViewById(R.id.moment_invitation_layout);
        invitationAvatarView = (ImageView) momentViewLayout.findViewById(R.id.invitation_avatar_img);
        invitationTagText = (TextView) momentViewLayout.findViewById(R.id.invitation_tag_text);
        invitationMessageText = (TextView) momentViewLayout.findViewById(R.id.invitation_message_text);
        invitationCloseBtn = (TypefacedButton) momentViewLayout.findViewById(R.id.invitation_close_btn);
        invitationViewBtn = (TypefacedButton) momentViewLayout.findViewById(R.id.invitation_view_btn);

        //show keyboard on chat input edit click
        chatInputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Muted or blocked users get a toast and no keyboard. During an emoji game the
                // system keyboard is never opened from here.
                if (mSession.isMuted() || mSession.isBlocked()) {
                    showToastMessage(getResources().getString(R.string.muted_mesg_text));
                } else {
                    if(!(typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS && gameType == Game.GameType.EMOJI)){
                        emojiKeyboard.setVisibility(View.GONE);
                        showKeyboard();
                    }
                }

            }
        });


        //handle send chat message
        chatInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                if (i == EditorInfo.IME_ACTION_SEND) {

                    if (!mSession.isMuted()) {
                        // Messages that are empty or only whitespace are not sent, but a message
                        // that is sent keeps its original spacing.
                        if(!chatInputEditText.getText().toString().trim().isEmpty()){
                            mSession.sendMessage(chatInputEditText.getText().toString());
                        }
                    } else {
                        showToastMessage(getResources().getString(R.string.muted_mesg_text));
                        // Goes through the close button's handler so the keyboard and chat input
                        // are hidden the same way as on a manual close.
                        closeChatEditButton.performClick();
                    }
                    // The field is cleared whether or not anything was sent. Returning true
                    // consumes the send action so the IME does not handle it again.
                    chatInputEditText.setText("");
                    return true;
                }
                return false;
            }
        });

        //sense keyboard open or close
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int heightDiff ;

                int navBarHeight;
                // getIdentifier returns 0 when the platform has no such dimen, and that bar then
                // counts as zero height in the sum below.
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navBarHeight = getResources().getDimensionPixelSize(resourceId);
                } else {
                    navBarHeight = 0;
                }

                int statusBarHeight;
                int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (statusBarHeightId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
                } else {
                    statusBarHeight = 0;
                }

                Rect r = new Rect();
                View view = getWindow().getDecorView();
                view.getWindowVisibleDisplayFrame(r);

                int usableViewHeight = r.height();

                // Keyboard detection: whatever part of the root height is covered by neither the
                // status bar, the navigation bar nor the visible frame is taken to be the soft
                // keyboard. Example: root 2000 px, status bar 60, nav bar 120, visible frame 1820
                // gives 0, so closed; with an 800 px keyboard the frame drops to 1020 and the
                // difference is 800, so open.
                heightDiff = momentViewLayout.getRootView().getHeight() - (statusBarHeight + navBarHeight + usableViewHeight);

                if (heightDiff > 0) {
                    //keyboard opened
                    if (!keyboardOpen) {
                        Log.d(TAG, "heightDiff : " + heightDiff + " -> keyboard OPENED");
                        keyboardOpen = true;
                        onKeyboardOpened();

                    }
                } else {
                    //keyboard closed
                    if (keyboardOpen) {
                        Log.d(TAG, "heightDiff : " + heightDiff + " -> keyboard CLOSED");
                        keyboardOpen = false;
                        onKeyboardClosed();
                    }
                }
            }
        });

        //close chat edit layout
        closeChatEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboardAndChat();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showBackConfirmDialog();

            }
        });

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The shared notification manager is created lazily by the first activity that needs it.
        if (CarmenApp.mNotificationManager == null) {
            CarmenApp.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        CarmenApp.mNotificationManager.cancel(10000);
        prepareOngoingMomentNotification();

        Intent backendServiceIntent = new Intent(this, BackendService.class);
        // BIND_AUTO_CREATE creates the backend service if it is not already running, for as long
        // as the binding lasts.
        bindService(backendServiceIntent, backendServiceConnection, Context.BIND_AUTO_CREATE);

        initAudioFocus();
        myAudioReceiver = new AudioIntentReceiver();

        gameRequestDialog = new Dialog(this);
        // requestWindowFeature must be called before a dialog gets its content view. This dialog
        // gets no layout here.
        gameRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        joinRequestDialog = new Dialog(this);
        joinRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        joinRequestDialog.setContentView(R.layout.join_request_dialog_layout);
        // Back and touches outside cannot dismiss the join request dialog, unlike the cancelable
        // dialogs below.
        joinRequestDialog.setCancelable(false);

        controlDialog = new Dialog(this);
        controlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        controlDialog.setContentView(R.layout.user_control_dialog);
        controlDialog.setCancelable(true);

        momentShareDialog = new Dialog(this);
        momentShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        momentShareDialog.setContentView(R.layout.live_moment_share_dialog);
        momentShareDialog.setCancelable(true);

        reportConfirmationDialog = new Dialog(this);
        reportConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportConfirmationDialog.setContentView(R.layout.report_confirmation_dialog);
        reportConfirmationDialog.setCancelable(true);

        blockUserConfirmationDialog = new Dialog(this);
        blockUserConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blockUserConfirmationDialog.setContentView(R.layout.block_user_confirmation_dialog);
        blockUserConfirmationDialog.setCancelable(true);

        heartsAnimation = new HeartsAnimation(this, momentViewLayout, heartsView, this.mIamHost);

        // Every moment starts as NORMAL.
        setTypeOfMoment(TypeOfMoment.NORMAL);


        //show emoji keyboard on background
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();

        // The emoji keyboard fragment is put in its container now, while the emojicons layout can
        // still be hidden, so it is ready when shown.
        EmojiKeyboardFragment keyboardFragment = EmojiKeyboardFragment.newInstance(false);
        ft.replace(R.id.emojicons_fragment_container, keyboardFragment);

        // commit() is asynchronous, so the fragment is attached only once pending transactions
        // run, not by the time this line returns.
        ft.commit();

        //purchases
        mHelper = new IabHelper(this, "YOUR_PLAY_BILLING_PUBLIC_KEY");
        // Setup finishes asynchronously, and the result arrives in onIabSetupFinished.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    mHelper = null;
                    // Hooray, IAB is fully set up.
                    if (mHelper != null) {
                        mHelper.queryInventoryAsync(mQueryInventoryListener);
                    }
                }

            }
        });

    }//onCreate
    

    private enum SelectedBottomBarItem {
        INVITE,
        SOUNDS,
        GAMES
    }

}
