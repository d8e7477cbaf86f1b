/*
 * Acts as the app's central controller. It takes in bus events (StateManagerEvent,
 * ConnectivityChanged), MQTT callbacks, OpenTok session callbacks and bandwidth changes, and turns
 * them into state-machine events, Volley REST calls, background jobs and EventBus posts to the
 * screens. onCreate must run before anything else: it builds the handler, the static state machine
 * (starting in INIT_RESOURCES), the MQTT client and the reconnect helper, and registers the
 * receivers that onDestroy later removes. messageArrived routes incoming MQTT topics by substring
 * into local provider updates and MomentInvitation events. The moment lifecycle runs through
 * requestMomentSession for hosts and requestMomentSessionToken for joiners, then
 * prepareTokSession, whose OpenTokSession in mSession reports back through the listener callbacks.
 */
package com.tallevex.carmen.backend;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.github.pwittchen.networkevents.library.BusWrapper;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;
import com.google.common.base.Predicate;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.analytics.TalleVexTracker;
import com.tallevex.carmen.app.AddUserFragmentActivity;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ApplicationState;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.ErrorType;
import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.LRGroupMember;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentSetupInfo;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.MomentTypeData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.data.UserOnlineStatus;
import com.tallevex.carmen.events.CarmenAppEvent;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.InviteFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.events.MomentInvitationNotificationManagerEvent;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.jobs.AppOpenedJob;
import com.tallevex.carmen.jobs.CheckServerStatusJob;
import com.tallevex.carmen.jobs.GetMomentsListJob;
import com.tallevex.carmen.jobs.GetUserStatsJob;
import com.tallevex.carmen.jobs.KillGhostMomentJob;
import com.tallevex.carmen.jobs.LoginJob;
import com.tallevex.carmen.jobs.SaveMomentJob;
import com.tallevex.carmen.jobs.TriggerSyncContactsJob;
import com.tallevex.carmen.jobs.UpdateMomentStatusJob;
import com.tallevex.carmen.mqtt.MqttConnectionClient;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderOnlineStatusUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.rest.FeedbackEntity;
import com.tallevex.carmen.rest.FeedbackRequest;
import com.tallevex.carmen.rest.MomentSessionEntity;
import com.tallevex.carmen.rest.MomentSessionRequest;
import com.tallevex.carmen.rest.MomentSessionTokenEntity;
import com.tallevex.carmen.rest.MomentSessionTokenRequest;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.session.PublisherVideoStats;
import com.tallevex.carmen.ui.TalleVexNotification;
import com.tallevex.carmen.ui.MomentInvitationNotificationManager;
import com.tallevex.carmen.utils.AWSUtil;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.StateMachineBuilder;
import com.tallevex.carmen.utils.async.AsyncCallback;
import com.tallevex.carmen.utils.async.TalleVexExecutors;
import com.tallevex.carmen.utils.config.TalleVexConfig;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * This class is used to handle the states of the app.
 * This class works as the controller of the states.
 */
public class StateManager implements OpentokSessionUiListener, MqttCallback,
    ConnectionClassManager.ConnectionClassStateChangeListener {
  private static final String TAG = StateManager.class.getSimpleName();
  /**
   * Assigned by initializeStateMachine during onCreate. Because the field is static, other classes
   * reach it as StateManager.stateMachine, and an event sent to it before onCreate runs
   * dereferences null.
   */
  public static StateMachineBuilder<ApplicationEvent, ApplicationState> stateMachine;

  /**
   * Gate for reconnect work. triggerLogin sets it, and loginToServer and connectToServer consume
   * it with compareAndSet, so only the first of them to run after a trigger does its work.
   * onServerReady and onIncompatibleVersion clear it. It starts true so the first connect attempt
   * after launch goes through.
   */
  public final AtomicBoolean reconnectNeeded = new AtomicBoolean(true);
  private final AtomicBoolean friendRequestPending = new AtomicBoolean(false);
  private final Context context;
  /**
   * Supplies brokerUrl for the MQTT client, and serverUrl plus restNamespace for the server status
   * URL built in requestServerStatus.
   */
  private final TalleVexConfig config;
  /**
   * Passed unchanged to the MQTT client, to LoginJob and to TriggerSyncContactsJob. login logs
   * when it is null or empty.
   */
  private final String accountName;
  /**
   * Set true when the OpenTok session reports it is connected, and false when
   * handleOpentokSessionDisconnected releases a current MomentActivity.
   */
  private volatile AtomicBoolean isOpentokSessionConnected = new AtomicBoolean(false);
  /**
   * Built in onCreate around busWrapper, so its ConnectivityChanged events land on the default
   * EventBus and reach onEvent(ConnectivityChanged).
   */
  private NetworkEvents networkEvents;
  /**
   * Clears the service-down notification once the server is back, and clears invitation
   * notifications by conversation id.
   */
  private TalleVexNotification talleVexNotification;
  /**
   * Stays null until onCreate. isServerReady tolerates the null, but onServerReady, triggerLogin
   * and onDestroy dereference it directly.
   */
  private ServerReconnect serverReconnect = null;
  /**
   * Created in onCreate on the thread that calls it. The Runnables in startMoment,
   * startMomentFromIntent and handleMomentInvitation run on that thread's looper.
   */
  private volatile Handler mHandler;
  private BusWrapper busWrapper;
  private Predicate<ContactData> onlineContactsFilter = new Predicate<ContactData>() {
    @Override
    public boolean apply(final ContactData contact) {
      return contact.getStatus() == ContactAvailability.ONLINE;
    }
  };
  private Predicate<ContactData> offlineContactsFilter = new Predicate<ContactData>() {
    @Override
    public boolean apply(final ContactData contact) {
      return contact.getStatus() == ContactAvailability.OFFLINE;
    }
  };
  /**
   * Holds "normal", "silent" or "vibrate" as last reported by RingModeIntentReceiver. It stays
   * null until the first ringer-mode broadcast arrives.
   */
  private String deviceRingMode;
  /**
   * Created in onCreate after the state machine. Most event handlers check isConnected before
   * subscribing or publishing through it.
   */
  private MqttConnectionClient mqttConnectionClient;
  private AtomicInteger accountDeletionStatus = new AtomicInteger(0);
  /**
   * Set true once a token response or a session response has moved the state machine toward a
   * moment.
   */
  private boolean momentStateCorrectlyEntered;
  /**
   * Handler-backed executor. It runs the invitation dialog's completion callback on the same
   * looper as mHandler.
   */
  private Executor executor;
  /**
   * Holds the host's latest session entity from requestMomentSession. sendMomentHangupSignal reads
   * it to report the end of the hosted moment.
   */
  private AtomicReference<MomentSessionEntity> momentSession = new AtomicReference<>();
  /**
   * Registered on the default EventBus in onCreate. The MQTT stop and END branches call
   * markMomentAsEnded on it.
   */
  private MomentInvitationNotificationManager momentInvitationNotificationManager;
  /**
   * The live OpenTok session. prepareTokSession replaces it, stopMoment sets it back to null, and
   * many callbacks treat null as "no moment running".
   */
  private OpenTokSession mSession;
  private RingModeIntentReceiver ringModeIntentReceiver;
  /**
   * Set by prepareForMoment and by a successful requestMomentSession, and reset to NORMAL by an
   * MQTT END signal. onOpentokSessionConnected sends it out inside START_MOMENT.
   */
  private MomentActivity.TypeOfMoment typeOfMoment;
  private Timer timer;
  /**
   * Fetched in onCreate. requestMomentSession uses this field, while other paths call
   * CarmenApp.getInstance().getJobManager() directly.
   */
  JobManager jobManager = null;
  /**
   * Created with a null handler, so Android calls onChange on whichever thread delivers the
   * contacts change rather than on a looper.
   */
  private LRContentObserver lrContentObserver = new LRContentObserver(null);

  /**
   * The empty string means no friend is being invited. A non-empty value turns on the auto-join
   * and older-moment-switch branches in handleMomentInvitation.
   */
  private String usernameToInvite = "";

  /**
   * Injected constructor. It only stores its arguments; no resources exist until onCreate runs.
   */
  @Inject
  public StateManager(Context context,
      Application application,
      TalleVexConfig config, String accountName) {
    this.context = context;
    this.config = config;
    this.accountName = accountName;
  }

  /**
   * Handles a healthy server status. It wakes the state machine, makes sure MQTT is connected (or
   * refreshes the start screen if it already is), stops the relogin timer, clears the outage
   * notification and reconnectNeeded, and sends StartupFinished last. Needs onCreate to have
   * created mqttConnectionClient and serverReconnect.
   */
  public void onServerReady() {
    StateManager.stateMachine.event(ApplicationEvent.ServerWokeUp.INSTANCE);

    checkForSharedMoments();

    // When the client connects here, the CONNECT listener's success path refreshes the start
    // screen and redoes the subscriptions. When it is already connected, only the reconnect views
    // are refreshed directly.
    if (!mqttConnectionClient.isConnected()) {
      mqttConnectionClient.connect();
    } else {
      if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {
        StartScreenActivity activity = (StartScreenActivity) getCurrentActivity();
        activity.setReconnectViews();
      }
    }

    // Stops the timer only when a relogin is running, so a healthy server halts the retry loop
    // started by triggerLogin.
    if (serverReconnect.isReloginInProgress()) {
      serverReconnect.stopReloginTimer();
    }
    talleVexNotification.clearServiceDownNotification();
    // Cleared so that later loginToServer or connectToServer calls do nothing until triggerLogin
    // arms the gate again.
    reconnectNeeded.set(false);
    StateManager.stateMachine.event(ApplicationEvent.StartupFinished.INSTANCE);
  }

  /**
   * Reports SERVER_FAILED to the state machine. Unlike onIncompatibleVersion, it leaves the
   * relogin timer and reconnectNeeded alone, so retries can continue.
   */
  public void onServerFail() {
    StateManager.stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.SERVER_FAILED));
  }

  /**
   * Reports INCOMPATIBLE_CLIENT_VERSION and then stops retrying. The timer is halted and
   * reconnectNeeded is cleared, and noConnectionToTalleVexService skips the server status request
   * for this reason.
   */
  public void onIncompatibleVersion() {
    StateManager.stateMachine.
        event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.INCOMPATIBLE_CLIENT_VERSION));
    if (serverReconnect.isReloginInProgress()) {
      serverReconnect.stopReloginTimer();
    }
    reconnectNeeded.set(false);
  }

  /**
   * Wires up the controller. The state machine is started before the MQTT client and the bus
   * registrations, so callbacks that arrive through them find stateMachine set.
   * InitResourcesFinished is sent last, after everything it might depend on exists.
   */
  public void onCreate() {
    Log.d(TAG, "onCreate");
    Log.d(TAG, "config contains " + config.toString());

    timer = new Timer();
    // Cached for requestMomentSession. This requires CarmenApp's job manager to exist before
    // onCreate.
    jobManager = CarmenApp.getInstance().getJobManager();

    momentInvitationNotificationManager = new MomentInvitationNotificationManager(context);
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

    // Handler() with no arguments binds to the current thread's Looper, so onCreate has to run on
    // a thread that has one.
    mHandler = new Handler();
    executor = TalleVexExecutors.handlerExecutor(mHandler);
    AWSUtil.getTransferUtility(context);

    // The phonebook observer is registered only when READ_CONTACTS is granted. Without the
    // permission, phonebook changes do not reset the contacts sync timestamp.
    if (EasyPermissions.hasPermissions(context,
        Manifest.permission.READ_CONTACTS)) {
      // With notifyForDescendants set to true, changes to any URI under the contacts authority
      // trigger LRContentObserver.onChange.
      context.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI,
          true, lrContentObserver);
    }

    MomentActivity.resetMomentParticipantsAcc();

    checkForSharedMoments();

    // Runs before the MQTT client exists, so the CONNECT failure listener and connectionLost can
    // send state events as soon as the client reports.
    initializeStateMachine();

    // The CONNECT listener's onSuccess redoes the subscriptions and the online-status announcement
    // when a pending connection completes.
    MqttActionListener listener = new MqttActionListener(MqttAction.CONNECT);
    // This object is passed as the MqttCallback, so incoming messages arrive in messageArrived and
    // dropped links in connectionLost.
    mqttConnectionClient =
        new MqttConnectionClient(context, config.brokerUrl, accountName, CarmenApp.loadUsername(), this, listener);

    talleVexNotification = new TalleVexNotification(75);

    // The reconnect helper gets this controller back, which is how polling leads into
    // loginToServer, connectToServer and noConnectionToTalleVexService.
    serverReconnect = new ServerReconnect(this);

    ringModeIntentReceiver = new RingModeIntentReceiver();
    IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    // Ringer-mode broadcasts update deviceRingMode. onDestroy unregisters this receiver.
    context.registerReceiver(ringModeIntentReceiver, intentFilter);

    // Wraps the default EventBus, so NetworkEvents posts and this object's handlers share one bus.
    busWrapper = getGreenRobotBusWrapper(EventBus.getDefault());
    networkEvents = new NetworkEvents(context, busWrapper);
    // Turns on the library's internet check before it is registered, so its ConnectivityChanged
    // events can report WIFI_CONNECTED_HAS_INTERNET.
    networkEvents.enableInternetCheck();
    // Registering here makes greenrobot deliver StateManagerEvent to onEventMainThread and
    // ConnectivityChanged to onEvent.
    busWrapper.register(this);
    networkEvents.register();
    // Bandwidth-class changes from ConnectionClassManager arrive in onBandwidthStateChange.
    ConnectionClassManager.getInstance().register(this);
    EventBus.getDefault().register(momentInvitationNotificationManager);
    // Sent after every listener and client above exists, so the state machine can leave
    // INIT_RESOURCES.
    StateManager.stateMachine.event(ApplicationEvent.InitResourcesFinished.INSTANCE);
  }

  /**
   * Subscribes to nine topics for the stored school: publish/start and publish/stop under the
   * lv/school, lv/grade and lv/class prefixes, plus three state topics that share the lv/school
   * prefix with the school, grade and class ids. For example, a school id of 42 gives
   * "lv/school/42/publish/start/". Each batch of three is sent in one call at QoS 1.
   */
  private void subscribeToSchoolTopics(SchoolData schoolData) {
    String schoolTopic =
        String.format(Locale.US, "lv/school/%s/publish/start/", schoolData.getSchoolId());
    String gradeTopic =
        String.format(Locale.US, "lv/grade/%s/publish/start/", schoolData.getGradeId());
    String classTopic =
        String.format(Locale.US, "lv/class/%s/publish/start/", schoolData.getClassId());

    String[] startSubscribeTopics = { schoolTopic, gradeTopic, classTopic };

    String schoolStopTopic =
        String.format(Locale.US, "lv/school/%s/publish/stop/", schoolData.getSchoolId());
    String gradeStopTopic =
        String.format(Locale.US, "lv/grade/%s/publish/stop/", schoolData.getGradeId());
    String classStopTopic =
        String.format(Locale.US, "lv/class/%s/publish/stop/", schoolData.getClassId());

    String[] stopSubscribeTopics = { schoolStopTopic, gradeStopTopic, classStopTopic };

    String schoolChannelStateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getSchoolId());
    String gradeChannelStateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getGradeId());
    String classChannelSateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getClassId());

    String[] stateChannelTopics = { schoolChannelStateTopic, gradeChannelStateTopic, classChannelSateTopic };

    // The three QoS values line up by index with the three topics in the array.
    mqttConnectionClient.subscribeToTopic(startSubscribeTopics, new int[] { 1, 1, 1 });

    mqttConnectionClient.subscribeToTopic(stopSubscribeTopics, new int[] { 1, 1, 1 });

    mqttConnectionClient.subscribeToTopic(stateChannelTopics, new int[] { 1, 1, 1 });
  }

  /**
   * Reverses subscribeToSchoolTopics by rebuilding the same nine topic strings from the given
   * school. The strings have to match exactly for the broker to drop the subscriptions.
   */
  private void unsubscribeToSchoolTopics(SchoolData schoolData) {
    String schoolStartTopic =
        String.format(Locale.US, "lv/school/%s/publish/start/", schoolData.getSchoolId());
    String gradeStartTopic =
        String.format(Locale.US, "lv/grade/%s/publish/start/", schoolData.getGradeId());
    String classStartTopic =
        String.format(Locale.US, "lv/class/%s/publish/start/", schoolData.getClassId());

    String[] startUnsubscribeTopics = { schoolStartTopic, gradeStartTopic, classStartTopic };

    String schoolStopTopic =
        String.format(Locale.US, "lv/school/%s/publish/stop/", schoolData.getSchoolId());
    String gradeStopTopic =
        String.format(Locale.US, "lv/grade/%s/publish/stop/", schoolData.getGradeId());
    String classStopTopic =
        String.format(Locale.US, "lv/class/%s/publish/stop/", schoolData.getClassId());

    String[] stopUnsubscribeTopics = { schoolStopTopic, gradeStopTopic, classStopTopic };

    String schoolChannelStateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getSchoolId());
    String gradeChannelStateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getGradeId());
    String classChannelSateTopic =
        String.format(Locale.US, "lv/school/%s/state/", schoolData.getClassId());

    String[] stateChannelTopics = { schoolChannelStateTopic, gradeChannelStateTopic, classChannelSateTopic };

    mqttConnectionClient.unsubscribeToTopic(startUnsubscribeTopics);

    mqttConnectionClient.unsubscribeToTopic(stopUnsubscribeTopics);

    mqttConnectionClient.unsubscribeToTopic(stateChannelTopics);
  }

  /**
   * Rebuilds channel subscriptions from the locally stored channel list. The school-specific
   * topics are added only when the saved own school is one of those channels. Every stored channel
   * then gets lv/school start, stop and state topics, and a pending school change is finally
   * settled by dropping the old school's topics and unfollowing its channel.
   */
  private void subscribeToChannelTopics() {
    Log.d(TAG, "subscribeToChannelTopics");
    // The second argument is passed through as given. The returned list drives both the own-school
    // check and the per-channel topics.
    ArrayList<LRChannelData> channelDataArrayList = LRProviderChannelUtils.getChannelList(context, 0);

    //school specific channel subscription
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Set elsewhere when the user switches school. It is read here before any subscription so the
    // old school can be cleaned up at the end.
    boolean isSchoolChanged = preferences.getBoolean("schoolChange", false);

    Gson gson = new Gson();
    String json = preferences.getString("ownSchool", "");
    // Gson returns null for an empty string, so with no "ownSchool" stored, schoolData is null and
    // the school-topic step is skipped.
    SchoolData schoolData = gson.fromJson(json, SchoolData.class);

    if (schoolData != null) {
      for(LRChannelData channelData : channelDataArrayList) {
        if (channelData.getId().equals(schoolData.getSchoolId())) {
          subscribeToSchoolTopics(schoolData);
          // Stops at the first match, so the school topics are subscribed once even if the school
          // id appears more than once in the list.
          break;
        }
      }
    }

    // An empty channel list skips the per-channel subscriptions entirely, because the client is
    // never called with empty arrays.
    if (!channelDataArrayList.isEmpty()) {
      String[] startTopics = new String[channelDataArrayList.size()];
      String[] stopTopics = new String[channelDataArrayList.size()];
      String[] stateTopics = new String[channelDataArrayList.size()];

      int[] startQos = new int[channelDataArrayList.size()];
      int[] stopQos = new int[channelDataArrayList.size()];
      int[] stateQos = new int[channelDataArrayList.size()];

      // Fills slot i with channel i's start topic at QoS 1. For example, channel ids [7, 9] give
      // "lv/school/7/publish/start/" and "lv/school/9/publish/start/".
      for (int i = 0; i < channelDataArrayList.size(); i++) {
        startTopics[i] = String.format(Locale.US, "lv/school/%s/publish/start/",
            channelDataArrayList.get(i).getId());
        startQos[i] = 1;
      }

      for (int i = 0; i < channelDataArrayList.size(); i++) {
        stopTopics[i] = String.format(Locale.US, "lv/school/%s/publish/stop/",
            channelDataArrayList.get(i).getId());
        stopQos[i] = 1;
      }

      for (int i = 0; i < channelDataArrayList.size(); i++) {
        stateTopics[i] = String.format(Locale.US, "lv/school/%s/state/",
            channelDataArrayList.get(i).getId());
        stateQos[i] = 1;
      }

      mqttConnectionClient.subscribeToTopic(startTopics, startQos);
      mqttConnectionClient.subscribeToTopic(stopTopics, stopQos);
      mqttConnectionClient.subscribeToTopic(stateTopics, stateQos);
    }

    // Expects "oldSchool" to hold the previous school's JSON whenever the flag is set. Both the
    // unsubscribe and the channel lookup below dereference it.
    if (isSchoolChanged) {
      String json1 = preferences.getString("oldSchool", "");
      SchoolData oldSchool = gson.fromJson(json1, SchoolData.class);
      unsubscribeToSchoolTopics(oldSchool);
      // commit writes synchronously, so the flag is cleared before the channel row is updated. The
      // next call will not repeat the cleanup.
      preferences.edit().putBoolean("schoolChange", false).commit();
      // Expects the old school's channel row to still exist locally, because its following status
      // is changed without a null check.
      LRChannelData channelData = LRProviderChannelUtils.getChannelById(context, oldSchool.getSchoolId());
      channelData.setFollowingStatus(LRChannelData.FollowingStatus.NOT_FOLLOWING);
      LRProviderChannelUtils.saveOrUpdateChannel(context, channelData);
    }
  }

  /**
   * Drops the per-channel lv/school start, stop and state topics for the stored channels. The
   * school, grade and class topics subscribed through subscribeToSchoolTopics are not touched
   * here.
   */
  private void unsubscribeToChannelTopics() {
    ArrayList<LRChannelData> channelDataArrayList = LRProviderChannelUtils.getChannelList(context, 0);

    if (!channelDataArrayList.isEmpty()) {
      String[] startTopics = new String[channelDataArrayList.size()];
      String[] stopTopics = new String[channelDataArrayList.size()];
      String[] stateTopics = new String[channelDataArrayList.size()];

      for (int i = 0; i < channelDataArrayList.size(); i++) {
        startTopics[i] = String.format(Locale.US, "lv/school/%s/publish/start/",
            channelDataArrayList.get(i).getId());
      }

      for (int i = 0; i < channelDataArrayList.size(); i++) {
        stopTopics[i] = String.format(Locale.US, "lv/school/%s/publish/stop/",
            channelDataArrayList.get(i).getId());
      }

      for (int i = 0; i < channelDataArrayList.size(); i++) {
        stateTopics[i] = String.format(Locale.US, "lv/school/%s/state/",
            channelDataArrayList.get(i).getId());
      }

      mqttConnectionClient.unsubscribeToTopic(startTopics);
      mqttConnectionClient.unsubscribeToTopic(stopTopics);
      mqttConnectionClient.unsubscribeToTopic(stateTopics);
    }
  }

  /**
   * Takes plain usernames, not contacts, and unsubscribes "lv/liveringer/<username>/state" for
   * each. An empty list sends nothing.
   */
  private void unsubscribeToLiveringersStatusTopic(ArrayList<String> friendList) {

    if (!friendList.isEmpty()) {
      String[] subscribeTopics = new String[friendList.size()];

      for (int i = 0; i < friendList.size(); i++) {
        // No trailing slash, to match the form subscribeToArrayLiveringerStatusTopics subscribes,
        // for example "lv/liveringer/bob/state".
        subscribeTopics[i] = String.format(Locale.US, "lv/liveringer/%s/state", friendList.get(i));
      }
      mqttConnectionClient.unsubscribeToTopic(subscribeTopics);
    }
  }

  /**
   * Subscribes to presence topics for the stored online contacts plus the user's own username, so
   * the user's own status is tracked through the same topic format.
   */
  private void subscribeToLiveringersStatusTopics() {
    ArrayList<ContactData> onlineFriendList =
        LRProviderUtils.getAllOnlineContacts(context);

    ContactData contactData = new ContactData();
    contactData.setUsername(CarmenApp.loadUsername());
    // After this add the list has at least one entry, so the helper always reaches its subscribe
    // call.
    onlineFriendList.add(contactData);

    subscribeToArrayLiveringerStatusTopics(onlineFriendList);
  }

  /**
   * Subscribes "lv/liveringer/<username>/state" at QoS 1 for each contact in one batch.
   * messageArrived routes these by the "liveringer" and "state" substrings.
   */
  private void subscribeToArrayLiveringerStatusTopics(ArrayList<ContactData> friendList) {
    if (!friendList.isEmpty()) {
      String[] subscribeTopics = new String[friendList.size()];
      int[] qos = new int[friendList.size()];

      for (int i = 0; i < friendList.size(); i++) {
        Log.d(TAG, "LiveringerStatus topic to subcribe " + String.format(Locale.US, "lv/group/%s/+", friendList.get(i).getUsername()));
        subscribeTopics[i] = String.format(Locale.US, "lv/liveringer/%s/state",
            friendList.get(i).getUsername());
        qos[i] = 1;
      }

      mqttConnectionClient.subscribeToTopic(subscribeTopics, qos);
    }
  }

  private void subscribeToGroupTopics() {
    // Reads the stored groups and subscribes their wildcard topics in one batch.
    ArrayList<LRGroupData> groups = LRProviderGroupUtils.getGroupList(context);

    subscribeToArrayGroupTopics(groups);
  }

  /**
   * Subscribes "lv/group/<id>/+" at QoS 1 for each group. The MQTT single-level wildcard + matches
   * the start, stop, add, delete, leave and edit sub-topics that messageArrived handles.
   */
  private void subscribeToArrayGroupTopics(ArrayList<LRGroupData> groups) {
    if (!groups.isEmpty()) {
      String[] subscribeTopics = new String[groups.size()];
      int[] qos = new int[groups.size()];

      for (int i = 0; i < groups.size(); i++) {
        Log.d(TAG, "Group topic to subcribe " + String.format(Locale.US, "lv/group/%s/+", groups.get(i).getId()));
        subscribeTopics[i] = String.format(Locale.US, "lv/group/%s/+",
            groups.get(i).getId());
        qos[i] = 1;
      }

      mqttConnectionClient.subscribeToTopic(subscribeTopics, qos);
    }
  }

  /**
   * Unsubscribes the "lv/group/<id>/+" wildcard for each group id given. An empty list sends
   * nothing.
   */
  private void unsubscribeToArrayGroupTopics(ArrayList<String> groupList) {
    if (!groupList.isEmpty()) {
      String[] unsubscribeTopics = new String[groupList.size()];
      String[] unregisterTopics = new String[groupList.size()];


      for (int i = 0; i < groupList.size(); i++) {
        unsubscribeTopics[i] = String.format(Locale.US, "lv/group/%s/+",
            groupList.get(i));
      }

      for (int i = 0; i < groupList.size(); i++) {
        unregisterTopics[i] = String.format(Locale.US, "lv/group/%s/+",
            groupList.get(i));
      }
      mqttConnectionClient.unsubscribeToTopic(unsubscribeTopics);
      mqttConnectionClient.unsubscribeToTopic(unregisterTopics);
    }
  }

  /**
   * Subscribes "lv/<username>/requestJoinMoment/" for the current user. messageArrived handles it
   * through its "requestJoinMoment" branch.
   */
  private void subscribeToRequestToJoinTopic() {
    Log.d(TAG, "subscribeToRequestToJoinTopic");
    String[] subscribeTopic = new String[1];
    subscribeTopic[0] = String.format(Locale.US, "lv/%s/requestJoinMoment/", CarmenApp.loadUsername());
    int[] qos = new int[1];
    qos[0] = 1;
    mqttConnectionClient.subscribeToTopic(subscribeTopic, qos);
  }

  /**
   * This method will handle the event call backs from activities notified through eventbus.
   */
  public void onEventMainThread(StateManagerEvent stateManagerEvent) {

    // greenrobot invokes onEventMainThread on the main thread for StateManagerEvent posts. A null
    // event is ignored before the switch.
    if (stateManagerEvent == null) {
      return;
    }

    switch (stateManagerEvent.eventType) {
      case CONTACTS_SYNC_TRIGGERED_MANUALLY:
        Log.d(TAG, "OnEvent: CONTACTS_SYNC_TRIGGERED_MANUALLY");

        // Removes the sticky event so a later sticky registration does not replay a sync that has
        // already been triggered.
        EventBus.getDefault().removeStickyEvent(stateManagerEvent);

        // Read before it is cleared, so the first manual sync passes true to the job and every
        // later one passes false.
        boolean firstTimeContactsSync =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("firstTimeContactsSync", true);

        if(firstTimeContactsSync) {
          PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstTimeContactsSync", false).apply();
        }

        // accountName identifies the account the sync job works on. The job is queued in the
        // background and does not block the main thread.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new TriggerSyncContactsJob(accountName, firstTimeContactsSync));

        break;

      case PREPARE_MOMENT:
        Log.d(TAG, "EVENT Received: " + LREventType.PREPARE_MOMENT);
        Object tmpObject = stateManagerEvent.data;
        // The instanceof test also rejects null, so events whose data is not a MomentSetupInfo are
        // dropped without setting anything up.
        if (tmpObject != null && tmpObject instanceof MomentSetupInfo) {
          MomentSetupInfo momentSetupInfo = (MomentSetupInfo) tmpObject;
          prepareForMoment(momentSetupInfo);
        }
        break;

      case TRACK_FRIENDS_COUNT:
        Log.d(TAG, "OnEvent: TRACK_FRIENDS_COUNT");
        // The returned count is not used here; the call exists to send the friend count to
        // analytics.
        howManyFriendsIHaveWithTracker();
        break;

      case SERVER_STATUS_READY:
        Log.d(TAG, "OnEvent: SERVER_STATUS_READY");
        // The three SERVER_STATUS_* events arrive on the main thread and map one-to-one onto
        // onServerReady, onServerFail and onIncompatibleVersion.
        onServerReady();
        break;

      case SERVER_STATUS_FAIL:
        Log.d(TAG, "OnEvent: SERVER_STATUS_FAIL");
        onServerFail();
        break;

      case SERVER_STATUS_INCOMPATIBLE:
        Log.d(TAG, "OnEvent: SERVER_STATUS_INCOMPATIBLE");
        onIncompatibleVersion();
        break;

      case FORCE_RELOGIN:
        Log.d(TAG, "OnEvent: FORCE_RELOGIN");
        // Logs in only while isServerReady is false. The sticky event is removed in both cases so
        // it cannot fire again on a later registration.
        if (!isServerReady()) {
          login();
        }
        EventBus.getDefault().removeStickyEvent(stateManagerEvent);
        break;

      case MQTT_CHANNEL_TOPIC_SUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_CHANNEL_TOPIC_SUBSCRIBE");
        // Subscribes only while connected. When a pending connection completes, the CONNECT
        // success path subscribes the channel topics from stored data anyway.
        if (mqttConnectionClient.isConnected()) {
          subscribeToChannelTopics();
        }
        // Each topic-change case here also calls checkForSharedMoments, whether or not the client
        // was connected.
        checkForSharedMoments();
        break;

      case MQTT_CHANNEL_TOPIC_UNSUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_CHANNEL_TOPIC_UNSUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          unsubscribeToChannelTopics();
        }
        checkForSharedMoments();
        break;

      case MQTT_GROUP_TOPIC_SUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_GROUP_TOPIC_SUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          subscribeToGroupTopics();
        }
        checkForSharedMoments();
        break;

      case MQTT_SCHOOL_TOPIC_UNSUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_SCHOOL_TOPIC_UNSUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          // Casts the event data straight to SchoolData. Posting this event with any other data
          // type throws ClassCastException on the main thread.
          unsubscribeToSchoolTopics((SchoolData)stateManagerEvent.data);
        }
        break;

      case MQTT_SCHOOL_TOPIC_SUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_SCHOOL_TOPIC_SUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          subscribeToSchoolTopics((SchoolData)stateManagerEvent.data);
        }
        break;

      case MQTT_LIVERINGERS_STATUS_SUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_LIVERINGERS_STATUS_SUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          // Subscribes to every stored online contact again plus the user's own topic, rather than
          // just the contact that triggered the event.
          subscribeToLiveringersStatusTopics();
        }
        break;

      case MQTT_LIVERINGERS_STATUS_UNSUBSCRIBE:
        Log.d(TAG, "OnEvent: MQTT_LIVERINGERS_STATUS_UNSUBSCRIBE");
        if (mqttConnectionClient.isConnected()) {
          if (stateManagerEvent.data != null) {
            // The data is an unchecked ArrayList of usernames, as
            // unsubscribeToLiveringersStatusTopic expects. Null data is skipped.
            unsubscribeToLiveringersStatusTopic((ArrayList<String>) stateManagerEvent.data);
          }
        }
        break;

      case MQTT_SEND_ONLINE:
        if (mqttConnectionClient.isConnected()) {
          // An empty session id is sent with the status. MQTT_SEND_ONLINE_SESSION_ID below is the
          // variant that carries a real one.
          mqttConnectionClient.sendLiveringerStatus(MqttProto.LiveRingerStatusProto.StatusType.ONLINE, "");

        }
        break;

      case MQTT_SEND_OFFLINE:
        if (mqttConnectionClient.isConnected()) {
          mqttConnectionClient.sendLiveringerStatus(MqttProto.LiveRingerStatusProto.StatusType.OFFLINE, "");

        }
        break;

      case MQTT_SEND_ONLINE_SESSION_ID:
        if (mqttConnectionClient.isConnected()) {
          // Only a String payload is forwarded as the session id. Any other data sends nothing.
          if (stateManagerEvent.data instanceof String) {
            mqttConnectionClient.sendLiveringerStatus(MqttProto.LiveRingerStatusProto.StatusType.ONLINE, (String) stateManagerEvent.data);
          }
        }
        break;

      case REQUEST_TO_JOIN:
        Log.d(TAG, "REQUEST_TO_JOIN");
        if (mqttConnectionClient.isConnected()) {
          if (stateManagerEvent.data instanceof String) {
            String phoneNr = (String) stateManagerEvent.data;
            // The string payload goes unchanged to sendRequestToJoin. Nothing is sent while MQTT
            // is disconnected.
            mqttConnectionClient.sendRequestToJoin(phoneNr);
          }
        }
        break;

      case ACCOUNT_ERROR:
        Log.e(TAG, "ACCOUNT_ERROR");
        // Sends the user to PhoneNumberActivity and finishes the current screen. With no current
        // activity the error is only logged.
        if (getCurrentActivity() != null) {
          Log.e(TAG, "ACCOUNT_ERROR -> starting phone number actity");
          Intent intent = new Intent(getCurrentActivity(), PhoneNumberActivity.class);
          getCurrentActivity().startActivity(intent);
          getCurrentActivity().finish();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Maps connectivity changes onto the state machine. The three connected statuses have no break
   * between them, so a mobile connection logs all three labels, checks bandwidth and sends
   * ServerWokeUp. Every other status sends ServerDisconnection with NETWORK_LOSS.
   */
  public void onEvent(ConnectivityChanged event){
    switch(event.getConnectivityStatus()) {
      case MOBILE_CONNECTED:
        Log.d(TAG, "MOBILE_CONNECTED");
      case WIFI_CONNECTED:
        Log.d(TAG,"WIFI_CONNECTED");
      case WIFI_CONNECTED_HAS_INTERNET:
        Log.d(TAG,"WIFI_CONNECTED_HAS_INTERNET");
        ConnectionClassManager mConnectionClassManager = ConnectionClassManager.getInstance();
        ConnectionQuality bandwidthQuality = mConnectionClassManager.getCurrentBandwidthQuality();
        // Feeds the current bandwidth class through the same handler ConnectionClassManager calls,
        // so a poor link shows the warning right after reconnecting.
        onBandwidthStateChange(bandwidthQuality);

        stateMachine.event(ApplicationEvent.ServerWokeUp.INSTANCE);
        break;
      default:
        Log.d(TAG, "NOT_CONNECTED");
        stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.NETWORK_LOSS));
    }
  }

  /**
   * Shows a long network warning toast for POOR and MODERATE. GOOD, EXCELLENT and UNKNOWN do
   * nothing. It runs both as the ConnectionClassManager listener and from onEvent.
   */
  public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
    switch (bandwidthState) {
      case POOR:
      case MODERATE:
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.network_warning_text),
            Toast.LENGTH_LONG).show();
        break;
      case GOOD:
      case EXCELLENT:
      case UNKNOWN:
        break;
    }
  }

  /**
   * Rejoins an invitation picked from history. It builds a token request with the current
   * username, the invitation's session id and tag, and empty extras, then hands off to
   * requestMomentSessionToken, whose success path sends MomentAccepted.
   */
  public void startMomentAcceptedFromHistory(MomentInvitationInfo momentInvitationInfo) {
    Log.d(TAG, "####################username2 = " + momentInvitationInfo.getContact().getUsername());
    MomentSessionTokenEntity session =
        new MomentSessionTokenEntity(CarmenApp.loadUsername(), momentInvitationInfo.getMomentSessionInfo()
            .getSessionId(), momentInvitationInfo.getMomentTag(), 0, "", null);
    requestMomentSessionToken(session, momentInvitationInfo);
  }

  public MomentInvitationNotificationManager getMomentInvitationNotificationManager() {
    return momentInvitationNotificationManager;
  }

  public StateMachineBuilder<ApplicationEvent, ApplicationState> getStateMachine() {
    return stateMachine;
  }

  /**
   * Adapts the greenrobot EventBus to the BusWrapper that NetworkEvents expects. Register,
   * unregister and post go straight to the given bus.
   */
  private BusWrapper getGreenRobotBusWrapper(final EventBus bus) {
    return new BusWrapper() {
      @Override
      public void register(Object o) {
        bus.register(o);
      }

      @Override
      public void unregister(Object o) {
        bus.unregister(o);
      }

      @Override
      public void post(Object o) {
        bus.post(o);
      }
    };
  }

  /**
   * Queues a LoginJob against the "auth" REST endpoint with this account name. The null and empty
   * checks above it only log; the job is queued in every case.
   */
  private void login() {

    if (accountName == null) {
      Log.e(TAG, "AccountName is empty for login");
    } else if (accountName.isEmpty()){
      Log.e(TAG, "AccountName is empty for login");
    }
    CarmenApp.getInstance().getJobManager().addJobInBackground(new LoginJob(this.accountName, CarmenApp.getLRRestRequestUrlForRequestTag("auth")));
  }

  /**
   * May return null when no activity is in front, so callers check for null or use instanceof
   * before casting.
   */
  private FragmentActivity getCurrentActivity() {
    return CarmenApp.getInstance().getCurrentActivity();
  }

  /**
   * True only when an active network exists and reports itself both available and connected. With
   * no active network it is false.
   */
  private boolean isNetworkAvailable() {

    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
  }

  /**
   * Undoes the registrations made in onCreate: the bus subscriber, network events, the bandwidth
   * listener, the invitation manager, the relogin timer, the ringer receiver and the contacts
   * observer.
   */
  public void onDestroy() {
    busWrapper.unregister(this);
    networkEvents.unregister();
    ConnectionClassManager.getInstance().remove(this);
    EventBus.getDefault().unregister(momentInvitationNotificationManager);
    this.serverReconnect.stopReloginTimer();
    context.unregisterReceiver(ringModeIntentReceiver);
    context.getApplicationContext().getContentResolver().unregisterContentObserver(lrContentObserver);
  }

  /**
   * Exposes the handler created in onCreate to the OpenTok session layer. It returns null if
   * called before onCreate.
   */
  @Override
  public Handler getHandler() {
    return mHandler;
  }

  /**
   * Ready means four things: no relogin is in progress (or serverReconnect does not exist yet),
   * the network is up, and the state is neither SERVER_DISCONNECTION nor INIT_RESOURCES. For
   * example, in MOMENT state with Wi-Fi connected and no relogin running, it returns true.
   */
  public boolean isServerReady() {
    return (serverReconnect == null || !serverReconnect.isReloginInProgress()) && isNetworkAvailable()
        && stateMachine.getCurrentState() != ApplicationState.SERVER_DISCONNECTION
        && stateMachine.getCurrentState() != ApplicationState.INIT_RESOURCES;
  }

  /**
   * Ends the retry loop and clears the outage notification, then re-enables the start screen's
   * button if that screen is showing.
   */
  public void serverReady() {
    serverReconnect.stopReloginTimer();
    talleVexNotification.clearServiceDownNotification();
    if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {
      StartScreenActivity activity = ((StartScreenActivity) getCurrentActivity());
      activity.enableButton();
    }
  }

  /**
   * Chooses one error screen in priority order: an incompatible version first, then no network,
   * then a server or MQTT failure. NETWORK_LOSS with the network back up posts no error. Any open
   * MomentActivity is then finished. A status request follows only when the network is up and the
   * reason is neither SERVER_FAILED nor INCOMPATIBLE_CLIENT_VERSION, for example after
   * MQTT_DISCONNECTION.
   */
  public void noConnectionToTalleVexService(ServerReconnect.Reason reason) {
    Log.d(TAG, "noConnectionToTalleVexService called!");
    if (reason == ServerReconnect.Reason.INCOMPATIBLE_CLIENT_VERSION) {
      EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_INCOMPATIBLE_CLIENT_ERROR, null));
    } else if (!isNetworkAvailable()) {
      EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_NO_INTERNET_CONNECTION_ERROR, null));
    } else if (reason == ServerReconnect.Reason.SERVER_FAILED || reason == ServerReconnect.Reason.MQTT_DISCONNECTION) {
      EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_SERVER_DISCONNECTION_ERROR, null));
    }

    if (getCurrentActivity() != null && getCurrentActivity() instanceof MomentActivity) {
      MomentActivity activity = ((MomentActivity) getCurrentActivity());
      activity.finish();
    }

    if (isNetworkAvailable() && reason != ServerReconnect.Reason.SERVER_FAILED
        && reason != ServerReconnect.Reason.INCOMPATIBLE_CLIENT_VERSION) {
      requestServerStatus();
    }
  }

  /**
   * Arms reconnectNeeded and restarts polling. A running relogin timer is stopped first so polling
   * starts from a fresh timer.
   */
  public void triggerLogin() {
    reconnectNeeded.set(true);

    if (serverReconnect.isReloginInProgress()) {
      serverReconnect.stopReloginTimer();
    }
    serverReconnect.startPolling();
  }

  /**
   * compareAndSet makes this log in at most once per arming of reconnectNeeded. The
   * checkServerStatus argument does not change what it does.
   */
  public void loginToServer(boolean checkServerStatus) {
    Log.d(TAG, "loginToServer called!");

    if (reconnectNeeded.compareAndSet(true, false)) {
      login();
    }
  }

  /**
   * Shares the reconnectNeeded gate with loginToServer. Whichever runs first after triggerLogin
   * consumes it, and the other does nothing.
   */
  public void connectToServer() {
    Log.d(TAG, "connectToServer called!");

    if (reconnectNeeded.compareAndSet(true, false)) {
      requestServerStatus();
    }
  }

  /**
   * Packs the stored phone number, the app version and the device model with the rating and texts,
   * then sends them through requestFeedback without waiting for a reply.
   */
  public void sendFeedback(int rating, String feedback, String improvement) {
    Log.d(TAG, "sendFeedback() -> rating: " + rating + "; comment: " + feedback + "; source: "
        + improvement);
    FeedbackEntity e = new FeedbackEntity(CarmenApp.loadPhoneNumber(), CarmenApp.getAppVersion(),
        CarmenApp.getDeviceModel(), rating, feedback, improvement);
    requestFeedback(e);
  }

  /**
   * Builds a new session entity with id 0, the current username, the tag, the picture id and the
   * private flag, then starts the REST call. The state changes happen in requestMomentSession's
   * response handler.
   */
  public void setupMoment(String picId, String tag, boolean shouldPostOnFacebook, boolean shouldTweet,
      boolean isPrivate, String username, MomentActivity.TypeOfMoment typeOfMoment) {
    Log.d(TAG, "setupMoment called with private invite " + isPrivate);
    MomentSessionEntity e =
        new MomentSessionEntity(0, CarmenApp.loadUsername(), tag, picId, isPrivate, 0, 0);
    requestMomentSession(e, shouldPostOnFacebook, shouldTweet, isPrivate, username, typeOfMoment);
  }

  /**
   * Does nothing when no session exists. Otherwise it tells MomentActivity the end was called,
   * disconnects, sends MomentStop only while in MOMENT state and for the moment on screen, and
   * finally drops the session.
   */
  public void stopMoment(String conversationId) {
    if (mSession != null) {
      Log.d(TAG, "stopMoment: isHost? '" + mSession.isHost() + "' ID: " + conversationId);
      EventBus.getDefault().post(new MomentActivityEvent(LREventType.MOMENT_END_CALLED, null));
      mSession.disconnect();

      if (stateMachine.getCurrentState() == ApplicationState.MOMENT) {

        if (shouldMomentBeStopped(conversationId)) {
          Log.d(TAG, "Event: MomentStop " + conversationId);
          // isMomentHost reads mSession, so this event has to be sent before mSession is set to
          // null below.
          stateMachine.event(ApplicationEvent.MomentStop.create(isMomentHost(), conversationId));
        }
      }
      mSession = null;
    }
  }

  /**
   * Sends end-of-moment analytics from mSession, labelled "Friends" for private moments and
   * "School" otherwise. Hosts report minutes published, where whole seconds are divided by 60 and
   * rounded up to four decimals: 95,500 ms becomes 95 s, then "1.5834". Viewers report minutes
   * since they started viewing, for example 150,000 ms gives "2.5". Joiners also report their
   * publishing minutes.
   */
  public void uploadLocalyticsData(String reason) {

    if (mSession != null) {
      NumberFormat formatter = DecimalFormat.getNumberInstance(Locale.US);
      formatter.setRoundingMode(RoundingMode.CEILING);
      formatter.setMaximumFractionDigits(4);

      if (mSession.isHost()) {
        // The long division drops the milliseconds before converting to minutes, so 59,999 ms
        // counts as 59 s, which is about 0.9834 minutes.
        String format = formatter.format((double) (mSession.getPublishingDurationMillis() / 1000L) / 60.0);
        if (mSession.isPrivateMoment()) {
          TalleVexLocalytics.getInstance().totalLiveViews(mSession.getMomentTag(), String.valueOf(mSession.getTotalViewerCount()), "Friends");
          // For private moments the tag argument is passed as an empty string. The public branch
          // below passes the real moment tag.
          TalleVexLocalytics.getInstance().momentCompleted("", String.valueOf(mSession.getTotalViewerCount()),
              String.valueOf(mSession.getTotalCoPublisherCount()), format, "Friends", reason);
        } else {
          TalleVexLocalytics.getInstance().totalLiveViews(mSession.getMomentTag(), String.valueOf(mSession.getTotalViewerCount()), "School");
          TalleVexLocalytics.getInstance().momentCompleted(mSession.getMomentTag(), String.valueOf(mSession.getTotalViewerCount()),
              String.valueOf(mSession.getTotalCoPublisherCount()), format, "School", reason);
        }

        // A hosted moment that no one viewed also records the no-friends metric.
        if(mSession.getTotalViewerCount() == 0) {
          TalleVexLocalytics.getInstance().noFriendsMoment();
        }

        Log.d(TAG, "############Host moment analytics uploaded");
      } else {

        String format = formatter.format(
            (double) ((System.currentTimeMillis() - mSession.getStartViewingMomentTimeStamp()) / 1000f) / 60.0);

        TalleVexLocalytics.getInstance().totalMinutesViewed(String.valueOf(format));
        if (mSession.isJoinedMoment()) {
          String format1 = formatter.format((double) (mSession.getPublishingDurationMillis() / 1000L) / 60.0);
          if (mSession.isPrivateMoment()) {
            TalleVexLocalytics.getInstance().trackJoiners(String.valueOf(format1), "Friends");
          } else {
            TalleVexLocalytics.getInstance().trackJoiners(String.valueOf(format1), "School");
          }
        }
        Log.d(TAG, "############Participant moment analytics uploaded");
      }
    } else {
      Log.d(TAG, "############ Moment Session is already null could not upload analytics data");
    }
  }

  /**
   * Returns true when the current screen is not a MomentActivity, including when there is no
   * current activity. Otherwise it returns true only if the given id equals the session id that
   * screen is showing.
   */
  private boolean shouldMomentBeStopped(String conversationId) {

    Log.d(TAG, "shouldMomentBeStopped called! conversationId " + conversationId);
    if (getCurrentActivity() instanceof MomentActivity) {

      MomentActivity activity = ((MomentActivity) getCurrentActivity());
      String momentConversationId = activity.getMomentSessionInfo().getSessionId();
      Log.d(TAG, "current conversationId is " + momentConversationId);
      return conversationId.equals(momentConversationId);
    }

    Log.d(TAG, "The current activity was not MomentActivity, stop the moment");
    return true;
  }

  /**
   * Lets a MomentActivity, current or last known, finish its own session. With no such screen, it
   * sends the hangup directly, passing notify as the asHost flag with zero hearts, so a server end
   * request goes out only when notify is true.
   */
  public void leaveMoment(boolean notify) {
    Log.d(TAG, "leaveMoment called!");
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      FragmentActivity lastKnownActivity = CarmenApp.getInstance().getLastKnownActivity();
      if (lastKnownActivity instanceof MomentActivity) {
        MomentActivity activity = (MomentActivity) lastKnownActivity;
        activity.finishSession(notify);
      } else {
        sendMomentHangupSignal(notify, 0, 0);
      }
    } else {
      if (currentActivity instanceof MomentActivity) {
        MomentActivity activity = (MomentActivity) currentActivity;
        activity.finishSession(notify);
      } else {
        sendMomentHangupSignal(notify, 0, 0);
      }
    }
  }

  /**
   * Posts to mHandler and launches the host's MomentActivity only if the start screen is still in
   * front when the Runnable runs.
   */
  public void startMoment(final MomentInvitationInfo momentInvitationInfo) {
    Log.d(TAG, "startMoment called!");
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {
          Intent intent = createMomentIntent(momentInvitationInfo, MomentRole.HOST);
          // Creates mSession, which setPublishStartTimeStamp on the next line needs. The two calls
          // cannot swap order.
          prepareTokSession(momentInvitationInfo, MomentRole.HOST);
          //Creating a timestamp for the first time.
          mSession.setPublishStartTimeStamp();
          StartScreenActivity activity = ((StartScreenActivity) getCurrentActivity());
          activity.launchMomentActivity(intent);
        }
      }
    });
  }

  /**
   * Despite the name, no upload happens here. The picture id passed on to setupMoment is null.
   */
  public void uploadImageAndSetupMoment(String momentTag, boolean facebookPostSelected, boolean twitterPostSelected,
      boolean isPrivate, String username, MomentActivity.TypeOfMoment typeOfMoment) {

    setupMoment(null, momentTag, facebookPostSelected, twitterPostSelected, isPrivate, username, typeOfMoment);
  }

  public void clearMomentInvitation(String conversationId, boolean isFreshInvitation) {
    Log.d(TAG, "clearMomentInvitation called!");
    // Clears the notification first. The dialog is hidden later, on the UI thread.
    talleVexNotification.clearByConversationId(conversationId, isFreshInvitation);

    if (getCurrentActivity() != null) {
      FragmentActivity currentActivity = getCurrentActivity();
      currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The start-screen check is done again inside the Runnable, because the front activity
          // may have changed by the time it runs.
          if (getCurrentActivity() instanceof StartScreenActivity) {
            StartScreenActivity startScreenActivity = (StartScreenActivity) getCurrentActivity();
            startScreenActivity.hideMomentInvitationDialog();
          }
        }
      });
    }
  }

  /**
   * Posts the participant launch to mHandler. When the start screen is in front, it releases the
   * camera preview, builds a PARTICIPANT intent, prepares the OpenTok session and launches
   * MomentActivity.
   */
  public void startMomentFromIntent(final MomentInvitationInfo momentInvitationInfo,
      boolean isAcceptedInActiveMoment) {
    Log.d(TAG, "startMomentFromIntent called!");
    mHandler.post(new Runnable() {

      @Override
      public void run() {

        if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {

          StartScreenActivity activity = ((StartScreenActivity) getCurrentActivity());
          activity.releaseCameraPreview();
          Intent intent = createMomentIntent(momentInvitationInfo, MomentRole.PARTICIPANT);
          prepareTokSession(momentInvitationInfo, MomentRole.PARTICIPANT);
          activity.launchMomentActivity(intent);
        }
      }
    });
  }

  /**
   * Decides how to handle an incoming invitation, based on the screen in front and whether a
   * friend is being invited. The work is posted to mHandler, and nothing happens if no activity is
   * current when it runs.
   */
  public void handleMomentInvitation(final MomentInvitationInfo momentInvitationInfo, final long receivedAt) {

    Log.d(TAG, "notifyMomentInvitation called! " + momentInvitationInfo.toString());

    final String conversationId = momentInvitationInfo.getMomentSessionInfo().getSessionId();

    mHandler.post(new Runnable() {

      @Override
      public void run() {

        if (getCurrentActivity() != null) {
          Log.d(TAG, "HANDLE MOMENT INVITATION --> ");
          // On the start screen, with a friend being invited, an invitation forwarded by that
          // friend is accepted at once. Invitations from anyone else are ignored in this branch.
          if (getCurrentActivity() instanceof StartScreenActivity && (!usernameToInvite.isEmpty())) {

            Log.d(TAG, "Current activity ---------> START SCREEN ACTIVITY");

            if (usernameToInvite.equals(momentInvitationInfo.getForwardingUsername())) {

              Log.d(TAG, "IS SAME USERNAME ---------> JOIN");

              StartScreenActivity startScreenActivity = (StartScreenActivity) getCurrentActivity();

              startScreenActivity.acceptInvitation(momentInvitationInfo);

              // Requests a token right away. The start screen has already been told to accept, so
              // no dialog is shown.
              MomentSessionTokenEntity session =
                  new MomentSessionTokenEntity(CarmenApp.loadUsername(), momentInvitationInfo.getMomentSessionInfo()
                      .getSessionId(), momentInvitationInfo.getMomentTag(), 0, "", null);
              requestMomentSessionToken(session, momentInvitationInfo);
            }
          } else if (getCurrentActivity() instanceof MomentActivity && (!usernameToInvite.isEmpty())) {
                // During a moment, with a friend being invited, the user switches to the friend's
                // moment only if it began earlier. For example, another timestamp of 1000 against
                // a local one of 1500 switches; 2000 against 1500 is ignored.
                Log.d(TAG, "Current activity ----------> MOMENT ACTIVITY");
                long timeStamp = momentInvitationInfo.getTimestamp();
                long timeOfmySession =
                    ((MomentActivity) getCurrentActivity()).getPublishSessionTimeStamp();
                Log.d(TAG, "Other user timestamp ------> " + timeStamp);
                Log.d(TAG, "My timestamp --------------> " + timeOfmySession);
                if (usernameToInvite.equals(momentInvitationInfo.getForwardingUsername())) {

                  Log.d(TAG, "IS SAME USERNAME ----------> YES");
                  if (timeStamp < timeOfmySession) {
                    Log.d(TAG, "OTHER MOMENT IS OLDER -----> JOIN");

                    MomentActivity momentActivity = (MomentActivity) getCurrentActivity();
                    momentActivity.switchToMomentFromInvitation(momentInvitationInfo);
                  } else {
                    Log.d(TAG, "MY MOMENT IS OLDER --------> IGNORE");
                  }
                } else {
                  Log.d(TAG, "IS SAME USERNAME ---------> NO");
                }
              } else {
                // With no friend being invited, or on another screen, the matching push
                // notification is cleared before the invitation is shown in the app.
                Log.d(TAG, "currentactivity is not null, we can shown on screen invitation");
                // A null or empty conversation id skips clearing the push notification.
                if (conversationId != null && !conversationId.isEmpty()) {
                  LRGcmListenerService.clearPushNotificationByConversationId(conversationId);
                }
                if (getCurrentActivity() instanceof StartScreenActivity) {

                  Log.d(TAG, "Im StartScreenActivity!");

                  handleAndShowMomentInvitationDialogOnForeground(momentInvitationInfo);
                } else if (getCurrentActivity() instanceof MomentActivity) {
                  Log.d(TAG, "#############Moment is shown, notif with no sound!");
                  EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MOMENT_INVITATION, momentInvitationInfo));
                } else if (getCurrentActivity() instanceof AddUserFragmentActivity) {
                  // Leaves the add-user screen first, then shows the invitation as it would appear
                  // on the start screen.
                  Log.d(TAG, "Im AddGroupFragmentActivity! so finish this and show start screen activity");
                  AddUserFragmentActivity activity = (AddUserFragmentActivity) getCurrentActivity();
                  activity.onBackButtonClicked();
                  handleAndShowMomentInvitationDialogOnForeground(momentInvitationInfo);
                }
              }
        }
      }
    });
  }

  /**
   * Builds the MomentActivity intent from the invitation. Participants get the invitation's
   * timestamp in "timeStamp" while hosts get 0L, followed by host, session, tag, picture, channel,
   * privacy and benefits extras.
   */
  public Intent createMomentIntent(MomentInvitationInfo momentInvitationInfo, MomentRole momentRole) {

    Log.d(TAG, "createMomentIntent  " + momentInvitationInfo.toString());
    Intent intent = new Intent(context, MomentActivity.class);

    if (momentRole == MomentRole.PARTICIPANT) {
      intent.putExtra("timeStamp", momentInvitationInfo.getTimestamp());
    } else if (momentRole == MomentRole.HOST) {
      intent.putExtra("timeStamp", 0L);
    }
    Log.d(TAG, "createMomentIntent host username = " + momentInvitationInfo.getContact().getUsername());

    intent.putExtra("momentHostPhoneNumber", momentInvitationInfo.getContact().getPhoneNumber());
    intent.putExtra("momentSessionInfo", momentInvitationInfo.getMomentSessionInfo());
    intent.putExtra("momentHostUsername", momentInvitationInfo.getContact().getUsername());
    intent.putExtra("momentTag", momentInvitationInfo.getMomentTag());
    intent.putExtra("momentPicUrl", momentInvitationInfo.getMomentPicUrl());
    intent.putExtra("momentChannelName", momentInvitationInfo.getChannelName());
    intent.putExtra("momentChannelIds", momentInvitationInfo.getChannelIdList());
    intent.putExtra("privateMoment", momentInvitationInfo.isPrivateMoment());
    // The benefits objects are cast to Parcelable for putExtra. A value that is not Parcelable
    // fails here with ClassCastException.
    intent.putExtra("benefits", (Parcelable) momentInvitationInfo.getMomentBenefitsData());
    intent.putExtra("myBenefits", (Parcelable) momentInvitationInfo.getMyBenefitsData());

    return intent;
  }

  /**
   * Registers the invitation with the notification manager. A requested invitation is marked as
   * responded and joined straight away by requesting a token; any other invitation waits for the
   * user in a dialog.
   */
  public void handleAndShowMomentInvitationDialogOnForeground(MomentInvitationInfo momentInvitationInfo) {
    momentInvitationNotificationManager.handleMomentInvitation(momentInvitationInfo, false);
    if (momentInvitationInfo.isRequested()) {
      EventBus.getDefault().post(
          new MomentInvitationNotificationManagerEvent(LREventType.MARK_MOMENT_INVITATION_AS_RESPONDED,
              momentInvitationInfo));
      MomentSessionTokenEntity session =
          new MomentSessionTokenEntity(CarmenApp.loadUsername(), momentInvitationInfo.getMomentSessionInfo()
              .getSessionId(), momentInvitationInfo.getMomentTag(), 0, "", null);
      requestMomentSessionToken(session, momentInvitationInfo);
    } else {
      showMomentInvitationDialog(momentInvitationInfo);
    }
  }

  /**
   * Works only while the start screen is in front. An open invitation dialog is hidden before the
   * new one is shown, so only one is on screen.
   */
  public void showMomentInvitationDialog(final MomentInvitationInfo momentInvitationInfo) {
    if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {
      StartScreenActivity startScreenActivity = (StartScreenActivity) getCurrentActivity();

      if(startScreenActivity.isMomentInvitationShown()) {
        Log.d(TAG, "to dismiss old momentinvitation");
        startScreenActivity.hideMomentInvitationDialog();
      }
     // The token is requested only when the dialog completes without error. The callback runs on
     // executor, which TalleVexExecutors builds from mHandler.
     startScreenActivity.showMomentInvitationDialog(momentInvitationInfo).onComplete(new AsyncCallback<Void>() {
        @Override
        public void onComplete(Throwable error, Void value) {
          if (error != null) {
            Log.d(TAG, error.getMessage());
          } else {
            MomentSessionTokenEntity session =
                new MomentSessionTokenEntity(CarmenApp.loadUsername(), momentInvitationInfo.getMomentSessionInfo()
                    .getSessionId(), momentInvitationInfo.getMomentTag(), 0, "", null);
            requestMomentSessionToken(session, momentInvitationInfo);
          }
        }
      }, executor);
    }
  }

  /**
   * Routes internal error kinds. SERVER_CALL always reports a server failure, while
   * SERVER_CONNECTION does so only when the state is not already SERVER_DISCONNECTION, which
   * avoids duplicate events. The OpenTok kinds show a toast and then tear the moment down.
   * INTERNET_CONNECTION and AUTHENTICATION are only logged.
   */
  private void handleError(ErrorType errorType, String message) {
    Log.e(TAG, "New error!: " + errorType + ":"+ message);

    switch (errorType) {
      case INTERNET_CONNECTION:
        Log.e(TAG, "INTERNET_CONNECTION");
        break;
      case AUTHENTICATION:
        Log.e(TAG, "AUTHENTICATION");
        break;
      case SERVER_CALL:
        Log.e(TAG, "SERVER_CALL");
        stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.SERVER_FAILED));
        break;
      case SERVER_CONNECTION:
        Log.e(TAG, "SERVER_CONNECTION");

        if (stateMachine.getCurrentState() != ApplicationState.SERVER_DISCONNECTION) {
          stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.SERVER_FAILED));
        } else {
          Log.d(TAG, "State was already server_disconnection!");
        }
        break;
      case OPENTOK_CONNECTION:
        Log.e(TAG, "OpenTok Connection Error!");
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.opentok_connection_error_message), Toast.LENGTH_SHORT)
            .show();
        handleOpentokSessionDisconnected();
        break;
      case CONNECTION_DROPPED:
        Log.e(TAG, "OpenTok Connection Dropped!");
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.opentok_connection_dropped),
            Toast.LENGTH_SHORT).show();
        handleOpentokSessionDisconnected();
        break;
      case CAMERA_FAILED:
        Log.e(TAG, "OpenTok Camera Failed !");
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.opentok_camera_failed), Toast.LENGTH_SHORT).show();
        handleOpentokSessionDisconnected();
        break;
      case VIDEO_CAPTURE_FAILED:
        Log.e(TAG, "OpenTok Video Capture Failed !");
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.opentok_video_capture_failed), Toast.LENGTH_SHORT)
            .show();
        handleOpentokSessionDisconnected();
        break;
      case VIDEO_RENDER_FAILED:
        Log.e(TAG, "OpenTok Video Render Failed!");
        Toast.makeText(context.getApplicationContext(),
            context.getApplicationContext().getString(R.string.opentok_video_render_failed), Toast.LENGTH_SHORT).show();
        handleOpentokSessionDisconnected();
        break;
      case SESSION_ILLEGAL_STATE:
        Log.e(TAG, "Session Illegal state OpenTok!");
        handleOpentokSessionDisconnected();
        break;
      case SESSION_INTERNAL_ERROR:
        Log.e(TAG, "Session Internal Error OpenTok!");
        handleOpentokSessionDisconnected();
        break;
      // Reached by OPENTOK_ERROR, which onError uses for unmapped codes, and by other kinds not
      // listed; they all tear the moment down.
      default:
        Log.e(TAG, "Halleluja!");
        handleOpentokSessionDisconnected();
        break;
    }
  }

  /**
   * Marks the session connected and tells MomentActivity to start. The moment type and invited
   * username are read at this point, after requestMomentSession or prepareForMoment have set them.
   */
  @Override
  public void onOpentokSessionConnected() {
    Log.d(TAG, "onOpentokSessionConnected called ");
    isOpentokSessionConnected.set(true);
    MomentTypeData data = new MomentTypeData(typeOfMoment, usernameToInvite);
    EventBus.getDefault().post(new MomentActivityEvent(LREventType.START_MOMENT, data));
  }

  /**
   * Tears a moment down from the UI side. It releases the current MomentActivity, or the last
   * known one when nothing is in front, or reopens the camera preview on the start screen.
   * isOpentokSessionConnected is cleared only in the current-MomentActivity branch.
   */
  public void handleOpentokSessionDisconnected() {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
        FragmentActivity lastKnownActivity = CarmenApp.getInstance().getLastKnownActivity();
        if (lastKnownActivity instanceof MomentActivity) {
          MomentActivity activity = (MomentActivity) lastKnownActivity;
          activity.releaseMoment();
        }
    } else {
      if (currentActivity instanceof  MomentActivity) {
          isOpentokSessionConnected.set(false);
          MomentActivity activity = (MomentActivity) getCurrentActivity();
          activity.releaseMoment();
      } else if (currentActivity instanceof StartScreenActivity) {
        StartScreenActivity startScreenActivity = (StartScreenActivity) getCurrentActivity();
        startScreenActivity.openCameraPreview();
      }
    }
    checkForSharedMoments();
  }

  /**
   * Uploads analytics first, while mSession still holds the numbers, then tears the moment down.
   */
  public void handleUserKilledTheApp() {
    uploadLocalyticsData("App Killed");
    handleOpentokSessionDisconnected();
  }

  /**
   * Reacts to the session itself disconnecting. Only the start screen's camera preview is
   * reopened; MomentActivity is not released here.
   */
  @Override
  public void onOpentokSessionDisconnected() {
      FragmentActivity currentActivity = getCurrentActivity();
      if (currentActivity != null) {
        if (currentActivity instanceof  StartScreenActivity) {
          StartScreenActivity activity = (StartScreenActivity) currentActivity;
          activity.openCameraPreview();
        }
      }
  }

  /**
   * The notification text is used as the chat username. The joined text is attached and the
   * message is posted after DownloadImageTask fetches that user's profile picture off the main
   * thread.
   */
  @Override
  public void onOpentokSessionConnectionCreated(String notification) {

    ChatMessage chatMessage =
        new ChatMessage(notification, context.getResources().getString(R.string.joined_user_text),
            ChatMessage.ItemType.MESSAGE);
    new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);
  }

  /**
   * Logs the OpenTok error to Crashlytics and maps its code to an ErrorType. The four
   * connection-failure codes share OPENTOK_CONNECTION, and unlisted codes go to OPENTOK_ERROR.
   */
  @Override
  public void onError(OpentokError.ErrorCode errorCode, String errorString) {
    Log.d(TAG, "onError called!: " + errorCode + ":" + errorString);
    Crashlytics.logException(new Exception("OpentokError (" + errorCode + ") : " +
            errorString));
    switch (errorCode) {
      case ConnectionFailed:
      case ConnectionRefused:
      case ConnectionTimedOut:
      case SessionConnectionTimeout:
        handleError(ErrorType.OPENTOK_CONNECTION, errorString);
        break;
      case ConnectionDropped:
        handleError(ErrorType.CONNECTION_DROPPED, errorString);
        break;
      case CameraFailed:
        handleError(ErrorType.CAMERA_FAILED,errorString);
        break;
      case VideoCaptureFailed:
        handleError(ErrorType.VIDEO_CAPTURE_FAILED,errorString);
        break;
      case VideoRenderFailed:
        handleError(ErrorType.VIDEO_RENDER_FAILED, errorString);
        break;
      case SessionIllegalState:
        handleError(ErrorType.SESSION_ILLEGAL_STATE, errorString);
        break;
      case SessionInternalError:
        handleError(ErrorType.SESSION_INTERNAL_ERROR, errorString);
        break;
      default:
        handleError(ErrorType.OPENTOK_ERROR, errorString);
        break;
    }
  }

  /**
   * Replaces any current session with a fresh one for the invitation. It disconnects the old one,
   * swaps in the beta API key for beta users, decides on LAN mode, then connects with this object
   * as the UI listener and stamps the viewing start time.
   */
  public void prepareTokSession(final MomentInvitationInfo momentInvitationInfo, MomentRole momentRole) {

    Log.d(TAG, "prepareTokSession is called");
    if (mSession != null) {
      mSession.disconnect();
      mSession = null;
    }

    if (momentInvitationInfo.isBetaUser()) {
      // Changes the invitation's own session info, so later reads of the API key from this
      // invitation see the beta key.
      momentInvitationInfo.getMomentSessionInfo().setApiKey(CarmenApp.loadBetaOpentokApiKey());
    }


    // Beta users joining as participants use a LAN session.
    boolean isLanSession = momentInvitationInfo.isBetaUser() && momentRole == MomentRole.PARTICIPANT;

    // An empty anonymous subclass, so OpenTokSession receives default session options.
    Session.SessionOptions sessionOptions = new Session.SessionOptions() {
    };
    mSession = new OpenTokSession(context, momentInvitationInfo, momentRole,
        isLanSession, sessionOptions);
    // The listener is set before connect so the connection callbacks reach this object.
    mSession.setOpentokSessionUiListener(this);
    mSession.connect();
    mSession.setStartViewingMomentTimeStamp();
  }

  public OpenTokSession getOpenTokSession() {
    return mSession;
  }

  /**
   * Reports the moment end to the user and analytics, then stops it. The analytics run first
   * because stopMoment sets mSession to null.
   */
  public void onMomentHangup(String conversationId) {
    Toast.makeText(context, context.getResources().getString(R.string.host_moment_ended), Toast.LENGTH_SHORT).show();
    uploadLocalyticsData("This should not be happening");
    stopMoment(conversationId);
  }

  /**
   * Forwards the video stats to MomentActivity. When nothing is in front it checks the last known
   * activity instead, and drops the callback if that is not a MomentActivity either.
   */
  @Override
  public void onVideoChanged(PublisherVideoStats publisherVideoStats) {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      EventBus.getDefault().post(new MomentActivityEvent(LREventType.VIDEO_CHANGED, publisherVideoStats));
    }
  }

  /**
   * Packs the sound and the URI into one string joined by the character U+03B3, and posts it as
   * PLAY_SOUND to a current or last known MomentActivity.
   */
  @Override
  public void onPlaySound(String sound, String uri) {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      EventBus.getDefault().post(new MomentActivityEvent(LREventType.PLAY_SOUND, sound + "\u03b3" + uri));
    }
  }

  /**
   * Formats the shared-on-channels text with the channel list, using Locale.US, as a SHARED_MESG
   * chat item. It is posted after the sharer's profile picture is fetched.
   */
  @Override
  public void onSharedOnChannels(String username, String listOfChannels) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {

      String text = String.format(Locale.US, currentActivity.getResources()
          .getString(R.string.moment_shared_on_channels_text), listOfChannels);
      ChatMessage chatMessage = new ChatMessage(username, text, ChatMessage.ItemType.SHARED_MESG);
      new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);
    }
  }

  /**
   * Same flow as the channel share, using the invited-friends text and the friend list.
   */
  @Override
  public void onInvitedFriends(String username, String listOfFriends) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {

      String text = String.format(Locale.US, currentActivity.getResources()
          .getString(R.string.moment_invited_friends_text), listOfFriends);
      ChatMessage chatMessage = new ChatMessage(username, text, ChatMessage.ItemType.SHARED_MESG);
      new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);
    }
  }

  /**
   * Formats the group-share text with the device locale rather than Locale.US, then posts it as a
   * SHARED_MESG once the profile picture is fetched.
   */
  @Override
  public void onSharedOnGroup(String name, String groupName) {

    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if(currentActivity instanceof MomentActivity) {
      String string =
          String.format(Locale.getDefault(), currentActivity.getResources().getString(R.string.android_moment_share_on_group), groupName);
      ChatMessage chatMessage = new ChatMessage(name, string, ChatMessage.ItemType.SHARED_MESG);
      new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);
    }
  }

  /**
   * Passes the game name on as GAME_START. Like the other game callbacks, it goes to a current
   * MomentActivity or, failing that, the last known one, and is dropped otherwise.
   */
  @Override
  public void onGameStart(String gameName) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_START, gameName);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_END with no payload under the same MomentActivity check.
   */
  @Override
  public void onGameEnd() {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_END, null);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Joins the auditor's username and the encrypted turn with U+03B3 into a single
   * GAME_CHALLENGE_TURN_DATA payload. The turn string is passed on as received.
   */
  @Override
  public void onGameChallengeTurnDataReceived(String auditorUsernameTurn, String encryptedChallengeTurn) {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_CHALLENGE_TURN_DATA,
          auditorUsernameTurn + "\u03b3" + encryptedChallengeTurn);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_TURN_START carrying the challenger's name.
   */
  @Override
  public void onGameChallengeTurnStarted(String challenger) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_TURN_START, challenger);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_TURN_END with no payload.
   */
  @Override
  public void onGameChallengeTurnEnd() {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_TURN_END, null);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * A null game name sends REQUEST_GAME_START with just the username; otherwise the username and
   * game name are joined with U+03B3.
   */
  @Override
  public void onRequestGameStart(String username, String gameName) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      if (gameName == null) {
        MomentActivityEvent event = new MomentActivityEvent(LREventType.REQUEST_GAME_START, username);
        EventBus.getDefault().post(event);
      } else {
        MomentActivityEvent event =
            new MomentActivityEvent(LREventType.REQUEST_GAME_START, username + "\u03b3" + gameName);
        EventBus.getDefault().post(event);
      }
    }
  }

  /**
   * Posts GAME_VOTE with the float vote boxed as the event data.
   */
  @Override
  public void onGameVote(float vote) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_VOTE, vote);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_VOTE_RESULT with the float result boxed as the event data.
   */
  @Override
  public void onGameVoteResult(float vote) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_VOTE_RESULT, vote);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_SHOW_RESULT with the result string as received.
   */
  @Override
  public void onGameShowResult(String result) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_SHOW_RESULT, result);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Joins the username and answer with U+03B3 into one GAME_EMOJI_CHECK_ANSWER payload.
   */
  @Override
  public void onGameEmojiCheckAnswer(String username, String answer) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_EMOJI_CHECK_ANSWER, username + "\u03b3" + answer);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Joins the username, the emoji and the boolean result with U+03B3. For example, "ann", ":)" and
   * true become "ann" + U+03B3 + ":)" + U+03B3 + "true".
   */
  @Override
  public void onGameEmojiShowAnswer(String username, String emoji, boolean result) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_EMOJI_SHOW_ANSWER,
          username + "\u03b3" + emoji + "\u03b3" + result);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Passes the leaderboard list through as is, under GAME_EMOJI_UPDATE_LEADERBOARD.
   */
  @Override
  public void onGameUpdateLeaderBoard(ArrayList<String> messageArray) {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_EMOJI_UPDATE_LEADERBOARD, messageArray);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Joins the answer and the group with U+03B3 for GAME_EMOJI_TURN_END.
   */
  @Override
  public void onGameEmojiTurnEnd(String answer, String group) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_EMOJI_TURN_END, answer + "\u03b3" + group);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Passes the emoji turn data object through as is, under GAME_EMOJI_TURN_DATA.
   */
  @Override
  public void onGameEmojiTurnData(GameEmojiData gameEmojiData) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_EMOJI_TURN_DATA, gameEmojiData);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_SPOTLIGHT_QUESTIONS_FOR with the auditor's username.
   */
  @Override
  public void onGameSpotlightQuestionsFor(String auditorUsername) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_SPOTLIGHT_QUESTIONS_FOR, auditorUsername);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Passes the selected question list through as is, under GAME_SPOTLIGHT_SELECTED_QUESTIONS.
   */
  @Override
  public void onGameSpotlightSelectedQuestions(ArrayList<GameSpotlightData> questionsList) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_SPOTLIGHT_SELECTED_QUESTIONS, questionsList);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts the single received question under GAME_SPOTLIGHT_QUESTION_RECEIVED.
   */
  @Override
  public void onGameSpotlightQuestionReceived(GameSpotlightData gameSpotlightData) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_SPOTLIGHT_QUESTION_RECEIVED, gameSpotlightData);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_SPOTLIGHT_SEND_NEXT_QUESTION with no payload.
   */
  @Override
  public void onGameSpotlightSendNextQuestion() {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_SPOTLIGHT_SEND_NEXT_QUESTION, null);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Passes the trivia turn data through under GAME_TRIVIA_TURN_DATA.
   */
  @Override
  public void onGameTriviaTurnData(GameTriviaData gameTriviaData) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_TRIVIA_TURN_DATA, gameTriviaData);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Passes one player's trivia answer through under GAME_TRIVIA_USER_ANSWER.
   */
  @Override
  public void onGameTriviaUserAnswer(GameTriviaData.GameTriviaUserAnswer gameTriviaUserAnswer) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_TRIVIA_USER_ANSWER, gameTriviaUserAnswer);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_TRIVIA_TURN_RESULT with the auditor player id.
   */
  @Override
  public void onGameTriviaTurnResult(String auditorPlayerId) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event =
          new MomentActivityEvent(LREventType.GAME_TRIVIA_TURN_RESULT, auditorPlayerId);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts GAME_ROUND_DATA carrying the game name.
   */
  @Override
  public void onGameRoundInfo(String gameName) {
    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.GAME_ROUND_DATA, gameName);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Wraps the chat text as a MESSAGE item. It reaches the chat only after DownloadImageTask has
   * fetched the sender's profile picture.
   */
  @Override
  public void onMessageReceived(String username, String message) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      ChatMessage chatMessage = new ChatMessage(username, message, ChatMessage.ItemType.MESSAGE);
      new DownloadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatMessage);
    }
  }

  /**
   * Posts JOIN_REQUEST_ACCEPTED with the participant id of the viewer who is becoming a publisher.
   */
  @Override
  public void onJoinRequestAccepted(String viewerToPublisherParticipantId) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.JOIN_REQUEST_ACCEPTED, viewerToPublisherParticipantId);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts VIEWER_GONE_LIVE with no payload.
   */
  @Override
  public void onLiveJoiner() {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.VIEWER_GONE_LIVE, null);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts UPDATE_VIEWER_COUNT with the count as the string received.
   */
  @Override
  public void onChangeOfViewerCount(String currentViewerCount) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.UPDATE_VIEWER_COUNT, currentViewerCount);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts KICKED_OUT_OF_MOMENT with the reason text.
   */
  @Override
  public void onKickedOutOfMoment(String reason) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.KICKED_OUT_OF_MOMENT, reason);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Posts UPDATE_HEARTS_COUNT with the count as the string received.
   */
  @Override
  public void onHeartsReceived(String currentHeartsCount) {

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      MomentActivityEvent event = new MomentActivityEvent(LREventType.UPDATE_HEARTS_COUNT, currentHeartsCount);
      EventBus.getDefault().post(event);
    }
  }

  /**
   * Unlike the callbacks above, this posts MOMENT_FULL without checking which activity is in
   * front.
   */
  @Override
  public void onMomentFull() {
    Log.d(TAG, "onMomentFull called!");
    EventBus.getDefault().post(new MomentActivityEvent(LREventType.MOMENT_FULL, ""));
  }

  /**
   * Posts USER_BLOCKED without checking the activity, with an empty payload.
   */
  @Override
  public void onUserBlocked() {
    Log.d(TAG, "onUserBlocked called!");
    EventBus.getDefault().post(new MomentActivityEvent(LREventType.USER_BLOCKED, ""));
  }

  /**
   * Tells a current or last known MomentActivity that the host's stream has arrived.
   */
  @Override
  public void onMomentJoined() {
    Log.d(TAG, "onMomentJoined() called");

    FragmentActivity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      currentActivity = CarmenApp.getInstance().getLastKnownActivity();
    }

    if (currentActivity instanceof MomentActivity) {
      EventBus.getDefault().post(new MomentActivityEvent(LREventType.HOST_STREAM_RECEIVED, null));
    }
  }

  /**
   * Shows the failure text as a toast on a MomentActivity or the start screen. On other screens it
   * is only logged.
   */
  public void notifyUI(String exceptionMessage) {

    Log.e(TAG, "moment failed because of " + exceptionMessage);
    if (getCurrentActivity() != null) {
      FragmentActivity currentActivity = getCurrentActivity();
      if (currentActivity instanceof MomentActivity) {
        MomentActivity momentActivity = ((MomentActivity) currentActivity);
        momentActivity.showToastMessage(exceptionMessage);
      } else if (currentActivity instanceof StartScreenActivity) {
        StartScreenActivity startScreenActivity = (StartScreenActivity) currentActivity;
        startScreenActivity.showToastMessage(exceptionMessage);
      }
    }
  }

  /**
   * Requires a live session, because it dereferences mSession without a null check.
   */
  public boolean isMomentHost() {
    return mSession.isHost();
  }

  /**
   * Reads the friend count from the local provider and sends it to analytics before returning it.
   */
  public int howManyFriendsIHaveWithTracker() {
    Log.d(TAG, "howManyFriendsIHave called!");
    int listFriendscount = LRProviderUtils.retrieveFriendsCount(context);
    TalleVexLocalytics.getInstance().listFriendsCount(String.valueOf(listFriendscount));
    Log.d(TAG, "howManyFriendsIHave -> " + listFriendscount);
    return listFriendscount;
  }

  /**
   * Acts only when asHost is true. It queues a status job marking the hosted session ENDED (with a
   * null id if no session entity is stored), and when an entity exists it records the hearts
   * counts, sets event 1 and sends the end request.
   */
  public void sendMomentHangupSignal(boolean asHost, int momentHearts, int remainingHearts) {
    if (asHost) {
      MomentSessionEntity e = momentSession.get();
      CarmenApp.getInstance().getJobManager().addJobInBackground(new UpdateMomentStatusJob(e != null ? e.getSessionId() : null, MomentStatus.ENDED));
      if (e != null) {
        e.setHeartsCount(momentHearts);
        e.setHeartsNotUsed(remainingHearts);
        e.setEvent(1);
        Log.d(TAG, "MomentHangup " + e);
        requestMomentSessionEnd(e);
      }
    }
  }

  /**
   * Builds the machine with this object as its controller and starts it in INIT_RESOURCES, which
   * isServerReady treats as not ready.
   */
  private void initializeStateMachine() {

    stateMachine = StateMachine.createStateMachine(this);
    stateMachine.start(ApplicationState.INIT_RESOURCES);
  }

  public void initiateStartMomentEvent(MomentInvitationInfo momentInvitationInfo) {
    // Starts the hosting path from an invitation that has already been built, through the
    // MomentActive state event.
    stateMachine.event(ApplicationEvent.MomentActive.create(momentInvitationInfo));
  }

  /**
   * Asks the server for a join token. On success it copies the token, channel ids, privacy, beta
   * and benefits data into the invitation and sends MomentAccepted. An event other than 0 is
   * handled as a moment that has already ended, and HTTP errors show a toast for known codes.
   */
  public void requestMomentSessionToken(final MomentSessionTokenEntity session,
      final MomentInvitationInfo momentInvitationInfo) {

    String requestURL = CarmenApp.getLRRestRequestUrlForRequestTagV2("session/createtoken");
    MomentSessionTokenRequest sessionTokenApiCall =
        new MomentSessionTokenRequest("session/createtoken", requestURL, session,
            new Response.Listener<MomentSessionTokenEntity>() {
              @Override
              public void onResponse(MomentSessionTokenEntity response) {
                Log.d(TAG, "Session token response entity : " + response.toString());

                // Event 0 takes the join path. Any other value shows the "already ended" toast,
                // marks the session ENDED locally and refreshes the moments list.
                if (response.getEvent() == 0) {

                  // A response without a token only logs, so the state machine is not moved.
                  if (response.hasSessionToken()) {

                    momentInvitationInfo.getMomentSessionInfo().setToken(response.getSessionToken());

                    // The single channel id is used as the presence test, while the full id list
                    // is what gets copied into the invitation.
                    if(response.getChannelId() != null) {
                      momentInvitationInfo.setChannelIdList(response.getChannelIdsList());
                    }

                    if(response.isPrivateMoment()){
                      momentInvitationInfo.setAsPrivateMoment();
                    } else {
                      momentInvitationInfo.setAsPublicMoment();
                    }

                    if (response.isBetaUser()) {
                      momentInvitationInfo.setAsBetaUser(true);
                    }

                    // Expects getMyBenefits to be non-null, because it is dereferenced directly.
                    // The moment benefits below are null-checked.
                    if(response.getMyBenefits().hasBenefits()) {
                      momentInvitationInfo.setMyBenefitsData(response.getMyBenefits());
                    }

                    if (response.getMomentBenefitsData() != null && response.getMomentBenefitsData().hasBenefits()) {
                      momentInvitationInfo.setMomentBenefitsData(response.getMomentBenefitsData());
                    }

                    momentStateCorrectlyEntered = true;
                    Log.d(TAG,"####################username3 = " + momentInvitationInfo.getContact().getUsername());
                    // The token is now in the invitation's session info, which prepareTokSession
                    // passes to OpenTokSession.
                    stateMachine.event(ApplicationEvent.MomentAccepted.create(momentInvitationInfo, false));
                  } else {
                    Log.e(TAG, "No token received: ");
                  }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.moment_already_ended_text), Toast.LENGTH_SHORT).show();
                    LRProviderMomentUtils.upsertMomentStatus(context, response.getSessionId(), MomentStatus.ENDED.ordinal());
                    EventBus.getDefault().post(new MomentsFragmentEvent(LREventType.MOMENT_END_EVENT, null));
                    }
                  }
                  }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Session token response ERROR: " + error.getMessage());
                NetworkResponse errorResponse = error.networkResponse;
                // Error details are read only when a response body came back. Timeouts and similar
                // failures without a body are just logged.
                if (errorResponse != null && errorResponse.data != null) {
                  int statuscode = errorResponse.statusCode;
                  String errorMessage = new String(errorResponse.data, Charset.forName("UTF-8"));
                  Log.e(TAG, "session token response with error (" + statuscode + ") " + errorMessage);
                    // 413 shows the moment_popular_text toast and 415 the
                    // blocked_user_joining_moment_text toast. Other status codes are only logged.
                    if (statuscode == 413) {
                      Toast.makeText(context, context.getResources()
                          .getString(R.string.moment_popular_text), Toast.LENGTH_SHORT).show();
                    } else if(statuscode == 415) {
                      Toast.makeText(context, context.getResources()
                          .getString(R.string.blocked_user_joining_moment_text), Toast.LENGTH_SHORT).show();
                    }
                  }
                }
              });

      // Requests are tagged "session/createtoken", and that tag's queue is cleared in
      // VolleySingleton before the new request is added.
      VolleySingleton.getInstance(context.getApplicationContext())
          .clearRequestQueue("session/createtoken");
      VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(sessionTokenApiCall);
    }

  /**
   * Creates a hosted session on the server. A response with both username and moment info,
   * arriving while isServerReady holds, is stored and saved, turned into a host invitation and
   * sent as MomentActive. A response that arrives when the server is not ready is dropped without
   * a state event. Incomplete responses and HTTP errors send MomentSetupFailed.
   */
  public void requestMomentSession(final MomentSessionEntity session, boolean shouldPostOnFacebook,
      boolean shouldTweet, final boolean isPrivate, final String usernameToInviteIntoMoment, final MomentActivity.TypeOfMoment typeOfMomentToCreate) {

    String requestURL = CarmenApp.getLRRestRequestUrlForRequestTagV2("session");
    // Kept outside the listener so the picture id sent in the request can become the host
    // invitation's image URL.
    final String imageId = session.getMipic();

    Log.d(TAG, "#####MOment Pic : " + session.getMipic());
    MomentSessionRequest sessionApiCall =
        new MomentSessionRequest("session", requestURL, session,
            new Response.Listener<MomentSessionEntity>() {
              @Override
              public void onResponse(MomentSessionEntity response) {
                Log.d(TAG, "session response: ");

                if (response.hasUsername() && response.hasMomentInfo()) {

                  if (isServerReady()) {
                    // Stored so a later sendMomentHangupSignal can end this session on the server.
                    momentSession.set(response);
                    jobManager.addJobInBackground(new SaveMomentJob(response, response.getSessionId()));

                    MomentInvitationInfo momentInvitationInfo =
                        getMomentInvitationForHostingMoment(response, imageId, isPrivate);

                    if (response.isBetaUser()) {
                      momentInvitationInfo.setAsBetaUser(true);
                    }

                    if (response.getBenefits() != null) {
                      response.getBenefits().hasBenefits();
                    }

                    // The server-assigned moment id is copied in separately, because the
                    // invitation constructor does not take it.
                    momentInvitationInfo.setMomentId(response.getMomentId());
                    Log.d(TAG, "####################momentInvitationInfo: " + momentInvitationInfo);
                    Log.d(TAG, "####################momentInvitationId: " + momentInvitationInfo.getMomentId());
                    stateMachine.event(ApplicationEvent.MomentActive.create(momentInvitationInfo));
                    // Set after MomentActive is sent. onOpentokSessionConnected reads both fields
                    // later, when the session connects.
                    usernameToInvite = usernameToInviteIntoMoment;
                    typeOfMoment = typeOfMomentToCreate;
                    momentStateCorrectlyEntered = true;
                  }
                } else {
                  Log.e(TAG, "setupMoment failed ");
                  String exceptionMessage = context.getResources().getString(R.string.service_is_being_prepared);
                  // Reports SERVER_CALL with the "being prepared" message, then hides the start
                  // screen's starting view if that screen is in front.
                  stateMachine.event(ApplicationEvent.MomentSetupFailed
                      .create(ErrorType.SERVER_CALL, exceptionMessage, true));
                  if (getCurrentActivity() instanceof StartScreenActivity) {
                    StartScreenActivity activity = ((StartScreenActivity) getCurrentActivity());
                    activity.hideStartingMomentView();
                  }
                }
              }
            }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "setupMoment failed with " + error.getMessage());
            String exceptionMessage = context.getResources().getString(R.string.service_is_being_prepared);
            // Network and HTTP errors send the same MomentSetupFailed event as an incomplete
            // response. The status code and body are then logged.
            stateMachine.event(ApplicationEvent.MomentSetupFailed
                .create(ErrorType.SERVER_CALL, exceptionMessage, true));

            NetworkResponse errorResponse = error.networkResponse;
            if (errorResponse != null && errorResponse.data != null) {
              int statuscode = errorResponse.statusCode;
              String errorMessage = new String(errorResponse.data, Charset.forName("UTF-8"));
              Log.e(TAG, "setupMoment failed with error (" + statuscode + ") " + errorMessage);
            }
          }
        });

    // The "session" tag's queue is cleared before the new request is added.
    VolleySingleton.getInstance(context.getApplicationContext()).clearRequestQueue("session");
    VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(sessionApiCall);
  }

  /**
   * Posts the updated session entity under its own "session_end" tag, to the same URL used for
   * creation. A successful response queues another ENDED status job for the session id.
   */
  public void requestMomentSessionEnd(MomentSessionEntity session) {

    String requestURL = CarmenApp.getLRRestRequestUrlForRequestTagV2("session");
    Log.d(TAG, "session end entity: " + session.toString());
    MomentSessionRequest sessionApiCall =
        new MomentSessionRequest("session_end", requestURL, session,
            new Response.Listener<MomentSessionEntity>() {
              @Override
              public void onResponse(MomentSessionEntity response) {
                Log.d(TAG, "session end response: " + response.toString());
                CarmenApp.getInstance().getJobManager()
                    .addJobInBackground(new UpdateMomentStatusJob(session.getSessionId(), MomentStatus.ENDED));
              }
            }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            NetworkResponse errorResponse = error.networkResponse;
            Log.d(TAG, "Session end onErrorResponse: " + error.toString());
            if (errorResponse != null && errorResponse.data != null) {
              int statuscode = errorResponse.statusCode;
              String errorMessage = new String(errorResponse.data, Charset.forName("UTF-8"));
              Log.e(TAG, "session end failed with error (" + statuscode + ") " + errorMessage);
            }
          }
        });

    // Uses a different tag from creation, so clearing "session_end" does not touch a pending
    // create under "session".
    VolleySingleton.getInstance(context.getApplicationContext()).clearRequestQueue("session_end");
    VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(sessionApiCall);
  }

  /**
   * Fire-and-forget feedback POST to the non-V2 "feedback" endpoint, with no response or error
   * listener attached here.
   */
  public void requestFeedback(FeedbackEntity feedback) {
    String requestURL = CarmenApp.getLRRestRequestUrlForRequestTag("feedback");
    FeedbackRequest feedbackApiCall = new FeedbackRequest("feedback", requestURL, feedback);
    VolleySingleton.getInstance(context.getApplicationContext()).clearRequestQueue("feedback");
    VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(feedbackApiCall);
  }

  /**
   * Builds the host's own invitation. The contact comes from the stored phone number, username and
   * screen name, and the session info holds the API key with the id and token from the server
   * response. A null or empty picture id becomes an empty URL.
   */
  private MomentInvitationInfo getMomentInvitationForHostingMoment(final MomentSessionEntity momentSessionEntity,
      String imageUrl, boolean isPrivate) {

    ContactData contact =
        new ContactData(CarmenApp.loadPhoneNumber(), CarmenApp.loadUsername(),
            CarmenApp.loadScreenname());
    if (imageUrl != null && !imageUrl.isEmpty()) {
      imageUrl = CarmenApp.getImageUrl(imageUrl);
    } else {
      imageUrl = "";
    }

    Log.e(TAG, "getMomentInvitation Image url = " + imageUrl);
    return new MomentInvitationInfo(new MomentSessionInfo(CarmenApp.loadOpentokApiKey(),
        momentSessionEntity.getSessionId(),
        momentSessionEntity.getSessionToken()), contact, momentSessionEntity.getMtag(),
        momentSessionEntity.getTimestamp(), imageUrl, null, null, 0, isPrivate, momentSessionEntity.getBenefits(), momentSessionEntity.getMyBenefits());
  }

  /**
   * hasPendingConnection makes one lost connection produce a single ServerDisconnection. Setting
   * it also makes the next CONNECT success redo the subscriptions.
   */
  @Override
  public void connectionLost(Throwable cause) {

    Log.d(TAG, "MQTT connectionLost");
    if (!mqttConnectionClient.hasPendingConnection()) {
      stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.MQTT_DISCONNECTION));
      mqttConnectionClient.setHasPendingConnection(true);
    }
  }

  /**
   * Routes incoming MQTT messages by topic substring into provider writes, state events and UI
   * events. A zero-length payload is ignored before any routing. Protobuf parse failures are
   * thrown out of this callback to the MQTT client.
   */
  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {

    Log.d(TAG, "MQTT topic received = " + topic);

    if (message.getPayload().length == 0) {
      Log.d(TAG, "Empty MQTT messageArrived");
      return;
    }
    Log.d(TAG, "MQTT messageArrived" + message);

    // Topics are routed by substring tests, so branch order matters: lastwill first, then
    // liveringer, group, channel, school, grade and class. "friendrequestdeleted" must stay before
    // "friendrequest", which it contains. The "/mi/" test must stay near the end so that
    // longer topic words are matched first.
    if (topic.contains("lastwill")) {
      Log.d(TAG, "lastwill: " + message);

      // The payload is decoded as UTF-8 text. "offline" reports SERVER_FAILED, "online" wakes the
      // state machine, and any other text changes nothing.
      String payloadMessage = new String(message.getPayload(), "UTF-8");
      if (payloadMessage.contains("offline")) {
        stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.SERVER_FAILED));
      } else if (payloadMessage.contains("online")) {
        stateMachine.event(ApplicationEvent.ServerWokeUp.INSTANCE);
      }
    } else if (topic.contains("liveringer")) {
      Log.d(TAG, "MqttConfig.MQTT_LIVERINGER_TOPIC_HEAD: " + message);

      if (topic.contains("state")) {
        Log.d(TAG, "MqttConfig.MQTT_LIVERINGER_SUBTOPIC_STATE: " + message);

        // A malformed payload throws from parseFrom, and the exception leaves this method.
        MqttProto.LiveRingerStatusProto liveRingerStatus =
            MqttProto.LiveRingerStatusProto.parseFrom(message.getPayload());

        // Read before the write below, so it holds the previous status and lets a switch from
        // offline to online be detected.
        UserOnlineStatus tmpStatus =
            LRProviderOnlineStatusUtils.getOnlineStatusForUser(context,
                liveRingerStatus.getUsername());

        // Messages missing either the username or the status are ignored.
        if (liveRingerStatus.hasUsername() && liveRingerStatus.hasStatus()) {
          UserOnlineStatus userOnlineStatus = new UserOnlineStatus();
          userOnlineStatus.setUsername(liveRingerStatus.getUsername());
          userOnlineStatus.setLastTimeOnline(liveRingerStatus.getTimestamp());
          userOnlineStatus.setSessionId(liveRingerStatus.getSessionId());
          //workaround to make friends that drop the app offline.
          if (liveRingerStatus.getStatus() != MqttProto.LiveRingerStatusProto.StatusType.OFFLINE
              && liveRingerStatus.getTimestamp() + 7200000L < System.currentTimeMillis()) {
            // Reached when a non-OFFLINE status is more than 7,200,000 ms (two hours) old by the
            // local clock. For example, an ONLINE stamp from 10:00 read at 12:01 is stored as
            // OFFLINE, and announced as nothing else.
            userOnlineStatus.setOnlineStatus(MqttProto.LiveRingerStatusProto.StatusType.OFFLINE);
          } else {
            userOnlineStatus.setOnlineStatus(liveRingerStatus.getStatus());
          }

          // Returns the stored contact for the user. Null means there is nothing to announce.
          ContactData contactData = LRProviderOnlineStatusUtils.insertOrUpdateOnlineStatusForUser(context,
              userOnlineStatus);

          if (contactData != null) {
            // Only another user's change from OFFLINE to ONLINE shows the dropdown. For example,
            // bob going from OFFLINE to ONLINE posts it, while ONLINE to ONLINE or the user's own
            // status does not.
            if (!contactData.getUsername().equals(CarmenApp.loadUsername())) {
              if (userOnlineStatus.getOnlineStatus() == MqttProto.LiveRingerStatusProto.StatusType.ONLINE) {
                if (tmpStatus.getOnlineStatus() == MqttProto.LiveRingerStatusProto.StatusType.OFFLINE) {
                  CarmenAppEvent event = new CarmenAppEvent(LREventType.SHOW_FRIEND_ONLINE_DROPDOWN, contactData);
                  EventBus.getDefault().post(event);
                }
              }
            }
          }
        }
      }
    } else if (topic.contains("group")) {
      Log.d(TAG, "MqttConfig.MQTT_GROUPS_TOPIC_HEAD: " + message);

      if (topic.contains("start")) {
        // A group moment start is stored locally as LIVE with its share data. It becomes an
        // invitation only when someone else is the host and the group exists locally.
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_MOMENT_START: " + message);

        MqttProto.PublishMomentToGroupProto publishMomentToGroup =
            MqttProto.PublishMomentToGroupProto.parseFrom(message.getPayload());

        // Messages without a group id or session id are ignored.
        if (publishMomentToGroup.hasGroupId() && publishMomentToGroup.hasSessionId()) {
          MomentData momentData = new MomentData();
          momentData.setSessionId(publishMomentToGroup.getSessionId());
          momentData.setHostUsername(publishMomentToGroup.getHostUsername());
          momentData.setTimeStamp(publishMomentToGroup.getTimestamp());
          momentData.setMomentTag(publishMomentToGroup.getMomentTag());
          momentData.setMomentPicUrl(publishMomentToGroup.getMipic());
          momentData.setMomentStatus(MomentStatus.LIVE);
          momentData.setHeartsCountInt(publishMomentToGroup.getHeartsCount());
          momentData.setTotalViewerCountInt(publishMomentToGroup.getTotalViewerCount());

          ShareData shareData = new ShareData();
          shareData.setSessionId(publishMomentToGroup.getSessionId());
          shareData.setTypeOfInvitation(1);
          shareData.setObjectId(publishMomentToGroup.getGroupId());
          shareData.setName(publishMomentToGroup.getGroupName());
          shareData.setForwardingUsername(publishMomentToGroup.getForwardingUsername());
          shareData.setTimeStamp(publishMomentToGroup.getTimestamp());

          // Earlier share records for the session are loaded and the new one appended, so
          // upsertMoment keeps every route by which the moment was shared.
          ArrayList<ShareData> shareDataList = LRProviderMomentUtils.getListShareBySessionId(context,
              shareData.getSessionId());

          shareDataList.add(shareData);

          momentData.setShareDataArrayList(shareDataList);

          // The host check ignores case, so "Ann" and "ann" both count as the current user.
          if (momentData.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            momentData.setMomentRole(MomentRole.HOST);
          } else {
            momentData.setMomentRole(MomentRole.PARTICIPANT);
          }

          LRProviderMomentUtils.upsertMoment(context, momentData);

          if (!publishMomentToGroup.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            if (LRProviderGroupUtils.getGroupById(context, publishMomentToGroup.getGroupId()) != null) {
              MomentInvitationInfo momentInvitationInfo =
                  getMomentInvitationInfoPublishedToGroup(publishMomentToGroup);
              stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
            }
          }
        }
      } else if (topic.contains("stop")) {
        // A group moment stop hangs up the current session if it is the same moment, then marks
        // the moment ended with its final hearts and viewer counts, and flags its notification as
        // ended.
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_MOMENT_STOP: " + message);

        MqttProto.PublishMomentToGroupProto publishMomentToGroup =
            MqttProto.PublishMomentToGroupProto.parseFrom(message.getPayload());

        if (publishMomentToGroup.hasGroupId() && publishMomentToGroup.hasSessionId()) {

          // Hangs up only when a connected session carries this exact session id. Other moments
          // are just marked ended.
          if (mSession != null) {
            if (mSession.isSessionConnected()) {
              if (publishMomentToGroup.getSessionId().equals(mSession.getSessionId())) {
                onMomentHangup(mSession.getSessionId());
              }
            }
          }

          LRProviderMomentUtils.upsertMomentStatus(context, publishMomentToGroup.getSessionId(),
              MomentStatus.ENDED.ordinal());

          LRProviderMomentUtils.updateMomentHeartsAndViewers(context, publishMomentToGroup.getSessionId(),
              publishMomentToGroup.getHeartsCount(), publishMomentToGroup.getTotalViewerCount());

          momentInvitationNotificationManager.markMomentAsEnded(publishMomentToGroup.getSessionId());
        }
      } else if (topic.contains("add")) {
        // Builds the group the user was added to from the payload, saves it, subscribes to its
        // wildcard topic and refreshes the contacts screen.
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_ADD: " + message);
        Log.d(TAG, "I got invited to a group from MQTT!" + message);

        MqttProto.GroupAddedProto proto = MqttProto.GroupAddedProto.parseFrom(message.getPayload());

        LRGroupData groupData = new LRGroupData();
        groupData.setName(proto.getGroup().getGroupName());
        groupData.setDescription(proto.getGroup().getDescription());
        groupData.setId(proto.getGroup().getGroupId());
        groupData.setOwnerUsername(proto.getGroup().getOwner());

        ArrayList<LRGroupMember> groupMemberList = new ArrayList<LRGroupMember>();
        for (MqttProto.Member member : proto.getGroup().getMembersList()) {

          Boolean admin = false;
          // ADMIN maps to true and MEMBER to false. Any other value keeps the false it started
          // with.
          if (member.getIsAdmin() == MqttProto.Member.MemberType.ADMIN) {
            admin = true;
          } else if (member.getIsAdmin() == MqttProto.Member.MemberType.MEMBER) {
            admin = false;
          }

          LRGroupMember lrGroupMember = new LRGroupMember();
          lrGroupMember.setAdmin(admin);
          lrGroupMember.setUsername(member.getUsername());
          lrGroupMember.setGroupId(groupData.getId());

          groupMemberList.add(lrGroupMember);
        }
        groupData.setMembersList(groupMemberList);

        LRProviderGroupUtils.saveOrUpdateGroup(context, groupData);

        subscribeToArrayGroupTopics(new ArrayList<LRGroupData>(Arrays.asList(groupData)));

        EventBus.getDefault().post(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
      } else if (topic.contains("delete")) {
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_DELETE: " + message);
        Log.d(TAG, "owner deleted the group" + message);

        // When the owner deletes a group, removeFromGroup unsubscribes its topic, deletes it
        // locally and refreshes the list.
        MqttProto.GroupDeletedProto proto = MqttProto.GroupDeletedProto.parseFrom(message.getPayload());
        removeFromGroup(proto.getGroupId());
      } else if (topic.contains("leave")) {
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_LEAVE: " + message);
        Log.d(TAG, "somebody left a group" + message);

        // If the user leaving is the current user, the group is deleted locally. Otherwise that
        // member is dropped from the stored group and the group saved; for an unknown group
        // nothing happens.
        MqttProto.LeaveGroupProto proto = MqttProto.LeaveGroupProto.parseFrom(message.getPayload());
        LRGroupData groupData =
            LRProviderGroupUtils.getGroupById(CarmenApp.getContext(), proto.getGroupId());

        if (proto.getUserLeaving().equals(CarmenApp.loadUsername())) {
          LRProviderGroupUtils.deleteGroup(CarmenApp.getContext(), proto.getGroupId());

          EventBus.getDefault().post(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
        } else if (groupData != null) {

          LRGroupMember groupMember = new LRGroupMember();
          groupMember.setUsername(proto.getUserLeaving());
          groupMember.setGroupId(proto.getGroupId());

          // contains and indexOf compare through LRGroupMember.equals against a member built from
          // just the username and group id.
          if (groupData.getGroupsMembersList().contains(groupMember)) {
            int indexMemberToRemove = groupData.getGroupsMembersList().indexOf(groupMember);
            groupData.getGroupsMembersList().remove(indexMemberToRemove);
          }

          LRProviderGroupUtils.saveOrUpdateGroup(CarmenApp.getContext(), groupData);
        }
      } else if (topic.contains("edit")) {
        Log.d(TAG, "MqttConfig.MQTT_GROUPS_SUBTOPIC_EDIT: " + message);
        Log.d(TAG, "a group has been edited and I got message from MQTT!" + message);

        // Rebuilds the edited group from the payload and replaces the stored copy.
        MqttProto.GroupEditedProto proto = MqttProto.GroupEditedProto.parseFrom(message.getPayload());

        LRGroupData groupData = new LRGroupData();
        groupData.setName(proto.getGroup().getGroupName());
        groupData.setDescription(proto.getGroup().getDescription());
        groupData.setId(proto.getGroup().getGroupId());
        groupData.setOwnerUsername(proto.getGroup().getOwner());

        //delete image locally and download again
        if(!proto.getEditorUsername().equals(CarmenApp.loadUsername())) {
          // The cached image file is named from the group id, for example "LR_Group-g7.jpg" for id
          // g7, inside the app's files directory.
          String fileName = "LR_Group-" + groupData.getId() + ".jpg";
          File imageFile = new File(context.getFilesDir(), fileName);
          if (imageFile.exists()) {
            imageFile.delete();
          }
        }
        ArrayList<LRGroupMember> groupMemberList = new ArrayList<LRGroupMember>();
        // Set once the current user appears in the new member list. If the user is missing, the
        // edit is handled as a removal from the group.
        boolean foundLiveRingerInGroup = false;

        for (MqttProto.Member member : proto.getGroup().getMembersList()) {

          if (!foundLiveRingerInGroup) {
            if (member.getUsername().equals(CarmenApp.loadUsername())) {
              foundLiveRingerInGroup = true;
            }
          }

          Boolean admin = false;
          if (member.getIsAdmin() == MqttProto.Member.MemberType.ADMIN) {
            admin = true;
          } else if (member.getIsAdmin() == MqttProto.Member.MemberType.MEMBER) {
            admin = false;
          }

          LRGroupMember lrGroupMember = new LRGroupMember();
          lrGroupMember.setAdmin(admin);
          lrGroupMember.setUsername(member.getUsername());
          lrGroupMember.setGroupId(proto.getGroup().getGroupId());

          groupMemberList.add(lrGroupMember);
        }

        // Not being in the edited list unsubscribes and deletes the group locally, instead of
        // saving it.
        if(!foundLiveRingerInGroup) {
          removeFromGroup(groupData.getId());
        } else {
          groupData.setMembersList(groupMemberList);
          LRProviderGroupUtils.saveOrUpdateGroup(context, groupData);

          EventBus.getDefault().post(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
        }
      }
    } else if (topic.contains("channel")
        && topic.contains("publish/start")) {
      // A channel moment start is stored as LIVE with a channel share record, and the live-moment
      // count of each listed channel is raised by 1. It becomes an invitation only for a followed
      // channel whose host is someone else.
      Log.d(TAG, "MqttConfig.MQTT_CHANNEL_TOPIC_BODY + MqttConfig.MQTT_CHANNEL_MOMENT_PUBLISH_START_TOPIC_BODY: "
          + message);

      MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

      if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {
        MomentData momentData = new MomentData();
        momentData.setSessionId(publishMomentToChannelProto.getSessionId());
        momentData.setChannelIdList(publishMomentToChannelProto.getChannelIdsList());
        momentData.setHostUsername(publishMomentToChannelProto.getHostUsername());
        momentData.setTimeStamp(publishMomentToChannelProto.getTimestamp());
        momentData.setChannelName(publishMomentToChannelProto.getChannelName());
        momentData.setMomentTag(publishMomentToChannelProto.getMomentTag());
        momentData.setMomentPicUrl(publishMomentToChannelProto.getMipic());
        momentData.setMomentStatus(MomentStatus.LIVE);
        momentData.setHeartsCountInt(publishMomentToChannelProto.getHeartsCount());
        momentData.setTotalViewerCountInt(publishMomentToChannelProto.getTotalViewerCount());

        ShareData shareData = new ShareData();
        shareData.setSessionId(publishMomentToChannelProto.getSessionId());
        shareData.setTypeOfInvitation(2);
        shareData.setObjectId(publishMomentToChannelProto.getChannelId());
        shareData.setName(publishMomentToChannelProto.getChannelName());
        shareData.setForwardingUsername(publishMomentToChannelProto.getForwardingUsername());
        shareData.setTimeStamp(publishMomentToChannelProto.getTimestamp());

        ArrayList<ShareData> shareDataList = LRProviderMomentUtils.getListShareBySessionId(context,
            shareData.getSessionId());

        shareDataList.add(shareData);

        momentData.setShareDataArrayList(shareDataList);

        if (momentData.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
          momentData.setMomentRole(MomentRole.HOST);
        } else {
          momentData.setMomentRole(MomentRole.PARTICIPANT);
        }

        LRProviderMomentUtils.upsertMoment(context, momentData);

        for (String channelId : publishMomentToChannelProto.getChannelIdsList()) {
          // Increments by 1 per listed channel. For example, a moment shared on channels a and b
          // raises both counts by one.
          LRProviderChannelUtils.updateLiveMomentCountOfChannel(context, channelId, 1);
        }

        if (!publishMomentToChannelProto.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
          LRChannelData channelData =
              LRProviderChannelUtils.getChannelById(context, publishMomentToChannelProto.getChannelId());
          if (channelData != null) {
            if (channelData.isFollowing()) {
              MomentInvitationInfo momentInvitationInfo = getMomentInvitationInfoPublishedToChannel(
                  publishMomentToChannelProto);
              stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
            }
          }
        }
      }
    } else if (topic.contains("channel")
        && topic.contains("publish/stop")) {
      // Hangs up a matching connected session, then records the channel moment as ended with its
      // final counts and marks its notification ended.
      Log.d(TAG, "MqttConfig.MQTT_CHANNEL_TOPIC_BODY + MqttConfig.MQTT_CHANNEL_MOMENT_PUBLISH_STOP_TOPIC_BODY: "
          + message);

      MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

      if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {

        if (mSession != null) {
          if (mSession.isSessionConnected()) {
            if (publishMomentToChannelProto.getSessionId().equals(mSession.getSessionId())) {
              onMomentHangup(mSession.getSessionId());
            }
          }
        }

        LRProviderMomentUtils.upsertMomentStatus(context, publishMomentToChannelProto.getSessionId(),
            MomentStatus.ENDED.ordinal());

        LRProviderMomentUtils.updateMomentHeartsAndViewers(context, publishMomentToChannelProto.getSessionId(),
            publishMomentToChannelProto.getHeartsCount(), publishMomentToChannelProto.getTotalViewerCount());

        momentInvitationNotificationManager.markMomentAsEnded(publishMomentToChannelProto.getSessionId());
      }
    } else if (topic.contains("school")) {
      // School-start handling. The invitation is built before the checks and is sent only for a
      // followed channel and a host other than the user. The moment is stored and channel counts
      // raised whatever the follow state, and a game-of-the-day channel also notifies the moments
      // screen.
      if (topic.contains("publish/start")) {

        Log.d(TAG, "MqttConfig.MQTT_SCHOOL_TOPIC_BODY + MqttConfig.MQTT_SCHOOL_MOMENT_PUBLISH_START_TOPIC_BODY: "
            + message);

        MqttProto.PublishMomentToChannelProto proto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

        if (proto.hasChannelId() && proto.hasSessionId()) {

          // May be null when the channel is not stored locally. The game-of-the-day check and the
          // invitation both require it.
          LRChannelData channelData = LRProviderChannelUtils.getChannelById(context, proto.getChannelId());
          MomentInvitationInfo momentInvitationInfo = getMomentInvitationInfoPublishedToChannel(proto);

          MomentData momentData = new MomentData();
          momentData.setSessionId(proto.getSessionId());
          momentData.setChannelIdList(proto.getChannelIdsList());
          momentData.setHostUsername(proto.getHostUsername());
          momentData.setTimeStamp(proto.getTimestamp());
          momentData.setChannelName(proto.getChannelName());
          momentData.setMomentTag(proto.getMomentTag());
          momentData.setMomentPicUrl(proto.getMipic());
          momentData.setMomentStatus(MomentStatus.LIVE);
          momentData.setHeartsCountInt(proto.getHeartsCount());
          momentData.setTotalViewerCountInt(proto.getTotalViewerCount());

          ShareData shareData = new ShareData();
          shareData.setSessionId(proto.getSessionId());
          shareData.setTypeOfInvitation(2);
          shareData.setObjectId(proto.getChannelId());
          shareData.setName(proto.getChannelName());
          shareData.setForwardingUsername(proto.getForwardingUsername());
          shareData.setTimeStamp(proto.getTimestamp());

          ArrayList<ShareData> shareDataList =
              LRProviderMomentUtils.getListShareBySessionId(context, shareData.getSessionId());

          shareDataList.add(shareData);

          momentData.setShareDataArrayList(shareDataList);

          if (momentData.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            momentData.setMomentRole(MomentRole.HOST);
          } else {
            momentData.setMomentRole(MomentRole.PARTICIPANT);
          }

          LRProviderMomentUtils.upsertMoment(context, momentData);
          for (String channelId : proto.getChannelIdsList()) {
            LRProviderChannelUtils.updateLiveMomentCountOfChannel(context, channelId, 1);
          }

          if (channelData != null
              && LRProviderChannelUtils.isChannelGameOfTheDay(getCurrentActivity(), channelData.getId())) {
            MomentsFragmentEvent event = new MomentsFragmentEvent(LREventType.GAME_OF_DAY_LIVE, momentData);
            EventBus.getDefault().post(event);
          }

          if (!proto.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            if (channelData != null) {
              if (channelData.isFollowing()) {
                stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
              }
            }
          }
        }
      } else if (topic.contains("publish/stop")) {
        // The game-of-the-day end event is posted before the id checks, so it can fire even when
        // the moment itself is not processed.
        Log.d(TAG, "MqttConfig.MQTT_SCHOOL_MOMENT_PUBLISH_STOP_TOPIC_BODY: " + message);

        MqttProto.PublishMomentToChannelProto proto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());
        LRChannelData channelData = LRProviderChannelUtils.getChannelById(context, proto.getChannelId());
        if (channelData != null
            && LRProviderChannelUtils.isChannelGameOfTheDay(getCurrentActivity(), channelData.getId())) {
          MomentsFragmentEvent event = new MomentsFragmentEvent(LREventType.GAME_OF_DAY_END, null);
          EventBus.getDefault().post(event);
        }
        if (proto.hasChannelId() && proto.hasSessionId()) {
          if (mSession != null) {
            if (mSession.isSessionConnected()) {
              if (proto.getSessionId().equals(mSession.getSessionId())) {
                onMomentHangup(mSession.getSessionId());
              }
            }
          }

          LRProviderMomentUtils.upsertMomentStatus(context, proto.getSessionId(), MomentStatus.ENDED.ordinal());
          LRProviderMomentUtils.updateMomentHeartsAndViewers(context, proto.getSessionId(), proto
              .getHeartsCount(),
              proto.getTotalViewerCount());

          momentInvitationNotificationManager.markMomentAsEnded(proto.getSessionId());
        }
      } else if (topic.contains("state")) {
        // State messages for a school channel. A BUSY status older than 3,600,000 ms (one hour) by
        // the local clock starts a KillGhostMomentJob for the channel; anything else is broadcast
        // and saved. For example, BUSY stamped at 09:00 and read at 10:05 starts the job, while
        // read at 09:30 it is saved.
        Log.d(TAG, "MqttConfig.MQTT_BUSY_CHANNELS_STATE: " + message);

        Log.d(TAG, "school channel state");
        MqttProto.ChannelStatusProto proto = MqttProto.ChannelStatusProto.parseFrom(message.getPayload());

        if (proto.getStatus() == MqttProto.ChannelStatusProto.StatusType.BUSY
            && proto.getTimestamp() + 3600000L < System.currentTimeMillis()) {
          KillGhostMomentJob killGhostMomentJob = new KillGhostMomentJob(proto.getChannelId());
          CarmenApp.getInstance().getJobManager().addJobInBackground(killGhostMomentJob);
        } else {
          EventBus.getDefault().post(new InviteFragmentEvent(LREventType.CHANNEL_STATUS_CHANGE, proto));
          // Both the channel status table and the school-channel live status receive the same
          // status number and session id.
          LRProviderChannelUtils.saveChannelStatusAndSessionId(context, proto.getChannelId(), proto.getStatus().getNumber(), proto.getSessionId());
          LRProviderChannelUtils.updateSchoolChannelLiveStatusAndSessionId(context, proto.getChannelId(), proto.getStatus().getNumber(), proto.getSessionId());
        }
      }
    } else if (topic.contains("grade")) {
      // A grade moment start is stored and counted like a channel start, but the share record uses
      // the saved school's grade id and school name. An invitation is sent for every host other
      // than the user, with no follow check.
      if (topic.contains("publish/start")) {
        Log.d(TAG, "MqttConfig.MQTT_GRADE_TOPIC_BODY + MqttConfig.MQTT_GRADE_MOMENT_PUBLISH_START_TOPIC_BODY: "
            + message);

        MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

        if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {

          MomentData momentData = new MomentData();
          momentData.setSessionId(publishMomentToChannelProto.getSessionId());
          momentData.setChannelIdList(publishMomentToChannelProto.getChannelIdsList());
          momentData.setHostUsername(publishMomentToChannelProto.getHostUsername());
          momentData.setTimeStamp(publishMomentToChannelProto.getTimestamp());
          momentData.setChannelName(publishMomentToChannelProto.getChannelName());
          momentData.setMomentTag(publishMomentToChannelProto.getMomentTag());
          momentData.setMomentPicUrl(publishMomentToChannelProto.getMipic());
          momentData.setMomentStatus(MomentStatus.LIVE);
          momentData.setHeartsCountInt(publishMomentToChannelProto.getHeartsCount());
          momentData.setTotalViewerCountInt(publishMomentToChannelProto.getTotalViewerCount());

          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          Gson gson = new Gson();
          String json = preferences.getString("ownSchool", "");
          // Expects "ownSchool" to hold the user's school, because its grade id and name are read
          // without a null check.
          SchoolData schoolData = gson.fromJson(json, SchoolData.class);

          ShareData shareData = new ShareData();
          shareData.setSessionId(publishMomentToChannelProto.getSessionId());
          shareData.setTypeOfInvitation(3);
          shareData.setObjectId(schoolData.getGradeId());
          shareData.setName(schoolData.getSchoolName());
          shareData.setForwardingUsername(publishMomentToChannelProto.getForwardingUsername());
          shareData.setTimeStamp(publishMomentToChannelProto.getTimestamp());

          ArrayList<ShareData> shareDataList = LRProviderMomentUtils.getListShareBySessionId(context,
              shareData.getSessionId());

          shareDataList.add(shareData);

          momentData.setShareDataArrayList(shareDataList);

          if (momentData.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            momentData.setMomentRole(MomentRole.HOST);
          } else {
            momentData.setMomentRole(MomentRole.PARTICIPANT);
          }

          LRProviderMomentUtils.upsertMoment(context, momentData);

          for (String channelId : publishMomentToChannelProto.getChannelIdsList()) {
            LRProviderChannelUtils.updateLiveMomentCountOfChannel(context, channelId, 1);
          }

          if (!publishMomentToChannelProto.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            MomentInvitationInfo momentInvitationInfo = getMomentInvitationInfoPublishedToGrade(
                publishMomentToChannelProto, schoolData);
            stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
          }
        }
      } else if (topic.contains("publish/stop")) {
        // Grade stop mirrors the channel stop: hang up a matching connected session, mark the
        // moment ended with final counts, mark the notification ended.
        Log.d(TAG, "MqttConfig.MQTT_GRADE_MOMENT_PUBLISH_STOP_TOPIC_BODY: " + message);

        MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

        if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {

          if (mSession != null) {
            if (mSession.isSessionConnected()) {
              if (publishMomentToChannelProto.getSessionId().equals(mSession.getSessionId())) {
                onMomentHangup(mSession.getSessionId());
              }
            }
          }

          LRProviderMomentUtils.upsertMomentStatus(context, publishMomentToChannelProto.getSessionId(),
              MomentStatus.ENDED.ordinal());

          LRProviderMomentUtils.updateMomentHeartsAndViewers(context,
              publishMomentToChannelProto.getSessionId(),
              publishMomentToChannelProto.getHeartsCount(),
              publishMomentToChannelProto.getTotalViewerCount());

          momentInvitationNotificationManager.markMomentAsEnded(publishMomentToChannelProto.getSessionId());
        }
      }
    } else if (topic.contains("class")) {
      // A class moment start mirrors the grade branch, using the saved school's class id for the
      // share record and the class name for the invitation.
      if (topic.contains("publish/start")) {
        Log.d(TAG, "MqttConfig.MQTT_CLASS_TOPIC_BODY + MqttConfig.MQTT_CLASS_MOMENT_PUBLISH_START_TOPIC_BODY: "
            + message);

        MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

        if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {

          MomentData momentData = new MomentData();
          momentData.setSessionId(publishMomentToChannelProto.getSessionId());
          momentData.setChannelIdList(publishMomentToChannelProto.getChannelIdsList());
          momentData.setHostUsername(publishMomentToChannelProto.getHostUsername());
          momentData.setTimeStamp(publishMomentToChannelProto.getTimestamp());
          momentData.setChannelName(publishMomentToChannelProto.getChannelName());
          momentData.setMomentTag(publishMomentToChannelProto.getMomentTag());
          momentData.setMomentPicUrl(publishMomentToChannelProto.getMipic());
          momentData.setMomentStatus(MomentStatus.LIVE);
          momentData.setHeartsCountInt(publishMomentToChannelProto.getHeartsCount());
          momentData.setTotalViewerCountInt(publishMomentToChannelProto.getTotalViewerCount());

          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          Gson gson = new Gson();
          String json = preferences.getString("ownSchool", "");
          SchoolData schoolData = gson.fromJson(json, SchoolData.class);

          ShareData shareData = new ShareData();
          shareData.setSessionId(publishMomentToChannelProto.getSessionId());
          shareData.setTypeOfInvitation(4);
          shareData.setObjectId(schoolData.getClassId());
          shareData.setName(schoolData.getSchoolName());
          shareData.setForwardingUsername(publishMomentToChannelProto.getForwardingUsername());
          shareData.setTimeStamp(publishMomentToChannelProto.getTimestamp());

          ArrayList<ShareData> shareDataList = LRProviderMomentUtils.getListShareBySessionId(context,
              shareData.getSessionId());

          shareDataList.add(shareData);

          momentData.setShareDataArrayList(shareDataList);

          if (momentData.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            momentData.setMomentRole(MomentRole.HOST);
          } else {
            momentData.setMomentRole(MomentRole.PARTICIPANT);
          }

          LRProviderMomentUtils.upsertMoment(context, momentData);

          for (String channelId : publishMomentToChannelProto.getChannelIdsList()) {
            LRProviderChannelUtils.updateLiveMomentCountOfChannel(context, channelId, 1);
          }

          if (!publishMomentToChannelProto.getHostUsername().equalsIgnoreCase(CarmenApp.loadUsername())) {
            MomentInvitationInfo momentInvitationInfo = getMomentInvitationInfoPublishedToClass(
                publishMomentToChannelProto, schoolData);
            stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
          }
        }
      } else if (topic.contains("publish/stop")) {
        // Class stop follows the same end-of-moment steps as the other stop branches.
        Log.d(TAG, "MqttConfig.MQTT_CLASS_MOMENT_PUBLISH_STOP_TOPIC_BODY: " + message);

        MqttProto.PublishMomentToChannelProto publishMomentToChannelProto = MqttProto.PublishMomentToChannelProto.parseFrom(message.getPayload());

        if (publishMomentToChannelProto.hasChannelId() && publishMomentToChannelProto.hasSessionId()) {

          if (mSession != null) {
            if (mSession.isSessionConnected()) {
              if (publishMomentToChannelProto.getSessionId().equals(mSession.getSessionId())) {
                onMomentHangup(mSession.getSessionId());
              }
            }
          }

          LRProviderMomentUtils.upsertMomentStatus(context, publishMomentToChannelProto.getSessionId(),
              MomentStatus.ENDED.ordinal());

          LRProviderMomentUtils.updateMomentHeartsAndViewers(context,
              publishMomentToChannelProto.getSessionId(),
              publishMomentToChannelProto.getHeartsCount(),
              publishMomentToChannelProto.getTotalViewerCount());

          momentInvitationNotificationManager.markMomentAsEnded(publishMomentToChannelProto.getSessionId());
        }
      }
    } else if (topic.contains("friendrequestdeleted")) {
      // The sender withdrew or rejected a friend request. The stored request from that user is
      // deleted and the retained message on this topic is cleared.
      Log.d(TAG, "MqttConfig.MQTT_FRIEND_REJECTED_TOPIC_BODY: " + message);

      Log.d(TAG, "friend request rejected " + topic);

      MqttProto.FriendRequestProto proto = MqttProto.FriendRequestProto.parseFrom(message.getPayload());

      if (proto.hasFromUsername()) {
        String fromUsername = proto.getFromUsername();
        String fromFacebookId = proto.getFromFacebookId();

        Log.d(TAG, "fromusername = " + fromUsername);
        Log.d(TAG, "fromfacebook id = " + fromFacebookId);


        LRProviderFriendRequestUtils.deleteFriendRequest(context, fromUsername);

        MqttActionListener mqttActionListener = new MqttActionListener(MqttAction.PUBLISH);

        mqttConnectionClient.clearRetainedMessage(topic, mqttActionListener);
      }
    } else if (topic.contains("friendrequest")) {

      // Stores an incoming request as pending and received. The retained message is cleared only
      // when the save succeeded, while the pending flag and the badge event are set either way.
      Log.d(TAG, "MqttConfig.MQTT_FRIEND_REQUEST_TOPIC_BODY: " + message);

      MqttProto.FriendRequestProto proto = MqttProto.FriendRequestProto.parseFrom(message.getPayload());
      if (proto.hasFromUsername()) {

        String fromUsername = proto.getFromUsername();
        String fromFacebookId = proto.getFromFacebookId();

        Log.d(TAG, "fromusername = " + fromUsername);
        Log.d(TAG, "fromfacebook id = " + fromFacebookId);

        boolean status = LRProviderFriendRequestUtils.saveOrUpdateLRFriendRequest(context, fromUsername, fromFacebookId, "pending", "received");

        if(status) {
          MqttActionListener mqttActionListener = new MqttActionListener(MqttAction.PUBLISH);

          mqttConnectionClient.clearRetainedMessage(topic, mqttActionListener);
        }
        CarmenApp.setFriendRequestPendingFlag(true);
        EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_FRIEND_REQ_COUNT_BADGE, null));
      }
    } else if (topic.contains("friendconfirm")) {
      // A confirmed friend is saved as an ONLINE contact with a single-space phone number. On
      // success, the request is removed, the retained message cleared and presence topics
      // resubscribed. A sticky contacts sync is posted whether or not the save worked.
      Log.d(TAG, "MqttConfig.MQTT_FRIEND_CONFIRM_TOPIC_BODY: " + message);

      Log.d(TAG, "friend confirm " + topic);

      MqttProto.FriendRequestProto proto = MqttProto.FriendRequestProto.parseFrom(message.getPayload());

      if (proto.hasFromUsername()) {
        String fromUsername = proto.getFromUsername();
        String fromFacebookId = proto.getFromFacebookId();

        Log.d(TAG, "fromusername = " + fromUsername);
        Log.d(TAG, "fromfacebook id = " + fromFacebookId);

        ContactData contactData = new ContactData();
        contactData.setUsername(fromUsername);
        contactData.setFacebookId(fromFacebookId);
        contactData.setPhoneNumber(" ");
        contactData.setStatus(ContactAvailability.ONLINE);

        boolean status = LRProviderUtils.saveContact(context, contactData);

        if (!status) {
          Log.d(TAG, "New friend contact save failed");
        } else {
          LRProviderFriendRequestUtils.deleteFriendRequest(context, fromUsername);

          MqttActionListener mqttActionListener = new MqttActionListener(MqttAction.PUBLISH);
          mqttConnectionClient.clearRetainedMessage(topic, mqttActionListener);

          // Goes back through onEventMainThread, which subscribes presence topics for the stored
          // online contacts, now including the new friend.
          EventBus.getDefault()
              .post(new StateManagerEvent(LREventType.MQTT_LIVERINGERS_STATUS_SUBSCRIBE, null));
        }

        EventBus.getDefault().postSticky(new StartScreenActivityEvent(LREventType.SYNC_CONTACTS, null));
      }
    } else if (topic.contains("/mi/")) {
      // A personal moment invitation or hangup carried by a MomentProto.
      Log.d(TAG, "MqttConfig.MQTT_MI_TOPIC_BODY: " + message);

      Log.d(TAG, "moment invitation " + topic);

      // The second path segment names the user the topic belongs to. For example, "x/alice/mi/"
      // splits into x, alice, mi, giving "alice".
      String[] splittedString = topic.split("/");
      String topicUsername = splittedString[1];

      MqttProto.MomentProto momentProto = MqttProto.MomentProto.parseFrom(message.getPayload());

      // Messages without a username or an event are ignored.
      if (momentProto.hasUsername() && momentProto.hasEvent()) {
        switch (momentProto.getEvent()) {

          case START:
            Log.d(TAG, "start signal");

            // A start is accepted only when the topic's user matches the payload's host (ignoring
            // case), the timestamp is positive, and the tag and session id are present.
            if (topicUsername.equalsIgnoreCase(momentProto.getUsername()) && momentProto.hasTimestamp()
                && momentProto.getTimestamp() > 0 && momentProto.hasMtag() && momentProto.hasSessionId()) {
              Log.d(TAG, "current moment");

              String imageUrl;
              // A missing or empty picture id becomes an empty URL; otherwise it is expanded with
              // CarmenApp.getImageUrl.
              if (momentProto.hasMipic()) {
                imageUrl = momentProto.getMipic();
              } else {
                imageUrl = null;
              }
              if (imageUrl != null && !imageUrl.isEmpty()) {
                imageUrl = CarmenApp.getImageUrl(momentProto.getMipic());
              } else {
                imageUrl = "";
              }
              MomentInvitationInfo momentInvitationInfo = getMomentInvitation(momentProto);
              momentInvitationInfo.setMomentPicUrl(imageUrl);
              Log.d(TAG, "#########fowarding username moment" + momentProto.getForwardingUsername());
              Log.d(TAG, "######## moment invitation type" + momentProto.getInvitationType());


              if(momentProto.hasForwardingUsername()) {
                momentInvitationInfo.setForwardingUsername(momentProto.getForwardingUsername());
              }
              // GOINGLIVE and PERSONAL map across; any other value leaves the invitation's default
              // type.
              if (momentProto.hasInvitationType()) {
                if (momentProto.getInvitationType() == MqttProto.MomentProto.InvitationType.GOINGLIVE) {
                  momentInvitationInfo.setInvitationType(MomentInvitationInfo.InvitationType.GOINGLIVE);
                } else if(momentProto.getInvitationType() == MqttProto.MomentProto.InvitationType.PERSONAL) {
                  momentInvitationInfo.setInvitationType(MomentInvitationInfo.InvitationType.PERSONAL);
                }
              }

              // The moment is stored locally as LIVE with the user as participant. The share
              // record names the user as both object and name.
              MomentData momentData = new MomentData();
              momentData.setSessionId(momentProto.getSessionId());
              momentData.setHostUsername(momentProto.getUsername());

              Log.d(TAG, "momentproto timstamp: " + momentProto.getTimestamp());
              momentData.setTimeStamp(momentProto.getTimestamp());
              momentData.setMomentTag(momentProto.getMtag());
              momentData.setMomentPicUrl(momentProto.getMipic());
              momentData.setMomentStatus(MomentStatus.LIVE);
              momentData.setMomentRole(MomentRole.PARTICIPANT);
              momentData.setHeartsCountInt(momentProto.getHeartsCount());
              momentData.setTotalViewerCountInt(momentProto.getTotalViewerCount());
              momentData.setVideosShareStatus(momentProto.getVideoShareStatus());

              ShareData shareData = new ShareData();
              shareData.setSessionId(momentProto.getSessionId());
              shareData.setTypeOfInvitation(0);
              shareData.setObjectId(CarmenApp.loadUsername());
              shareData.setName(CarmenApp.loadUsername());
              shareData.setForwardingUsername(momentProto.getForwardingUsername());
              shareData.setTimeStamp(momentProto.getTimestamp());

              ArrayList<ShareData> shareDataList = LRProviderMomentUtils.getListShareBySessionId(context,
                  shareData.getSessionId());

              shareDataList.add(shareData);

              momentData.setShareDataArrayList(shareDataList);

              LRProviderMomentUtils.upsertMoment(context, momentData);

              Log.d(TAG, "momentInvitationInfo: " + momentInvitationInfo);

              TalleVexTracker.getInstance().momentInviteReceived();

              // Sent after the moment is stored, so later screens find the record for this
              // session.
              stateMachine.event(ApplicationEvent.MomentInvitation.create(momentInvitationInfo));
            }

            break;
          case END:
            Log.d(TAG, "#### hangup signal");

            // Reset for any END message that has a username and an event, before the checks below
            // and whoever the host is.
            usernameToInvite = "";
            typeOfMoment = MomentActivity.TypeOfMoment.NORMAL;

            if (topicUsername.equalsIgnoreCase(momentProto.getUsername()) && momentProto.hasTimestamp()
                && momentProto.getTimestamp() > 0 && momentProto.hasSessionId()) {
              // Local clock minus the sender's stamp. For example, an END stamped 30 minutes ago
              // gives 1,800,000 ms, under the 86,400,000 ms limit, so it is processed.
              long timeDiff = System.currentTimeMillis() - momentProto.getTimestamp();
              Log.d(TAG, "local timestamp diff: " + timeDiff);

              // retained invitations older than one day are only cleared
              if (timeDiff < 86400000L) {
                // Hangs up only a connected session with this exact session id.
                if (mSession != null) {
                  if (mSession.isSessionConnected()) {
                    if (momentProto.getSessionId().equals(mSession.getSessionId())) {
                      onMomentHangup(mSession.getSessionId());
                    }
                  }
                }

                momentInvitationNotificationManager.markMomentAsEnded(momentProto.getSessionId());

                // Copies the repeated video id field into an ArrayList, the type
                // MomentData.setVideoIds takes.
                ArrayList<String> videoList = new ArrayList<>();
                Log.d(TAG, "###############Video Ids: " + momentProto.getVideosList());
                for (String string : momentProto.getVideosList()) {
                  Log.d(TAG, "###############Video Ids: " + string);
                  videoList.add(string);
                }

                // The stored moment is overwritten as ENDED, carrying its video ids and final
                // counts.
                MomentData momentData = new MomentData();
                momentData.setSessionId(momentProto.getSessionId());
                momentData.setHostUsername(momentProto.getUsername());

                Log.d(TAG, "momentproto timstamp: " + momentProto.getTimestamp());
                momentData.setTimeStamp(momentProto.getTimestamp());
                momentData.setMomentTag(momentProto.getMtag());
                momentData.setMomentPicUrl(momentProto.getMipic());
                momentData.setMomentStatus(MomentStatus.ENDED);
                momentData.setMomentRole(MomentRole.PARTICIPANT);
                momentData.setVideosShareStatus(momentProto.getVideoShareStatus());
                momentData.setVideoIds(videoList);
                momentData.setHeartsCountInt(momentProto.getHeartsCount());
                momentData.setTotalViewerCountInt(momentProto.getTotalViewerCount());

                LRProviderMomentUtils.upsertMoment(context, momentData);

                MqttActionListener mqttActionListener = new MqttActionListener(MqttAction.PUBLISH);

                // Clears the retained invitation on this topic once it is processed, so it is not
                // delivered again on the next subscribe.
                mqttConnectionClient.clearRetainedMomentInvitation(topic, mqttActionListener);
              } else {
                Log.d(TAG, "retained invitation expired.");

                MqttActionListener mqttActionListener = new MqttActionListener(MqttAction.PUBLISH);

                mqttConnectionClient.clearRetainedMomentInvitation(topic, mqttActionListener);
              }
            }
            break;
          default:
            break;
        }
      }
    } else if (topic.contains("requestJoinMoment")) {
      Log.d(TAG, "MqttConfig.MQTT_REQUEST_TO_JOIN_TOPIC_BODY: " + message);
      Log.d(TAG, "MQTT_REQUEST_TO_JOIN_TOPIC_BODY");

      // Join requests are shown only while a MomentActivity is in front. The payload is parsed
      // only in that case.
      if (getCurrentActivity() != null && getCurrentActivity() instanceof MomentActivity) {

        MomentActivity activity = (MomentActivity) getCurrentActivity();
        MqttProto.RequestToJoinProto proto = MqttProto.RequestToJoinProto.parseFrom(message.getPayload());
        activity.showMomentJoinRequest(proto.getUsername());
      }
    } else {
      Log.d(TAG, "other case: " + topic);
    }
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
    Log.d(TAG, "MQTT msg deliveryComplete");
  }

  /**
   * Builds a participant invitation from a personal MomentProto. The locally stored contact is
   * used when it has a phone number; otherwise a contact with empty phone and name is made. The
   * token starts empty and is filled later by requestMomentSessionToken.
   */
  private MomentInvitationInfo getMomentInvitation(MqttProto.MomentProto momentPayload) {

    ContactData contactData =

        LRProviderUtils.retrieveContactByUsername(context, momentPayload.getUsername());

    if (contactData == null || contactData.getPhoneNumber().isEmpty()) {
      contactData = new ContactData("", momentPayload.getUsername(), "");
    }

    Log.e(TAG, "getMomentInvitation received from host username = " + momentPayload.getUsername());

    contactData.setUsername(momentPayload.getUsername());

    MomentInvitationInfo invitationInfo = new MomentInvitationInfo(
        new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), momentPayload.getSessionId(), ""),
        contactData, momentPayload.getMtag(), momentPayload.getTimestamp(), momentPayload.getMipic(), null, null, 0, true);

    // 1 in the game field marks the invitation as a game. The requested flag is set from the same
    // kind of 1-or-other test on the next line.
    if(momentPayload.getIsAGame() == 1) {
      invitationInfo.setIsAGame(true);
    }
    invitationInfo.setRequested(momentPayload.getIsRequested() == 1);

    return invitationInfo;
  }

  /**
   * Builds an invitation for a channel moment. The id list comes from the payload, or from the
   * single channel id when the list is empty, and the names of locally known channels are joined
   * with commas. For example, ids a and b named Art and Band give "Art,Band"; ids not found
   * locally keep their id but add no name.
   */
  private MomentInvitationInfo getMomentInvitationInfoPublishedToChannel(MqttProto.PublishMomentToChannelProto proto) {

    ContactData contactData =
        LRProviderUtils.retrieveContactByUsername(context, proto.getHostUsername());

    if (contactData == null || contactData.getPhoneNumber().isEmpty()) {
      contactData = new ContactData("", proto.getHostUsername(), "");
    }

    Log.e(TAG, "getMomentInvitation received from host username = " + proto.getHostUsername());

    contactData.setUsername(proto.getHostUsername());

    ArrayList<String> channelNameList = new ArrayList<>();
    ArrayList<String> channelIdList = new ArrayList<>();
    channelIdList.addAll(proto.getChannelIdsList());
    if (channelIdList.isEmpty()) {
      channelIdList.add(proto.getChannelId());
    }

    for (String channelId : channelIdList) {
      LRChannelData lrChannelData = LRProviderChannelUtils.getChannelById(context, channelId);
      if (lrChannelData != null) {
        if (lrChannelData.getName() != null) {
          channelNameList.add(lrChannelData.getName());
        }
      }
    }

    MomentInvitationInfo invitationInfo = new MomentInvitationInfo(
        new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), proto.getSessionId(), ""), contactData,
        proto.getMomentTag(), proto.getTimestamp(), proto.getMipic(), channelIdList, TextUtils.join(",", channelNameList), 0, false);

    if(proto.getIsAGame() == 1) {
      invitationInfo.setIsAGame(true);
    }

    return invitationInfo;
  }

  /**
   * Builds an invitation for a group moment, passing the group id and name to the group-aware
   * constructor.
   */
  private MomentInvitationInfo getMomentInvitationInfoPublishedToGroup(MqttProto.PublishMomentToGroupProto proto) {

    ContactData contactData =

        LRProviderUtils.retrieveContactByUsername(context, proto.getHostUsername());

    if (contactData == null || contactData.getPhoneNumber().isEmpty()) {
      contactData = new ContactData("", proto.getHostUsername(), "");
    }

    Log.e(TAG, "getMomentInvitation received from host username = " + proto.getHostUsername());

    contactData.setUsername(proto.getHostUsername());

    String opentokApiKey = CarmenApp.loadOpentokApiKey();
    // Writes back the API key it just loaded, before the same key is loaded again for the session
    // info.
    CarmenApp.saveOpentokSessionInfo(opentokApiKey);

    MomentInvitationInfo invitationInfo = new MomentInvitationInfo(
        new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), proto.getSessionId(), ""), contactData,
        proto.getMomentTag(), proto.getTimestamp(), proto.getMipic(), null, null, proto.getGroupId(), proto.getGroupName(), 0, false);

    if(proto.getIsAGame() == 1) {
      invitationInfo.setIsAGame(true);
    }

    return invitationInfo;
  }

  /**
   * Builds an invitation for a grade moment. The channel list holds just the saved grade id, and
   * the grade name comes from the saved school.
   */
  private MomentInvitationInfo getMomentInvitationInfoPublishedToGrade(MqttProto.PublishMomentToChannelProto proto, SchoolData schoolData) {

    ContactData contactData =
        LRProviderUtils.retrieveContactByUsername(context, proto.getHostUsername());

    if (contactData == null || contactData.getPhoneNumber().isEmpty()) {
      contactData = new ContactData("", proto.getHostUsername(), "");
    }

    Log.e(TAG, "getMomentInvitation received from host username = " + proto.getHostUsername());

    contactData.setUsername(proto.getHostUsername());

    MomentInvitationInfo invitationInfo = new MomentInvitationInfo(
        new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), proto.getSessionId(), ""), contactData,
        proto.getMomentTag(), proto.getTimestamp(), proto.getMipic(), new ArrayList<String>( Collections.singletonList(schoolData.getGradeId())), schoolData.getGradeName(context),
        0,  false);

    if(proto.getIsAGame() == 1) {
      invitationInfo.setIsAGame(true);
    }

    return invitationInfo;
  }

  /**
   * Builds an invitation for a class moment, with the saved class id as the only channel and the
   * class name from the saved school.
   */
  private MomentInvitationInfo getMomentInvitationInfoPublishedToClass(MqttProto.PublishMomentToChannelProto proto, SchoolData schoolData) {

    ContactData contactData =

        LRProviderUtils.retrieveContactByUsername(context, proto.getHostUsername());

    if (contactData == null || contactData.getPhoneNumber().isEmpty()) {
      contactData = new ContactData("", proto.getHostUsername(), "");
    }

    Log.e(TAG, "getMomentInvitation received from host username = " + proto.getHostUsername());

    contactData.setUsername(proto.getHostUsername());

    String opentokApiKey = CarmenApp.loadOpentokApiKey();
    CarmenApp.saveOpentokSessionInfo(opentokApiKey);

    MomentInvitationInfo invitationInfo = new MomentInvitationInfo(
        new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), proto.getSessionId(), ""), contactData,
        proto.getMomentTag(), proto.getTimestamp(), proto.getMipic(), new ArrayList<String>( Collections.singletonList(schoolData.getClassId())), schoolData.getClassName(context),
        0,  false);

    if(proto.getIsAGame() == 1) {
      invitationInfo.setIsAGame(true);
    }

    return invitationInfo;
  }

  /**
   * Unsubscribes the group's wildcard topic, then deletes it locally and refreshes the contacts
   * screen.
   */
  private void removeFromGroup(String groupId) {
    unsubscribeToArrayGroupTopics(new ArrayList<String>(Arrays.asList(groupId)));

    LRProviderGroupUtils.deleteGroup(CarmenApp.getContext(),
        groupId);

    EventBus.getDefault().post(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
  }

  public void clearInvitedFriend() {
    // Setting it back to empty turns off the auto-join and switch-to-older-moment branches in
    // handleMomentInvitation.
    usernameToInvite = "";
  }

  /**
   * Starts hosting from the setup screen's choices. A null tag becomes empty, the moment type is
   * stored for the later START_MOMENT event, and the rest is passed to uploadImageAndSetupMoment.
   */
  public void prepareForMoment(MomentSetupInfo momentSetupInfo) {

    Log.d(TAG, "### prepareForMoment: " + momentSetupInfo);

    momentSetupInfo.getSelectedContacts();
    ArrayList<String> arrayList = new ArrayList<String>();

    String momentTag = momentSetupInfo.getMomentTag();
    if (momentTag == null || momentTag.isEmpty()) {
      momentTag = "";
    }
    typeOfMoment = momentSetupInfo.getTypeOfMoment();
    uploadImageAndSetupMoment(momentTag, momentSetupInfo.isFacebookPostSelected(),
        momentSetupInfo.isTwitterPostSelected(), momentSetupInfo.isPrivateInviteSelected(),
        momentSetupInfo.getUsernameToInvite(), typeOfMoment);
  }

  public void checkForSharedMoments() {

  }

  /**
   * Builds the status URL as serverUrl + restNamespace + "/svrstat"; for example, S and /N give
   * "S/N/svrstat". The check runs as a background job, and its result is not handled in this
   * method.
   */
  public void requestServerStatus() {
    String requestURL = config.serverUrl.toString() + config.restNamespace + "/svrstat";
    CarmenApp.getInstance().getJobManager().addJobInBackground(new CheckServerStatusJob(requestURL));
  }

  /**
   * Tags an MqttActionListener with the operation it reports on, which selects its success and
   * failure branches.
   */
  public enum MqttAction {
    CONNECT,
    DISCONNECT,
    SUBSCRIBE,
    UNSUBSCRIBE,
    PUBLISH
  }

  /**
   * An inner, non-static class so its callbacks can reach mqttConnectionClient, the state machine
   * and the subscribe helpers of the enclosing controller.
   */
  public class MqttActionListener implements IMqttActionListener {

    /**
     * Shadows the outer TAG, so this listener's logs carry its own class name.
     */
    private final String TAG = MqttActionListener.class.getSimpleName();

    private final MqttAction action;

    /* Construct an MqttActionListener for each action */

    public MqttActionListener(MqttAction action) {
      this.action = action;
    }

    /**
     * On CONNECT success with a pending connection, it clears the flag, subscribes, updates the
     * last will, refreshes the start screen and subscribes channel, group, presence and join
     * topics. It then runs the one-time online announcement if it is flagged.
     */
    @Override
    public void onSuccess(IMqttToken token) {
      switch (action) {
        case CONNECT:
          Log.d(TAG, "connect onSuccess");

          // Without a pending connection, a successful connect does nothing more, so the
          // subscriptions are redone only after connectionLost or another setter has set the flag.
          if (mqttConnectionClient.hasPendingConnection()){

            mqttConnectionClient.setHasPendingConnection(false);
            Log.d(TAG, "explicit subscribe");
            // The SUBSCRIBE listener records success through setHasSubscribed.
            mqttConnectionClient.subscribe(new MqttActionListener(MqttAction.SUBSCRIBE));
            mqttConnectionClient.updateLastwill(new MqttActionListener(MqttAction.PUBLISH));

            if (getCurrentActivity() != null && getCurrentActivity() instanceof StartScreenActivity) {
              StartScreenActivity startScreenActivity = (StartScreenActivity) getCurrentActivity();
              startScreenActivity.setReconnectViews();
            }
            subscribeToChannelTopics();
            subscribeToGroupTopics();
            subscribeToLiveringersStatusTopics();
            subscribeToRequestToJoinTopic();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sendOnlineStatus = preferences.getBoolean("sendOnlineStatus", false);
            // The flag is cleared before the jobs run, so a later reconnect does not repeat the
            // app-opened job, the online status, the stats or the moments sync.
            if (sendOnlineStatus) {
              preferences.edit().putBoolean("sendOnlineStatus", false).apply();
              AppOpenedJob job = new AppOpenedJob();
              CarmenApp.getInstance().getJobManager().addJobInBackground(job);
              // Goes through onEventMainThread, which sends ONLINE only while the client is
              // connected.
              EventBus.getDefault().post(new StateManagerEvent(LREventType.MQTT_SEND_ONLINE, null));
              Log.d("MQTT-test", "onSuccess -> shared preferences -> MQTT_SEND_ONLINE");
              CarmenApp.getInstance().getJobManager().addJobInBackground(new GetUserStatsJob(CarmenApp.loadUsername()));
              CarmenApp.getInstance().getJobManager().addJobInBackground(new GetMomentsListJob(0L, CarmenApp.getMomentsLastSyncTimeStamp(), null, true));
            }
          }

          break;

        case DISCONNECT:
          Log.d(TAG, "disconnect onSuccess");
          break;

        case SUBSCRIBE:
          Log.d(TAG, "subscribe onSuccess");
          mqttConnectionClient.setHasSubscribed();
          break;

        case UNSUBSCRIBE:
          Log.d(TAG, "unsubscribe onSuccess");
          break;

        case PUBLISH:
          Log.d(TAG, "publish onSuccess");
          break;
      }

    }

    /**
     * Only a CONNECT failure changes state, by reporting SERVER_FAILED. The other failures are
     * just logged, along with the stack trace when an exception is given.
     */
    @Override
    public void onFailure(IMqttToken token, Throwable exception) {
      switch (action) {
        case CONNECT:
          Log.d(TAG, "connect onFailure");
          stateMachine.event(ApplicationEvent.ServerDisconnection.create(ServerReconnect.Reason.SERVER_FAILED));
          break;

        case DISCONNECT:
          Log.d(TAG, "disconnect onFailure");
          break;

        case SUBSCRIBE:
          Log.d(TAG, "subscribe onFailure");
          break;

        case UNSUBSCRIBE:
          Log.d(TAG, "unsubscribe onFailure");
          break;

        case PUBLISH:
          Log.d(TAG, "publish onFailure");
          break;
      }

      if(exception != null) {
        exception.printStackTrace();
      }
    }

  }

  /**
   * Keeps deviceRingMode in step with the ringer mode from RINGER_MODE_CHANGED broadcasts. An
   * unrecognised mode is recorded as "normal".
   */
  private class RingModeIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();

        switch (ringerMode) {
          case AudioManager.RINGER_MODE_NORMAL:
            Log.d(TAG, "Normal mode");
            deviceRingMode = "normal";
            break;

          case AudioManager.RINGER_MODE_SILENT:
            Log.d(TAG, "Silent mode");
            deviceRingMode = "silent";
            break;

          case AudioManager.RINGER_MODE_VIBRATE:
            Log.d(TAG, "Vibrate mode");
            deviceRingMode = "vibrate";
            break;

          default:
            Log.d(TAG, "Don't know device ringer mode");
            deviceRingMode = "normal";
        }
      }
    }
  }

  /**
   * Fetches a chat sender's profile picture on the thread pool, then posts the message to the chat
   * on the main thread. A failed fetch leaves the picture null, and the message is still posted.
   */
  private class DownloadImageTask extends AsyncTask<ChatMessage, Void, Bitmap> {

    ChatMessage chatMessage;

    @Override
    protected Bitmap doInBackground(ChatMessage... params) {
      // Stored in a field so onPostExecute, which AsyncTask runs after doInBackground, can attach
      // the bitmap to the same message.
      chatMessage = params[0];
      Bitmap bitmapProfile = null;

      try {
        // The URL is built from the sender's username. A failed open or decode leaves
        // bitmapProfile null, and the error is only logged.
        URL urlProfileImage = new URL(CarmenApp.getProfilePicUrl(chatMessage.getUsername()));
        InputStream inputStreamProfileImage = urlProfileImage.openStream();
        bitmapProfile = BitmapFactory.decodeStream(inputStreamProfileImage);
        inputStreamProfileImage.close();

      } catch (Exception e) {
        Log.e("Error", e.getMessage());
      }

      return bitmapProfile;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      super.onPostExecute(result);
      chatMessage.setProfilePic(result);
      EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));
    }
  }

  /**
   * Marks the contacts data as stale whenever the phonebook changes, by resetting the stored
   * contacts sync time.
   */
  private class LRContentObserver extends ContentObserver {

    public LRContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      Log.d(TAG, "##################Change detected in phonebook selfchange ? " + selfChange);
      // Zero is stored on every change notification, whether or not it was triggered by this app's
      // own write.
      CarmenApp.saveContactsLastSyncTimeStamp(0L);
    }
  }
}
