/*
 * Runs the screen of one live video moment. It binds BackendService to get the StateManager and
 * OpenTokSession, gives the session its video containers, and then handles each
 * MomentActivityEvent that EventBus posts on the main thread, switching on the event type for
 * chat, viewer and heart counts, going live, sounds, invitations, profiles, purchases and games.
 * Whether this device is the host comes from the session. The host creates its game object in
 * startGame, while participants create theirs when GAME_START arrives. Most handlers call mSession
 * without a null check, so they expect onServiceConnected to have run. Leaving goes through
 * releaseMoment, and finishWithResultCode hands the moment's results back in the launching intent.
 */
package com.tallevex.carmen.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import butterknife.BindView;
import butterknife.ButterKnife;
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
import com.localytics.android.Localytics;
import com.rey.material.widget.Button;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.JoinersAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter$OnSoundsAdapterInteractionListener;
import com.tallevex.carmen.adapters.SoundsRecyclerAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.animations.ConfettiAnimation;
import com.tallevex.carmen.animations.FireworksAnimation;
import com.tallevex.carmen.animations.KissAnimation;
import com.tallevex.carmen.animations.StarShotAnimation;
import com.tallevex.carmen.animations.TwinkleAnimation;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.BenefitsData;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentTypeData;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameChallenge;
import com.tallevex.carmen.games.GameEmoji;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.games.GameSpotlight;
import com.tallevex.carmen.games.GameTrivia;
import com.tallevex.carmen.iap.ShopUtils;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.IabResult;
import com.tallevex.carmen.iap.utils.Inventory;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.iap.utils.SkuDetails;
import com.tallevex.carmen.jobs.AddMomentJoinerJob;
import com.tallevex.carmen.jobs.BuyHeartsJob;
import com.tallevex.carmen.jobs.GetChallengeListJob;
import com.tallevex.carmen.jobs.GetEmojiListJob;
import com.tallevex.carmen.jobs.GetSpotlightQuestionsJob;
import com.tallevex.carmen.jobs.GetTriviaQuestionsJob;
import com.tallevex.carmen.jobs.GetTriviaTokenJob;
import com.tallevex.carmen.jobs.GetUserStatsJob;
import com.tallevex.carmen.jobs.InviteFriendsRequestJob;
import com.tallevex.carmen.jobs.ReportContentJob;
import com.tallevex.carmen.jobs.ReportUserJob;
import com.tallevex.carmen.jobs.UnlockSoundJob;
import com.tallevex.carmen.jobs.UpdateMomentDataRequestJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.react.ProfileViewFragment;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.session.PublisherVideoStats;
import com.tallevex.carmen.session.TalleVexPublisher;
import com.tallevex.carmen.session.TalleVexSubscriber;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.ImageUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.NumberFormatter;
import com.tallevex.carmen.utils.StringUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import io.github.rockerhieu.emojiconize.Emojiconize;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides driving the moment, the activity is the callback target for the invite fragment, the
 * profile cursor loader, the hearts shop, the running game, the emoji keyboard, the sounds list,
 * the React back button, the games list and the leave bottom sheet. Each callback is forwarded to
 * one of the private helpers further down.
 */
public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction, LoaderManager.LoaderCallbacks<Cursor>,
        ShopHeartsAdapter.OnShopHeartsAdapterInteraction, GameEventListener,
        EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener,
        EmojiKeyboardFragment.OnEmojiconSendClickedListener, EmojiKeyboardFragment.OnEmojiShowKeyboardListener, KeyEvent.Callback,
        SoundsAdapter$OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler, GamesAdapter.GamesAdapterInteraction,
        LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {

    /**
     * Switches the OpenTok audio output whenever a headset is plugged in or pulled out. onResume
     * registers it with a filter for ACTION_HEADSET_PLUG and onPause unregisters it, so it only
     * acts while the moment is in the foreground.
     */
    private class AudioIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter set up in onResume only lets this action through, so the check just
            // ignores anything else that reaches the receiver.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                // The broadcast's "state" extra is 0 for unplugged, which sends audio to the
                // speakerphone, and 1 for plugged, which uses the handset path. If the extra is
                // missing, the -1 default falls to the last branch, which changes nothing.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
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

    /**
     * Tappable backgrounds behind the sound, game and invite icons. The select and deselect
     * helpers swap their drawable and elevation. The game and invite backgrounds get their click
     * listeners only from bottomBarEnableGames and bottomBarEnableInvite.
     */
    private View soundImgBg;
    private View gameImgBg;
    private View inviteImgBg;

    /**
     * sendReport and showReportConfirmationDialog are called with these same literal strings, so
     * these values must stay in step with the cases in sendReport.
     */
    public static final String TYPE_REPORT_USER = "report_user";
    public static final String TYPE_REPORT_CONTENT = "report_content";
    /**
     * Passed to ActivityCompat.requestPermissions and matched again in onRequestPermissionsResult
     * to tell the camera answer from the microphone answer.
     */
    public static final int REQUEST_CODE_CAMERA_ACCESS_PERMISSION = 101;
    public static final int REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION = 103;

    private AudioIntentReceiver myAudioReceiver;

    /**
     * Set in onCreate by comparing the logged-in username with the intent's host username,
     * ignoring case. It decides firstGameSelect and is given to HeartsAnimation. Other host checks
     * go through isHost(), which asks the session.
     */
    private boolean mIamHost = false;

    private static final String TAG = MomentActivity.class.getSimpleName();

    /**
     * Stays null until onServiceConnected takes it from the StateManager. After that it is the
     * single route for signals, publishing and participant queries.
     */
    private OpenTokSession mSession = null;
    private String momentTag = "";
    private String hostUsername = "";
    private String momentPicUrl = "";
    /**
     * Set by the first onResume, which returns early. Only later resumes forward onResume to the
     * session, since the session is still being set up when the activity first resumes.
     */
    private boolean resumeHasRun = false;

    /**
     * Nulled again in onServiceDisconnected, which is why every use here checks it for null first.
     */
    public StateManager mStateManager = null;
    /**
     * Static, and filled from the "momentSessionInfo" parcelable in onCreate. If it is missing,
     * onCreate finishes the activity before inflating any layout.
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
    /**
     * Holds the chat lines shown over the video. SHOW_MESG_TO_CHAT adds each line and removes it
     * again after a delay.
     */
    private ChatMessagesAdapter chatMessagesAdapter;
    private RecyclerView soundsRecycler;
    private SoundsRecyclerAdapter soundsAdapter = null;
    private Group soundsLayout;
    /**
     * Only one player exists at a time. playSound stops and releases the previous one before
     * creating the next, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set when bindService is called in onCreate. It is cleared by whichever of finishSession or
     * onDestroy unbinds first, so the other one skips unbindService.
     */
    private boolean backendServiceBound = false;
    /**
     * A single handler is kept so that showing a new invitation can drop the previous invitation's
     * pending auto-hide before scheduling its own.
     */
    private final Handler invitationAutoHideHandler = new Handler();


    /**
     * From the "privateMoment" intent extra. When it is true, HOST_STREAM_RECEIVED sends a join
     * request as soon as the host's stream shows up, without waiting for a tap.
     */
    private boolean privateMoment = false;
    /**
     * Set by releaseMoment and returned to the caller as "userChoseToLeaveMoment" in
     * finishWithResultCode.
     */
    private boolean mUserLeftSession = false;
    private ConstraintLayout momentJoiningLayout=null;

    /**
     * Hint views placed over the moment. removeWaitForFriendsHint and
     * showInviteDialogDelayedIfNeeded check them, and the removal helpers detach them from their
     * parent and null the field.
     */
    private  View waitForFriendsView;
    private View emptySchoolHintView;
    private  RelativeLayout poorNetworkMesgLayout = null;
    private TypefacedTextView poorNetworkTextView = null;
    private HeartsAnimation heartsAnimation = null;
    /**
     * -1 means no hearts count has been received yet. updateHeartsCount stores the first count
     * without animating, and getHeartCount and getMomentAvailableHearts turn -1 into 0.
     */
    private double mHeartsCount = -1;
    /**
     * Built by prepareOngoingMomentNotification in onCreate just before it is used for the first
     * notify call.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * The ongoing-moment notification and the leaving notification use this same id, so posting
     * the leaving one replaces the ongoing one.
     */
    public static final int ONGOING_NOTIFICATION_ID = 10000;
    /**
     * Channel ids the moment is shared on. When PREMIUM_CHANNEL_FAILED_PURCHASE reports a channel
     * in this list, the id is removed and participants are told the share failed.
     */
    public ArrayList<String> schoolShareIds = new ArrayList<String>();

    private ShopHeartsAdapter shopHeartsAdapter;
    private View shopView;

    /**
     * Set by GO_LIVE_BETTER_QUALITY before permissions are checked. After a grant,
     * onRequestPermissionsResult uses it to publish directly with the higher-quality flag instead
     * of replaying the live button.
     */
    private boolean betterQuality = false;
    /**
     * School benefits from the "benefits" extra. A host with benefits sends larger like signals
     * from the heart button and takes the school's sound effects in startMoment.
     */
    private BenefitsData benefitsData;
    /**
     * Armed by setMomentViewForHost. showInviteDialogDelayedIfNeeded uses it once to schedule a
     * single delayed reopening of the invite list.
     */
    private boolean showInviteFriendsAgain = false;
    private AudioManager audioManager;

    /**
     * Hearts taken from this moment's incoming count after the balance the user had at the start
     * ran out. calculateMomentUsedHearts keeps it and getMomentAvailableHearts subtracts it.
     */
    private int spentHeartsFromCurrentMoment = 0;

    /**
     * Snapshot of the user's available hearts, taken in onCreate. calculateMomentUsedHearts spends
     * this first, and only the overflow counts against the moment's own hearts.
     */
    private long userHeartsAvailableOnMomentStart = 0;


    /**
     * Static billing helper, created in onCreate and disposed and nulled in onDestroy. The
     * inventory and setup callbacks check it for null so that late results are dropped.
     */
    private static IabHelper mHelper;

    /**
     * Premium channel subscription info
     */
    private LRChannelData premiumChannelData = null;

    /**
     * The sound item the user wanted to unlock but couldn't afford when the shop opened. Once a
     * hearts purchase is consumed, mConsumeFinishedListener reopens that item's unlock view.
     * removePurchaseItemView clears it.
     */
    private SoundAndAnimationData premiumSoundAnimationData = null;

    /**
     * The user's own benefits from the "myBenefits" extra. startMoment uses them for the sound
     * list unless a host has school benefits.
     */
    private BenefitsData myBenefitsData;
    /**
     * Hearts products found by loadSKUs. showShop passes the current list to ShopHeartsAdapter,
     * and it stays null until the first successful details query.
     */
    private ArrayList<SkuDetails> skuHeartsDetailsList;

    /**
     * Views of the unlock panel. showPurchaseItemView looks them up the first time it runs and
     * reuses them afterwards.
     */
    private View unlockItemView;
    private ImageView unlockItemImage;
    private TextView unlockItemName;
    private TextView unlockItemDescription;
    private TextView unlockItemAvailableHearts;
    private RelativeLayout unlockItemButtonLayout;
    private TextView unlockItemBuyButton;
    private ProgressBar unlockItemProgressBar;

    /**
     * Created in setMomentViewForHost or setMomentViewForParticipant. For the host,
     * MOMENT_NEW_PARTICIPANT and MOMENT_PARTICIPANT_LEFT add and remove usernames in it.
     */
    private JoinersAdapter joinersAdapter;
    /**
     * Analytics label set on START_MOMENT for the host only. It is passed to uploadLocalyticsData
     * on every exit path, so participants send an empty label.
     */
    private String startedFrom = "";
    /**
     * Reset to "" in onCreate and set by startMoment for a DIRECT_INVITE. VIEWER_GONE_LIVE
     * compares subscriber usernames with it to find out when that friend has joined.
     */
    private String friendInvitedFromGoLive;

    /**
     * Shows "round x of y", filled from GAME_ROUND_DATA and hidden again on GAME_END.
     */
    private TextView roundInfoTv;

    /**
     * Banner for an invitation to another moment. showMomentInvitation fills it and attaches its
     * buttons, and hideMomentInvitation hides it and detaches them.
     */
    private ConstraintLayout momentInvitationLayout;
    private ImageView invitationAvatarView;
    private TextView invitationMessageText;
    private TextView invitationTagText;
    private TypefacedButton invitationViewBtn;
    private TypefacedButton invitationCloseBtn;

    private ArrayList<String> followMultiChannelsIds;

    /**
     * Which bottom-bar panel is open. toggleSelectedBottomBar reads these to choose between
     * selecting and deselecting, and each select or deselect helper keeps its flag in step.
     */
    private boolean soundListShown = false;
    private boolean gameListShown = false;
    private boolean inviteListShown = false;
    private View inviteContactsView;
    @SuppressWarnings("MagicNumber")
    public static final AtomicInteger momentParticipantsAcc = new AtomicInteger(0);
    private Dialog blockUserConfirmationDialog;
    /**
     * Last keyboard state seen by the layout listener in onCreate, so that onKeyboardOpened and
     * onKeyboardClosed run once per change and not on every layout pass.
     */
    private boolean keyboardOpen = false;
    /**
     * Dialogs are created once in onCreate and reused, so each show method only rewires their
     * buttons and texts.
     */
    private Dialog joinRequestDialog;
    private Dialog gameRequestDialog;

    /**
     * Set when STOP_VIDEO_RECORDING_RESPONSE carries an archive id. finishWithResultCode then adds
     * "hasVideosRecorded" to the result.
     */
    private boolean archivedVideos;

    /**
     * Visibility of multiButton saved by onKeyboardOpened and put back by onKeyboardClosed, since
     * the keyboard layout may hide it.
     */
    private int prevMultiBtnVisibility;
    private ImageView flipCameraBg;
    private FrameLayout gameContainerView;

    /**
     * Hearts count from the previous update, starting at 0. updateHeartsCount compares with it to
     * spot milestone crossings and to work out how many hearts to credit to the host.
     */
    private double prevHeartCount;
    private FrameLayout inviteFrameLayout;
    private TypefacedTextView shopHeartsToSpendCountText;
    private EmojiconTextView gameEmojiAnswerBtn;
    /**
     * False while the go-live button is shown and true once it is hidden. It is passed to the
     * leave bottom sheet so the sheet can offer stopping the live stream.
     */
    private boolean isLive = false;
    /**
     * True only for the host when the activity is created. While it holds, choosing a game goes
     * through the first-start path in gameTypeSelected and invitesSent. startGame clears it.
     */
    private boolean firstGameSelect;
    private TextView demoModeTv;
    private ImageView inviteImg;
    private ImageView gameImg;
    private ImageView soundImg;
    private LiveMomentBottomSheetDialogFragment confirmationDialog;
    private Dialog momentShareDialog;
    /**
     * Keeps GAME_PLAYER_JOIN from broadcasting the game start again for each player who joins.
     * GAME_END resets it for the host.
     */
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

    /**
     * Layer for the kiss and fireworks effects that playSound starts.
     */
    private RelativeLayout animationsView;

    /**
     * Created lazily. Whichever path uses it first decides its parent view: playSound creates it
     * on animationsView, and the hearts milestones create it on momentViewLayout.
     */
    private FireworksAnimation fireworksAnimation = null;
    private KissAnimation kissAnimation = null;

    /**
     * React Native calls this when it doesn't handle back itself. It goes straight to the
     * platform's back handling, skipping the confirmation sheet that onBackPressed below shows.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    private Dialog controlDialog;
    private TextView multiButton;
    private TextView ownUsernameTv;
    /**
     * Participants may request a sound only while this is true. setMomentViewForParticipant sets
     * it, and the 10-second cooldown clears it.
     */
    private boolean canPlaySounds;
    private RelativeLayout emojiKeyboard;
    private Dialog reportConfirmationDialog;
    /**
     * Participants may ask the host for a game only while this is true.
     * startTimerForGameRequestCoolDown clears it for 10 seconds.
     */
    private boolean canRequestGame;
    /**
     * React Native host from the application. Lifecycle calls are forwarded to its instance
     * manager so the profile views added as fragments stay in step with this activity.
     */
    private ReactNativeHost reactNativeHost;
    /**
     * Set by onLowMemory and by critical trim levels. updateHeartsCount skips the heart flyers
     * while it is true.
     */
    private boolean lowMemory;

    /**
     * The games list calls this when an entry is tapped. The choice goes to gameTypeSelected
     * first, and then the list panel is closed.
     */
    @Override
    public void onGameSelected(Game.GameType gameType) {
        gameTypeSelected(gameType);
        bottomBarDeselectGames();
    }

    /**
     * The usual path: startGame sets GAME, GAME_START moves to GAME_IN_PROGRESS, a viewer count of
     * zero on the host moves to GAME_IN_PROGRESS_WAITING_FOR_USERS, the next player to join
     * returns it to GAME_IN_PROGRESS, and GAME_END goes back to NORMAL.
     */
    public enum TypeOfMoment {
        NORMAL, //Default type of moment
        DIRECT_INVITE, //Moment started by a direct invite
        GAME, //User and friends are in gameroom to play
        GAME_IN_PROGRESS, //Game has started
        GAME_IN_PROGRESS_WAITING_FOR_USERS //User is waiting for users to come
    }

    ;

    /**
     * Access moments participants count
     */
    public static synchronized int loadMomentParticipantsAcc() {
        // The methods are synchronized on top of the atomic counter, so a read never interleaves
        // with a reset done through these methods.
        return momentParticipantsAcc.get();
    }

    /**
     * Increment moments participant count
     */
    public static synchronized void incrementMomentParticipantsAcc() {
        // Each call adds one participant to the count that finishWithResultCode reports as
        // "momentPartipantsAcc".
        Log.d(TAG, "incrementMomentParticipantsAcc called!");
        momentParticipantsAcc.incrementAndGet();
    }

    /**
     * Assign moments participant count
     */
    public static synchronized void assignMomentParticipantsAcc() {
        // Zeroes the count. onCreate calls this so each moment starts counting from 0.
        momentParticipantsAcc.set(0);
    }

    /**
     * Reset moments participants
     */
    public static synchronized void resetMomentParticipantsAcc() {
        // finishSession calls this after the result intent has already taken the count.
        momentParticipantsAcc.set(0);
    }

    /**
     * Bound in onCreate with BIND_AUTO_CREATE. When the service connects, this gets the
     * StateManager, takes the OpenTok session from it and registers the video containers. Any
     * event handler that touches mSession depends on this having happened.
     */
    private ServiceConnection backendServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStateManager = ((BackendService.BackendServiceBinder) service).getStateManager();
            if (mStateManager != null) {
                Log.d(TAG, "Backend service started");
                // Clears a pending invitation for the moment being entered, so it isn't shown as
                // an invitation while the user is already in it.
                if(momentSessionInfo != null)
                    mStateManager.clearMomentInvitation(momentSessionInfo.getSessionId(), false);
                Log.d(TAG, "Moment started");
                mSession = mStateManager.getOpenTokSession();
                // Has to run after mSession is assigned, because registerViews hands the
                // containers and the layout to the session.
                registerViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the StateManager reference is dropped here. mSession keeps pointing at the
            // session object it was given.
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
        // Called after billing setup finishes, and again when a purchase reports that the item is
        // already owned. Only the first unconsumed consumable purchase is sent to BuyHeartsJob on
        // each pass. When verification succeeds, PURCHASE_VERIFIED consumes that purchase. The SKU
        // details are then refreshed for the shop.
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

            // Only purchases.get(0) is forwarded. Any others remain unconsumed until a later
            // inventory query finds them.
            if (!purchases.isEmpty()) {

                FirebaseUser firebaseUser = CarmenApp.getFirebaseUser();

                if (firebaseUser != null) {
                    // Passing true forces a fresh Firebase ID token. The job is queued only when
                    // the token arrives, and if the token fails, nothing is queued.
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
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.d(TAG, "firebase user token -> onFailure -> ");
                        }
                    });

                } else {
                    // Without a signed-in Firebase user, the job is still queued, with an empty
                    // token.
                    CarmenApp.getInstance()
                            .getJobManager()
                            .addJob(new BuyHeartsJob(purchases.get(0), ""));
                }
            }

            Log.d(TAG, "Initial inventory query finished");
            // Runs whether or not there were purchases, but not after a failed query or after the
            // helper has been disposed, because those return earlier.
            loadSKUs();

        }
    };

    /**
     * Listener that's called when consuming a purchase has finished, successfully or not
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // Reached after PURCHASE_VERIFIED calls consumeAsync. On success it resumes
                // whatever sent the user to the shop: a premium channel share first, otherwise the
                // sound item to unlock. Then it records the purchase and reloads the SKU details.
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if (result.isSuccess()) {

                        if (premiumChannelData != null) {
                            // premiumChannelData comes from showShop, so it is only non-null when
                            // the shop was opened from a premium channel.
                            showContactListDialogWithPremiumChanelSelected(premiumChannelData);
                        } else if (premiumSoundAnimationData != null) {
                            showPurchaseItemView(premiumSoundAnimationData);
                        }

                        Log.d(TAG, "Purchase consumed");

                        TalleVexLocalytics.getInstance().sendBuyHeartsEvent(TAG, purchase.getSku());

                        loadSKUs();

                    } else {

                        Log.d(TAG, "consume purchase error");
                        // A failed consume is only reported to analytics. The purchase stays
                        // unconsumed, so a later inventory query can pick it up again.
                        TalleVexLocalytics.getInstance().sendBuyHeartsErrorEvent(TAG, purchase.getSku(), result.getMessage());

                    }
                }
            };

    //End of region :In-app purchase methods

    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager
            .OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss gives the focus back. Transient losses, with or without
            // ducking, are only logged, and focus is expected to come back.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "Audio Focus gain");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "Audio Focus loss permanent");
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

    /**
     * EventBus calls this on the main thread between onStart registering and onStop or onDestroy
     * unregistering. Some cases return from the whole method on bad data instead of breaking out
     * of the switch.
     */
    public void onEventMainThread(MomentActivityEvent event) {
        Log.d("**** Received Event is :", event.eventType.name());
        if (event != null) {
            switch (event.eventType) {
                case START_MOMENT:
                    Log.d(TAG, "Event start moment received");
                    MomentTypeData momentTypeData = (MomentTypeData) event.data;

                    // Only the host labels where the moment came from. Participants keep the empty
                    // label for analytics.
                    if (isHost()) {
                        switch (momentTypeData.getTypeOfMoment()) {
                            case NORMAL:
                                startedFrom = "Go Live";
                                break;
                            case DIRECT_INVITE:
                                startedFrom = "Friend Online Tab";
                                break;
                            case GAME:
                                startedFrom = "Start Game";
                                break;
                            default:
                                break;
                        }
                    }

                    // startMoment builds either the host or the participant layout, depending on
                    // what the session reports.
                    startMoment(momentTypeData.getTypeOfMoment(), momentTypeData.getUsernameToInvite());
                    break;
                case SHOW_JOIN_REQUEST:
                    Log.d(TAG, "Event join request received");
                    break;
                case VIEWER_GONE_LIVE:
                    // Reacts only when more than one stream is active and this device hosts. In a
                    // DIRECT_INVITE moment, once the invited friend is publishing, the moment is
                    // treated as NORMAL.
                    if (mSession.getActiveStreamSize() > 1) {
                        if (mSession.isHost()) {
                            int activeStreamCount = mSession.getActiveStreamSize();

                            if (typeOfMoment == TypeOfMoment.DIRECT_INVITE) {
                                // Subscriber slots 0 through 3 are checked. Empty slots return
                                // null usernames and are skipped.
                                for (int i = 0; i < 4; i++) {
                                    String inSubUsername = mSession.getUsernameOfSubscriber(i);

                                    if (inSubUsername != null) {
                                        if (inSubUsername.equals(friendInvitedFromGoLive)) {
                                            setTypeOfMoment(TypeOfMoment.NORMAL);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case SHOW_MESG_TO_CHAT:
                    Log.d(TAG, "Event mesg to chat received");

                    // Each line added to the chat is removed 10000 ms later by its own handler. A
                    // message posted at t = 0 is gone at t = 10 s, however many others arrive in
                    // between.
                    if (event.data != null && (event.data instanceof ChatMessage)) {
                        final ChatMessage message = (ChatMessage) event.data;
                        chatMessagesAdapter.add(message);

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chatMessagesAdapter.remove(message);
                            }
                        }, 10000);
                    }
                    break;
                case GO_LIVE_BETTER_QUALITY:
                    // We going to send a stream
                    betterQuality = true;
                    // When a permission is missing, this returns false and requests it
                    // asynchronously. Publishing then continues from onRequestPermissionsResult,
                    // not from here.
                    if (checkAndRequestPermissions()) {
                        hideLiveButton();
                        flipCameraBg.setVisibility(View.VISIBLE);
                        // Launch new job to add this user to the moment joiners
                        if(mSession != null) {
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new AddMomentJoinerJob(mSession.getSessionId())
                            );

                            // The publish timestamp and the joined flag are set before
                            // publishStream, so the session has them when the stream starts.
                            mSession.setPublishStartTimeStamp();
                            mSession.setJoinedMoment();
                            mSession.publishStream(this, true);

                            // If a game is already set up, this device's new publisher is added as
                            // a player, so someone who goes live in the middle of a game can take
                            // turns.
                            if ((typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS
                                    || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) && game != null) {
                                if (mSession.getTalleVexPublisher() != null) {
                                    game.addPlayer(mSession.getTalleVexPublisher());
                                }
                            }
                        }
                    }
                    break;
                case JOIN_REQUEST_ACCEPTED:
                    Log.d(TAG, "Event join request accepted");
                    // A null payload leaves the whole handler without publishing.
                    if (event.data == null) {
                        return;
                    }
                    // Same steps as GO_LIVE_BETTER_QUALITY, except that publishStream is told
                    // false, so the stream uses the normal quality flag.
                    if (checkAndRequestPermissions()) {
                        hideLiveButton();
                        flipCameraBg.setVisibility(View.VISIBLE);
                        if (mSession != null) {
                            // Launch new job to add this user to the moment joiners
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new AddMomentJoinerJob(mSession.getSessionId())
                            );

                            mSession.setPublishStartTimeStamp();
                            mSession.setJoinedMoment();
                            mSession.getMomentTag();
                            mSession.publishStream(this, false);

                            hideLiveButton();

                            if ((typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS
                                    || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) && game != null) {
                                if (mSession.getTalleVexPublisher() != null) {
                                    game.addPlayer(mSession.getTalleVexPublisher());
                                }
                            }
                        }
                    }
                    break;
                case HOST_STREAM_RECEIVED:
                    // The "joining" overlay stays up until the host's stream arrives. In a private
                    // moment, the join request is sent right away.
                    hideMomentJoiningInfo();
                    if (privateMoment)
                        requestGoLive();

                    break;
                case UPDATE_VIEWER_COUNT:
                    Log.d(TAG, "Event UPDATE_VIEWER_COUNT");

                    // The payload is the viewer count as a string. A count arriving means someone
                    // has joined, so the wait hint and the invite dialog are removed.
                    if (event.data != null) {
                        String data = (String) event.data;
                        updateViewerCount(data);
                        removeWaitForFriendsHint();
                        hideInviteFriendsDialog();
                    }

                    // If the host's game loses every participant while a turn is running, the game
                    // is set to wait for friends. GAME_PLAYER_JOIN undoes this.
                    if (game != null && isHost() && typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS) {
                        int participants = Integer.parseInt((String) event.data);
                        if (participants == 0) {
                            setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS);
                            game.setGameIsWaitingForFriends(true);
                        }
                    }
                    break;
                case UPDATE_HEARTS_COUNT:
                    Log.d(TAG, "Event UPDATE_HEARTS_COUNT");
                    // The payload is the moment's total hearts as a string. updateHeartsCount
                    // shows it, animates any increase and fires the milestone effects.
                    if (event.data != null) {
                        String data = (String) event.data;
                        updateHeartsCount(data);
                    }
                    break;
                case START_VIDEO_RECORDING_RESPONSE:
                    Log.d(TAG, "Event START_VIDEO_RECORDING_RESPONSE");
                    if (event.data != null) {
                        String archiveId = (String) event.data;
                    }
                    break;
                case STOP_VIDEO_RECORDING_RESPONSE:
                    Log.d(TAG, "Event STOP_VIDEO_RECORDING_RESPONSE");
                    // The payload of this event is the archive id. Any non-null id marks the
                    // moment as having recorded video, which is reported in the result intent.
                    if (event.data != null) {
                        archivedVideos = true; // Archived videos if data is not null which is archiveId
                    }
                    break;
                case MOMENT_FULL:
                    Log.d(TAG, "Event MOMENT_FULL");
                    break;
                case VIEW_PORT_LONG_CLICKED:
                    Log.d(TAG, "View Port Long cliked received");
                    // The payload is the index of the long-pressed video container. Its
                    // subscriber's username opens a React profile fragment, and isFriend comes
                    // from the local contacts provider.
                    if (event.data != null && event.data instanceof Integer) {
                        Integer index = (Integer) event.data;
                        String username = mSession.getUsernameOfSubscriber(index);

                        boolean isFriend = LRProviderUtils.isContactExistsByUsername(this, username);
                        // The React instance is resumed against this activity before the fragment
                        // is added, so the profile view has a host to render in.
                        reactNativeHost.getReactInstanceManager().onHostResume(this, this);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.profile_view_layout, ProfileViewFragment.newInstance(username,
                                false, isFriend, true, true), "profile_view_fragment");
                        transaction.commit();
                    }
                    break;
                case KICKED_OUT_OF_MOMENT:
                    Log.d(TAG, "kicked out of moment event received");
                    handleKickedOutOfMoment((String) event.data);
                    break;
                case USER_BLOCKED:
                    Log.d(TAG, "User blocked event received");
                    // Deletes the host's moments from the local provider and uploads this moment's
                    // stats before leaving the moment.
                    LRProviderMomentUtils.deleteMomentsByUser(getApplicationContext(), mSession.getHostUsername());

                    // Upload stats before leaving the moment
                    if (mStateManager != null) {
                        mStateManager.uploadLocalyticsData(startedFrom);
                    }

                    releaseMoment();
                    break;
                case VIDEO_CHANGED:
                    if (event.data != null && event.data instanceof PublisherVideoStats) {
                        handleVideoChangedEvent((PublisherVideoStats) event.data);
                    }
                    break;
                case PLAY_SOUND:
                    if (event.data != null && event.data instanceof String) {
                        // The payload holds fields split on "γ". On the host, a request for its
                        // own sound plays locally. Any other user's request is relayed to
                        // participants as the same two fields and also played here. For example,
                        // "u1γkisses" from another user relays "u1γkisses", plays the kisses
                        // effect and flies the name u1.
                        String[] dataSplit = ((String) event.data).split("γ");
                        if (dataSplit.length < 2) {
                            break;
                        }
                        String username = dataSplit[0];
                        String sound = dataSplit[1];

                        if (isHost()) {
                            if (username.equals(CarmenApp.loadUsername())) {
                                playSound(sound, CarmenApp.loadUsername());
                                // Fireworks get the name through playSound's animation parameter,
                                // so the separate flying username is skipped for them.
                                if (!sound.equalsIgnoreCase("fireworks")) {
                                    heartsAnimation.renderUsernameAnimation(MomentActivity.this, CarmenApp.loadUsername());
                                }
                            } else { // User wants to play sound, send play sound signal to participants
                                mSession.sendPlaySoundSignalToParticipants(username + "γ" + sound);
                                playSound(sound, username);

                                if (!sound.equalsIgnoreCase("fireworks")) {
                                    heartsAnimation.renderUsernameAnimation(MomentActivity.this, username);
                                }
                            }
                        } else {
                            // Participants may receive three fields. Then the second field is the
                            // name to show and the third the sound, and the 10-second cooldown
                            // starts before this user can request another sound.
                            if (dataSplit.length > 2) {
                                String finalSound = dataSplit[2];
                                playSound(finalSound, sound);
                                startTimerForSoundsCoolDown();
                                if (!finalSound.equalsIgnoreCase("fireworks")) {
                                    heartsAnimation.renderUsernameAnimation(MomentActivity.this, sound);
                                }
                            } else {
                                playSound(sound, username);
                                if (!sound.equalsIgnoreCase("fireworks")) {
                                    heartsAnimation.renderUsernameAnimation(MomentActivity.this, username);
                                }
                            }
                        }
                    }
                    break;
                case SEND_PLAY_SOUND_SIGNAL:
                    // Only the host broadcasts a chosen sound straight to everyone. The sounds
                    // panel closes either way.
                    if (mSession != null && isHost()) {
                        mSession.sendPlaySoundSignal((String) event.data);
                    }

                    bottomBarDeselectSounds();
                    break;
                case SEND_REQUEST_PLAY_SOUND_SIGNAL_TO_HOST:
                    // A participant's choice becomes a request to the host, and it is dropped
                    // while the cooldown is running.
                    if (mSession != null && canPlaySounds) {
                        mSession.sendPlaySoundSignalToHost((String) event.data);
                    }

                    bottomBarDeselectSounds();
                    break;
                case SHOW_MOMENT_INVITATION:
                    if (event.data != null && (event.data instanceof MomentInvitationInfo)) {
                        MomentInvitationInfo momentInvitationInfo = (MomentInvitationInfo) event.data;

                        // While in a session, an invitation that points at this same moment
                        // (session ids compared ignoring case) isn't shown.
                        if(mSession != null) {
                            // Don't show the invitation if user is on the moment it is pointing to
                            if (!getMomentSessionInfo().getSessionId()
                                    .equalsIgnoreCase(momentInvitationInfo.getMomentSessionInfo().getSessionId())) {
                                showMomentInvitation(momentInvitationInfo);
                            }
                        } else {
                            showMomentInvitation(momentInvitationInfo);
                        }
                    }
                    break;
                case GAME_START:
                    Log.d(TAG, "GAME_START event received");
                    // The payload has the game name, then optionally "γtrue" to show the "you can
                    // play soon" view. It is only acted on from GAME, NORMAL or DIRECT_INVITE, or
                    // while a demo game is running.
                    if(event.data instanceof String) {
                        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.NORMAL
                                || typeOfMoment == TypeOfMoment.DIRECT_INVITE || (game != null && game.isDemoMode())) {
                            bottomBarDisableGames();
                            if (isHost()) {
                                if (game != null) {
                                    // A host with no other participants runs the game in demo mode
                                    // and shows the demo label. With at least one participant, it
                                    // plays for real and the first-use "play game" task is marked
                                    // done.
                                    if(getOpenTokSession().getParticipantsCount() < 1) {
                                        Log.d(TAG, "Demo mode set to true");
                                        game.setDemoMode(true);
                                        demoModeTv.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.d(TAG, "Demo mode set to false");
                                        game.setDemoMode(false);
                                        demoModeTv.setVisibility(View.GONE);
                                        PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext())
                                                .edit()
                                                .putBoolean("fue_task_play_game", true)
                                                .apply();
                                    }
                                }
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext())
                                        .edit()
                                        .putBoolean("fue_task_play_game", true)
                                        .apply();
                            }

                            String[] gameStartData = ((String) event.data).split("γ");
                            String gameName = gameStartData[0];
                            // A missing second field, or any value that isn't "true", leaves
                            // showCanPlaySoon false.
                            boolean showCanPlaySoon = gameStartData.length > 1 && Boolean.parseBoolean(gameStartData[1]);

                            // Names are compared, ignoring case, with each GameType's lowercased
                            // toString. The host already has a game object from startGame, so only
                            // participants build their own here from a copy of the session's
                            // publishers.
                            if (gameName.equalsIgnoreCase(Game.GameType.CHALLENGE.toString().toLowerCase())) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                gameType = Game.GameType.CHALLENGE;
                                if (!isHost()){
                                    // Start own challenge game here
                                    ArrayList publishers = new ArrayList<>(mSession.getPublishers());
                                    game = new GameChallenge(this, this, mSession, isHost(), gameContainerView,
                                            momentViewLayout, publishers);
                                }

                                // The host fetches challenges and Q&A data for both roles. For
                                // emoji and trivia, only the host fetches the data, and
                                // participants receive it in turn signals.
                                setGameData();
                            } else if (gameName.equalsIgnoreCase(Game.GameType.EMOJI.toString().toLowerCase())) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                gameType = Game.GameType.EMOJI;

                                if (isHost()) {
                                    setGameData();
                                } else {
                                    // Start own emoji game here
                                    ArrayList publishers = new ArrayList<>(mSession.getPublishers());
                                    game = new GameEmoji(this, this, mSession, isHost(), gameContainerView,
                                            momentViewLayout, publishers);
                                }
                            } else if (gameName.equalsIgnoreCase(Game.GameType.QA.toString().toLowerCase())) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                gameType = Game.GameType.QA;

                                if (!isHost()) {
                                    // Start own Q&A game here
                                    ArrayList publishers = new ArrayList<>(mSession.getPublishers());
                                    game = new GameSpotlight(this, this, mSession, isHost(), gameContainerView,
                                            momentViewLayout, publishers);
                                }
                                setGameData();
                            } else if (gameName.equalsIgnoreCase(Game.GameType.TRIVIAL.toString().toLowerCase())) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                gameType = Game.GameType.TRIVIAL;

                                if (!isHost()){
                                    // Start own trivia game here
                                    ArrayList publishers = new ArrayList<>(mSession.getPublishers());
                                    game = new GameTrivia(this, this, mSession, isHost(), gameContainerView,
                                            momentViewLayout, publishers);
                                }

                                if (isHost()) {
                                    setGameData();
                                }

                                // Trivia runs its board in the center, so the session clears the
                                // center view for it.
                                mSession.vacateCenterView();
                            }

                            if (showCanPlaySoon) {
                                game.showYouCanPlaySoonView();
                            }
                        }
                    }
                    break;
                case GAME_END: {
                    Log.d(TAG, "GAME_END event received");
                    // Hides the round and demo labels, then releases the game object. That resets
                    // typeOfMoment to NORMAL and, for the host, the game button.
                    demoModeTv.setVisibility(View.GONE);
                    roundInfoTv.setVisibility(View.GONE);

                    if (gameType == Game.GameType.EMOJI) hideGameEmojiAnswerView();

                    setTypeOfMoment(TypeOfMoment.NORMAL);
                    releaseGame();

                    if (isHost()) {
                        gameStartSignalSent = false;
                    }

                    if (isHost()) {
                        gameStartSignalSent = false;
                        setGameButtonStartImage();
                    }

                    ChatMessage message = new ChatMessage("", getString(R.string.game_ended_chat_msg), ChatMessage.ItemType.GAME_MSG);
                    // Posted through EventBus, so it comes back into this same handler as
                    // SHOW_MESG_TO_CHAT and disappears after 10 s like any other chat line.
                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, message));

                    bottomBarEnableGames();
                    break;
                }
                case GAME_PLAYER_JOIN:
                    Log.d(TAG, "GAME_PLAYER_JOIN event received");
                    // After this event, can start a game for the player that has joined the game
                    if (isHost()) {
                        if (game != null && game.isDemoMode()) {
                            game.restartGame();
                            game = null;
                            startGame(gameType);
                        } else {
                            if (typeOfMoment == TypeOfMoment.GAME && gameType != null) {
                                if (!gameStartSignalSent) {
                                    sendGameStartSignal();
                                }
                            } else if (typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                game.setGameIsWaitingForFriends(false);
                            }
                        }
                    }

                    // Every role adds a joining subscriber as a player while a game is set up or
                    // running.
                    if (event.data != null) {
                        // Check type of moment
                        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS
                                || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                            if (game != null) {
                                game.addPlayer((TalleVexSubscriber) event.data);
                            }
                        }
                    }

                    break;
                case GAME_PLAYER_LEFT:
                    Log.d(TAG, "GAME_PLAYER_LEFT event received");

                    if (event.data != null) {
                        // Check type of moment
                        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS
                                || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                            if (game != null) {
                                // Only the host removes the player from the game. A participant
                                // only stops the turn timer, and only when it is its own turn.
                                if (isHost()) {
                                    game.removePlayer((TalleVexSubscriber) event.data);
                                } else {
                                    if (CarmenApp.loadUsername().equals(game.getCurrentParticipantUsername())) {
                                        game.cancelGameCountDownTimer();
                                        game.removeGameTimerView();
                                    }
                                }

                                // If the player who left held the current turn, the host closes
                                // it: a running turn is ended for everyone, and a turn whose data
                                // is only shown is ended locally with false. Everyone refills the
                                // empty center view.
                                if (game.getCurrentParticipantUsername() != null
                                        && game.getCurrentParticipantUsername().equals(((TalleVexSubscriber) event.data).getName())) {
                                    if (isHost()) {
                                        game.cancelGameCountDownTimer();
                                        game.removeGameTimerView();

                                        Log.d(TAG, "Game turn status -> " + game.getGameTurnStatus());
                                        if (game.getGameTurnStatus() == Game.GameTurnStatus.TURN_RUNNING) {
                                            sendMomentGameTurnEnd();
                                        } else if (game.getGameTurnStatus() == Game.GameTurnStatus.TURN_DATA_SHOWN) {
                                            game.endGameTurn(false);
                                        }
                                    }

                                    mSession.fillCenterViewParticipantGone();
                                }
                            }
                        }
                    }

                    break;
                case GAME_OWN_PLAYER_LEFT:
                    // Removes this device's own publisher from the game when it stops publishing
                    // during a game.
                    if (event.data != null) {
                        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS
                                || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                            if(game != null) {
                                game.removeOwnPlayer((TalleVexPublisher) event.data);
                            }
                        }
                    }
                    break;
                case MOMENT_NEW_PARTICIPANT:
                    Log.d(TAG, "MOMENT_NEW_PARTICIPANT event received");
                    String newParticipantUsername = "";
                    if(event.data != null) {
                        newParticipantUsername = (String) event.data;
                    }

                    // A participant who arrives in a real running game is sent the start signal
                    // with the turn state, addressed to that username. If turn data is on screen,
                    // or a trivia turn is running, the current turn data and round info are sent
                    // to them as well.
                    if (game != null && !game.isDemoMode()) {
                        if (event.data != null && event.data instanceof String) {
                            if (typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                                // Send to this participant that game has started, and this is what's going on!
                                mSession.sendMomentGameStart(gameType.toString().toLowerCase(), game.isTurnOngoing(), (String) event.data);

                                if (game.getGameTurnStatus() == Game.GameTurnStatus.TURN_DATA_SHOWN
                                        || (gameType == Game.GameType.TRIVIAL && game.getGameTurnStatus() == Game.GameTurnStatus.TURN_RUNNING)) {
                                    game.sendGameTurnData((String) event.data);
                                    game.sendRoundDataToUsername((String) event.data);
                                }
                            }
                        }
                    }

                    // The host's joiner strip tracks who has arrived. A null payload adds an empty
                    // username.
                    if(isHost()) {
                        joinersAdapter.addJoiner(newParticipantUsername);
                    }

                    break;
                case MOMENT_PARTICIPANT_LEFT:
                    // A null payload removes an empty username from the joiner strip.
                    if (isHost()) {
                        String userLeftUsername = "";
                        if(event.data != null) {
                            userLeftUsername = (String) event.data;
                        }
                        joinersAdapter.removeJoiner(userLeftUsername);
                    }
                    break;
                case CHALLENGES_LIST_EVENT:
                    Log.d(TAG, "Challenges list response");

                    // Game data lists arrive from the jobs that setGameData queues. Participants
                    // also reset their turn counter and show the next turn view if turn data is
                    // already on screen.
                    game.setGameData(event.data);
                    gameDataReceived();
                    break;
                case EMOJI_LIST_EVENT:
                    Log.d(TAG, "Emojis list response");

                    game.setGameData(event.data);
                    gameDataReceived();
                    break;
                case SPOTLIGHT_LIST_EVENT:
                    Log.d(TAG, "Spotlight list response");

                    game.setGameData(event.data);
                    gameDataReceived();
                    break;
                case GAME_SPOTLIGHT_SELECTED_QUESTIONS:
                    Log.d(TAG, "GAME_SPOTLIGHT_SELECTED_QUESTIONS event received");

                    game.onGameSpotlightSelectedQuestionsReceived((ArrayList) event.data);
                    break;
                case GAME_SPOTLIGHT_QUESTION_RECEIVED:
                    Log.d(TAG, "GAME_SPOTLIGHT_QUESTION_RECEIVED event received");

                    // Each participant is expected to vote once on this question, so the votes
                    // needed equal the current participant count.
                    game.setUsersToVoteCurrentTurn(mSession.getParticipantsCount());
                    game.onGameSpotlightQuestionReceived((GameSpotlightData) event.data);
                    break;
                case GAME_SPOTLIGHT_SEND_NEXT_QUESTION:
                    Log.d(TAG, "GAME_SPOTLIGHT_SEND_NEXT_QUESTION event received");

                    game.onGameSpotlightSendNextQuestion();
                    break;
                case CHALLENGES_LIST_FAILED:
                case EMOJI_LIST_FAILED:
                case SPOTLIGHT_LIST_FAILED:
                    //Error getting the game data list, just send end signal to end the game...
                    Log.e(TAG, "Get game data list request failed");

                    mSession.sendMomentGameEnd();
                    gameDataGetFailed();
                    break;
                case PREMIUM_CHANNEL_PURCHASE:
                    Log.d(TAG, "PREMIUM_CHANNEL_FAILED_PURCHASE");

                    // The payload is the channel price in hearts. It is charged against the
                    // start-of-moment balance first, then against this moment's hearts.
                    if (event.data != null && event.data instanceof Integer) {
                        Integer heartsPrice = (Integer) event.data;
                        calculateMomentUsedHearts(heartsPrice);
                    }
                    break;
                case PREMIUM_CHANNEL_FAILED_PURCHASE:
                    Log.d(TAG, "PREMIUM_CHANNEL_FAILED_PURCHASE");

                    // The payload is an array of objects with "id" and "name". For each id this
                    // moment was shared on, the id is dropped and participants get the formatted
                    // failure message with the channel name. A malformed array is only printed.
                    if(event.data != null && event.data instanceof JSONArray) {
                        try {
                            JSONArray data = (JSONArray) event.data;

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject channelData = data.getJSONObject(i);
                                String channelUniqueId = channelData.optString("id");
                                String channelName = channelData.optString("name");

                                if (schoolShareIds.contains(channelUniqueId)) {
                                    schoolShareIds.remove(channelUniqueId);
                                    mSession.sendMomentSharedOnChannelsSignal(String.format(getString(R.string.failed_to_share_premium_channel), channelName));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MOMENT_END_CALLED:
                    // Stops the game's timers and sounds when the moment is ending, without
                    // releasing the game object.
                    if (game != null) {
                        game.cleanGameTimersAndSounds();
                    }
                    break;
                case REQUEST_GAME_START:
                    if (event.data != null && event.data instanceof String) {
                        // The payload is "username" or "usernameγtype". The type is uppercased
                        // before GameType.valueOf, so "emoji" maps to EMOJI. The request is echoed
                        // into the chat for everyone.
                        final String[] dataSplit = ((String) event.data).split("γ");
                        final String username = dataSplit[0];
                        if (dataSplit.length > 1) { // Game type received
                            final Game.GameType gameType = Game.GameType.valueOf(dataSplit[1].toUpperCase());
                            String message = String.format(getString(R.string.user_asked_start_game), username, gameType.getStringTitle());
                            ChatMessage chatMessage = new ChatMessage(username, message, ChatMessage.ItemType.MESSAGE);
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));

                            // The host gets a dialog whose OK button starts the requested game.
                            // Cancel only dismisses it.
                            if (isHost()) {
                                gameRequestDialog.setContentView(R.layout.game_request_dialog);
                                ((TextView) gameRequestDialog.findViewById(R.id.game_request_title_tv)).setText(message);
                                final Button okBtn = gameRequestDialog.findViewById(R.id.game_request_ok_btn);
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gameRequestDialog.dismiss();
                                        startGame(gameType);
                                    }
                                });

                                final Button cancelBtn = gameRequestDialog.findViewById(R.id.game_request_cancel_btn);
                                cancelBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        gameRequestDialog.dismiss();
                                    }
                                });

                                gameRequestDialog.show();
                            } else {
                                // Non-hosts who get the request start the 10-second cooldown,
                                // which also dims the games button and stops its taps.
                                startTimerForGameRequestCoolDown();
                            }
                        } else { // Game type not received, show game types to choose...
                            String message = String.format(getString(R.string.user_asked_start_game), username, "");
                            ChatMessage chatMessage = new ChatMessage(username, message, ChatMessage.ItemType.MESSAGE);
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));

                            // With no type given, the host's games list opens so the host can
                            // choose one.
                            if (isHost()) {
                                bottomBarSelectGames();
                            } else {
                                startTimerForGameRequestCoolDown();
                            }
                        }
                    }
                    break;
                case GAME_SHOW_RESULT:
                    // Clears the emoji answer button, the turn and vote views, and the timers,
                    // before the game shows the final results.
                    hideGameEmojiAnswerView();
                    if(game != null) {
                        game.removeNextTurnDataView();
                        game.removeVoteTurnView();
                        game.cleanGameTimersAndSounds();
                        game.onGameEndResultData((String)event.data);
                    }
                    break;
                case GAME_CHALLENGE_TURN_DATA:
                    Log.d(TAG, "GAME_CHALLENGE_TURN_DATA event received");
                    if(game != null) {
                        game.onGameChallengeTurnData(event.data);
                    }
                    break;
                case GAME_TURN_START:
                    Log.d(TAG, "GAME_TURN_START event received");
                    if(game != null) {
                        // For Q&A, a string payload is the next round's data and is stored before
                        // the turn starts.
                        if (gameType == Game.GameType.QA)
                            if (event.data instanceof String)
                                game.setNextRoundData((String) event.data);

                        game.onGameTurnStart(event.data);

                        // In an emoji turn, everyone except the player whose turn it is gets the
                        // answer button.
                        if (gameType == Game.GameType.EMOJI) {
                            if (game.getCurrentParticipantUsername() != null
                                    && !game.getCurrentParticipantUsername().equals(CarmenApp.loadUsername())) {
                                showGameEmojiAnswerView();
                            } else {
                                hideGameEmojiAnswerView();
                                gameEmojiAnswerBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                case GAME_TURN_END:
                    Log.d(TAG, "GAME_TURN_END event received");
                    if(game != null) {
                        game.onGameTurnEnd(event.data);

                        // An emoji turn's end also closes the answer button and any open keyboard.
                        if(gameType == Game.GameType.EMOJI)
                            hideGameEmojiAnswerView();
                    }
                    break;
                case GAME_VOTE:
                    Log.d(TAG, "GAME_VOTE event received");
                    if(game != null) {
                        game.onGameVote(event.data);
                    }
                    break;
                case GAME_VOTE_RESULT:
                    Log.d(TAG, "GAME_VOTE_RESULT event received");
                    if(game != null) {
                        game.onGameVoteResult(event.data);
                    }
                    break;
                case GAME_EMOJI_CHECK_ANSWER:
                    Log.d(TAG, "GAME_EMOJI_CHECK_ANSWER event received");
                    if(game != null) {
                        game.onGameEmojiCheckAnswer(event.data);
                    }
                    break;
                case GAME_EMOJI_SHOW_ANSWER:
                    Log.d(TAG, "GAME_EMOJI_SHOW_ANSWER event received");
                    if(game != null) {
                        game.onGameEmojiShowAnswer(event.data);
                    }
                    break;
                case GAME_EMOJI_TURN_END:
                    Log.d(TAG, "GAME_EMOJI_TURN_END event received");
                    if(game != null) {
                        game.onGameEmojiTurnEnd(event.data);
                    }
                    break;
                case GAME_EMOJI_TURN_DATA:
                    Log.d(TAG, "GAME_EMOJI_TURN_DATA");

                    if(game != null)
                        game.onGameEmojiTurnData(event.data);
                    break;
                case GAME_SPOTLIGHT_QUESTIONS_FOR:
                    Log.d(TAG, "GAME_SPOTLIGHT_TURN_DATA");

                    if(game != null)
                        game.onGameSpotligthShowQuestionsFor((String)event.data);
                    break;
                case GAME_TRIVIA_TOKEN:
                    Log.d(TAG, "GAME_TRIVIA_TOKEN");

                    // Stores the trivia token on the game, then asks for the first 10 EASY
                    // questions with it. The list arrives later as GAME_TRIVIA_LIST.
                    final String token = ((String)event.data);

                    game.setToken(token);

                    CarmenApp.getInstance().getJobManager().addJob(
                            new GetTriviaQuestionsJob(token, GameTriviaData.Difficulty.EASY, 10, true));
                    break;
                case GAME_TRIVIA_TOKEN_FAILED:
                    Log.d(TAG, "GAME_TRIVIA_TOKEN_FAILED");
                    // Without a token, no questions can be fetched, so the game end is broadcast.
                    mSession.sendMomentGameEnd();
                    break;
                case GAME_TRIVIA_LIST:
                    Log.d(TAG, "GAME_TRIVIA_LIST");

                    ArrayList questions = (ArrayList) event.data;

                    game.setGameData(questions);
                    break;
                case GAME_TRIVIA_MORE_QUESTIONS_LIST:
                    Log.d(TAG, "GAME_TRIVIA_MORE_QUESTIONS_LIST");

                    // Later question batches are appended to the trivia game, not swapped in for
                    // the current questions.
                    ArrayList moreQuestions = (ArrayList) event.data;

                    game.addQuestionsToTrivia(moreQuestions);
                    break;
                case GAME_TRIVIA_LIST_FAILED:
                    Log.d(TAG, "GAME_TRIVIA_LIST_FAILED");
                    mSession.sendMomentGameEnd();
                    break;
                case GAME_TRIVIA_TURN_DATA:
                    Log.d(TAG, "GAME_TRIVIA_TURN_DATA");

                    game.onGameTriviaTurnData(event.data);
                    break;
                case GAME_TRIVIA_USER_ANSWER:
                    Log.d(TAG, "GAME_TRIVIA_USER_ANSWER");

                    // A payload that is null or not a user answer, or a missing game, leaves the
                    // whole handler.
                    if (event.data == null || !(event.data instanceof GameTriviaData.GameTriviaUserAnswer) || game == null ) {
                        Log.e(TAG, "event.data null or not a String");
                        return;
                    }

                    game.onGameTriviaUserAnswer((GameTriviaData.GameTriviaUserAnswer) event.data);
                    break;
                case GAME_TRIVIA_TURN_RESULT:
                    Log.d(TAG, "GAME_TRIVIA_TURN_RESULT");

                    if (event.data == null || !(event.data instanceof String) || game == null ) {
                        return;
                    }

                    game.onGameTriviaTurnResult((String) event.data);
                    break;
                case GAME_ROUND_DATA:
                    Log.d(TAG, "GAME_ROUND_DATA");

                    if (event.data == null || !(event.data instanceof String) || game == null ) {
                        return;
                    }

                    // The payload is "roundγmaxRounds". For example, "2γ5" shows round 2 of 5. A
                    // payload with only one field is ignored, and non-numeric fields log and skip
                    // the label.
                    String[] data = ((String)event.data).split("γ");

                    if(data.length > 1) {
                        int round;
                        int maxRounds;
                        try {
                            round = Integer.valueOf(data[0]);
                            maxRounds = Integer.valueOf(data[1]);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid round data");
                            break;
                        }

                        roundInfoTv.setText(String.format(getString(R.string.round_number),
                                Integer.toString(round), Integer.toString(maxRounds)));

                        roundInfoTv.setVisibility(View.VISIBLE);
                    }
                    break;
                case SOUND_UNLOCKED:
                    Log.d(TAG, "SOUND_UNLOCKED");

                    if (event.data == null || !(event.data instanceof SoundAndAnimationData)) {
                        return;
                    }

                    // The payload is the unlocked item. Its price is charged, the confirmation is
                    // shown and, after a delay, the sound is played. The sounds list is then
                    // redrawn so the item shows as unlocked.
                    SoundAndAnimationData sound = (SoundAndAnimationData)event.data;

                    calculateMomentUsedHearts(sound.getHeartsPrice()); // Subtract sound price from hearts

                    // Show confirmation to user
                    showItemUnlockedConfirmation(sound);

                    soundsAdapter.notifyDataSetChanged();

                    TalleVexLocalytics.getInstance().sendUseHeartsEvent(sound.getName());

                    break;
                case SOUND_UNLOCKED_ERROR:
                    Log.d(TAG, "SOUND_UNLOCKED_ERROR");

                    Toast.makeText(this, getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();

                    // On an unlock error, the generic error toast is shown and the unlock panel
                    // closes. Its click-outside listener is removed as well.
                    removePurchaseItemView(true);
                    break;
                case SHOW_NEW_ITEM_AVAILABLE_TO_UNLOCK_HINT:
                    Log.d(TAG, "SHOW_NEW_ITEM_AVAILABLE_TO_UNLOCK_HINT");

                    if (event.data == null) {
                        return;
                    }

                    // Don't show hint if share to channel dialog is shown
                    if(event.data instanceof LRChannelData) {
                        if(getSupportFragmentManager().findFragmentByTag("invite_fragment") == null) {
                            showItemAvailableHint(event.data);
                        }
                    } else {
                        showItemAvailableHint(event.data);
                    }
                    break;
                case PURCHASE_VERIFIED:
                    Log.d(TAG, "PURCHASE_VERIFIED");

                    if (event.data == null || !(event.data instanceof Purchase)) {
                        return;
                    }

                    // The backend has verified the purchase, so it is consumed now.
                    // mConsumeFinishedListener continues the flow.
                    mHelper.consumeAsync((Purchase) event.data, mConsumeFinishedListener);
                    break;
                case PURCHASE_VERIFICATION_ERROR:
                    Log.d(TAG, "PURCHASE_VERIFICATION_ERROR");

                    String error = "";
                    String sku = "";
                    // The payload is "error" or "errorγsku". The sku stays empty when there is no
                    // second field.
                    if(event.data != null && event.data instanceof String) {
                        String[] splitData = ((String)event.data).split("γ");
                        error = splitData[0];
                        if(splitData.length > 1) {
                            sku = splitData[1];
                        }
                    }

                    TalleVexLocalytics.getInstance().sendBuyHeartsErrorEvent(TAG, error, sku);

                    break;
                case CLOSE_PROFILE_VIEW_EVENT:
                    Log.d(TAG, "CLOSE_PROFILE_VIEW_EVENT");

                    closeProfileView();
                    break;
                case BLOCK_UNBLOCK_EVENT:
                    Log.d(TAG, "BLOCK_UNBLOCK_EVENT");

                    if (event.data == null || !(event.data instanceof String)) {
                        return;
                    }

                    // The payload is "usernameγtrue" or "usernameγfalse". Boolean.parseBoolean
                    // treats anything but "true", in any case, as false, which unblocks the user
                    // locally.
                    String[] splitData = ((String)event.data).split("γ");
                    String username = splitData[0];
                    boolean blocked = Boolean.parseBoolean(splitData[1]);

                    Log.d(TAG, "data -> username: " + username + "; blocked: " + blocked);

                    if(blocked) {
                        Log.d(TAG, "Set user as BLOCKED -> " + username);
                        LRProviderUtils.addBlockedUser(MomentActivity.this, username);
                    } else {
                        Log.d(TAG, "Set user as UNBLOCKED -> " + username);
                        LRProviderUtils.deleteBlockedUser(MomentActivity.this, username);
                    }
                    break;
                case DELETE_FRIEND_EVENT:
                    Log.d(TAG, "DELETE_FRIEND_EVENT");
                    if (event.data != null && event.data instanceof String) {
                        // The contact is deleted locally only for a string payload, but the
                        // profile view closes in every case.
                        LRProviderUtils.deleteContactByUsername(MomentActivity.this, (String)event.data);
                    }

                    closeProfileView();
                    break;
                case SHARED_ON_CHANNEL_LIST:
                    Log.d(TAG, "SHARED_ON_CHANNEL_LIST");
                    if(event.data == null) {
                        return;
                    }
                    // The payload is the set of channel ids this user administers. It is joined
                    // with commas, for example two ids as "id1,id2", in the set's iteration order.
                    HashSet<String> channelsUserIsAdmin = (HashSet<String>)event.data;

                    sendSharedOnChannelsSignal(TextUtils.join(",", channelsUserIsAdmin));

                    break;
                case KICK_USER_EVENT:
                    Log.d(TAG, "KICK_USER_EVENT");
                    if (event.data == null || !(event.data instanceof String)) {
                        return;
                    }

                    // Kicking sends a block signal for that username through the session, then
                    // closes the profile.
                    mSession.sendBlockUserSignal((String)event.data);
                    closeProfileView();
                    break;
                case REPORT_USER_EVENT:
                    Log.d(TAG, "REPORT_USER_EVENT");
                    if (event.data == null || !(event.data instanceof String)) {
                        return;
                    }

                    // Reporting from a profile goes through the same "report_user" path as the
                    // report dialog.
                    sendReport("report_user", ((String)event.data));
                    break;
                case SHOW_MOMENT_USER_PROFILE_VIEW:
                    String usernameToShow = (String)event.data;

                    // Show profile view
                    CarmenApp carmenApp = (CarmenApp) getApplication();
                    // The React instance is resumed before the fragment is added, and the profile
                    // container is made visible first so the fragment has room to draw.
                    carmenApp.getReactNativeHost().getReactInstanceManager().onHostResume(MomentActivity.this, MomentActivity.this);

                    Log.d(TAG, "Showing profile view -> " + usernameToShow);
                    FrameLayout profilefragmentLayout = findViewById(R.id.profile_view_layout);
                    profilefragmentLayout.setVisibility(View.VISIBLE);

                    ProfileViewFragment reactView = ProfileViewFragment.newInstance(
                            usernameToShow, false, true, true, true);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.profile_view_layout, reactView, "profile_view_fragment");
                    transaction.commit();
                default:
                    Log.d(TAG, "Unknown event received" + event.eventType.name());
            }
        }
    }

    private void closeProfileView() {
        // Fragments are found by the "profile_view_fragment" tag that the event handlers use when
        // adding them.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("profile_view_fragment");
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    private void releaseGame() {
        // The game gets to clean up its own views before the reference is dropped. The game button
        // is reset even when no game exists.
        if (game != null) {
            game.onGameEnded();
            game = null;
        }
        setGameButtonStartImage();
    }

    private void gameDataGetFailed() {
        // Shared failure path for game data. Going back to NORMAL also resets the game button
        // through setTypeOfMoment, and the host resets it once more explicitly.
        Toast.makeText(this, getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
        setTypeOfMoment(TypeOfMoment.NORMAL);
        if (isHost()) {
            // set game button back to default
            setGameButtonStartImage();
        }
    }

    private void gameDataReceived() {
        // Only participants need the reset turn counter and the next turn view, since the host
        // drives the turns.
        if (!isHost()) {
            game.resetPlayerTurnNumber();
            if (game.getGameTurnStatus() == Game.GameTurnStatus.TURN_DATA_SHOWN) {
                game.showNextTurnView();
            }
        }
    }

    private void startTimerForSoundsCoolDown() {
        // Blocks sound requests for 10000 ms. The 100 ms ticks do nothing, and only onFinish
        // matters.
        canPlaySounds = false;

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
        // Blocks game requests for 10 seconds and dims the games button, removing its click
        // listener. onFinish restores both.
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
        // The extra is put on this activity's own intent because finishWithResultCode later
        // returns getIntent() as the result. That way the caller learns which moment to switch to
        // after releaseMoment stops this one.
        getIntent().putExtra("switchingMomentSessionId", momentInvitationInfo.getMomentSessionInfo().getSessionId());
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    /**
     * Fills the invitation banner in one of four styles: a friend going live, an invitation
     * forwarded by another user (shown with the forwarder's name and avatar), a channel moment, or
     * a regular invitation. View opens that moment, close hides the banner, and the banner hides
     * itself after 6000 ms.
     */
    @SuppressLint("StringFormatInvalid")
    private void showMomentInvitation(final MomentInvitationInfo momentInvitationInfo) {

        // The banner is reused, so the old texts are cleared before the new invitation fills them.
        invitationMessageText.setText("");
        invitationTagText.setText("");
        momentInvitationLayout.setVisibility(View.VISIBLE);
        invitationTagText.setText(momentInvitationInfo.getMomentTag());
        String username = String.format(Locale.US, getResources().getString(R.string.user_name_text),
                momentInvitationInfo.getContact().getUsername());
        if (momentInvitationInfo.getInvitationType() == MomentInvitationInfo.InvitationType.GOINGLIVE) {
            // going live notification
            invitationMessageText.setText(username
                    + " "
                    + getResources().getString(R.string.live_notification_text));
            // The avatar cache key is the app-open count from preferences, so Glide reloads
            // profile pictures once per app open and not on every invitation.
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
        final Handler autoHide = invitationAutoHideHandler;
        // Cancels the previous invitation's pending hide, so each new invitation stays visible for
        // its full 6 seconds.
        autoHide.removeCallbacksAndMessages(null);
        autoHide.postDelayed(new Runnable() {
            public void run() {
                hideMomentInvitation();
            }
        }, 6000);
    }

    private void hideMomentInvitation() {
        // The buttons are detached as well, so a hidden banner can't switch to the session of an
        // invitation that has gone.
        momentInvitationLayout.setVisibility(View.GONE);
        invitationViewBtn.setOnClickListener(null);
        invitationCloseBtn.setOnClickListener(null);

    }

    private void changeLiveMoment(String sessionId) {
        // Same as accepting an invitation: the target session id is put on the result intent,
        // stats are uploaded and this moment is released.
        getIntent().putExtra("switchingMomentSessionId", sessionId);
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    private void mergeMoment(String sessionId) {
        // Like changeLiveMoment, but the "mergingMomentSessionId" extra tells the caller to merge
        // with that moment, not switch to it.
        getIntent().putExtra("mergingMomentSessionId", sessionId);
        if (mStateManager != null) {
            mStateManager.uploadLocalyticsData(startedFrom);
        }
        releaseMoment();
    }

    // play audio file
    private void playSound(final String soundName, final String animationParam) {
        // The visual effect is picked by name first (kisses, fireworks, twinkle or starshot).
        // Then, if <name>.mp3 is in the app's files directory, it plays while <name>.png replaces
        // the heart icon. Without the mp3, only the image is shown, for 5 seconds. Any exception
        // is logged and swallowed.
        Log.d(TAG, "Play sound " + soundName);

        try {
            if (soundName.equalsIgnoreCase("kisses")) {
                // fly kisses animation
                Log.d(TAG, "Kiss animation");
                kissAnimation.showKissAnimation(this, animationsView);
            } else if (soundName.equalsIgnoreCase("fireworks")) {
                Log.d(TAG, "fireworks animation");
                if (fireworksAnimation == null) {
                    fireworksAnimation = new FireworksAnimation(this, animationsView);
                }
                // A fireworks show that is still running isn't restarted, so rapid repeats don't
                // stack rockets.
                if (!fireworksAnimation.isAnimationShowing()) {
                    fireworksAnimation.startRocketAnimation(animationParam);
                }

            } else if (soundName.equalsIgnoreCase("twinkle")) {
                showTwinkleAnimation();
            } else if (soundName.equalsIgnoreCase("starshot")) {
                showStarShotAnimation();
            }

            final File file = new File(getFilesDir(), soundName + ".mp3");
            if (file.exists()) {
                Log.d(TAG, "Media file exists " + soundName);
                // The previous sound is cut off, and the heart icon and its tag are restored here
                // before the old player is released.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        heartsView.setTag("heart_image");
                        heartsView.setImageResource(R.drawable.icon_heartsforgiving);
                    }
                    mediaPlayer.release();
                }
                // MediaPlayer.create returns null when the file can't be opened, and then nothing
                // plays.
                mediaPlayer = MediaPlayer.create(this, Uri.parse(file.getPath()));
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            heartsView.setTag("heart_image");
                            heartsView.setImageResource(R.drawable.icon_heartsforgiving);
                        }
                    });
                    // The listener is invoked directly because MediaPlayer.create returns a player
                    // that is already prepared. The platform's prepared callback would not fire
                    // for it.
                    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            File file = new File(getApplicationContext().getFilesDir(), soundName + ".png");
                            if (file.exists()) {
                                Log.d(TAG, "Image file exists" + file.getPath());
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                // The effect image is scaled to 30 dp square using the hearts
                                // animation's density. At density 3 that is 90 × 90 pixels.
                                Bitmap rounded = Bitmap.createScaledBitmap(bitmap, 30 * heartsAnimation.getDisplayDensity(),
                                        30 * heartsAnimation.getDisplayDensity(), false);

                                heartsView.setImageBitmap(rounded);
                                heartsView.setTag("fx_image");

                                // show a flyer shortly after the effect image is set
                                final Handler handler = new Handler();
                                // The flyer starts 100 ms later, so it carries the effect image
                                // just set, not the heart.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        heartsAnimation.showFlyer(1);
                                    }
                                }, 100);
                            }
                        }
                    };
                    preparedListener.onPrepared(mediaPlayer);
                    mediaPlayer.start();
                }
            } else {
                File imageFile = new File(getApplicationContext().getFilesDir(), soundName + ".png");
                if (imageFile.exists()) {
                    Log.d(TAG, "Image file exists" + imageFile.getPath());
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    Bitmap rounded = Bitmap.createScaledBitmap(bitmap, 30 * heartsAnimation.getDisplayDensity(),
                            30 * heartsAnimation.getDisplayDensity(), false);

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
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The heart icon is only restored if the activity is still visible
                            // after the 5 seconds.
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
        // Only a video-disabled event shows the banner. Reason "quality" shows the poor-network
        // text and "publishVideo" shows the away text, both formatted with the username. Any other
        // reason leaves the banner as it was. A video-enabled event hides it.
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
        // The joining overlay may not exist in every layout, so a null reference is skipped.
        if (momentJoiningLayout != null) {
            momentJoiningLayout.setVisibility(View.GONE);
        }
    }

    // handle kicked out of moment
    private void handleKickedOutOfMoment(String namespace) {
        // Reason "unpublish" means the host removed this user's stream, and any other value is
        // treated as leaving on one's own. Either way, the go-live button comes back and the
        // camera-flip control is hidden.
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
        // The count is shown abbreviated by NumberFormatter. The host also pushes the exact number
        // to the backend, which Integer.parseInt reads from the same string.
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
        // The hearts count is shown with no fraction digits in the default locale. For example,
        // 1234.6 becomes 1,235 where commas group thousands.
        NumberFormat decimalFormat = DecimalFormat.getInstance();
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
            // The first count is only stored, so joining a moment that already has 500 hearts
            // doesn't start 500 flyers.
            if (mHeartsCount == -1) {
                mHeartsCount = messageCount;
            } else {
                double diff = messageCount - mHeartsCount;
                // Only increases fly hearts and move mHeartsCount. A lower count leaves it as it
                // was.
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
                // The host is credited with the growth since the previous update. With previous
                // 950 and new 1020 that is 70. On the first update prevHeartCount is still 0, so
                // the whole count is credited.
                CarmenApp.addUserHeartsCount(Math.round(mHeartsCount - prevHeartCount));
            }

            prevHeartCount = messageCount;
        }
    }

    /**
     * show live button in the interface; clicking it requests to go live.
     */
    private void showLiveButton() {
        // The button asks to go live only when both permissions are held, the user isn't blocked
        // and the moment isn't full. Each failed check shows its own toast.
        isLive = false;
        multiButton.setText(getString(R.string.start_moment));
        multiButton.setTextColor(Color.WHITE);
        multiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.live_bg));
        multiButton.setVisibility(View.VISIBLE);

        multiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

	private void hideLiveButton() {
		// Marks the user as live even if the button hasn't been found yet.
		isLive = true;
		if(multiButton != null) {
			multiButton.setVisibility(View.INVISIBLE);
		}
	}

    private void setMomentViewForHost()  {
        // The host is already live, so the camera flip is shown and the joining overlay removed.
        // If the host has school benefits, the benefit hint is scheduled 2 seconds later, while
        // the activity is still visible.
        flipCameraBg.setVisibility(View.VISIBLE);
        hideMomentJoiningInfo();
        showInviteFriendsAgain = true;

        if (isHost()) {
            if (benefitsData != null && benefitsData.hasBenefits()) {
                Log.d(TAG, "moment has benefits! -> " + benefitsData);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityVisible()) {
                            showHeartsExtraPercentageBenefit();
                        }
                    }
                }, 2000);
            } else {
                Log.d(TAG, "moment does NOT has benefits :(");
            }
        }

        // The joiners strip scrolls horizontally and gets a new adapter each time the view is
        // built.
        RecyclerView joiners = findViewById(R.id.joiners);
        joiners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        joinersAdapter = new JoinersAdapter();
        joiners.setAdapter(joinersAdapter);
    }

	private void setMomentViewForParticipant()  {
		// Participants start with the go-live button. Its click handler leaves early until the
		// permissions are held.
		multiButton.setText(getString(R.string.start_moment));
        multiButton.setTextColor(Color.WHITE);
		multiButton.setVisibility(View.VISIBLE);
        multiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.live_bg));
		flipCameraBg.setVisibility(View.GONE);

		multiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkAndRequestPermissions()) {
				    return;
                }

                if (!mSession.isBlocked()) {
					if (!mSession.isMomentFull()) {
						requestGoLive();
					} else {
						showToastMessage(getResources().getString(R.string.moment_full_text));
					}
				} else {
					showToastMessage(getResources().getString(R.string.blocked_mesg_text));
				}
			}
		});

		// Participants may invite, play sounds and request games right away. The cooldowns switch
		// the last two off for a while.
		bottomBarEnableInvite();
		canPlaySounds = true;
        canRequestGame = true;

		animateBlinkGoLiveButton();

		RecyclerView joiners = findViewById(R.id.joiners);
		joiners.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	    joinersAdapter = new JoinersAdapter();
		joiners.setAdapter(joinersAdapter);
	}

    private boolean checkAndRequestPermissions() {
        // If either permission is missing, this returns false at once and asks 500 ms later: the
        // camera first, then the microphone. After a camera grant, onRequestPermissionsResult asks
        // for the microphone.
        if (!hasMicrophonePermission() || !hasCameraPermission()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasCameraPermission()) {
                        checkAndRequestCameraPermission();
                    } else if (!hasMicrophonePermission()) {
                        checkAndRequestMicrophonePermission();
                    }
                }
            }, 500);
            return false;
        }

        return true;
    }

	private void requestGoLive() {
		// Only signals the host. Publishing starts once the host accepts and JOIN_REQUEST_ACCEPTED
		// arrives.
		mSession.sendJoinRequestSignal();
	}

	private void showStartGameIfHost(boolean isHost) {
		Log.d(TAG, "showStartGameIfHost -> isHost -> " + isHost);
		// A Pro host starts with the invite list in game mode. Other hosts see the games list
		// without a close button, while invite, chat and games are dimmed until invitesSent
		// re-enables them. The sounds panel closes in both cases.
		if(isHost) {
            Log.d("showStartGameIfHost() : Is ProUser:", ""+CarmenApp.isProUser());
		    if(CarmenApp.isProUser()) {
                showContactListDialog(false, false, true);
                bottomBarDisableInvite();
            } else {
                showGameList(false);
                bottomBarDisableInvite();
                bottomBarDisableChat();
                bottomBarDisableGames();
            }

            bottomBarDeselectSounds();
        }
	}

	public boolean wasStartedFromGoLiveWithFriend() {
    	// Answers true only once: reading it moves a DIRECT_INVITE moment to NORMAL.
    	if (typeOfMoment == TypeOfMoment.DIRECT_INVITE) {
    		setTypeOfMoment(TypeOfMoment.NORMAL);
    		return true;
		}

    	return false;
	}

	public void setTypeOfMoment(TypeOfMoment typeOfMoment) {
        Log.d(TAG, "setTypeOfMoment -> " + typeOfMoment);
        this.typeOfMoment = typeOfMoment;
		// Returning to NORMAL also resets the host's game button, so callers don't have to do it.
		if (typeOfMoment == TypeOfMoment.NORMAL) {
			setGameButtonStartImage();
		}
	}

	public TypeOfMoment getTypeOfMoment() {
        Log.d(TAG, "getTypeOfMoment -> " + typeOfMoment);
		return typeOfMoment;
	}

	public boolean isGame() {
        // GAME_IN_PROGRESS_WAITING_FOR_USERS counts as not a game here, unlike the checks in the
        // event handlers.
        return typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS;
	}

	public String getUsernameInvitedFromGoLive() {
		return this.friendInvitedFromGoLive;
	}

	public long getPublishSessionTimeStamp() {
		return mSession.getPublishStartTimeStamp();
	}

	public void inviteFriendToMoment(String username, boolean share) {
        // A null username is ignored. Otherwise a background job invites that one user, the
        // session tells participants one friend was invited, and invitesSent runs as for a single
        // invite.
        if (username == null) return;

        CarmenApp.getInstance().getJobManager().addJobInBackground(
               new InviteFriendsRequestJob(
                       mSession.getSessionId(),
                       new ArrayList<>(Collections.singletonList(username)),
                       isGame(),
                       share)
        );

        sendInvitedFriendsSignal("1");
        invitesSent(false, 1, false);
    }

	public void startMoment(TypeOfMoment typeOfMoment, String friendInvitedFromGoLive) {
		// A host builds its view, sets the type, invites a friend chosen from Go Live if this is a
		// DIRECT_INVITE, starts publishing and starts the like-count broadcast. A participant only
		// builds its view.
		if (mSession.isHost()) {
			setMomentViewForHost();
            setTypeOfMoment(typeOfMoment);
			if (typeOfMoment == TypeOfMoment.DIRECT_INVITE && !friendInvitedFromGoLive.isEmpty()) {
				this.friendInvitedFromGoLive = friendInvitedFromGoLive;

                CarmenApp.getInstance().getJobManager().addJobInBackground(
                        new InviteFriendsRequestJob(
                                mSession.getSessionId(),
                                new ArrayList<>(Collections.singletonList(friendInvitedFromGoLive)),
                                isGame(),
                                false)
                );

                sendInvitedFriendsSignal("1");
                invitesSent(false, 1, false);
            }

			mSession.publishStream(this, false);
			mSession.startLikeCountBroadcastTimer();
		} else {
			setMomentViewForParticipant();
		}

		// If I am live, school benefits take precedence over my own.
		if(isHost()) {
			if(benefitsData != null && benefitsData.hasBenefits()) {
				Log.d(TAG, "[BENEFITS] School has fx benefits -> " + benefitsData.toString());
				CarmenApp.setBenefitsSoundList(benefitsData.getBenefits().getSoundEffects());
				return;
			}
		}

		if(myBenefitsData != null && myBenefitsData.hasBenefits()) {
			Log.d(TAG, "[BENEFITS] I have my own fx benefits -> " + myBenefitsData.toString());
			CarmenApp.setBenefitsSoundList(myBenefitsData.getBenefits().getSoundEffects());
		} else {
			Log.d(TAG, "[BENEFITS] No fx benefits from school or own");
			CarmenApp.clearBenefitsSoundList();
		}
	}

    private void toggleSelectedBottomBar(SelectedBottomBarItem item) {
        // Games and invite close the other panels before toggling. Sounds only toggles itself, so
        // it can be open together with another panel.
        switch (item) {
            case GAMES:
                bottomBarDeselectSounds();
                bottomBarDeselectInvite();
                if(!gameListShown) {
                    bottomBarSelectGames();
                } else {
                    bottomBarDeselectGames();
                }
                break;

            case SOUNDS:
                if(!soundListShown) {
                    bottomBarSelectSounds();
                } else {
                    bottomBarDeselectSounds();
                }
                break;

            case INVITE:
                bottomBarDeselectGames();
                bottomBarDeselectSounds();
                if(!inviteListShown) {
                    bottomBarSelectInvite();
                } else {
                    bottomBarDeselectInvite();
                }
                break;
        }
    }

    private void bottomBarDisableInvite() {
		// Only the icon and its background are dimmed to 40% opacity. The click listener stays as
		// it is.
		inviteImg.setAlpha(0.4f);
        inviteImgBg.setAlpha(0.4f);
	}

    private void bottomBarDisableGames() {
        // Besides dimming, the click listener is removed, so taps do nothing until
        // bottomBarEnableGames sets it again.
        gameImg.setAlpha(0.4f);
        gameImgBg.setAlpha(0.4f);
        gameImgBg.setOnClickListener(null);
    }

	private void bottomBarDisableChat() {
		// Disabling the input also stops it from taking focus or opening the keyboard until
		// bottomBarEnableChat.
		chatInputEditText.setAlpha(0.4f);
		chatInputEditText.setEnabled(false);
	}

	private void bottomBarEnableChat() {
		chatInputEditText.setAlpha(1f);
		chatInputEditText.setEnabled(true);
	}

	private void bottomBarEnableInvite() {
		// Restores full opacity and reattaches the toggle, since the invite background has no
		// listener until this runs.
		inviteImg.setAlpha(1f);
        inviteImgBg.setAlpha(1f);

        inviteImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedBottomBar(SelectedBottomBarItem.INVITE);
            }
        });
	}

    private void bottomBarEnableGames() {
        // Restores full opacity and reattaches the toggle that bottomBarDisableGames removed.
        gameImg.setAlpha(1f);
        gameImgBg.setAlpha(1f);

        gameImgBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectedBottomBar(SelectedBottomBarItem.GAMES);
            }
        });
    }

	private void bottomBarSelectSounds() {
		// The selected look uses the highlighted background, an outline clip and elevation on API
		// 21 and above, and the green icon. Then the sounds list appears.
		soundListShown = true;
        soundImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundImgBg.setClipToOutline(true);
            soundImgBg.setElevation(6);
            soundImg.setElevation(7);
        }

        soundImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_soundeffects_green));
        soundsLayout.setVisibility(View.VISIBLE);
	}

    private void bottomBarSelectGames() {
        // Selecting games opens the games list with its close button.
        gameListShown = true;
        gameImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gameImgBg.setClipToOutline(true);
            gameImgBg.setElevation(6);
            gameImg.setElevation(7);
        }

        gameImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_games_green));
        showGameList(true);
    }

	private void bottomBarSelectInvite() {
		// Selecting invite opens the invite fragment in plain invite mode.
		inviteListShown = true;
        inviteImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inviteImgBg.setClipToOutline(true);
            inviteImgBg.setElevation(6);
            inviteImg.setElevation(7);
        }

        inviteImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_addfriends_selected));
		showContactListDialog(false, true, false);
	}

	private void bottomBarDeselectSounds() {
		// Each deselect drops the elevation, puts back the white icon and hides or removes its
		// panel.
		soundListShown = false;
        soundImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundImgBg.setElevation(0);
        }

        soundImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_soundeffects_white));
		soundsLayout.setVisibility(View.GONE);
	}

    private void bottomBarDeselectGames() {
        gameListShown = false;
        gameImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gameImgBg.setElevation(0);
        }

        gameImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_games_white));
        hideGameList();
    }

	private void bottomBarDeselectInvite() {
		inviteListShown = false;
        inviteImgBg.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btm_bar_not_selected_item_bg));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inviteImgBg.setElevation(0);
        }

        inviteImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_addfriends));
        removeInviteFragment();
    }

    // Show the select games dialog.
    private void showGameList(boolean showReal) {
        // A new adapter is set on each call, with stable ids and a fixed size. showReal decides
        // whether the close button is shown and wired. The first list a non-Pro host sees hides
        // it, so a game must be picked.
        Group selectGamesLayout = findViewById(R.id.game_select_layout);
        TextView gamelistTv = findViewById(R.id.gamelist_title);
        RecyclerView gameList = findViewById(R.id.game_list);
        ImageView closeGameList = findViewById(R.id.close_gamelist);

        GamesAdapter adapter = new GamesAdapter(this);
        adapter.setHasStableIds(true);
        gameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        gameList.setAdapter(adapter);
        gameList.setHasFixedSize(true);

        selectGamesLayout.setVisibility(View.VISIBLE);
        gamelistTv.setVisibility(View.VISIBLE);
        gameList.setVisibility(View.VISIBLE);
        if(showReal) {
            closeGameList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomBarDeselectGames();
                }
            });
            closeGameList.setVisibility(View.VISIBLE);
        } else {
            closeGameList.setVisibility(View.GONE);
        }
    }

    private void hideGameList() {
        // Hides the group of list views and the close button. The adapter stays attached until the
        // next showGameList.
        findViewById(R.id.game_select_layout).setVisibility(View.GONE);
        findViewById(R.id.close_gamelist).setVisibility(View.GONE);
    }

	private void showInviteFragment(InviteFragment fragment, boolean isOfflinePlaymate) {
    	// Added with the "invite_fragment" tag, which removeInviteFragment and several checks use
    	// to find it.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.active_moment_layout, fragment, "invite_fragment");
    	ft.commit();

		inviteFrameLayout.setVisibility(View.VISIBLE);
	}

    private void removeInviteFragment() {
        // The container is hidden even when no fragment is found.
        inviteFrameLayout.setVisibility(View.GONE);
        Fragment inviteFragment = getSupportFragmentManager().findFragmentByTag("invite_fragment");
        if (inviteFragment != null) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	ft.remove(inviteFragment);
        	ft.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Runs before super.onCreate so the emoji support is in place before any view is inflated.
        Emojiconize.activity(this).go();
        super.onCreate(savedInstanceState);
        // Passing 0 and 0 turns off the open animation.
        overridePendingTransition(0, 0);

        friendInvitedFromGoLive = "";

        Bundle extras = getIntent().getExtras();
        momentSessionInfo = extras.getParcelable("momentSessionInfo");
        momentTag = getIntent().getStringExtra("momentTag");
        hostUsername = getIntent().getStringExtra("momentHostUsername");
        momentPicUrl = getIntent().getStringExtra("momentPicUrl");
        getIntent().getStringExtra("momentChannelName");
        followMultiChannelsIds = extras.getStringArrayList("momentChannelIds");
        privateMoment = getIntent().getBooleanExtra("privateMoment", false);
        benefitsData = getIntent().getParcelableExtra("benefits");
        myBenefitsData = getIntent().getParcelableExtra("myBenefits");
        reactNativeHost = ((CarmenApp) getApplication()).getReactNativeHost();

        betterQuality = false;
        gameStartSignalSent = false;
        lowMemory = false;

        final String username = CarmenApp.loadUsername();
        // Host status is decided from the intent here. isHost() later asks the session.
        mIamHost = username.equalsIgnoreCase(hostUsername);
        new ImageUtils();

        Log.d(TAG, "Moment Tag = " + momentTag);
        Log.d(TAG, "Moment host username = " + hostUsername);

        // Each moment starts its participant count at 0.
        assignMomentParticipantsAcc();

        // Without session info there's nothing to join, so the activity finishes with RESULT_OK
        // before any layout exists.
        if (momentSessionInfo == null) {
            Log.e(TAG, "opentok session info cannot be null");
            finishWithResultOK();
            return;
        } else {
            Log.d(TAG, "opentok session info " + momentSessionInfo.toString());
        }

        setContentView(R.layout.moment_full_view);

        // On API 23 and above the status bar becomes white with dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // White status bar with dark status bar icons
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // After each layout pass the card's corner radius is set to half its width, which makes it
        // a circle. A 120 px wide card gets a radius of 60.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final CardView cardLayout = (CardView) findViewById(R.id.cardLayout);
            cardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int width = cardLayout.getMeasuredWidth();
                    cardLayout.setRadius(((float) width) / 2);
                }
            });
        }

        animationsView = findViewById(R.id.animations_view);
        multiButton = findViewById(R.id.multi_button);

        if(mIamHost){
            // Only the host goes through the first game selection path.
            firstGameSelect = true;
        }else {
            firstGameSelect = false;
        }

        ownUsernameTv = findViewById(R.id.own_username_tv);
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
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(MomentActivity.this, LinearLayoutManager.HORIZONTAL, false);
        soundsRecycler.setLayoutManager(horizontalLayoutManager);
        // The sounds list takes the app's sounds list as it is at this moment.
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
        // The user's own picture is a file with a fixed name, so disk caching is turned off and
        // the signature changes every time to force a reload. Without the file, the remote picture
        // is keyed by the app-open count.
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
        demoModeTv.setVisibility(View.GONE);
        roundInfoTv = momentViewLayout.findViewById(R.id.round_info_textview);

        kissAnimation = new KissAnimation();

        heartsView = (ImageView) momentViewLayout.findViewById
            (R.id.hearts_logo);
        heartsView.setTag("heart_image");

        // Snapshot of the user's hearts for calculateMomentUsedHearts, with nothing spent yet in
        // this moment.
        userHeartsAvailableOnMomentStart = CarmenApp.getUserAvailableHearts();
        spentHeartsFromCurrentMoment = 0;

        // A tap on the heart marks the first-use "give hearts" task and sends one like. With
        // school benefits the like is worth 1 + incPercent/100, so 25 percent sends 1.25. One
        // local flyer gives instant feedback.
        heartsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext());
                sharedPreferences.edit().putBoolean("fue_task_give_hearts", true).apply();
                if (benefitsData != null && benefitsData.hasBenefits()) {
                    mSession.sendMomentLikeSignal(1 + ((float) benefitsData.getBenefits().getIncPercent()) / 100);
                } else {
                    mSession.sendMomentLikeSignal(1.0F);
                }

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

        // Uses the same case-insensitive username comparison as mIamHost.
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

                // Muted or blocked users only get a toast. During an emoji game, the keyboard
                // isn't opened from here, since answers go through the emoji answer button.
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

                // Only the send action is handled: blank text isn't sent, muted users get a toast
                // and the input closes, and the field is cleared in every send case.
                // onKeyboardOpened later replaces this listener.
                if (i == EditorInfo.IME_ACTION_SEND) {

                    if (!mSession.isMuted()) {
                        if(!chatInputEditText.getText().toString().trim().isEmpty()){
                            mSession.sendMessage(chatInputEditText.getText().toString());
                        }
                    } else {
                        showToastMessage(getResources().getString(R.string.muted_mesg_text));
                        closeChatEditButton.performClick();
                    }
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
                // getIdentifier returns 0 when the platform doesn't define the dimension, and then
                // that bar counts as 0 pixels.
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

                heightDiff = momentViewLayout.getRootView().getHeight() - (statusBarHeight + navBarHeight + usableViewHeight);

                // The callbacks run only when the state flips, not on every layout pass.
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

                // The quit button shows the same leave sheet as the back button.
                showBackConfirmDialog();

            }
        });

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The notification manager is shared through CarmenApp. Any earlier ongoing notification
        // is cancelled before this moment's one is posted.
        if (CarmenApp.mNotificationManager == null) {
            CarmenApp.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        CarmenApp.mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
        prepareOngoingMomentNotification();
        CarmenApp.mNotificationManager.notify(ONGOING_NOTIFICATION_ID, mBuilder.build());

        Intent backendServiceIntent = new Intent(this, BackendService.class);
        // The binding returns through backendServiceConnection. Until it does, mSession and
        // mStateManager are null.
        bindService(backendServiceIntent, backendServiceConnection, Context.BIND_AUTO_CREATE);
        backendServiceBound = true;

        // Focus is requested for the voice-call stream with full gain. The receiver is created
        // here and registered in onResume.
        initAudioFocus();
        myAudioReceiver = new AudioIntentReceiver();

        // The game request dialog gets its content each time a request arrives. The other dialogs
        // are set up once here.
        gameRequestDialog = new Dialog(this);
        gameRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        joinRequestDialog = new Dialog(this);
        joinRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        joinRequestDialog.setContentView(R.layout.join_request_dialog_layout);
        // The join request dialog can't be cancelled by back or outside taps, so the host must
        // accept or decline.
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

        // Hearts animations are drawn on the moment's layout, starting from the heart icon.
        heartsAnimation = new HeartsAnimation(this, momentViewLayout, heartsView, this.mIamHost);

        // Every moment starts as NORMAL, which also resets the host's game button.
        setTypeOfMoment(TypeOfMoment.NORMAL);


        //show emoji keyboard on background
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();

        EmojiKeyboardFragment keyboardFragment = EmojiKeyboardFragment.newInstance(false);
        ft.replace(R.id.emojicons_fragment_container, keyboardFragment);

        ft.commit();

        //purchases
        mHelper = new IabHelper(this, "YOUR_PLAY_BILLING_PUBLIC_KEY");
        // Setup runs asynchronously. On success the owned purchases are queried, which leads to
        // mQueryInventoryListener and then loadSKUs. On failure it is only logged, and the shop
        // keeps a null product list.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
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

    private void showTwinkleAnimation() {
        // The twinkle emitter runs for 10000 ms over the moment layout.
        TwinkleAnimation.startEmittingTwinkle(this,
                momentViewLayout, momentViewLayout, 10000L);
    }

    private void showStarShotAnimation() {
        StarShotAnimation.showStarShotAnimation(this, momentViewLayout);
    }

    private void showKeyboard() {
        // The input must be focusable and focused before showSoftInput will show a keyboard for
        // it.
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
        // The answer button text is formatted from the emoji_answer string with a single emoji
        // code point.
        String answer = String.format(getString(R.string.emoji_answer),
                new String(new int[]{0x1F914}, 0, 1));
        gameEmojiAnswerBtn.setText(answer);
        gameEmojiAnswerBtn.setVisibility(View.VISIBLE);
        gameEmojiAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS &&
                        gameType == Game.GameType.EMOJI) {
                    // With no current player, the normal keyboard opens. During another player's
                    // running turn, when the game asks for it, the emoji keyboard opens and text
                    // focus is turned off so only emojis are entered. When no turn is playing, the
                    // normal keyboard opens.
                    if (game.getCurrentParticipantUsername() == null) {
                        MomentActivity.this.showKeyboard();
                    } else if (!game.getCurrentParticipantUsername().equals(CarmenApp.loadUsername())
                            && game.isTurnPlaying() && game.shouldShowEmojiKeyboard()) {
                        // Another player's turn is running: answer with the emoji keyboard
                        emojiKeyboard.setVisibility(View.VISIBLE);
                        chatInputLayout.setVisibility(View.VISIBLE);
                        chatInputEditText.setFocusableInTouchMode(false);
                        Log.d(TAG, "SHOW EMOJI");
                    } else if (!game.isTurnPlaying()) {
                        MomentActivity.this.showKeyboard();
                    }
                }
            }
        });
    }

    private void hideGameEmojiAnswerView() {
        // Also closes any keyboard and detaches the button's listener.
        if (gameEmojiAnswerBtn != null) {
            gameEmojiAnswerBtn.setVisibility(View.GONE);
            hideKeyboardAndChat();
            gameEmojiAnswerBtn.setOnClickListener(null);
        }
    }

    private void loadSKUs() {
        // Asks the store for details of every SKU. Only the hearts products are kept for the shop.
        // A failed query logs and keeps the previous list.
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

    public void hideKeyboardAndChat() {
        hideKeyboard();
        chatInputLayout.setVisibility(View.GONE);
        emojiKeyboard.setVisibility(View.GONE);
        // Focus is turned back on because the emoji answer path turns it off.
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

    private void checkAndRequestCameraPermission() {

        // If the platform wants a rationale, the explanation dialog offers to ask again. Otherwise
        // the first call asks the system directly and records that it did. Later calls show the
        // dialog that opens app settings.
        if (canShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showDialog("camera", false);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!sharedPreferences.getBoolean("doNotAskCameraPermission", false)) {
                // commit() writes the flag at once, so it is saved before the system dialog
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
        // Same flow as for the camera, with its own "doNotAskMicPermission" flag.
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

    private void showDialog(final String type, final boolean shouldShowSettings) {
        // The dialog can't be dismissed by back or outside taps. With shouldShowSettings the
        // cancel button is shown and confirm opens app settings. Without it there's no cancel, and
        // confirm asks for the permission again.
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
        // Opens this package's details page in system settings as a new task, where the user can
        // grant permissions by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Cancelled requests return empty arrays and are ignored. A camera grant asks for the
        // microphone next if needed. Once both are held, the higher-quality path publishes
        // directly, and otherwise the go-live button's click is replayed.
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
                        // Replays whichever listener the go-live button has, now that the
                        // permission check inside it passes.
                        multiButton.performClick();
                    }
                }
                break;
            }
            case REQUEST_CODE_MICROPHONE_ACCESS_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A microphone grant follows the camera grant, so the camera is assumed held
                    // here.
                    if (betterQuality) {
                        hideLiveButton();
                        flipCameraBg.setVisibility(View.VISIBLE);
                        if (mSession != null) {
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new AddMomentJoinerJob(mSession.getSessionId()));
                            mSession.setPublishStartTimeStamp();
                            mSession.setJoinedMoment();
                            mSession.publishStream(this, true);
                            if ((typeOfMoment == TypeOfMoment.GAME ||
                                    typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS ||
                                    typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) && game != null) {
                                if (mSession.getTalleVexPublisher() != null) {
                                    game.addPlayer(mSession.getTalleVexPublisher());
                                }
                            }
                        }
                    }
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
        // True when the user has denied the permission before without choosing not to be asked
        // again.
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
        // Registers only once, since onStop may have left the subscription in place while the
        // session stayed connected.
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

        // Each resume opens an analytics session and uploads it. The React host and the in-app
        // message display are pointed at this activity, the headset receiver is registered and the
        // backend is told which session the user is online in.
        Localytics.openSession();
        Log.d(TAG, "Screen shown: " + TAG);
        TalleVexLocalytics.getInstance().trackFlow(TAG);
        Localytics.upload();

        if (reactNativeHost.getReactInstanceManager() != null) {
            reactNativeHost.getReactInstanceManager().onHostResume(this, this);
        }
        Localytics.setInAppMessageDisplayActivity(this);
        Localytics.handleTestMode(getIntent());
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myAudioReceiver, receiverFilter);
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


        // Mirrors onResume: React pause, in-app message teardown, hiding the chat keyboard,
        // closing analytics, and unregistering the receiver registered in onResume.
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostPause(this);
        }
        Localytics.dismissCurrentInAppMessage();
        Localytics.clearInAppMessageDisplayActivity();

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

        if (mSession != null) {
            mSession.onPause();
        }
        super.onPause();

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Events keep arriving in the background while the session is connected. The subscriber is
        // dropped only when the session has disconnected, and onDestroy unregisters in every case.
        if (mSession != null && !mSession.isSessionConnected()) {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY UNREGISTER");
            EventBus.getDefault().unregister(this);
        } else {
            Log.d(TAG, "EVENT_BUS MOMENT ACTIVITY KEEPS REGISTERED");
        }
        // Leaving the screen tells the backend the user is online but not in a session, and
        // refreshes the user's stats.
        EventBus.getDefault().post(new StateManagerEvent(LREventType.MQTT_SEND_ONLINE, null));
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetUserStatsJob(CarmenApp.loadUsername()));
        super.onStop();
    }

    private void onKeyboardOpened() {
        // Saves the go-live button's visibility and animates to the keyboard-open constraints. All
        // panels close, a tap on the moment hides the keyboard, and both the send key and the send
        // button go through sendChatText.
        prevMultiBtnVisibility = multiButton.getVisibility();
        TransitionManager.beginDelayedTransition(momentViewLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        // The constraints are cloned from a second layout, moment_full_view_kb_open, which holds
        // the same views in the keyboard-open positions.
        constraintSet.clone(this, R.layout.moment_full_view_kb_open);
        giveIdsToAddedViews();
        constraintSet.applyTo(momentViewLayout);
        chatInputEditText.setBackground(ContextCompat.getDrawable(this,
                R.drawable.chat_bg_open));
        findViewById(R.id.chat_input_container).setBackgroundColor(ContextCompat
                .getColor(this, R.color.tallevex__transparent));
        getOpenTokSession().restoreUserIndicator(false);
        bottomBarDeselectInvite();
        bottomBarDeselectGames();
        bottomBarDeselectSounds();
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

    private void sendChatText() {
        // Muted users get a toast and the input closes. In an emoji game, text from anyone but the
        // current player is checked as an answer and not sent as chat. The current player's text
        // is dropped. Otherwise the text is sent. The field is always cleared.
        if (!mSession.isMuted()) {
            if (!chatInputEditText.getText().toString().trim().isEmpty()) {
                if (game != null && isGame() && gameType == Game.GameType.EMOJI) {
                    // Only a player other than the current participant may answer
                    if (!CarmenApp.loadUsername().equals(game.getCurrentParticipantUsername())) {
                        hideKeyboardAndChat();
                        game.checkChatMsg(chatInputEditText.getText().toString());
                    }
                } else {
                    mSession.sendMessage(chatInputEditText.getText().toString());
                }
            }

        } else {
            showToastMessage(getResources().getString(R.string.muted_mesg_text));
            closeChatEditButton.performClick();
        }
        chatInputEditText.setText("");
    }

    private void onKeyboardClosed() {
        // Animates back to the normal constraints and removes the tap-to-hide listener that
        // onKeyboardOpened added.
        TransitionManager.beginDelayedTransition(momentViewLayout);
        ConstraintSet constraintSetLarge = new ConstraintSet();
        constraintSetLarge.clone(this, R.layout.moment_full_view);
        giveIdsToAddedViews();
        constraintSetLarge.applyTo(momentViewLayout);

        chatInputEditText.setBackground(ContextCompat.getDrawable(MomentActivity.this, R.drawable.chat_bg));
        findViewById(R.id.chat_emoji_button).setBackgroundColor(ContextCompat.getColor(this, R.color.greenBlue));
        getOpenTokSession().restoreUserIndicator(true);
        momentViewLayout.setOnClickListener(null);
        multiButton.setVisibility(prevMultiBtnVisibility);
    }

    /**
     * A ConstraintSet is only applied to a layout whose children all have ids: the flying hearts,
     * names, particles and the shop added to the moment's layout get one first.
     */
    private void giveIdsToAddedViews() {
        // Views added at runtime have no id until one is generated here.
        for (int i = 0; i < momentViewLayout.getChildCount(); i++) {
            if (momentViewLayout.getChildAt(i).getId() == View.NO_ID) {
                momentViewLayout.getChildAt(i).setId(View.generateViewId());
            }
        }
    }

    private double getHeartCount() {
        // Turns the "no count yet" value of -1 into 0 for the hangup signal.
        if (mHeartsCount == -1)
            return 0;
        else
            return mHeartsCount;
    }

    public void finishSession(boolean sendHangup) {
        // The hangup carries the hearts count and the moment's available hearts, both rounded to
        // int.
        if (mStateManager != null) {
            mStateManager.sendMomentHangupSignal(sendHangup, (int) Math.round(getHeartCount()), (int) getMomentAvailableHearts());
        }

        // Release audio focus
        audioManager.abandonAudioFocus(afChangeListener);
        // Clear the foreground notification
        if (CarmenApp.mNotificationManager != null) {
            // The leaving notification uses the same id, so it replaces the ongoing one.
            CarmenApp.mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
            showKilledOngoingMomentNotification();
        }

        // Checking the bound flag keeps onDestroy from unbinding a second time.
        if(backendServiceConnection != null && backendServiceBound) {
            unbindService(backendServiceConnection);
            backendServiceBound = false;
        }

        // With no current activity the app is leaving too, so the activity just finishes without a
        // result.
        if (CarmenApp.getInstance().getCurrentActivity() == null) {
            Log.d(TAG, "Leaving moment and app");
            finish();
        }
        else {
            Log.d(TAG, "Leaving moment and back");
            finishWithResultOK();
        }

        // Reset after finishWithResultOK, which has already copied the count into the result
        // intent.
        resetMomentParticipantsAcc();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory");

        // Unregister event subscriber
        EventBus.getDefault().unregister(this);

        if (backendServiceBound) {
            unbindService(backendServiceConnection);
            backendServiceBound = false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The static helper is nulled after disposal so the billing callbacks that check it stop.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        if (reactNativeHost.hasInstance()) {
            reactNativeHost.getReactInstanceManager().onHostDestroy(this);
        }

        super.onDestroy();
    }

    public void finishWithResultCode(int resultCode) {
        // A count of 0 marks the moment as not actual. A count of 3 marks it actual, adds one to
        // the app's actual-moment count and also reports 3 as "momentPartipantsAcc".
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

        if(archivedVideos) {
            getIntent().putExtra("hasVideosRecorded", archivedVideos);
        }

        getIntent().putExtra("userChoseToLeaveMoment", mUserLeftSession);

        // The launching intent is returned as the result with all extras added here and by switch
        // or merge calls.
        setResult(resultCode, getIntent());
        finish();
    }

    public void finishWithResultOK() {
        finishWithResultCode(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Back opens the leave confirmation sheet and doesn't leave directly.
        showBackConfirmDialog();
    }

    private void registerViews() {
        // Index 0 is this device's preview container and indexes 1 to 6 the subscriber containers.
        // The session places streams by these positions.
        ArrayList<ViewGroup> viewPortLst = new ArrayList<>();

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
        // Streams that arrived before the containers existed are placed now.
        mSession.allotPortsForEarlyArrivedStreams();
    }

    public void releaseMoment() {
        // Ends any game, stops the like broadcast, tears down this device's publisher, records
        // that the user left and asks the StateManager to stop the moment. This doesn't finish the
        // activity itself.
        releaseGame();
        if (mSession != null) {
            mSession.stopLikeCountBroadcastTimer();
            mSession.cleanupPublisher();
        }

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

    private void showBackConfirmDialog() {
        Log.d(TAG, "showBackConfirmDialog()");
        // The sheet's buttons call back into finishGameTapped, playAnotherGameTapped,
        // stopLiveTapped, quitLiveTapped or cancelTapped.
        confirmationDialog = LiveMomentBottomSheetDialogFragment.Companion.newInstance(isHost(), isGame(), isLive());
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getTag());
    }

    private void prepareOngoingMomentNotification() {
        // The notification is ongoing and titled with the moment tag, for example "#party".
        // Tapping it brings back the existing activity instead of starting another, and
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.tallevex_launcher_icon);
        String notifyText = "#" + momentTag;
        mBuilder.setContentTitle(notifyText);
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
        // Static so it can be posted without an activity. It relies on
        // CarmenApp.mNotificationManager, which finishSession checks for null before calling this.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CarmenApp.getContext());
        builder.setSmallIcon(R.drawable.tallevex_launcher_icon);
        builder.setContentTitle(CarmenApp.getContext().getResources().getString(R.string.app_name));
        builder.setAutoCancel(true);
        builder.setDefaults(8);
        builder.setContentText(CarmenApp.getContext().getResources().getString(R.string.leaving_moment));

        // This uses the same id that finishSession cancels, so it replaces the ongoing
        // moment notification.
        CarmenApp.mNotificationManager.notify(ONGOING_NOTIFICATION_ID, builder.build());
        Log.d(TAG, "Show moment killed notification");
    }

    private boolean initAudioFocus() {
        // Requests focus for the voice-call stream. The result only says whether it was granted.
        int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN);
        // request granted
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void showMomentShareDialog() {

        // Builds the dialog only when it isn't already showing. Its options are share, copy link,
        // invite collaborators, report and cancel, all acting on an invitation made from this
        // moment's host, session and picture.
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

            // The host can't report its own moment, so the report option is hidden.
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

            ArrayList<LRChannelData> cachedChannelList = new ArrayList<>();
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
        // Only shown when not already showing. Send dismisses the dialog and files a report of the
        // given type. For "report_user" the username is passed along.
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
        // Only participants report shares to analytics. During the first game selection, invites
        // sent re-enable the bar and start the chosen game.
        if (iSentInvites > 0 && !isHost()) {
            TalleVexLocalytics.getInstance().momentShared(momentTag, iSentInvites, isPublicMoment);
        }

        if (firstGameSelect) {
            bottomBarEnableChat();
            bottomBarEnableGames();
            bottomBarEnableInvite();
            startGame(gameType);
        }

        bottomBarDeselectInvite();
    }

    @Override
    public void onPurchaseSoundTapped(SoundAndAnimationData data) {
        showPurchaseItemView(data);
    }

    /**
     * Update the UI to display a new item to unlock.
     */
    private void showPurchaseItemView(final SoundAndAnimationData data) {
        // Closes any earlier panel, fills the panel for this item and wires the buy button. With
        // enough hearts, the button says USE and unlocks with a fresh token. Otherwise it says BUY
        // and opens the shop. With 40 hearts and a price of 25 it shows "USE (25♥)", and with 20
        // it shows "BUY (25♥)".
        removePurchaseItemView(true);
        Log.d(TAG, "showPurchaseItemView -> data: " + data);

        if (unlockItemView == null) {
            unlockItemView = findViewById(R.id.unlock_item_view);
            unlockItemName = unlockItemView.findViewById(R.id.item_name);
            unlockItemImage = unlockItemView.findViewById(R.id.item_image);
            unlockItemBuyButton = unlockItemView.findViewById(R.id.item_buy_button);
            unlockItemDescription = unlockItemView.findViewById(R.id.item_description);
            unlockItemProgressBar = unlockItemView.findViewById(R.id.item_progress_bar);
            unlockItemButtonLayout = unlockItemView.findViewById(R.id.item_buy_layout);
        }
        unlockItemAvailableHearts = unlockItemView.findViewById(R.id.available_hearts);

        unlockItemProgressBar.setVisibility(View.INVISIBLE);
        unlockItemBuyButton.setVisibility(View.VISIBLE);
        unlockItemButtonLayout.setVisibility(View.VISIBLE);
        unlockItemDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        unlockItemDescription.setVisibility(View.VISIBLE);
        unlockItemName.setText(StringUtils.uppercaseFirstCharacter(data.getName()));

        // The label is filled right away and refreshed again when the profile loader finishes.
        unlockItemAvailableHearts.setText(String.format("%s \u2665", CarmenApp.getUserAvailableHearts()));
        if (CarmenApp.getUserAvailableHearts() >= data.getHeartsPrice()) {
            unlockItemBuyButton.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s (%d\u2665)",
                            getString(R.string.use).toUpperCase(),
                            data.getHeartsPrice()));
        } else {
            unlockItemBuyButton.setText(
                    String.format(
                            Locale.getDefault(),
                            "%s (%d\u2665)",
                            getString(R.string.buy).toUpperCase(),
                            data.getHeartsPrice()));
        }
        unlockItemDescription.setText(data.getDescription());

        File file = new File(getFilesDir(), data.getName() + ".png");
        if (file.exists()) {
            GlideApp.with(this)
                    .load(file)
                    .into(unlockItemImage);
            unlockItemImage.setVisibility(View.VISIBLE);
        } else {
            unlockItemImage.setVisibility(View.INVISIBLE);
        }

        unlockItemBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "unlockItemBuyButton tapped");

                // Hearts are checked again at tap time. The button is hidden and a spinner shown
                // so the unlock can't be sent twice, and the job also gets the moment's available
                // hearts.
                if (CarmenApp.getUserAvailableHearts() >= data.getHeartsPrice()) {
                    unlockItemBuyButton.setOnClickListener(null);
                    unlockItemBuyButton.setVisibility(View.INVISIBLE);
                    unlockItemProgressBar.setVisibility(View.VISIBLE);

                    FirebaseUser user = CarmenApp.getFirebaseUser();
                    if (user != null) {
                        Task<GetTokenResult> task = user.getIdToken(true);
                        task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult getTokenResult) {
                                Log.d(TAG, "firebase user token -> onSuccess -> " + getTokenResult.getToken());
                                CarmenApp.getInstance().getJobManager().addJob(
                                        new UnlockSoundJob(
                                                getTokenResult.getToken(),
                                                data,
                                                getMomentAvailableHearts()));
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "firebase user token -> onFailure -> " + e.getLocalizedMessage());
                                TalleVexLocalytics.getInstance().sendUseHeartsErrorEvent(
                                        data.getName(),
                                        "Firebase token error");
                            }
                        });
                    } else {
                        TalleVexLocalytics.getInstance().sendUseHeartsErrorEvent(
                                data.getName(),
                                "Firebase user is null");
                        removePurchaseItemView(true);
                    }
                } else {
                    // The item is remembered after removePurchaseItemView, which clears it, so the
                    // panel can reopen once a hearts purchase is consumed.
                    removePurchaseItemView(true);
                    showShop(null);
                    premiumSoundAnimationData = data;
                }
            }
        });

        momentViewLayout.setOnClickListener(new View.OnClickListener() {
            // A tap anywhere on the moment closes the panel.
            @Override
            public void onClick(View v) {
                removePurchaseItemView(true);
                momentViewLayout.setOnClickListener(null);
            }
        });

        unlockItemView.setOnClickListener(null);
        // Restarting loader 16 re-reads the user profile, and onLoadFinished refreshes the hearts
        // labels.
        getSupportLoaderManager().restartLoader(16, null, this);
        bottomBarDeselectSounds();
        unlockItemView.setVisibility(View.VISIBLE);
    }

    /**
     * Calculates the number of hearts available right now on this moment.
     */
    public long getMomentAvailableHearts() {
        // Only the host has moment hearts to spend: the count received minus what has been taken
        // from it. With 120 hearts and 30 spent that is 90. Before any count arrives, or for
        // participants, it is 0.
        if (isHost()) {
            if (mHeartsCount == -1) return 0;
            return Math.round(mHeartsCount - (double) spentHeartsFromCurrentMoment);
        } else {
            return 0;
        }
    }

    /**
     * Calculates the used hearts for the current moment.
     */
    public void calculateMomentUsedHearts(int usedHearts) {
        // Spends the start-of-moment balance first. With 50 at start and 80 used, 30 is taken from
        // the moment's hearts and the balance becomes 0. With 50 at start and 20 used, the balance
        // becomes 30.
        if (userHeartsAvailableOnMomentStart < usedHearts) {
            Log.d(TAG, "Hearts from current moment are being used");
            spentHeartsFromCurrentMoment += (usedHearts - userHeartsAvailableOnMomentStart);
            userHeartsAvailableOnMomentStart = 0;
        } else {
            Log.d(TAG, "Hearts from current moment are NOT being used");
            userHeartsAvailableOnMomentStart -= usedHearts;
        }
    }

    private void showItemUnlockedConfirmation(final SoundAndAnimationData data) {
        // Acts only while the panel is attached. It shows the purchased title with confetti for
        // 2500 ms, then after 4500 ms closes the panel and broadcasts the item's sound, if the
        // activity is still visible.
        if (unlockItemView != null && unlockItemView.getParent() != null) {
            unlockItemButtonLayout.setVisibility(View.INVISIBLE);
            unlockItemBuyButton.setOnClickListener(null);
            unlockItemName.setText(getString(R.string.item_purchased).toUpperCase());
            unlockItemDescription.setVisibility(View.GONE);

            ConfettiAnimation.startEmittingConfetti(
                    getApplicationContext(),
                    momentViewLayout,
                    unlockItemView,
                    2500L);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isActivityVisible()) {
                        removePurchaseItemView(true);
                        mSession.sendPlaySoundSignal(data.getName());
                    }
                }
            }, 4500L);
        }
    }

    /**
     * Remove the purchase built-in item view from the UI.
     *
     * @param clearMomentClick whether to clear the default moment view click action
     */
    private void removePurchaseItemView(boolean clearMomentClick) {
        Log.d(TAG, "removePurchaseItemView()");
        // Also drops the remembered sound item, so a later consume won't reopen a panel the user
        // closed.
        if (clearMomentClick) {
            momentViewLayout.setOnClickListener(null);
        }
        if (unlockItemView != null) {
            unlockItemView.setVisibility(View.GONE);
        }
        premiumSoundAnimationData = null;
    }

    /**
     * Remove the shop view from the UI.
     */
    private void removeShopView() {
        // Only detached from the layout. showShop reuses the same view next time.
        if (shopView != null) {
            momentViewLayout.removeView(shopView);
        }
    }

    /**
     * Show the hearts shop.
     */
    @Override
    public void showShop(LRChannelData premiumChannelData) {
        // Records the channel that led here (null when opened for a sound). The shop view is
        // inflated once and reused, but a new adapter is built each time with the current product
        // list.
        this.premiumChannelData = premiumChannelData;

        if (shopView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            shopView = inflater.inflate(R.layout.shop_hearts_view, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            shopView.setLayoutParams(layoutParams);
        }
        ImageView closeImage = shopView.findViewById(R.id.close_button);
        shopHeartsToSpendCountText = shopView.findViewById(R.id.my_hearts_count_text);

        RecyclerView hearts_recyclerView = shopView.findViewById(R.id.items_list);
        shopHeartsAdapter = new ShopHeartsAdapter(
                this,
                skuHeartsDetailsList,
                false);
        shopHeartsAdapter.setHasStableIds(true);
        hearts_recyclerView.setAdapter(shopHeartsAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        hearts_recyclerView.setLayoutManager(layoutManager);
        hearts_recyclerView.setNestedScrollingEnabled(true);

        bottomBarDeselectSounds();

        // Closing by tapping outside or on the close icon removes the shop and reopens the sounds
        // panel. The count text reference is cleared so the loader stops updating a view that
        // isn't shown.
        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopHeartsToSpendCountText = null;
                removeShopView();
                bottomBarSelectSounds();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopHeartsToSpendCountText = null;
                removeShopView();
                bottomBarSelectSounds();
            }
        });

        momentViewLayout.addView(shopView);
        // Loader 16 fills the "my hearts" count once the profile is read.
        getSupportLoaderManager().restartLoader(16, null, this);
    }

    @Override
    public void onBackNavigation() {
        // Going back from the invite list returns to the games list with its close button.
        bottomBarDeselectInvite();
        showGameList(true);
    }

    @Override
    public void mergeLiveMoment(@Nullable String liveMoment) {
        // Merging goes through mergeMoment, which records the session id in the result and
        // releases this moment.
        mergeMoment(liveMoment);
    }

    @Override
    public void dialogDismiss() {
        // After the invite dialog closes, the delayed reopening may be scheduled.
        showInviteDialogDelayedIfNeeded();
    }

    public void dialogDismissWithoutInvite() {
        // Outside game states, the host's game button is reset as well.
        showInviteDialogDelayedIfNeeded();
        Log.d("CLOSE_ERROR", "typeOfMoment -> " + typeOfMoment);
        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS || typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
            Log.d("CLOSE_ERROR", "dont show quit button");
        } else {
            Log.d("CLOSE_ERROR", "show quit button");
            setGameButtonStartImage();
        }
    }

    private void removeWaitForFriendsHint() {
        // Detached only when still attached, then nulled so a second call does nothing.
        if (waitForFriendsView != null && waitForFriendsView.getParent() != null) {
            ((ViewGroup) waitForFriendsView.getParent()).removeView(waitForFriendsView);
            waitForFriendsView = null;
        }
    }

    private void hideInviteFriendsDialog() {
        if (inviteContactsView != null && inviteContactsView.getParent() != null) {
            ((ViewGroup) inviteContactsView.getParent()).removeView(inviteContactsView);
            inviteContactsView = null;
        }
    }

    /**
     * Show invite contacts dialog again after a certain period of time if not filled
     */
    private void showInviteDialogDelayedIfNeeded() {
        // Runs once per moment. 30 seconds later the invite list reopens only if the activity
        // isn't finishing, nobody has joined and the list isn't already open.
        if (emptySchoolHintView == null && showInviteFriendsAgain) {
            showInviteFriendsAgain = false;

            Handler handler = new Handler();
            final int delay = 30000;
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing() &&
                            mSession.getParticipantsCount() < 1 &&
                            getSupportFragmentManager().findFragmentByTag("invite_fragment") == null) {
                        showContactListDialog(false, false, false);
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onPurchaseHeartsTapped(SkuDetails skuDetail) {
        // Launches the store flow for the tapped hearts product. On success, BuyHeartsJob verifies
        // it, which leads to PURCHASE_VERIFIED and the consume, and the shop closes.
        Log.d(TAG, "onPurchaseHeartsTapped");

        // purchase flow callback
        final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);
                    shopHeartsAdapter.setPurchaseFlowOngoing(false);

                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        if (mHelper != null) {
                            List<String> skuDetailsList = ShopUtils.getAllSkusList();
                            mHelper.queryInventoryAsync(true, skuDetailsList, mQueryInventoryListener);
                        } else {
                            removeShopView();
                        }
                    }
                } else {
                    Log.d(TAG, "Purchase ok");

                    FirebaseUser user = CarmenApp.getFirebaseUser();
                    if (user != null) {
                        Task<GetTokenResult> task = user.getIdToken(true);
                        task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult getTokenResult) {
                                Log.d(TAG, "firebase user token -> onSuccess -> " + getTokenResult.getToken());
                                CarmenApp.getInstance().getJobManager().addJob(
                                        new BuyHeartsJob(info, getTokenResult.getToken()));
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "firebase user token -> onFailure -> ");
                            }
                        });
                    } else {
                        CarmenApp.getInstance().getJobManager().addJob(
                                new BuyHeartsJob(info, ""));
                    }
                    shopHeartsAdapter.setPurchaseFlowOngoing(false);
                    removeShopView();
                }
            }
        };

        String payload = "payload";
        mHelper.launchPurchaseFlow(
                this,
                skuDetail.getSku(),
                12345,
                mPurchaseFinishedListener,
                payload);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 16:
                return new CursorLoader(
                        this,
                        LRProvider.LRUserProfile.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
            default:
                Log.e(TAG, "onCreateLoader invalid id");
                return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, final Cursor cursor) {
        // Animates the shop's count from the number shown to the new balance over 500 ms.
        // Non-digits are stripped first, so "1,200" is read as 1200. An empty label is set
        // directly.
        if (loader.getId() == 16) {
            if (shopHeartsToSpendCountText != null) {
                final long newHearts = CarmenApp.getUserAvailableHearts();
                if (!shopHeartsToSpendCountText.getText().toString().isEmpty()) {
                    ValueAnimator animation = ValueAnimator.ofInt(
                            Integer.parseInt(shopHeartsToSpendCountText.getText().toString().replaceAll("\\D+","")),
                            (int) newHearts);
                    animation.setDuration(500L);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            shopHeartsToSpendCountText.setText(String.format(Locale.getDefault(), "%1$d", (int) animation.getAnimatedValue()));
                        }
                    });
                    animation.start();
                } else {
                    shopHeartsToSpendCountText.setText(String.format(Locale.getDefault(), "%1$d", newHearts));
                }
            }

            // The unlock panel's hearts label is refreshed too, whenever it has been looked up.
            if (unlockItemAvailableHearts != null) {
                unlockItemAvailableHearts.setText(String.format("%s \u2665", CarmenApp.getUserAvailableHearts()));
            }
        }
    }

    public void sendInvitedFriendsSignal(String invitedFriendsData) {
        // Each sender does nothing while the session is null.
        if (mSession != null) {
            mSession.sendMomentInvitedFriendsSignal(invitedFriendsData);
        }
    }

    public void sendSharedOnChannelsSignal(String channelsData) {
        if (mSession != null) {
            mSession.sendMomentSharedOnChannelsSignal(channelsData);
        }
    }

    public void sendShareOnGroupSignal(String groupsData) {
        if (mSession != null) {
            mSession.sendMomentSharedOnGroupSignal(groupsData);
        }
    }

    public void sendReport(String reportType, String userId) {
        // "report_content" reports this moment's session along with the reporter's username, and
        // "report_user" reports the given user. Other types are ignored.
        switch (reportType) {
            case "report_content":
                CarmenApp.getInstance().getJobManager()
                        .addJobInBackground(new ReportContentJob(
                                CarmenApp.loadUsername(), mSession.getSessionId()));
                break;
            case "report_user":
                CarmenApp.getInstance().getJobManager().addJobInBackground(new ReportUserJob(userId));
                break;
        }
    }

    public void sendMomentGameTurnEnd() {
        // Tells everyone the current turn is over. GAME_PLAYER_LEFT also uses it when the player
        // holding a running turn leaves.
        if (mSession != null) {
            mSession.sendMomentGameTurnEnd();
        }
    }

    public void startIntentForFacebookPost(MomentInvitationInfo momentInvitationInfo) {
        // Opens MomentShareActivity with request code 107. A null invitation does nothing.
        Intent i = new Intent(MomentActivity.this, MomentShareActivity.class);
        if (null != momentInvitationInfo) {
            i.putExtra("request_code", 107);
            i.putExtra("momentInvitationInfo", momentInvitationInfo);
            startActivityForResult(i, 107);
        }
    }

    public boolean isHost() {
        // Asks the session, so it needs mSession to be set.
        return mSession.isHost();
    }

    private void showContactListDialogWithPremiumChanelSelected(LRChannelData lrChannelData) {
        // Opens the invite list with the premium channel already chosen, once the hearts purchase
        // for it has been consumed.
        InviteFragment inviteFragment =
                InviteFragment.newInstance(typeOfMoment, lrChannelData,true, false);
        showInviteFragment(inviteFragment, false);
    }

    private void showContactListDialog(boolean isPremiumAvailable, boolean show_free_trial_as_gift,
                                       boolean isGameTypeSelected) {
        // The invite list is built for the current moment type. The two flags choose
        // free-trial-as-gift text and game-selection mode.
        InviteFragment inviteFragment =
                InviteFragment.newInstance(typeOfMoment, show_free_trial_as_gift, isGameTypeSelected);
        showInviteFragment(inviteFragment, false);
    }

    private void gameTypeSelected(Game.GameType gameTypeSelected) {

        // On the first choice the type is remembered. A Pro host starts right away, while other
        // hosts first go to the invite list and the game starts from invitesSent. A DIRECT_INVITE
        // moment starts at once. Later choices start the game on the host, and participants ask
        // the host unless they are cooling down.
        if (firstGameSelect) {
            gameType = gameTypeSelected;

            if (typeOfMoment != TypeOfMoment.DIRECT_INVITE) {
                if (CarmenApp.isProUser()) {
                    setTypeOfMoment(TypeOfMoment.NORMAL);
                    startGame(gameTypeSelected);
                } else {
                    showContactListDialog(false, true, firstGameSelect);
                }
            } else {
                setTypeOfMoment(TypeOfMoment.NORMAL);
                startGame(gameTypeSelected);
            }

            bottomBarDeselectSounds();
            bottomBarDeselectGames();
        } else {
            if (isHost()) {
                startGame(gameTypeSelected);
            } else {
                if (canRequestGame) {
                    mSession.sendRequestStartGame(gameTypeSelected);
                }
            }
        }
    }

    private void startGame(Game.GameType gameTypeSelected) {
        // A null type is ignored. Otherwise the moment becomes GAME, the game is built on a copy
        // of the current publishers, the first-choice path ends and the host broadcasts the start.
        if (gameTypeSelected != null) {
            gameType = gameTypeSelected;
            setTypeOfMoment(TypeOfMoment.GAME);
            setGameButtonQuitImage();

            TalleVexLocalytics.getInstance().sendGameCreated(gameTypeSelected.toString());

            ArrayList gamePublisherList = new ArrayList<>(mSession.getPublishers());
            switch (gameTypeSelected) {
                case CHALLENGE:
                    game = new GameChallenge(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case EMOJI:
                    game = new GameEmoji(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case QA:
                    game = new GameSpotlight(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
                case TRIVIAL:
                    game = new GameTrivia(
                            MomentActivity.this,
                            MomentActivity.this,
                            mSession,
                            isHost(),
                            gameContainerView,
                            momentViewLayout,
                            gamePublisherList);
                    break;
            }
            firstGameSelect = false;
            sendGameStartSignal();
        }
    }

    private void setGameData() {
        // Only the host registers the game start. Each type then queues its data job, and the
        // result comes back as a *_LIST_EVENT or, for trivia, first as a GAME_TRIVIA_TOKEN.
        if (isHost()) {
            game.registerGameStarted();
        }

        switch (gameType) {
            case CHALLENGE:
                CarmenApp.getInstance().getJobManager().addJob(new GetChallengeListJob());
                break;
            case TRIVIAL:
                CarmenApp.getInstance().getJobManager().addJob(new GetTriviaTokenJob());
                break;
            case EMOJI:
                CarmenApp.getInstance().getJobManager().addJob(new GetEmojiListJob());
                break;
            case QA:
                CarmenApp.getInstance().getJobManager().addJob(new GetSpotlightQuestionsJob());
                break;
        }
    }

    private void showHeartsExtraPercentageBenefit() {
    }

    private void sendGameStartSignal() {
        // Only the host broadcasts. The flag stops GAME_PLAYER_JOIN from sending the start again.
        // gameType must already be set.
        if (isHost()) {
            mSession.sendMomentGameStart(gameType.toString().toLowerCase(), false);
            gameStartSignalSent = true;
        }
    }

    public void showMomentJoinRequest (final String username) {
        // Accepting invites the requester with share set to true. The dialog can't be cancelled,
        // so one of the two buttons has to be pressed.
        Log.d(TAG, "showMomentJoinRequest -> username: " + username);

        Button acceptInvite =
                joinRequestDialog.findViewById(R.id.dialog_invite_back_btn);
        Button declineInvite =
                joinRequestDialog.findViewById(R.id.dialog_invite_close_btn);
        TextView usernameTV =
                ((TypefacedTextView)joinRequestDialog.findViewById(R.id.text_username));
        ImageView coverPicture = joinRequestDialog.findViewById(R.id.cover_picture_iv);

        usernameTV.setText(getString(R.string.requesting_to_join, username));
        GlideApp.with(this)
                .load(CarmenApp.getProfilePicUrl(username)).into(coverPicture);

        acceptInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriendToMoment(username, true);
                joinRequestDialog.dismiss();
            }
        });

        declineInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinRequestDialog.dismiss();
            }
        });

        joinRequestDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode);
        // Store purchase results are passed to the billing helper first. Anything it doesn't
        // handle goes to the default handling.
        if (mHelper != null) {
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGameAnswerCoolDown(boolean isCoolDownOn) {

        // In an emoji game the answer button shows the wait text during the cooldown and the
        // answer text afterwards. In any other case the answer view closes.
        if (game != null && gameType == Game.GameType.EMOJI) {
            if (isCoolDownOn) {
                gameEmojiAnswerBtn.setText(getString(R.string.wait_answer_cooldown));
            } else {
                gameEmojiAnswerBtn.setText(String.format(getString(R.string.emoji_answer), "\uD83E\uDD14"));
            }
        } else {
            hideGameEmojiAnswerView();
        }
    }

    @Override
    public void onChangeChatButtonText(String chatText) {
        // Sets the chat input hint to the say string.
        chatInputEditText.setHint(getString(R.string.say));
    }

    @Override
    public TypeOfMoment onGetTypeOfMoment() {
        return getTypeOfMoment();
    }

    @Override
    public Game.GameType onGetGameType() {
        return gameType;
    }

    @Override
    public void onSetTypeOfMoment(TypeOfMoment typeOfMoment) {
        setTypeOfMoment(typeOfMoment);
    }

    @Override
    public boolean isParentActivityVisible() {
        return isActivityVisible();
    }

    @Override
    public void onPlaySound(String soundName) {
        playSound(soundName, "");
    }

    @Override
    public void onHideEmojiKeyboard() {
        hideGameEmojiAnswerView();
    }

    @Override
    public void setChatEnabled(boolean enabled) {
        if (enabled) {
            bottomBarEnableChat();
        } else {
            bottomBarDisableChat();
        }
    }

    public void onPurchaseNonConsumableTapped(SkuDetails skuDetails) {
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        if (null != game) {
            game.checkChatMsg(emojicon.getEmoji());
        }
        hideKeyboardAndChat();
    }

    public void onEmojiconBackspaceClicked(View view) {
        // Deletes backwards in the chat input as the emoji keyboard's backspace.
        EmojiKeyboardFragment.backspace(chatInputEditText);
    }

    public void onEmojiconSendClicked() {
        // Fires the send action on the input, so whichever send listener is set handles it.
        chatInputEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Override
    public void onEmojiShowKeyboard () {
        hideKeyboardAndChat();
        showKeyboard();
    }

    @Override
    public void onEmojiHideKeyboard() {
        hideKeyboardAndChat();
    }

    @Override
    public void onTrimMemory(int memLevel) {
        super.onTrimMemory(memLevel);
        Log.d(TAG, "onTrimMemory -> level: " + memLevel);
        // Level TRIM_MEMORY_BACKGROUND itself leaves the flag as it was
        if(memLevel >= TRIM_MEMORY_RUNNING_CRITICAL && memLevel < TRIM_MEMORY_BACKGROUND){
            lowMemory = true;
        } else if(memLevel < TRIM_MEMORY_RUNNING_CRITICAL || memLevel > TRIM_MEMORY_BACKGROUND){
            lowMemory = false;
        }
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
        // A low-memory callback always sets the flag. Only a later trim call outside the critical
        // range clears it.
        lowMemory = true;
    }

    public boolean isRunningOnLowMemory () {
        if (lowMemory) {
            Log.d(TAG, "isRunningOnLowMemory -> " + lowMemory);
        }

        return lowMemory;
    }

    public void finishGameTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        // With a game set up, the game is asked for its results, which come back as
        // GAME_SHOW_RESULT. In GAME with no game object, the moment goes back to NORMAL.
        if (game != null &&
                (typeOfMoment == TypeOfMoment.GAME ||
                typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS ||
                typeOfMoment == TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS)) {
            game.onSendGameResultsRequest();
        } else if (typeOfMoment == TypeOfMoment.GAME) {
            setTypeOfMoment(TypeOfMoment.NORMAL);
            setGameButtonStartImage();
        }
    }

    @Override
    public void playAnotherGameTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        // The sheet is closed first, then a new game can be chosen.
        playAnotherGame();
    }

    @Override
    public void stopLiveTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }

        // Unpublishing with the "self_unpublish" reason keeps the user in the moment as a viewer,
        // with the go-live button back.
        mSession.unpublishSelfVideo("self_unpublish");
        showLiveButton();
        mSession.setUnPublishTimeStamp();
    }

    @Override
    public void quitLiveTapped() {
        // Both roles upload stats before leaving. The host also clears the invited friend. Without
        // a session, nothing happens.
        if (mSession != null) {
            if(mSession.isHost()) {
                if (mStateManager != null) {
                    mStateManager.uploadLocalyticsData(startedFrom);
                    mStateManager.clearInvitedFriend();
                }
            }else {
                if (mStateManager != null) {
                    mStateManager.uploadLocalyticsData(startedFrom);
                }
            }
            releaseMoment();
        }
    }

    @Override
    public void cancelTapped() {
        if (confirmationDialog!= null) {
            confirmationDialog.dismiss();
            confirmationDialog = null;
        }
    }

    public void playAnotherGame() {
        // A running game is ended for everyone through the end signal. Otherwise the moment
        // returns to NORMAL. The games list opens with its close button.
        if (game != null) {
            mSession.sendMomentGameEnd();
        } else {
            setTypeOfMoment(TypeOfMoment.NORMAL);
        }
        setGameButtonStartImage();
        showGameList(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onChangeMomentTagText(String momentTag) {

    }

    public void onChangeMomentTagText(String momentTag, int momentType) {

    }

    @Override
    public void onChangeMomentTagVisibility(int isVisible) {

    }

    private void animateBlinkGoLiveButton() { }

    private void setGameButtonStartImage () {
        // For the host, the multi button is hidden when returning to the start state.
        if (mSession != null && isHost()) {
            if (multiButton != null) {
                multiButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setGameButtonQuitImage () { }

    public void showItemAvailableHint(Object obj) { }

    @Override
    public void onHideSelectGameDialog() { }

    /**
     * Keeps its own list alongside ArrayAdapter's storage. add and remove update both, and
     * getCount and getItem read only the own list.
     */
    public class ChatMessagesAdapter extends ArrayAdapter<ChatMessage> implements Handler.Callback {

        private List<ChatMessage> chatMessageList = new ArrayList<>();
        private Context context;

        public ChatMessagesAdapter(Context context) {
            super(context, R.layout.chat_item);
            this.context = context;
        }

        @Override
        public void add(ChatMessage object) {
            chatMessageList.add(object);
            super.add(object);
        }

        @Override
        public void remove(ChatMessage object) {
            // Removal is by equals on the exact message, which the 10-second timer still holds.
            chatMessageList.remove(object);
            super.remove(object);
        }

        @Override
        public int getCount() {
            return chatMessageList.size();
        }

        @Override
        public ChatMessage getItem(int index) {
            return chatMessageList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ChatMessage coachMark = getItem(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ItemViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_item, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.render(coachMark);

            return convertView;
        }

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }

        /**
         * Extends View so it can be passed to GlideApp.with for the avatar. It is built on the
         * adapter's context and ButterKnife binds the fields from the row.
         */
        public class ItemViewHolder extends View {

            @BindView(R.id.chat_mesg)
            TextView chatMesg;

            @BindView(R.id.username_text)
            TextView usernameView;

            @BindView(R.id.profile_pic)
            ImageView avatarView;

            public ItemViewHolder(View root) {
                super (context);
                ButterKnife.bind(this, root);
            }

            public void render(ChatMessage message) {


                // A message with a username clears the avatar background before the picture is
                // loaded.
                if (message.getUsername().length() > 0) {
                    avatarView.setBackground(null);
                }

                // Only non-JOIN_REQUEST items get text and avatar set here. Messages with an empty
                // username, such as the game-ended line, hide the name and avatar.
                if (message.getItemType() != ChatMessage.ItemType.JOIN_REQUEST) {
                    if (message.getUsername().isEmpty()) {
                        usernameView.setVisibility(GONE);
                        avatarView.setVisibility(GONE);
                    } else {
                        usernameView.setText(String.format(Locale.US,
                                context.getResources().getString(R.string.user_name_text),
                                message.getUsername()));
                        GlideApp.with(this)
                                .load(message.getProfilePic())
                                .apply(RequestOptions.circleCropTransform())
                                .error(R.drawable.icon_profile_default)
                                .into(avatarView);

                        usernameView.setVisibility(VISIBLE);
                        avatarView.setVisibility(VISIBLE);

                    }

                    chatMesg.setText(message.getMesg());
                }
            }
        }
    }
}
