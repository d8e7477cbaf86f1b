package com.tallevex.carmen.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.NotificationCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.JoinersAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.adapters.SoundsRecyclerAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.animations.FireworksAnimation;
import com.tallevex.carmen.animations.KissAnimation;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.BenefitsData;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.iap.ShopUtils;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.iap.utils.Inventory;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.BuyHeartsJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction, LoaderManager.LoaderCallbacks<Cursor>,
        ShopHeartsAdapter.OnShopHeartsAdapterInteraction, GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener, EmojiKeyboardFragment.OnEmojiShowKeyboardListener, KeyEvent.Callback,
        SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler, GamesAdapter.GamesAdapterInteraction,
        LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    /**
     * Switches OpenTok audio output between speakerphone and handset as a headset is unplugged or
     * plugged in.
     */
    private class AudioIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                // ACTION_HEADSET_PLUG reports 0 for unplugged and 1 for plugged. The default of -1
                // marks a missing extra and lands in the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        // With no headset the call audio switches to the loudspeaker. When one is
                        // plugged in it goes back to the handset route, which the headset takes
                        // over.
                        AudioDeviceManager.getAudioDevice().setOutputMode(
                                BaseAudioDevice.OutputMode.SpeakerPhone);
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        AudioDeviceManager.getAudioDevice().setOutputMode(
                                BaseAudioDevice.OutputMode.Handset);
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    private View soundImgBg;
    private View gameImgBg;
    private View inviteImgBg;

    public static final String TYPE_REPORT_USER = "report_user";
    public static final String TYPE_REPORT_CONTENT = "report_content";

    private AudioIntentReceiver myAudioReceiver;

    private boolean mIamHost = false;

    private static final String TAG = MomentActivity.class.getSimpleName();

    private OpenTokSession mSession = null;
    private String momentTag = "";
    private String hostUsername = "";
    private String momentPicUrl = "";
    private boolean resumeHasRun = false;

    public StateManager mStateManager = null;
    /**
     * These static fields are shared by every instance of the activity and outlive any single one
     * of them.
     */
    public static MomentSessionInfo momentSessionInfo = null;
    public static ContactData contactData = null;

    private ConstraintLayout momentViewLayout = null;
    private ImageView quitButton = null;
    private TextView viewerCountView = null;
    private TextView heartsCountView = null;
    private ImageView heartsView = null;
    private EmojiconEditText chatInputEditText = null;
    private ImageView closeChatEditButton = null;
    private LinearLayout chatInputLayout = null;
    private ListView chatMesgListView;
    private ChatMessagesAdapter chatMessagesAdapter;
    private RecyclerView soundsRecycler;
    private SoundsRecyclerAdapter soundsAdapter = null;
    private Group soundsLayout;
    private MediaPlayer mediaPlayer = null;


    private boolean privateMoment = false;
    private boolean mUserLeftSession = false;
    private ConstraintLayout momentJoiningLayout=null;

    private  View waitForFriendsView;
    private View emptySchoolHintView;
    private  RelativeLayout poorNetworkMesgLayout = null;
    private TypefacedTextView poorNetworkTextView = null;
    private HeartsAnimation heartsAnimation = null;
    private double mHeartsCount = -1;
    private NotificationCompat.Builder mBuilder;
    public static final int ONGOING_NOTIFICATION_ID = 10000;
    public ArrayList<String> schoolShareIds = new ArrayList<String>();

    private ShopHeartsAdapter shopHeartsAdapter;
    private View shopView;

    private boolean betterQuality = false;
    private BenefitsData benefitsData;
    private boolean showInviteFriendsAgain = false;
    private AudioManager audioManager;

    /**
     * Hearts spent during the current moment, kept next to the balance recorded when the moment
     * started.
     */
    private int spentHeartsFromCurrentMoment = 0;

    private long userHeartsAvailableOnMomentStart = 0;


    /**
     * Static, so the helper is shared across activity instances and can be cleared while async
     * purchase callbacks are pending.
     */
    private static IabHelper mHelper;

    /**
     * Premium channel subscription info
     */
    private LRChannelData premiumChannelData = null;

    private SoundAndAnimationData premiumSoundAnimationData = null;

    private BenefitsData myBenefitsData;
    private ArrayList<SkuDetails> skuHeartsDetailsList;

    private View unlockItemView;
    private ImageView unlockItemImage;
    private TextView unlockItemName;
    private TextView unlockItemDescription;
    private TextView unlockItemAvailableHearts;
    private RelativeLayout unlockItemButtonLayout;
    private TextView unlockItemBuyButton;
    private ProgressBar unlockItemProgressBar;

    private JoinersAdapter joinersAdapter;
    private String startedFrom = "";
    private String friendInvitedFromGoLive;

    private TextView roundInfoTv;

    private ConstraintLayout momentInvitationLayout;
    private ImageView invitationAvatarView;
    private TextView invitationMessageText;
    private TextView invitationTagText;
    private TypefacedButton invitationViewBtn;
    private TypefacedButton invitationCloseBtn;

    private ArrayList<String> followMultiChannelsIds;

    private boolean soundListShown = false;
    private boolean gameListShown = false;
    private boolean inviteListShown = false;
    private View inviteContactsView;
    @SuppressWarnings("MagicNumber")
    public static final AtomicInteger momentParticipantsAcc = new AtomicInteger(0);
    private Dialog blockUserConfirmationDialog;
    private boolean keyboardOpen = false;
    private Dialog joinRequestDialog;
    private Dialog gameRequestDialog;

    private boolean archivedVideos;

    private int prevMultiBtnVisibility;
    private ImageView flipCameraBg;
    private FrameLayout gameContainerView;

    private double prevHeartCount;
    private FrameLayout inviteFrameLayout;
    private TypefacedTextView shopHeartsToSpendCountText;
    private EmojiconTextView gameEmojiAnswerBtn;
    private boolean isLive = false;
    private boolean firstGameSelect;
    private TextView demoModeTv;
    private ImageView inviteImg;
    private ImageView gameImg;
    private ImageView soundImg;
    private LiveMomentBottomSheetDialogFragment confirmationDialog;
    private Dialog momentShareDialog;
    private boolean gameStartSignalSent;

    /**
     * Defines the type of moment
     */
    private TypeOfMoment typeOfMoment;

    /**
     * Active game / game in progress
     */
    private Game game;

    /**
     * Requested game type
     */
    private Game.GameType gameType;

    private RelativeLayout animationsView;

    private FireworksAnimation fireworksAnimation = null;
    private KissAnimation kissAnimation = null;

    @Override
    public void invokeDefaultOnBackPressed() {
        // React Native calls this when JavaScript does not handle the back press. Calling super
        // gives the platform's default back behaviour.
        super.onBackPressed();
    }

    private Dialog controlDialog;
    private TextView multiButton;
    private TextView ownUsernameTv;
    private boolean canPlaySounds;
    private RelativeLayout emojiKeyboard;
    private Dialog reportConfirmationDialog;
    private boolean canRequestGame;
    private ReactNativeHost reactNativeHost;
    private boolean lowMemory;

    @Override
    public void onGameSelected(Game.GameType gameType) {
        // The game type is applied before the bottom bar selection is cleared.
        gameTypeSelected(gameType);
        bottomBarDeselectGames();
    }

    public enum TypeOfMoment {
        NORMAL,
        DIRECT_INVITE,
        GAME,
        GAME_IN_PROGRESS,
        GAME_IN_PROGRESS_WAITING_FOR_USERS
    }

    ;

    /**
     * Access moments participants count
     */
    public static synchronized int loadMomentParticipantsAcc() {
        // The AtomicInteger is thread safe by itself. The synchronized methods also serialize
        // these calls against each other on the class lock.
        return momentParticipantsAcc.get();
    }

    /**
     * Increment moments participant count
     */
    public static synchronized void incrementMomentParticipantsAcc() {
        Log.d(TAG, "incrementMomentParticipantsAcc called!");
        momentParticipantsAcc.incrementAndGet();
    }

    /**
     * Assign moments participant count
     */
    public static synchronized void assignMomentParticipantsAcc() {
        // Sets the counter to 0, the same value resetMomentParticipantsAcc uses.
        momentParticipantsAcc.set(0);
    }

    /**
     * Reset moments participants
     */
    public static synchronized void resetMomentParticipantsAcc() {
        momentParticipantsAcc.set(0);
    }

    private ServiceConnection backendServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStateManager = ((BackendService.BackendServiceBinder) service).getStateManager();
            if (mStateManager != null) {
                Log.d(TAG, "Backend service started");
                // momentSessionInfo is static and may be unset when the service binds, so clearing
                // the invitation is skipped in that case.
                if(momentSessionInfo != null)
                    mStateManager.clearMomentInvitation(momentSessionInfo.getSessionId(), false);
                Log.d(TAG, "Moment started");
                mSession = mStateManager.getOpenTokSession();
                // Views are registered only once a StateManager is available, after mSession has
                // been taken from it, so view setup can rely on both.
                registerViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes later code see the backend as unavailable until the
            // service binds again.
            mStateManager = null;
            Log.d(TAG, "StateManager service disconnected");
        }
    };

    //region In-app purchase methods

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    IabHelper.QueryInventoryFinishedListener mQueryInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

             /* Check for hearts purchases. */

            final ArrayList<Purchase> purchases = ShopUtils.getConsumablePurchaseList(inventory);

            if (!purchases.isEmpty()) {

                FirebaseUser firebaseUser = CarmenApp.getFirebaseUser();

                if (firebaseUser != null) {
                    // Passing true makes Firebase fetch a fresh ID token from the server rather
                    // than reuse a cached one. The result arrives asynchronously, so loadSKUs
                    // below runs before either listener fires.
                    Task<GetTokenResult> task = firebaseUser.getIdToken(true);
                    task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult getTokenResult) {
                            Log.d(TAG, "firebase user token -> onSuccess -> " + getTokenResult.getToken());
                            CarmenApp.getInstance()
                                    .getJobManager()
                                    .addJob(new BuyHeartsJob(purchases.get(0), getTokenResult.getToken()));
                        }
                    });
                    // On token failure nothing is queued, so the purchase stays unconsumed in the
                    // inventory.
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "firebase user token -> onFailure -> ");
                        }
                    });

                } else {
                    // With no signed-in Firebase user the job is still queued, but with an empty
                    // token.
                    CarmenApp.getInstance()
                            .getJobManager()
                            .addJob(new BuyHeartsJob(purchases.get(0), ""));
                }
            }

            Log.d(TAG, "Initial inventory query finished");
            // Runs on every successful query, whether or not purchases were found or a token
            // request is pending.
            loadSKUs();

        }
    };

    /**
     * Listener that's called when consuming a purchase has finished, successfully or not
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if (result.isSuccess()) {

                        // The channel check comes first, so if both premium items are set only the
                        // channel contact list is shown.
                        if (premiumChannelData != null) {
                            showContactListDialogWithPremiumChanelSelected(premiumChannelData);
                        } else if (premiumSoundAnimationData != null) {
                            showPurchaseItemView(premiumSoundAnimationData);
                        }

                        Log.d(TAG, "Purchase consumed");

                        TalleVexLocalytics.getInstance().sendBuyHeartsEvent(TAG, purchase.getSku());

                        // The SKU list is reloaded only after a successful consume. On failure
                        // only the error event is sent and the UI is left unchanged.
                        loadSKUs();

                    } else {

                        Log.d(TAG, "consume purchase error");
                        TalleVexLocalytics.getInstance().sendBuyHeartsErrorEvent(TAG, purchase.getSku(), result.getMessage());

                    }
                }
            };

    //End of region :In-app purchase methods

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager
            .OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "Audio Focus gain");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "Audio Focus loss permanent");
                    // After a permanent loss the listener gives up focus and gets no further
                    // callbacks until focus is requested again. Transient losses below are only
                    // logged and playback is not touched.
                    audioManager.abandonAudioFocus(afChangeListener);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "Audio Focus loss transient");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "Audio Focus loss transient");
                    break;
            }
        }
    };
}
