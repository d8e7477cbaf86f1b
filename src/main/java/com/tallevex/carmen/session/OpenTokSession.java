package com.tallevex.carmen.session;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.backend.OpentokSessionUiListener;
import com.tallevex.carmen.data.BenefitsData;
import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.data.GameUserPointsData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.utils.HAVFeedback;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.timer.LRCountDownTimer;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseAudioDevice;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the video listener of every subscriber it creates and as the listener of its own
 * publisher, so SDK callbacks about remote video state and own publishing all land in this one
 * object; the stream property callbacks only log.
 */
public class OpenTokSession extends Session implements SubscriberKit.VideoListener, PublisherKit.PublisherListener, Session.StreamPropertiesListener {

    private static final String TAG = OpenTokSession.class.getSimpleName();
    private Context mContext;
    /**
     * Receives every UI notification. Most callbacks call getHandler() on it without a null check,
     * so it must be set through setOpentokSessionUiListener before connect is called.
     */
    protected OpentokSessionUiListener opentokSessionUiListener;
    private String hostUsername = null;

    private String momentTag;

    /**
     * Set from MomentRole.HOST in the constructor. Host-only duties such as viewer counting,
     * participant tracking and answering join requests all test this flag through isHost().
     */
    public boolean isHost = false;
    /**
     * Set to true by a mute signal from the host or the server; this class never sets it back to
     * false.
     */
    public boolean isMuted = false;
    public boolean isBlocked = false;

    /**
     * Both flags are written only through their setters and are reset in onDisconnected;
     * AtomicBoolean makes a write from one thread visible to reads on another.
     */
    private AtomicBoolean momentStarted = new AtomicBoolean(false);
    private AtomicBoolean sessionConnected = new AtomicBoolean(false);

    private TalleVexPublisher talleVexPublisher;
    /**
     * Subscribers in the order they were created. The first element is the fallback whenever the
     * center view needs a new occupant, and the port indexes of these entries are what the
     * free-port searches inspect.
     */
    private ArrayList<TalleVexSubscriber> mSubscribers = new ArrayList<TalleVexSubscriber>();
    /**
     * Filled by registerViewPorts. Element i is searched for the views of port i, so the list
     * needs one entry for every port index that is used. While it is empty, incoming streams are
     * treated as early arrivals.
     */
    private volatile ArrayList<ViewGroup> mViewPortList = new ArrayList<ViewGroup>();

    /**
     * Lets SDK callbacks that supply only a Stream (video enabled or disabled, stream dropped)
     * find the matching subscriber.
     */
    private HashMap<Stream, TalleVexSubscriber> mSubscriberStream = new HashMap<>();
    /**
     * Keyed by connection id and kept in step with mSubscribers on every add and removal.
     */
    private HashMap<String, TalleVexSubscriber> mSubscriberConnection = new HashMap<>();
    /**
     * Names of streams received before any view port was registered;
     * allotPortsForEarlyArrivedStreams places them later.
     */
    private ArrayList<String> earlyArrivedStream = new ArrayList<>();

    /**
     * Usernames muted by the host. When such a user's connection is created again, the host sends
     * the mute signal again. Duplicates are kept.
     */
    private ArrayList<String> mutedParticipants = new ArrayList<>();
    private ArrayList<String> blockedParticipants = new ArrayList<>();

    /**
     * Filled only on the host. It maps the first data field of each non-host connection to its
     * Connection and serves as the lookup for every per-participant signal; on other devices get
     * returns null.
     */
    private HashMap<String, Connection> participants = new HashMap<>();

    private ViewGroup momentLayout;
    /**
     * Indexed by view port number 0 to 5, with a null placeholder at 1 because the center view has
     * no indicator.
     */
    private ArrayList<View> userIndicatorList = new ArrayList<>();

    /**
     * Set when a stream whose name matches hostUsername is filled in. Signals meant only for the
     * host go to its connection and are skipped while it is null.
     */
    private Stream momentHostStream = null;

    /**
     * Starts from the invitation and becomes false when the host's shared_on_channels signal
     * arrives.
     */
    private boolean isPrivateMoment = false;

    private LRCountDownTimer lrCountDownTimer;
    private MomentSessionInfo momentSessionInfo;

    /**
     * Keyed by stream name, so a second stream with the same name replaces the first. Its size
     * drives the moment-full checks and the host's vibration on the second stream.
     */
    private HashMap<String, Stream> activeStreams;

    private BenefitsData momentBenefits;
    /**
     * Host-side count of connections currently present. It is incremented for each connection
     * created with data and decremented, never below zero, for each one destroyed.
     */
    private int currentViewerCount = 0;
    /**
     * Running heart total. Every receiver of a moment_like signal adds to it, and non-hosts
     * overwrite it from moment_like_count.
     */
    private double currentHeartCount = 0;
    /**
     * Counts every stream ever received and is never decremented, so it is a running total rather
     * than a current number.
     */
    private int totalCoPublisherCount = 0;
    /**
     * Like currentViewerCount, but only ever incremented.
     */
    private int totalViewerCount = 0;

    private boolean joinedMoment = false;
    /**
     * Zero means not set; getPublishingDurationMillis reads a zero end stamp as still publishing.
     */
    private long publishStartTimeStamp = 0;
    private long publishEndTimeStamp = 0;
    private long startViewingMomentTimeStamp = 0;

    /**
     * Bound to the Looper of the thread that constructs the session, so runnables posted to it,
     * such as attaching views, run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * True while the center view should hold a video. It lets the host's free-port search include
     * port 1 and sends the host stream to the center. vacateCenterView clears it, which also opens
     * port 6 as a small port.
     */
    private boolean shouldFillCenterView = true;
    /**
     * When false, taps on small ports show the username pop-up instead of moving videos, and
     * moveToCenterView acts only for game turns or departures.
     */
    private boolean videoMoveAllowed = true;

    /**
     * View port whose name indicator was last shown, or -1 after removeNameViews;
     * restoreUserIndicator shows it again.
     */
    private int indicatorPosShown = -1;

    /**
     * View ports that can show a username
     */
    private static final Integer[] NAME_VIEW_PORTS = {
            2,
            3,
            4,
            5,
    };
    public OpenTokSession(Context context, MomentInvitationInfo momentInvitationInfo, MomentRole momentRole, boolean isLanSession, Session.SessionOptions sessionOptions){

        // The invitation's session info supplies the API key and session id for the SDK session.
        // It is also kept because connect() later takes the token from it.
        super(context, momentInvitationInfo.getMomentSessionInfo().getAPIKey(),
                momentInvitationInfo.getMomentSessionInfo().getSessionId(), sessionOptions);

        this.mContext = context;
        momentSessionInfo = momentInvitationInfo.getMomentSessionInfo();

        momentInvitationInfo.getContact().getPhoneNumber();
        hostUsername = momentInvitationInfo.getContact().getUsername();

        momentTag = momentInvitationInfo.getMomentTag();
        isPrivateMoment = momentInvitationInfo.isPrivateMoment();
        momentBenefits = momentInvitationInfo.getMomentBenefitsData();

        activeStreams = new HashMap<>();

        // Any other role leaves isHost false, so the device acts as a joiner.
        if (momentRole == MomentRole.HOST)
            isHost = true;

        // Connection parameters/flags to indicate initial connection state
        sessionConnected.set(false);
        momentStarted.set(false);

        initializeViewPorts();
    }


    /**
     * Initialize view ports
     */
    public void initializeViewPorts() {

        for(int i = 0; i < 4; i++) {
            mSubscribers.clear();
        }
    }

    /**
     * Register view ports UI arrangement.
     */
    public void registerViewPorts(ArrayList<ViewGroup> mViewPortList) {

        // Keeps the caller's list object itself rather than a copy, then installs do-nothing tap
        // handlers on every port except the center. getViewPortForIndex must find a view for each
        // of those indexes, because the result is used without a null check.
        this.mViewPortList = mViewPortList;
        setPortListeners();
    }

    public void registerMomentLayout (ViewGroup momentLayout) {

        this.momentLayout = momentLayout;

        // add(index, ...) in ascending order builds a list whose positions equal view port
        // numbers. Call it once after the layout is inflated so getNameIndicatorViewForIndex can
        // find these indicators.
        userIndicatorList.add(0, momentLayout.findViewById(R.id.img_indicator_0));
        userIndicatorList.add(1, null); // user indicator for center view is not required
        userIndicatorList.add(2, momentLayout.findViewById(R.id.img_indicator_2));
        userIndicatorList.add(3, momentLayout.findViewById(R.id.img_indicator_3));
        userIndicatorList.add(4, momentLayout.findViewById(R.id.img_indicator_4));
        userIndicatorList.add(5, momentLayout.findViewById(R.id.img_indicator_5));
    }

    public String getMomentTag() {
        return momentTag;
    }

    public boolean isPrivateMoment() {
        return isPrivateMoment;
    }

    /**
     * Return current moments's host username
     * @return
     */
    public String getHostUsername() {
        return hostUsername;
    }
    /**
     * Get username of subscriber against a view port index
     *
     * @param subscriberViewPortNumber
     * @return
     */
    public String getUsernameOfSubscriber(int subscriberViewPortNumber) {
        for (TalleVexSubscriber lrs : mSubscribers) {
            if (lrs.getViewPortIndex() == subscriberViewPortNumber) {
                String livePublisherData  = lrs.getStream().getConnection().getData();
                return livePublisherData.split("\u03b3")[0];
            }
        }

        return null;
    }

    public void setJoinedMoment() {
        joinedMoment = true;
    }

    public boolean isJoinedMoment() {
        return joinedMoment;
    }

    public void setPublishStartTimeStamp() {
        publishStartTimeStamp = System.currentTimeMillis();
    }

    public long getPublishStartTimeStamp() {
        return  publishStartTimeStamp;
    }

    public void setUnPublishTimeStamp() {
        publishEndTimeStamp = System.currentTimeMillis();
    }

    public long getPublishingDurationMillis() {
        long startTime, endTime;
        // While the unpublish stamp is unset, the current time counts as the end. Example: started
        // at 1000 with no end stamp and now at 5000 gives 4000; after setUnPublishTimeStamp at
        // 3000 the result stays 2000. Without a start stamp the start is 0 and the result is a raw
        // epoch value.
        if (publishEndTimeStamp > 0) {
            startTime = publishStartTimeStamp;
            endTime = publishEndTimeStamp;
        } else {
            startTime = publishStartTimeStamp;
            endTime = System.currentTimeMillis();
        }
        return  endTime - startTime;
    }

    public int getTotalCoPublisherCount() {
        return totalCoPublisherCount;
    }

    public int getTotalViewerCount() {
        return totalViewerCount;
    }

    /**
     * Get number of participants in the current Moment
     * @return
     */
    public int getParticipantsCount() {
        // Counts only participants recorded by the host, so on other devices it stays 0.
        return participants.size();
    }

    /**
     * Get List of Objects currently publishing video in the Moment
     * Those can be TalleVexPublisher instances representing own video or TalleVexSubscriber instances
     * representing subscribers videos
     *
     * @return
     */
    public ArrayList<Object> getPublishers() {
        // Subscribers come first, then the own publisher; that last element is added even when
        // talleVexPublisher is null.
        ArrayList<Object> publishers = new ArrayList<Object>();
        publishers.addAll(mSubscribers);
        publishers.add(talleVexPublisher);
        return publishers;
    }

    /**
     * Check whether the username (passes as argument) is in the Active Live Users (video subscribers)
     *
     * @return
     */
    public boolean isLiveUser(String username) {

        for (TalleVexSubscriber lrs : mSubscribers) {
            // Matches the subscriber's stored name exactly, case included.
            if (lrs.getName().equals(username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get reference to own publisher object
     * @return
     */
    public TalleVexPublisher getTalleVexPublisher() {
        return talleVexPublisher;
    }

    public void setStartViewingMomentTimeStamp() {
        startViewingMomentTimeStamp = System.currentTimeMillis();
    }

    public long getStartViewingMomentTimeStamp() {
        return startViewingMomentTimeStamp;
    }

    /**
     * Check whether current Moment is hosted by current user or not
     * @return
     */
    public boolean isHost() {
        return isHost;
    }

    /**
     * Check whether current Moment is full (more than 4 active streams)
     * @return
     */
    public boolean isMomentFull() {

        Log.d(TAG, "isMomentFull()");
        // Full means five or more remote streams are active, the same limit the host applies to
        // want_to_join requests.
        if (activeStreams.size() > 4) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Set flag momentStarted
     *
     * @param momentStarted
     */
    public void setMomentStarted(boolean momentStarted) {

        Log.d(TAG, "setMomentStarted -> " + momentStarted);

        this.momentStarted.set(momentStarted);
    }

    /**
     * Return flag isMuted
     *
     * @return
     */
    public boolean isMuted() {
        Log.d(TAG, "isMuted() -> " + isMuted);
        return isMuted;
    }

    /**
     * Mute a participant
     * @param username
     */
    public void muteParticipant(String username) {

        Log.d(TAG, "muteParticipant -> Username: " + username);
        // Only records the name. sendMuteSignal sends the signal, and onConnectionCreated sends it
        // again when this user reconnects.
        mutedParticipants.add(username);
    }

    /**
     * Block participant
     * @param username
     */
    public void blockParticipant(String username) {

        Log.d(TAG, "blockParticipant -> Username: " + username);
        blockedParticipants.add(username);
    }

    /**
     * Return number of active streams in this Moment
     * @return
     */
    public int getActiveStreamSize() {
        Log.d(TAG, "getActiveStreamSize -> " + activeStreams.size());
        return activeStreams.size();
    }

    /**
     * Return flag isBlocked
     *
     * @return
     */
    public boolean isBlocked() {
        Log.d(TAG, "isBlocked() -> " + isBlocked);
        return isBlocked;
    }

    /**
     * Set flag sessionConnected
     * @param sessionConnected
     */
    public void setSessionConnected(boolean sessionConnected) {

        Log.d(TAG, "setSessionConnected -> " + sessionConnected);

        this.sessionConnected.set(sessionConnected);
    }

    /**
     * Get flag sessionConnected
     * @return
     */
    public boolean isSessionConnected() {
        Log.d(TAG, "isSessionConnected -> " + sessionConnected.get());

        return sessionConnected.get();
    }


    public void setOpentokSessionUiListener(OpentokSessionUiListener opentokSessionUiListener) {

        Log.d(TAG, "setOpentokSessionUiListener");

        this.opentokSessionUiListener = opentokSessionUiListener;
    }

    /**
     * Initiate connection to the OpenTok servers.
     */
    public void connect() {

        // Uses the token from the invitation's session info; the outcome arrives asynchronously in
        // onConnected or onError.
        Log.d(TAG, "connect: " + momentSessionInfo.getToken());

        connect(momentSessionInfo.getToken());
    }

    /**
     * Publish self video stream to the Moment.
     *
     * @param context
     * @param isHost
     */
    public void publishStream(Context context, boolean isHost) {

        Log.d(TAG, "publishStream() -> publish self Stream");

        // Only one publisher exists at a time, and a second call while one is alive only logs.
        // cleanupPublisher, onDisconnected and onError set it to null, so a later call can publish
        // again.
        if (talleVexPublisher == null) {
            /***
             * Initialize the publisher to publish your own stream
             */

            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Audio goes to the handset output when a wired headset is plugged in and to the
            // speaker otherwise. The mode is chosen before the publisher is created.
            if (audioManager.isWiredHeadsetOn()) {
                Log.d(TAG, "WiredHeadsetOn");
                AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset);
            }
            else {
                Log.d(TAG, "SpeakerPhoneOn");
                AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.SpeakerPhone);
            }

            // A host publishes at MEDIUM resolution and anyone else at LOW, both at 15 frames per
            // second.
            if (isHost()) {

                // HOST
                talleVexPublisher = new TalleVexPublisher(mContext, CarmenApp.loadUsername(), Publisher.CameraCaptureResolution.MEDIUM, Publisher.CameraCaptureFrameRate.FPS_15);

            } else if(isHost) {

                // JOINER AT HOST'S VIDEO QULALITY SETTINGS
                Log.d(TAG, "Video quality is MEDIUM as joiner");

                talleVexPublisher = new TalleVexPublisher(mContext, CarmenApp.loadUsername(), Publisher.CameraCaptureResolution.MEDIUM, Publisher.CameraCaptureFrameRate.FPS_15);

            } else {

                // JOINER AT LOW S VIDEO QULALITY SETTINGS
                Log.d(TAG, "Video quality is LOW as joiner");

                talleVexPublisher = new TalleVexPublisher(mContext, CarmenApp.loadUsername(), Publisher.CameraCaptureResolution.LOW, Publisher.CameraCaptureFrameRate.FPS_15);
            }

            // The fill style crops the video so it covers the whole port instead of leaving bars.
            talleVexPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

            //set publisher listener
            talleVexPublisher.setPublisherListener(this);

            // Runs after talleVexPublisher is assigned, because setAudioPublish does nothing while
            // it is null. With this config flag the camera is published without audio.
            if(CarmenApp.getConfig().phoneNumberVerificationOverride) {
                setAudioPublish(false);
            }

            //publish stream
            publish(talleVexPublisher);

            // set own view
            setPublisherView();

        } else {
            // A repeated call leaves the existing publisher and its view untouched.
            Log.d(TAG, "publisher not NULL");
        }
    }

    /**
     * Publish own video in the own view port. This happens on the phones of both Host and Joiners
     * of the Moment
     */
    private void setPublisherView() {

        Log.d(TAG, "setPublisherView()");

        // View changes are posted to mHandler rather than done inline, so they run on the thread
        // mHandler belongs to even when publishStream is called from another thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                Log.d(TAG, "Publishing own view");

                // Port 0 is the local user's own view. Nothing is attached if view ports are not
                // registered yet, because the lookup then returns null.
                final ViewGroup vp = getViewPortForIndex(0);

                if (talleVexPublisher != null && vp != null) {

                    // An Android View can have only one parent, so the video is detached from any
                    // previous port before addView; otherwise addView would throw.
                    if(talleVexPublisher.getView().getParent() != null) {
                        ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                    }

                    vp.addView(talleVexPublisher.getView(), params);
                    vp.setDrawingCacheEnabled(true);
                    talleVexPublisher.setViewPortIndex(0);
                    talleVexPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

                    // Tapping the own port toggles the publisher into or out of the center view,
                    // subject to the guard in moveToCenterView.
                    vp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (talleVexPublisher != null) {

                                Log.d(TAG, "Switch view" + talleVexPublisher.getViewPortIndex());

                                moveToCenterView(talleVexPublisher, false, false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Push currently visible fullscreen Video to Small Video view port
     */
    public void vacateCenterView() {

        Log.d(TAG, "vacateCenterView()");

        Log.d(TAG, "vacate center view");

        // Cleared first so the free-port search below covers ports 2 to 6, which lets the
        // displaced video go to port 6 when ports 2 to 5 are full.
        shouldFillCenterView = false;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // find subscriber in viewport center location
        for (TalleVexSubscriber subscriber: mSubscribers) {

            if (subscriber.getViewPortIndex() == 1) {

                Log.d(TAG, "subscriber in center view");

                int availableIndex = getAvailableSmallViewPortIndex(false);

                // With no free small port, the center subscriber stays where it is and the loop
                // moves on.
                if (availableIndex == -1) {
                    continue;
                }

                getViewPortForIndex(1);
                final ViewGroup newVP = getViewPortForIndex(availableIndex);

                // make new view port visible
                getViewPortParentForIndex(availableIndex).setVisibility(View.VISIBLE);

                if(subscriber.getView().getParent() != null) {
                    ((ViewGroup)subscriber.getView().getParent()).removeView(subscriber.getView());
                }

                newVP.addView(subscriber.getView(), params);
                // The new index is stored on the subscriber because every later occupancy check
                // reads it from there.
                subscriber.setViewPortIndex(availableIndex);
                break;
            }
        }

        // find publisher
        if (talleVexPublisher != null && talleVexPublisher.getViewPortIndex() == 1) {

            Log.d(TAG, "publisher in center view");

            if(talleVexPublisher.getView().getParent() != null) {
                ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
            }

            // The publisher always goes back to its own port 0 rather than to a small port.
            ViewGroup vp = getViewPortForIndex(0);
            vp.addView(talleVexPublisher.getView(), params);
            talleVexPublisher.setViewPortIndex(0);
        }

        // Name labels belong to the old arrangement, so they are cleared; callers show new ones as
        // needed.
        removeNameViews();
    }

    /**
     * Fill the large center view after a participant left: use the subscriber in
     * view port 6 if there is one, otherwise the first subscriber
     */
    public void fillCenterViewParticipantGone() {

        Log.d(TAG, "fillCenterViewParticipantGone()");

        // Marks the center as wanted again. Port 6 is used only while the center is vacated, so a
        // subscriber there is the first choice to move back.
        shouldFillCenterView = true;

        //find subscriber
        for (TalleVexSubscriber subscriber: mSubscribers) {

            if (subscriber.getViewPortIndex() == 6) {

                // participantLeft=true lets the move happen even while videoMoveAllowed is false,
                // unlike fillCenterView.
                moveToCenterView(subscriber, false, true);

                // set small view port invisible
                getViewPortParentForIndex(6).setVisibility(View.GONE);
                return;
            }
        }

        // If at least one subscriber remains
        // move first one to center view

        if (mSubscribers.size() > 0) {

            // With nobody at port 6, the oldest subscriber fills the center.
            moveToCenterView(mSubscribers.get(0), false, true);
        }
    }

    /**
     * Fill the large center view: use the subscriber in view port 6 if there is one,
     * otherwise the first subscriber
     */
    public void fillCenterView() {

        Log.d(TAG, "fillCenterView()");

        shouldFillCenterView = true;

        //find subscriber
        for (TalleVexSubscriber subscriber: mSubscribers) {

            if (subscriber.getViewPortIndex() == 6) {

                // Same path as fillCenterViewParticipantGone, but with participantLeft=false, so
                // nothing moves while videoMoveAllowed is false and it is not a game turn.
                moveToCenterView(subscriber, false, false);

                // set small view port invisible
                getViewPortParentForIndex(6).setVisibility(View.GONE);
                return;
            }
        }

        // If at least one subscriber remains
        // move first one to center view

        if (mSubscribers.size() > 0) {

            moveToCenterView(mSubscribers.get(0), false, false);
        }
    }

    /**
     * Fill center view with username video
     *
     * @param username
     */
    public void fillCenterView(String username) {

        Log.d(TAG, "fillCenterView() -> username: " + username);

        // The own publisher is matched by exact name first, then the subscribers. If nobody
        // matches, the oldest subscriber is used.
        if (talleVexPublisher != null && talleVexPublisher.getName().equals(username)) {

            moveToCenterView(talleVexPublisher, false, false);
        } else {
            //find subscriber
            for (TalleVexSubscriber subscriber : mSubscribers) {

                if (subscriber.getName().equals(username)) {

                    moveToCenterView(subscriber, false, false);
                    return;
                }
            }
        }

        // If at least one subscriber remains
        // move first one to center view

        if (mSubscribers.size() > 0) {

            moveToCenterView(mSubscribers.get(0), false, false);
        }
    }

    public void setVideoMoveAllowed(boolean videoMoveAllowed) {

        Log.d(TAG, "setVideoMoveAllowed -> " + videoMoveAllowed);

        // Allowing moves restores the do-nothing port handlers; forbidding them installs username
        // pop-up handlers on occupied ports. The flag is stored only after the handlers change.
        if (videoMoveAllowed)
            removeNameViewListeners();
        else
            setNameViewListeners();

        this.videoMoveAllowed = videoMoveAllowed;
    }

    private void showProfileViewonLongClick(String livePublisher) {
        // Names shorter than two characters and the local user's own name are ignored; any other
        // name sends a profile request over EventBus.
        if (livePublisher.length() > 1 && livePublisher.compareTo(CarmenApp.loadUsername()) != 0) {

            EventBus.getDefault().post(new MomentActivityEvent (
                    LREventType.SHOW_MOMENT_USER_PROFILE_VIEW, livePublisher));
        }
    }

    private void setNameViewListeners() {

        Log.d(TAG, "setNameViewListeners()");

        // A handler is installed only on ports that have a subscriber now. Each handler looks the
        // name up again when tapped, so it shows whoever occupies the port at that moment.
        if (getUsernameOfSubscriber(1) != null) {

            getViewPortForIndex(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(1, getUsernameOfSubscriber(1));
                }
            });
        }

        if (getUsernameOfSubscriber(2) != null) {

            getViewPortForIndex(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(2, getUsernameOfSubscriber(2));
                }
            });
        }

        if (getUsernameOfSubscriber(3) != null) {

            getViewPortForIndex(3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(3, getUsernameOfSubscriber(3));
                }
            });
        }

        if (getUsernameOfSubscriber(4) != null) {

            getViewPortForIndex(4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(4, getUsernameOfSubscriber(4));
                }
            });
        }

        if (getUsernameOfSubscriber(5) != null) {

            getViewPortForIndex(5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(5, getUsernameOfSubscriber(5));
                }
            });
        }

        if (getUsernameOfSubscriber(6) != null) {

            getViewPortForIndex(6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUsernameForLiveRinger(6, getUsernameOfSubscriber(6));
                }
            });
        }
    }

    private void removeNameViewListeners() {

        Log.d(TAG, "removeNameViewListeners()");

        // setPortListeners skips the center port, so a handler installed earlier on port 1 stays
        // in place.
        setPortListeners();
    }

    /**
     * Get username of currently centered view (whose video is fullscreen)
     *
     * @return
     */
    public String getUserOnCenterView() {

        // The publisher is checked before the subscribers. An empty string, not null, means nobody
        // is in the center.
        Log.d(TAG, "getUserOnCenterView()");
        // find publisher
        if (talleVexPublisher != null && talleVexPublisher.getViewPortIndex() == 1) {

            return talleVexPublisher.getName();
        }

        // find subscriber in viewport center location
        for (TalleVexSubscriber subscriber: mSubscribers) {

            if (subscriber.getViewPortIndex() == 1) {

                return subscriber.getName();
            }
        }

        return "";
    }

    /**
     * Move a video to the center view after a short delay
     *
     * @param handleView TalleVexSubscriber or TalleVexPublisher to move
     * @param isGameTurn -> is used for showing username views
     * @param participantLeft
     */
    public void moveToCenterView(final Object handleView, final boolean isGameTurn, final boolean participantLeft) {

        // Nothing happens unless moves are allowed, it is a game turn, or a participant left. The
        // work is delayed 500 ms on a new Handler for the calling thread, which therefore needs a
        // Looper, and it reads each video's port index when it runs, not when the move was
        // requested.
        Log.d(TAG, "move to center view");

        // IF video move per se is allowed
        // OR this is game turn
        // OR a participant has left
        if (videoMoveAllowed || isGameTurn || participantLeft) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Hide all username views now
                    hideAllUsernameViews();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // The frame layout params are used only when the publisher returns to port 0;
                    // moves into the center use the relative layout params.
                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    // The publisher toggles. If it already fills the center it goes back to port 0
                    // and the oldest subscriber is moved in; otherwise the center is vacated and
                    // the publisher takes it.
                    if (handleView instanceof TalleVexPublisher) {
                        Log.d(TAG, "username -> " + ((TalleVexPublisher)handleView).getName());
                        Log.d(TAG, "moveToCenterView -> TalleVexPublisher -> -> -> -> -> ");

                        if (talleVexPublisher.getViewPortIndex() == 1) {

                            if(talleVexPublisher.getView().getParent() != null) {
                                ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                            }

                            // publisher already in center: move it back to its own view port
                            ViewGroup vp = getViewPortForIndex(0);
                            vp.addView(talleVexPublisher.getView(), params2);
                            talleVexPublisher.setViewPortIndex(0);

                            removeNameViews();
                            // The publisher's label is shown first and is replaced when the
                            // follow-up move runs another 500 ms later.
                            showNameViewForIndex(1, handleView, isGameTurn);

                            if (mSubscribers.size() > 0) {
                                // Passing the same flags on lets the follow-up move pass the same
                                // guard as this one.
                                moveToCenterView(mSubscribers.get(0), isGameTurn, participantLeft);
                            } else {
                                removeNameViews();
                            }
                            // Returning here skips the shared label refresh and onPortsSwitched at
                            // the end; the follow-up move, when there is one, performs them.
                            return;
                        } else {
                            Log.d(TAG, "talleVexPublisher MOVE ");

                            if(talleVexPublisher.getView().getParent() != null) {
                                ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                            }

                            // vacate center view
                            vacateCenterView();

                            // vacateCenterView has already moved any subscriber out of port 1, so
                            // the publisher's view is the only video added there.
                            ViewGroup vp = getViewPortForIndex(1);
                            vp.addView(talleVexPublisher.getView(), params);
                            talleVexPublisher.setViewPortIndex(1);
                        }
                    } else if (handleView instanceof TalleVexSubscriber) {
                        Log.d(TAG, "moveToCenterView -> subscriber -> " + ((TalleVexSubscriber)handleView).getName());

                        TalleVexSubscriber subscriber = (TalleVexSubscriber) handleView;

                        // A subscriber removed during the 500 ms delay is no longer listed and is
                        // left alone. One already in the center is not moved.
                        if (mSubscribers.contains(subscriber)) {
                            Log.d(TAG, "talleVexSubscriber IS on the mSubscribers list -> MOVE");

                            if (subscriber.getViewPortIndex() != 1) {

                                Log.d(TAG, "subscriber MOVE ");

                                if (subscriber.getView().getParent() != null) {
                                    ((ViewGroup)subscriber.getView().getParent()).removeView(subscriber.getView());
                                }

                                // Marking the moving subscriber as unplaced before
                                // vacateCenterView frees its old port for the displaced center
                                // video, which makes the move a swap. Example: A at 1, B at 3,
                                // port 2 taken; moving B sets B to -1, the search over 2 to 6
                                // finds 3 free, so A goes to 3 and B to 1.
                                subscriber.setViewPortIndex(-1);

                                // vacate center view
                                vacateCenterView();

                                ViewGroup vp = getViewPortForIndex(1);
                                vp.addView(subscriber.getView(), params);
                                subscriber.setViewPortIndex(1);
                            }
                        } else {
                            Log.d(TAG, "talleVexSubscriber IS NOT on the mSubscribers list -> DO NOTHING");
                        }
                    }

                    // Labels are redrawn for the new center occupant, then the video-off
                    // indicators are reapplied at the new positions.
                    removeNameViews();
                    showNameViewForIndex(1, handleView, isGameTurn);

                    onPortsSwitched();
                }
            }, 500);
        }
    }

    /**
     * Here we check and ensure after enabling and disabling video all view ports are in their correct state
     */
    public void onPortsSwitched() {

        Log.d(TAG, "onPortsSwitched");

        // Indicators belong to ports, not videos. After a move, every port from 1 to 6 is cleared,
        // and each subscriber whose video is off gets its indicator redrawn at the port it now
        // holds, using the reason stored when its video was disabled.
        for (int i=1; i<=6; i++) {
            // reset indicators if needed
            resetViewPort(i);
        }

        for (TalleVexSubscriber subscriber : mSubscribers) {

            Log.d(TAG, "subscriber -> " + subscriber.getName());

            if (subscriber.isVideoEnabled() == false) {
                Log.d(TAG, "viewPortIndex -> " + subscriber.getViewPortIndex());
                // Rebuilds the disabled event from the stored name and reason, since no SDK
                // callback fires for a video that merely changed ports.
                PublisherVideoStats publisherVideoStats = new PublisherVideoStats(subscriber.getName(), subscriber.getReason(), PublisherVideoStats.VideoEventType.VIDEO_DISABLED);
                publisherVideoStats.setViewPortNumber(subscriber.getViewPortIndex());
                handleVideoChangeEvent(publisherVideoStats);
            }
        }
    }

    /**
     * Publish audio or not depending upon the boolean value
     *
     * @param publishAudio
     */
    public void setAudioPublish(boolean publishAudio) {

        Log.d(TAG, "setAudioPublish -> " + publishAudio);

        // Does nothing before publishing starts or after the publisher is cleaned up.
        if(getTalleVexPublisher() != null)
            getTalleVexPublisher().setPublishAudio(publishAudio);
    }

    public void switchCamera() {

        Log.d(TAG, "switchCamera");

        if (talleVexPublisher != null) {

            // Switches to the next camera; ignored when nothing is published.
            talleVexPublisher.cycleCamera();
        }
    }


    public void allotPortsForEarlyArrivedStreams() {

        Log.d(TAG, "AllotPortsForEarlyArrivedStreams");
        //set already arrived streams first
        if(activeStreams.size() > 0 && earlyArrivedStream.size() > 0)
        {
            // Call after registerViewPorts. Each active stream whose name was queued is filled and
            // its name removed; names of streams dropped in the meantime stay queued. The loop
            // walks activeStreams, so removing from the other list does not disturb it.
            Iterator myVeryOwnIterator = activeStreams.entrySet().iterator();
            while(myVeryOwnIterator.hasNext()){
                Map.Entry pair = (Map.Entry)myVeryOwnIterator.next();
                Stream stream = (Stream) pair.getValue();
                if (earlyArrivedStream.contains(stream.getName())) {
                    fillInStream(stream);
                    earlyArrivedStream.remove(stream.getName());
                }
            }
        }
    }

    private void fillInStream(final Stream stream) {

        // The host's stream goes to the center while shouldFillCenterView is true, the local
        // user's own stream to port 0, and any other stream with connection data to the first free
        // port. When no port is free, the UI is told the moment is full.
        Log.d(TAG, "moment host stream name = "+stream.getName());

        // Set moment host stream, if incoming stream is from that user
        if (hostUsername != null && hostUsername.equalsIgnoreCase(stream.getName())) {

            // Recorded even when the host stream cannot take the center, because host-only signals
            // need its connection.
            momentHostStream = stream;
        }

        // Host stream goes to the center view (index 1) while the center should be filled
        if (hostUsername != null && hostUsername.equalsIgnoreCase(stream.getName()) && shouldFillCenterView) {

            Log.d(TAG, "this is moment host stream!");

            // Connection data may be missing for this stream; the name then becomes an empty
            // string.
            subscribeAndAttachToView(stream, 1, stream.getConnection().getData()==null? "": stream.getConnection().getData().split("\u03b3")[0]);

            // The UI learns the moment is joined only when the host's stream takes the center.
            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onMomentJoined();
                }
            });

        } else {
            //check if local user
            if (stream.getName().equalsIgnoreCase(CarmenApp.loadUsername())) {

                Log.d(TAG, "OWN stream!");

                // The local user's own stream, matched by name ignoring case, is subscribed into
                // port 0.
                subscribeAndAttachToView(stream, 0, stream.getConnection().getData().split("\u03b3")[0]);

            } else {

                Log.d(TAG, "this is moment subscriber stream!");

                // Streams without connection data are skipped here and never get a port.
                if (stream.getConnection().getData() != null) {

                    // Check for available view ports
                    int availableIndex = getAvailableSmallViewPortIndex(isHost());

                    Log.d(TAG, "available small view port Index = "+availableIndex);

                    // The new subscriber is registered at availableIndex before its view is
                    // attached, so a second stream arriving right after gets a different port.
                    if (availableIndex != -1) {
                        // make view port visible
                        getViewPortForIndex(availableIndex).setVisibility(View.VISIBLE);

                        TalleVexSubscriber lrs = subscribeAndAttachToView(stream,
                                availableIndex, stream.getConnection().getData().split("\u03b3")[0]);

                        // Shows the newcomer's name in its port's pop-up for four seconds.
                        showUsernameForLiveRinger(lrs.getViewPortIndex(), lrs.getName());

                        // Labels are reset, then the center occupant's label is shown again: the
                        // newcomer if it took the center, else the own publisher, else whichever
                        // subscriber holds port 1.
                        removeNameViews();

                        if (availableIndex == 1) {
                            // show user name on video view
                            showNameViewForIndex(1, lrs, false);
                        } else if (talleVexPublisher != null && talleVexPublisher.getViewPortIndex() == 1) {
                            // show host/publisher video name on big view port (center)
                            showNameViewForIndex(1, talleVexPublisher, false);
                        } else {
                            for (TalleVexSubscriber sub : mSubscribers) {
                                if (sub.getViewPortIndex() == 1) {
                                    showNameViewForIndex(1, sub, false);
                                    break;
                                }
                            }
                        }

                    } else {
                        // Reported on the listener's Handler; the stream stays in activeStreams
                        // but gets no subscriber.
                        opentokSessionUiListener.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                opentokSessionUiListener.onMomentFull();
                            }
                        });

                    }
                }
            }
        }
    }

    private TalleVexSubscriber subscribeAndAttachToView(final Stream stream, final int index, String subscriberName) {

        // Creates the subscriber already bound to its port index and adds it to mSubscribers
        // before its view is attached, so the next free-port search treats the port as taken even
        // during the 100 ms attach delay.
        Log.d(TAG, "subscribeAndAttachToView " + index);
        TalleVexSubscriber subscriber = new TalleVexSubscriber(mContext, stream, index);

        Log.d(TAG, "new subscriber created for "+subscriber.getPhoneNumber());

        // The stored name is what labels, pop-ups, game lookups and isLiveUser read later.
        subscriber.setName(subscriberName);
        subscriber.setVideoEnabled(true);

        subscribe(subscriber);
        // Video subscription is switched on in case the subscriber starts with it off.
        if (subscriber.getSubscribeToVideo() == false) {
            subscriber.setSubscribeToVideo(true);
        }

        //set video event listener
        subscriber.setVideoListener(this);
        // Reconnect and disconnect callbacks are only logged; cleanup of a lost stream happens in
        // onStreamDropped.
        subscriber.setStreamListener(new SubscriberKit.StreamListener() {
            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                Log.d(TAG, "###########################onReconnected " + subscriberKit.getStream().getName());
                Log.d(TAG, "###########################onReconnected getPreferredFrameRate " + subscriberKit.getPreferredFrameRate());
                Log.d(TAG, "###########################onReconnected getPreferredResolution " + subscriberKit.getPreferredResolution().toString());
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                Log.d(TAG, "########################onDisconnected " + subscriberKit.getStream().getName());
                Log.d(TAG, "########################onDisconnected getPreferredFrameRate " + subscriberKit.getPreferredFrameRate());
                Log.d(TAG, "########################onDisconnected getPreferredResolution " + subscriberKit.getPreferredResolution().toString());

            }
        });

        // add to subscriber list
        mSubscribers.add(subscriber);

        // add to subscriber vs stream data structure
        mSubscriberStream.put(stream, subscriber);

        // add to subscriber vs connection data structure
        mSubscriberConnection.put(stream.getConnection().getConnectionId(), subscriber);

        // Game code learns of the new player through EventBus as soon as the subscriber is
        // registered.
        EventBus.getDefault().post(new MomentActivityEvent (LREventType.GAME_PLAYER_JOIN, subscriber));


        attachToViewPort(subscriber);
        subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        Log.d(TAG, subscriber.getPhoneNumber()+" has joined");

        return subscriber;
    }

    private void attachToViewPort(final TalleVexSubscriber talleVexSubscriber) {

        Log.d(TAG, "attachToViewPort()");

        // Runs 100 ms later on mHandler and uses the port index the subscriber holds at that time.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                final ViewGroup subscriberViewPort = getViewPortForIndex(talleVexSubscriber.getViewPortIndex());

                //set listener to handle video or name visibility
                if (videoMoveAllowed == false) {

                    // Tap and long-press handlers are installed only while video moves are
                    // forbidden: taps show the name pop-up and long-presses ask for the user's
                    // profile.
                    subscriberViewPort.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUsernameForLiveRinger(talleVexSubscriber.getViewPortIndex(), talleVexSubscriber.getName());
                        }
                    });

                    subscriberViewPort.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showProfileViewonLongClick(talleVexSubscriber.getName());
                            return true;
                        }
                    });
                }

                Log.d(TAG, " Filling subscriber to view port "+talleVexSubscriber.getViewPortIndex());

                if (subscriberViewPort != null) {

                    Log.d(TAG, "View port not null "+talleVexSubscriber.getViewPortIndex());

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // Any view still in the port, such as a previous occupant's video, is removed
                    // so the port shows a single video.
                    subscriberViewPort.removeAllViews();

                    Log.d(TAG, "Removed views from viewport "+talleVexSubscriber.getViewPortIndex());

                    if(talleVexSubscriber.getView().getParent() != null) {
                        ((ViewGroup)talleVexSubscriber.getView().getParent()).removeView(talleVexSubscriber.getView());
                    }


                    subscriberViewPort.addView(talleVexSubscriber.getView(), params);

                    Log.d(TAG, "Added subscriber view to viewport "+talleVexSubscriber.getViewPortIndex());

                    // A video in a small port notifies the listener directly, on mHandler's thread
                    // rather than through the listener's Handler; a video in the center gets its
                    // name label instead.
                    if (talleVexSubscriber.getViewPortIndex() != 1)
                    {
                        Log.d(TAG, "Subscriber is not host ");
                        if (talleVexPublisher != null) {
                            talleVexPublisher.getViewPortIndex();
                        }
                        opentokSessionUiListener.onLiveJoiner();
                    } else {
                        showNameViewForIndex(1, talleVexSubscriber, false);
                    }
                }
            }
        }, 100);
    }

    /**
     * Stop timer for broadcasting Moment like count from time to time
     */
    public void stopLikeCountBroadcastTimer() {

        Log.d(TAG, "stopLikeCountBroadcastTimer()");
        if (lrCountDownTimer != null) {
            // Cancelling and dropping the reference lets startLikeCountBroadcastTimer create a new
            // timer.
            lrCountDownTimer.cancel();
            lrCountDownTimer = null;
        }
    }
    /*started count down timer to send signal every 10 seconds.*/
    public void startLikeCountBroadcastTimer () {

        Log.d(TAG, "startLikeCountBroadcastTimer()");
        // Counts down 10 s in 1 s ticks that do nothing. Each finish broadcasts the heart count
        // and restarts the same timer, so the count goes out about every 10 s until stopped.
        lrCountDownTimer = new LRCountDownTimer(10000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                sendMomentLikeCountSignal();

                // The duration is set again before restart so each cycle is a full 10 s.
                lrCountDownTimer.setMillisInFuture(10000L);
                lrCountDownTimer.start();
            }
        };
        lrCountDownTimer.start();
    }

    private String encodeStringInBase64(String string) {

        Log.d(TAG, "encodeStringInBase64 -> string: " + string);

        // Null stays null so a signal can carry no data; anything else becomes UTF-8 Base64
        // without line breaks, e.g. "hi" becomes "aGk=". Java always supports UTF-8, so the
        // empty-string fallback is not expected to run.
        if (string != null) {

            try {
                return Base64.encodeToString(string.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        } else {
            return null;
        }
    }

    @Override
    public void sendSignal(String type, String data) {

        // Every outgoing signal passes through these four overrides, so every payload is Base64
        // text that onSignalReceived decodes; a peer sending raw text would not be understood.
        super.sendSignal(type, encodeStringInBase64(data));
    }

    @Override
    public void sendSignal(String type, String data, boolean reliable) {

        super.sendSignal(type, encodeStringInBase64(data), reliable);
    }

    @Override
    public void sendSignal(String type, String data, Connection connection) {

        super.sendSignal(type, encodeStringInBase64(data), connection);
    }

    @Override
    public void sendSignal(String type, String data, Connection connection, boolean reliable) {

        super.sendSignal(type, encodeStringInBase64(data), connection, reliable);
    }

    public void sendJoinRequestSignal(){

        Log.d(TAG, "sendJoinRequestSignal");

        // Skipped silently until the host's stream has been filled in.
        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            sendSignal("want_to_join", CarmenApp.loadUsername(), momentHostStream.getConnection());
        }
    }
    /**
     * send signal to a requesting user that Moment is full
     * @param phoneNumber
     */
    public void sendMomentFullSignal(String phoneNumber, Connection connection){

        Log.d(TAG, "sendMomentFullSignal -> toUsername: " + phoneNumber);

        // Sent only to the requesting connection, with the requester's name as it was received.
        sendSignal("moment_full", phoneNumber, connection);
    }

    public void sendJoinRequestResponseSignal(String username) {

        Log.d(TAG, "sendJoinRequestResponseSignal() -> toUsername: " + username);

        // Broadcast to everyone; each receiver accepts it only if the first field equals its own
        // username.
        sendSignal("you_are_invited_to_join", username);
    }

    public void sendGoLiveWithBetterQuality(String toUserName) {

        Log.d(TAG, "sendGoLiveWithBetterQuality() -> toUsername: " + toUserName);

        sendSignal("you_are_invited_to_join", toUserName + "\u03b3" + "quality");
    }

    /**
     * Send signal to tell my heart count
     * @param heartCount
     */
    public void sendMomentLikeSignal(float heartCount) {
        Log.d(TAG, "sendMomentLikeSignal -> hearts: " + heartCount);

        // Receivers add to their total by their own rule and do not read the number sent here.
        sendSignal("moment_like", String.valueOf(heartCount));
    }

    /**
     * send current heart count to a single connection
     */
    public void sendMomentLikeCountSignal(Connection connection) {

        Log.d(TAG, "sendMomentLikeCountSignal() to connection");

        if (connection != null) {

            // Formatted with two decimals under Locale.US so the decimal mark is always a point
            // and Double.parseDouble on the receiver accepts it; 12.5 is sent as 12.50.
            sendSignal("moment_like_count", String.valueOf(String.format(Locale.US, "%.2f", currentHeartCount)), connection);
        }
    }

    /**
     * send current heart count to all users
     */
    public void sendMomentLikeCountSignal() {

        Log.d(TAG, "sendMomentLikeCountSignal()");

        sendSignal("moment_like_count", String.valueOf(String.format(Locale.US, "%.2f", currentHeartCount)));
    }

    /**
     * send signal to dispatch the current viewer count
     */
    public void sendMomentLiveViewerCountSignal() {

        Log.d(TAG, "sendMomentLiveViewerCountSignal()");

        // Receivers pass this number to Integer.parseInt, so it must stay plain integer text.
        sendSignal("viewers_sync", String.valueOf(currentViewerCount));
    }

    /**
     * send chat message to all users
     *
     * @param chatMessage
     */
    public void sendMessage(String chatMessage) {

        Log.d(TAG, "sendMessage() -> message: " + chatMessage);

        sendSignal("chat", chatMessage);
    }

    /**
     * send mute signal to a participant
     *
     * @param name
     */
    public void sendMuteSignal(String name) {

        Log.d(TAG, "sendMuteSignal() -> toUsername: " + name);


        // Null or empty names are ignored. The name is recorded before sending so a later
        // reconnect is muted too. The target comes from participants, which only the host fills,
        // and the data is empty.
        if (name != null && name.isEmpty() == false) {
            muteParticipant(name);

            sendSignal("mute", "", participants.get(name));
        }
    }

    /**
     * send block signal to a participant
     *
     * @param name
     */
    public void sendBlockUserSignal(String name) {

        Log.d(TAG, "sendBlockUserSignal() -> toUsername: " + name);

        if (name != null && name.isEmpty() == false) {
            blockParticipant(name);

            // The data is the sender's username; receivers act on endSession only when it comes
            // from the host.
            sendSignal("endSession", CarmenApp.loadUsername(), participants.get(name));
        }
    }

    /**
     * send signal to play universal sound
     * @param soundName
     */
    public void sendPlaySoundSignal(String soundName) {

        Log.d(TAG, "sendPlaySoundSignal() -> soundName: " + soundName);

        sendSignal("play_sound", soundName);
    }

    /**
     * send signal to play sound to host of the moment
     * @param soundName
     */
    public void sendPlaySoundSignalToHost(String soundName) {

        Log.d(TAG, "sendPlaySoundSignalToHost() -> soundName: " + soundName);

        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            // Goes only to the host's connection; when that is unknown nothing is sent.
            sendSignal("play_sound", soundName, momentHostStream.getConnection());
        }
    }

    /**
     * send signal to play sound to all other participants
     * @param soundName
     */
    public void sendPlaySoundSignalToParticipants(String soundName) {

        Log.d(TAG, "sendPlaySoundSignalToParticipants() -> soundName: " + soundName);

        // One signal per recorded participant connection, so it reaches only participants the host
        // has seen connect.
        for(Connection peerConnection : participants.values()) {

            sendSignal("play_sound", soundName, peerConnection);
        }
    }

    /**
     * send signal to all users regarding the channels the Moment is shared on
     * @param channels
     */
    public void sendMomentSharedOnChannelsSignal(String channels) {

        Log.d(TAG, "sendMomentSharedOnChannelsSignal() -> channels: " + channels);
        sendSignal("shared_on_channels", channels);
    }

    /**
     * send signal to all users regarding invited friends from the moment
     * @param count
     */
    public void sendMomentInvitedFriendsSignal(String count) {

        Log.d(TAG, "sendMomentSharedOnChannelsSignal() -> count: " + count);
        sendSignal("invited_friends", count);
    }

    /**
     * send signal to all users regarding moments shared on group
     * @param group
     */
    public void sendMomentSharedOnGroupSignal(String group) {

        Log.d(TAG, "sendMomentSharedOnGroupSignal() -> group: " + group);

        sendSignal("shared_on_groups", group);
    }

    /**
     * Signal to all participants that a game has been started
     *
     * @param gameType
     */
    public void sendMomentGameStart(String gameType, boolean isRepeat) {

        Log.d(TAG, "sendMomentGameStart() -> gameType: " + gameType + "; turnStarted: " + isRepeat);

        sendSignal("game_start", gameType + "\u03b3" + isRepeat);
    }

    /**
     * Signal to a participant that a game has been started
     *
     * @param gameType
     */
    public void sendMomentGameStart(String gameType, boolean isRepeat, String phoneNumber) {

        Log.d(TAG, "sendMomentGameStart() -> gameType: " + gameType + "; turnStarted: " + isRepeat +"; username: " + phoneNumber);

        // Same payload as the broadcast form, addressed to one participant found by name in
        // participants.
        sendSignal("game_start", gameType + "\u03b3" + isRepeat, participants.get(phoneNumber));
    }

    /**
     * Signal to all participants that a game has been ended
     *
     */
    public void sendMomentGameEnd() {

        Log.d(TAG, "sendMomentGameEnd()");

        // Null data stays null through encodeStringInBase64, so receivers get no payload.
        sendSignal("game_end", null);
    }

    /**
     * send challenge turn data to all participant
     *
     * @param username
     * @param challengeId
     */
    public void sendMomentGameChallengeTurnData(String username, String challengeId) {

        Log.d(TAG, "sendMomentGameChallengeTurnData() -> username: " + username + "; challengeId: " + challengeId);

        // The payload is the turn user and challenge id; receivers read the id from the second
        // field.
        sendSignal("game_challenge_turn_data", username + "\u03b3" + challengeId);
    }

    /**
     * Asign turn to user
     *
     * @param username
     * @param challengeId
     */
    public void sendMomentGameChallengeTurnData(String username, String challengeId, String phoneNumber) {

        Log.d(TAG, "sendMomentGameChallengeTurnData() -> username: " + username + "; challengeId: " + challengeId + "; toUsername: " + phoneNumber);

        sendSignal("game_challenge_turn_data", username + "\u03b3" + challengeId, participants.get(phoneNumber));
    }

    /**
     * Signal to all participants that user has started turn for a particular challenge
     *
     */
    public void sendMomentGameTurnStarted() {

        Log.d(TAG, "sendMomentGameTurnStarted");

        sendSignal("game_turn_started", null);
    }

    /**
     * Signal to all participants that user has ended turn
     *
     */
    public void sendMomentGameTurnEnd() {

        Log.d(TAG, "sendMomentGameTurnEnd()");

        sendSignal("game_turn_end", null);
    }

    /**
     * Request from user to start game
     *
     */
    public void sendRequestStartGame(Game.GameType gameType) {

        Log.d(TAG, "sendRequestStartGame() -> gameType: " + gameType);

        // The enum's toString text is sent; receivers pass it on together with the sender's name
        // from its connection.
        sendSignal("request_game_start", gameType.toString());
    }

    /**
     * sending votes to host
     * @param score
     */
    public void sendGameVote(float score) {

        Log.d(TAG, "sendGameVote() -> score: " + score);

        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            sendSignal("game_vote", CarmenApp.loadUsername() + "\u03b3" +Float.toString(score), momentHostStream.getConnection());
        } else {
            Log.e(TAG, "momentHostStream or momentHostStream.getConnection() IS NULL");
        }
    }

    /**
     * sending vote result , scored assigned to user by co-host
     * @param score
     */
    public void sendGameVoteResult(float score) {

        Log.d(TAG, "sendGameVoteResult() -> score: " + score);

        // Float.toString text, parsed back with Float.parseFloat by receivers.
        sendSignal("game_round_vote_result", Float.toString(score));
    }

    public void sendDemoGameVoteResult(float score) {

        Log.d(TAG, "sendDemoGameVoteResult() -> score: " + score);

        // Addressed to this device's own connection, so only this device receives the result.
        sendSignal("game_round_vote_result", Float.toString(score), getConnection());
    }

    /**
     * send current round information to all
     * @param currentRound
     * @param totalRounds
     */
    public void sendRoundInfo(int currentRound, int totalRounds) {
        sendSignal("game_round_info", String.valueOf(currentRound) + "\u03b3" + totalRounds);
    }

    /**
     * send current round information to a single participant
     * @param currentRound
     * @param totalRounds
     */
    public void sendRoundInfo(int currentRound, int totalRounds, String phoneNumber) {
        sendSignal("game_round_info", String.valueOf(currentRound) + "\u03b3" + totalRounds, participants.get(phoneNumber));
    }

    /**
     * sending game final result (at most 5 entries)
     * @param result
     */
    public void sendShowGameResult(ArrayList<GameUserPerformanceData> result) {

        Log.d(TAG, "sendShowGameResult()");

        StringBuilder mStringBuilder = new StringBuilder();
        for (int i = 0; i < result.size(); i++) {
            if(i != 0)
                mStringBuilder.append("\u03B3");

            if (i >= 5)
                break;

            mStringBuilder.append(result.get(i).getUsername());
            mStringBuilder.append(":");
            mStringBuilder.append(String.format(Locale.US,"%.2f", result.get(i).getTotalScore()));
        }

        Log.d(TAG, "game_ended_result --> "+mStringBuilder.toString());

        sendSignal("game_ended_result", mStringBuilder.toString());
    }

    public void sendShowGameResultPoints(ArrayList<GameUserPointsData> result) {

        Log.d(TAG, "sendShowGameResultPoints()");

        StringBuilder mStringBuilder = new StringBuilder();
        for (int i = 0; i < result.size(); i++) {
            if(i != 0)
                mStringBuilder.append("\u03B3");

            if (i >= 5)
                break;

            mStringBuilder.append(result.get(i).getUsername());
            mStringBuilder.append(":");
            // Same layout and five-entry limit as sendShowGameResult, but with whole-number
            // points.
            mStringBuilder.append(Integer.toString(result.get(i).getTotalScore()));
        }

        Log.d(TAG, "game_ended_result --> "+mStringBuilder.toString());
        sendSignal("game_ended_result", mStringBuilder.toString());
    }

    /**
     * sending answer to host to correct
     * @param answer
     */
    public void sendGameEmojiAnswer(String answer) {

        Log.d(TAG, "sendGameEmojiAnswer() -> answer: " + answer);

        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            // A single-field payload; the host treats it as an answer to check because it has only
            // one field.
            sendSignal("game_emoji_answer", answer, momentHostStream.getConnection());
        }
    }

    /**
     * sending from host, is it correct or not
     * @param phoneNumber
     * @param answer
     * @param isCorrect
     */
    public void sendGameEmojiAnswerResponse(String phoneNumber, String answer, boolean isCorrect) {

        Log.d(TAG, "sendGameEmojiAnswerResponse() -> username: " + phoneNumber + "; answer: " + answer + "; isCorrect: " + isCorrect);

        // Three fields, name, answer and true or false, which receivers treat as a verdict to show
        // because there is more than one field.
        sendSignal("game_emoji_answer", phoneNumber + "\u03b3" + answer + "\u03b3" + isCorrect);
    }

    /**
     * sends name emojis and word to all participants
     * @param gameTurnPhoneNumber
     * @param emojiName
     * @param emoji
     * @param time
     */
    public void sendEmojiTurnData(String gameTurnPhoneNumber, String emoji, String emojiName, String time) {

        Log.d(TAG, "sendEmojiTurnData() -> username: " + gameTurnPhoneNumber + "; emoji: " + emoji + "; name: " + emojiName + "; duration: " + time);

        // Four fields in this order; receivers parse the fourth with Integer.parseInt, so time
        // must be whole-number text.
        sendSignal("game_emoji_turn_data", gameTurnPhoneNumber + "\u03b3" + emoji + "\u03b3" + emojiName + "\u03b3" + time);

    }

    /**
     * sends name emojis and word to a participant
     * @param gameTurnPhoneNumber
     * @param emojiName
     * @param emoji
     * @param time
     * @param phoneNumber
     */
    public void sendEmojiTurnData(String gameTurnPhoneNumber, String emoji, String emojiName, String time, String phoneNumber) {

        Log.d(TAG, "sendEmojiTurnData() -> emoji: " + emoji + "; name: " + emojiName + "; duration: " + time + "; toUsername: " + phoneNumber);

        sendSignal("game_emoji_turn_data", gameTurnPhoneNumber + "\u03b3" + emoji + "\u03b3" + emojiName + "\u03b3" + time, participants.get(phoneNumber));
    }

    /**
     * sending trivia question and options to all participants
     * @param gameTurnPhoneNumber
     * @param triviaData
     */
    public void sendTriviaTurnData(String gameTurnPhoneNumber, GameTriviaData triviaData) {

        Log.d(TAG, "sendTriviaTurnData() -> turnUsername: " + gameTurnPhoneNumber + "; gameTriviaData: " + triviaData);

        StringBuilder builder = new StringBuilder();
        builder.append(gameTurnPhoneNumber).append("\u03b3")
                .append(triviaData.getQuestion()).append("\u03b3")
                .append(triviaData.getCorrectAnswerText()).append("\u03b3");

        for (String data : triviaData.getIncorrectAnswers()) {
            builder.append(data).append("\u03b3");
        }
        builder.setLength(builder.length() - 1);
        sendSignal("game_trivial_turn_data", builder.toString());
    }

    /**
     * sending trivia question and options to a participant
     * @param gameTurnPhoneNumber
     * @param triviaData
     * @param phoneNumber
     */
    public void sendTriviaTurnData(String gameTurnPhoneNumber, GameTriviaData triviaData, String phoneNumber) {

        Log.d(TAG, "sendTriviaTurnData -> toUsername: " + phoneNumber);

        StringBuilder builder = new StringBuilder();
        builder.append(gameTurnPhoneNumber).append("\u03b3")
                .append(triviaData.getQuestion()).append("\u03b3")
                .append(triviaData.getCorrectAnswerText()).append("\u03b3");

        for (String data : triviaData.getIncorrectAnswers()) {
            builder.append(data).append("\u03b3");
        }
        builder.setLength(builder.length() - 1);
        // Same payload as the broadcast form, sent to one participant found by name.
        sendSignal("game_trivial_turn_data", builder.toString(), participants.get(phoneNumber));
    }

    /**
     * used by participant to send option to host
     * @param answer
     */
    public void sendTriviaAnswerHost(GameTriviaData.GameTriviaAnswer answer) {

        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            // Only the answer text is sent; the host takes the sender's name from the connection.
            sendSignal("game_trivial_answer_to_host", answer.getAnswer(), momentHostStream.getConnection());
        }
    }

    /**
     * send option to all participants and update all
     *
     * @param result
     */
    public void sendTriviaTurnResult(String result) {
        sendSignal("game_trivial_answer_encoded_to_all", result);
    }

    /**
     * Commnad to all co-hosts to send spotlight questions
     * @param intervieweeUsername
     */
    public void sendSpotlightSelectQuestionsFor(String intervieweeUsername) {

        Log.d(TAG, "sendSpotlightSelectQuestionsFor() - game_qa_select_questions_for - usename");

        //sending username of participant choosen
        sendSignal("game_qa_select_questions_for", intervieweeUsername);
    }

    /**
     * send spotlight questions to host to choose
     * @param questionsChoices
     */
    public void sendSpotlightQuestionsToHost(ArrayList<GameSpotlightData> questionsChoices) {

        if (momentHostStream != null && momentHostStream.getConnection() != null) {

            StringBuilder builder = new StringBuilder();

            // Questions are joined with the separator, so a question that itself contains it would
            // arrive at the host as two.
            for (int i = 0 ; i < questionsChoices.size(); i++) {
                if( i != 0) {
                    builder.append("\u03b3");
                }
                builder.append(questionsChoices.get(i).getQuestion());
            }
            sendSignal("game_qa_send_questions_to_host", builder.toString(), momentHostStream.getConnection());
        }
    }

    /**
     * Send questions to intervieweee
     * @param intervieweeUsername
     * @param question
     */
    public void sendSpotlightQuestionToInterviewee(String intervieweeUsername, String question) {
        // Receivers accept exactly two fields, so a question containing the separator is ignored.
        sendSignal("game_qa_send_questions_to_interviewee", intervieweeUsername + "\u03b3" + question);
    }

    /**
     * send questions to interviewee
     * @param intervieweeUsername
     * @param question
     * @param phoneNumber
     */
    public void sendSpotlightQuestionToNewJoiner(String intervieweeUsername, String question, String phoneNumber) {
        sendSignal("game_qa_send_questions_to_interviewee", intervieweeUsername + "\u03b3" + question, participants.get(phoneNumber));
    }
    /**
     * command to send next question to interviewee
     */
    public void sendSpotlightNextQuestions() {
        if (momentHostStream != null && momentHostStream.getConnection() != null) {
            // No payload; only the host receives it.
            sendSignal("game_qa_send_next_question", null, momentHostStream.getConnection());
        }
    }

    /**
     * send game end to all and send all leader board results
     * @param winners
     * @param mSubscribersData
     */
    public void sendGameEmojiEnd(ArrayList<GameUserPointsData> winners, ArrayList<GameUserPerformanceData> mSubscribersData) {

        Log.d(TAG, "sendGameEmojiEnd()");

        ArrayList<GameUserPointsData> pointsData = winners;

        StringBuilder mStringBuilder = new StringBuilder();

        // Each winner's score is raised by the matching performance total and rounded; points 3
        // plus performance 2.4 gives 5. The objects in winners are changed in place, so the caller
        // sees the new totals.
        for (GameUserPointsData points : pointsData) {
            float score = points.getTotalScore();

            for (GameUserPerformanceData gameUserPerformanceData : mSubscribersData) {

                if (gameUserPerformanceData.getUsername().equals(points.getUsername())) {
                    points.setTotalScore(Math.round(gameUserPerformanceData.getTotalScore() + score));
                    break;
                }
            }
        }

        // Empty winners send an empty result string; otherwise up to five "name:points" entries
        // follow the same separator rule as sendShowGameResult.
        if (!pointsData.isEmpty()) {

            for (int i = 0; i < pointsData.size(); i++) {

                if(i != 0) {
                    mStringBuilder.append("\u03B3");
                }
                if (i >= 5) {
                    break;
                }

                mStringBuilder.append(pointsData.get(i).getUsername());
                mStringBuilder.append(":");
                mStringBuilder.append(pointsData.get(i).getTotalScore());
            }
        }
        sendSignal("game_ended_result", mStringBuilder.toString());
    }

    /**
     * Get view port view on which to subscribe stream
     *
     * @param index
     * @return
     */
    private ViewGroup getViewPortForIndex(int index) {

        Log.d(TAG, "getViewPortForIndex -> index: " + index);

        // Port i is searched for in list element i, so the list needs at least i+1 elements.
        // Indexes outside 0 to 6 and an empty list give null.
        if (mViewPortList != null && mViewPortList.size() > 0) {

            switch (index) {

                case 0:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_0);
                case 1:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_1);
                case 2:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_2);
                case 3:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_3);
                case 4:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_4);
                case 5:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_5);
                case 6:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_6);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Set listener on viewports
     */
    private void setPortListeners() {

        Log.d(TAG, "setPortListeners");

        // Replaces earlier tap handlers on every port except the center with handlers that do
        // nothing, so taps there no longer show names or move videos.
        for (int index = 0; index < mViewPortList.size(); index++) {

            if (index == 1) {

                continue;
            }

            getViewPortForIndex(index).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Get username views for various view ports
     * @param index
     * @return
     */
    private View getNameViewForIndex(int index) {

        Log.d(TAG, "getNameViewForIndex() -> index: " + index);

        // Same lookup rule as getViewPortForIndex, returning the name label of ports 0 to 6.
        if (mViewPortList != null && mViewPortList.size() > 0) {

            switch (index) {

                case 0:
                    return mViewPortList.get(0).findViewById(R.id.tallevex_username_0);
                case 1:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_1);
                case 2:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_2);
                case 3:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_3);
                case 4:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_4);
                case 5:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_5);
                case 6:
                    return mViewPortList.get(index).findViewById(R.id.tallevex_username_6);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Get username indicator view for a view port
     * @param index
     * @return
     */
    private View getNameIndicatorViewForIndex(int index) {

        Log.d(TAG, "getNameIndicatorViewForIndex() -> index: " + index);

        // -1 and indexes beyond the list give null, and so does 1 through its placeholder.
        if (index != -1 && index < userIndicatorList.size()) {
            return userIndicatorList.get(index);
        }
        return null;
    }

    /**
     * get invisible image view for results
     * @param username
     * @return
     */
    public ImageView getResultsViewForUsername(String username) {

        Log.d(TAG, "getResultsViewForUsername -> "+username);

        // The local user always maps to port 0's view. A subscriber in the center has no result
        // view, and an unknown name or an unplaced subscriber gives null. momentLayout must be
        // registered first.
        if (username.equals(CarmenApp.loadUsername())) {
            return (ImageView)momentLayout.findViewById(R.id.img_result_0);
        }

        for (TalleVexSubscriber subscriber : mSubscribers) {

            if (username.equals(subscriber.getName())) {

                switch (subscriber.getViewPortIndex()) {

                    case 0:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_0);
                    case 1:
                        return null;
                    case 2:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_2);
                    case 3:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_3);
                    case 4:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_4);
                    case 5:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_5);
                    case 6:
                        return (ImageView)momentLayout.findViewById(R.id.img_result_6);
                    default:
				        break;
                }
            }
        }

        return null;
    }

    /**
     * get image view for Emoji name game to show answers on view ports
     * @param username
     * @return
     */
    public ImageView getAnswerViewForUsername(String username) {

        Log.d(TAG, "getAnswerViewForUsername -> " + username);

        // Same mapping as getResultsViewForUsername, but for the answer images.
        if (username.equals(CarmenApp.loadUsername())) {
            Log.d(TAG, "getAnswerViewForUsername -> RETURN -> OWN");
            return (ImageView)momentLayout.findViewById(R.id.img_answer_0);
        }

        for (TalleVexSubscriber subscriber : mSubscribers) {

            if (username.equals(subscriber.getName())) {

                switch (subscriber.getViewPortIndex()) {

                    case 0:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 0");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_0);

                    case 1:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> NULL");
                        return null;

                    case 2:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 2");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_2);
                    case 3:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 3");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_3);

                    case 4:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 4");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_4);
                    case 5:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 5");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_5);


                    case 6:
                        Log.d(TAG, "getAnswerViewForUsername -> RETURN -> 6");
                        return (ImageView)momentLayout.findViewById(R.id.img_answer_6);

                    default:
                        break;
                }
            }

        }
        return null;
    }

    /**
     * hiding all answer views vefore game/turn starts
     */
    public void hideAllAnswerViews() {

        Log.d(TAG, "hideAllAnswerViews()");

        // Ports 0 and 2 to 6 have answer views; the center has none.
        momentLayout.findViewById(R.id.img_answer_0).setVisibility(View.GONE);
        momentLayout.findViewById(R.id.img_answer_2).setVisibility(View.GONE);
        momentLayout.findViewById(R.id.img_answer_3).setVisibility(View.GONE);
        momentLayout.findViewById(R.id.img_answer_4).setVisibility(View.GONE);
        momentLayout.findViewById(R.id.img_answer_5).setVisibility(View.GONE);
        momentLayout.findViewById(R.id.img_answer_6).setVisibility(View.GONE);
    }

    /**
     * get parent layout of every view
     * @param index
     * @return
     */
    private ViewGroup getViewPortParentForIndex(int index) {

        Log.d(TAG, "getViewPortParentForIndex() -> index: " + index);

        // Same lookup rule as getViewPortForIndex, but it returns the port's outer layout, whose
        // visibility shows or hides the whole port.
        if (mViewPortList != null && mViewPortList.size() > 0) {

            switch (index) {
                case 0:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_0_layout);
                case 1:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_1_layout);
                case 2:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_2_layout);
                case 3:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_3_layout);
                case 4:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_4_layout);
                case 5:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_5_layout);
                case 6:
                    return (ViewGroup)mViewPortList.get(index).findViewById(R.id.viewport_6_layout);
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reset indicator for a viewport
     * @param pos
     */
    private void resetViewPort(int pos) {

        Log.d(TAG, "resetViewPort() -> index: " + pos);
        TextView text;
        RelativeLayout container;

        // Clears the video-off indicator of ports 1 to 6; any other value, such as 0 or -1, does
        // nothing.
        switch (pos) {
            case 1:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_1);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_1);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            case 2:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_2);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_2);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            case 3:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_3);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_3);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            case 4:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_4);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_4);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            case 5:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_5);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_5);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            case 6:
                text = (TextView)mViewPortList.get(pos).findViewById(R.id.txt_indicator_6);
                container = (RelativeLayout)mViewPortList.get(pos).findViewById(R.id.indicator_container_6);
                text.setText("");
                container.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private void removeNameViews() {

        Log.d(TAG, "removeNameViews()");

        // Hides the labels and indicators of ports 0 to 5. Every recorded label index is then
        // reset to -1, which makes every name port free again for getAvailableNameViewPortIndex.
        for (int i=0; i<=5; i++) {

            getNameViewForIndex(i).setVisibility(View.GONE);

            View indicator = getNameIndicatorViewForIndex(i);

            if (indicator != null)
                indicator.setVisibility(View.GONE);
        }

        // Reset indicator pos
        setIndicatorPosShown(-1);

        for (TalleVexSubscriber lrs: mSubscribers) {

            lrs.setNameViewPortIndex(-1);
        }

        if (talleVexPublisher != null) {

            talleVexPublisher.setNameViewPortIndex(-1);
        }
    }

    /**
     * Hide the username pop-ups of all view ports
     */
    private void hideAllUsernameViews() {
        // Hides the pop-ups of ports 1 to 6 before a move so none keeps showing a stale name.
        getViewPortParentForIndex(1).findViewById(R.id.tallevex_username_pop_1).setVisibility(View.GONE);
        getViewPortParentForIndex(2).findViewById(R.id.tallevex_username_pop_2).setVisibility(View.GONE);
        getViewPortParentForIndex(3).findViewById(R.id.tallevex_username_pop_3).setVisibility(View.GONE);
        getViewPortParentForIndex(4).findViewById(R.id.tallevex_username_pop_4).setVisibility(View.GONE);
        getViewPortParentForIndex(5).findViewById(R.id.tallevex_username_pop_5).setVisibility(View.GONE);
        getViewPortParentForIndex(6).findViewById(R.id.tallevex_username_pop_6).setVisibility(View.GONE);
    }

    /**
     * to show user's username on whose view was clicked
     *
     * @param vpIndex
     * @param username
     */
    private void showUsernameForLiveRinger(final int vpIndex, String username) {

        TextView view;
        final RelativeLayout groupView;

        // Only ports 1 to 6 have a pop-up; any other index returns without showing anything.
        switch (vpIndex) {
            case 1:
                groupView = (RelativeLayout)getViewPortParentForIndex(1).findViewById(R.id.tallevex_username_pop_1);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_1);

                break;

            case 2:
                groupView = (RelativeLayout)getViewPortParentForIndex(2).findViewById(R.id.tallevex_username_pop_2);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_2);

                break;

            case 3:
                groupView = (RelativeLayout)getViewPortParentForIndex(3).findViewById(R.id.tallevex_username_pop_3);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_3);
                break;

            case 4:
                groupView = (RelativeLayout)getViewPortParentForIndex(4).findViewById(R.id.tallevex_username_pop_4);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_4);
                break;

            case 5:
                groupView = (RelativeLayout)getViewPortParentForIndex(5).findViewById(R.id.tallevex_username_pop_5);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_5);
                break;

            case 6:
                groupView = (RelativeLayout)getViewPortParentForIndex(6).findViewById(R.id.tallevex_username_pop_6);
                view = (TextView)groupView.findViewById(R.id.tallevex_username_text_6);
                break;

            default:
                return;
        }

        view.setText(String.format(mContext.getString(R.string.user_name_text), username));
        groupView.setVisibility(View.VISIBLE);
        // The pop-up hides itself after four seconds through the view's own message queue.
        groupView.postDelayed(new Runnable() {
            @Override
            public void run() {
                groupView.setVisibility(View.GONE);
            }
        }, 4000);
    }

    private void showNameViewForIndex(int index, Object handleView, boolean isGameTurn) {

        Log.d(TAG, "showNameViewForIndex called -> isGameTurn -> " + isGameTurn);
        if (handleView instanceof TalleVexSubscriber) {
            Log.d(TAG, "showNameViewForIndex -> " + ((TalleVexSubscriber) handleView).getName());
        } else if (handleView instanceof TalleVexPublisher) {
            Log.d(TAG, "showNameViewForIndex -> " + ((TalleVexPublisher) handleView).getName());
        }

        // Existing labels are cleared first, so at most one label is visible after this call.
        if (mViewPortList != null && mViewPortList.size() > 0) {

            removeNameViews();
            //set name tag

            if (handleView instanceof TalleVexPublisher) {

                Log.d(TAG, "showNameViewForIndex -> IS PUBLISHER -> INDEX -> 0");

                // The own video's label always goes on port 0, whatever port the video occupies,
                // with a game-turn text or the camera text.
                TextView name = (TextView)mViewPortList.get(0).findViewById(R.id.tallevex_username_0);

                if (isGameTurn) {
                    name.setText(mContext.getString(R.string.your_turn_text));
                }
                else {
                    name.setText(mContext.getString(R.string.your_camera));
                }
                ((TalleVexPublisher) handleView).setNameViewPortIndex(0);

                name.setVisibility(View.VISIBLE);

                if (getNameIndicatorViewForIndex(0) != null) {
                    getNameIndicatorViewForIndex(0).setVisibility(View.VISIBLE);
                    setIndicatorPosShown(0);
                }
            } else if (handleView instanceof TalleVexSubscriber) {

                // A subscriber's label goes to a name port from 2 to 5 that holds no video; when
                // none is free the result is -1 and no label is shown.
                int viewPortColumnIndex = getAvailableNameViewPortIndex();

                Log.d(TAG, "showNameViewForIndex -> IS PUBLISHER -> INDEX -> " + viewPortColumnIndex);

                switch (viewPortColumnIndex) {

                    case 0:
                    {
                        TextView name = (TextView)mViewPortList.get(viewPortColumnIndex).findViewById(R.id.tallevex_username_0);

                        if (isGameTurn) {
                            name.setText(String.format(Locale.US, mContext.getResources().getString(R.string.player_username_turn_android), ((TalleVexSubscriber) handleView).getName()));
                        } else {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_camera), ((TalleVexSubscriber) handleView).getName()));
                        }

                        ((TalleVexSubscriber) handleView).setNameViewPortIndex(0);

                        name.setVisibility(View.VISIBLE);

                        // show indicator for current view port
                        View indicator = getNameIndicatorViewForIndex(0);

                        if (indicator != null) {
                            indicator.setVisibility(View.VISIBLE);
                            setIndicatorPosShown(0);
                        }
                        break;
                    }
                    case 2:
                    {
                        TextView name = (TextView)mViewPortList.get(viewPortColumnIndex).findViewById(R.id.tallevex_username_2);

                        if (isGameTurn) {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_turn_android), ((TalleVexSubscriber) handleView).getName()));
                        } else {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_camera), ((TalleVexSubscriber) handleView).getName()));
                        }

                        ((TalleVexSubscriber) handleView).setNameViewPortIndex(2);

                        name.setVisibility(View.VISIBLE);

                        // show indicator for current view port

                        View indicator = getNameIndicatorViewForIndex(2);

                        if (indicator != null) {
                            indicator.setVisibility(View.VISIBLE);
                            setIndicatorPosShown(2);

                        }
                        break;
                    }
                    case 3:
                    {
                        TextView name = (TextView)mViewPortList.get(viewPortColumnIndex).findViewById(R.id.tallevex_username_3);

                        if (isGameTurn) {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_turn_android), ((TalleVexSubscriber) handleView).getName()));
                        } else {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_camera), ((TalleVexSubscriber) handleView).getName()));
                        }

                        ((TalleVexSubscriber) handleView).setNameViewPortIndex(3);

                        name.setVisibility(View.VISIBLE);

                        // show indicator for current view port
                        View indicator = getNameIndicatorViewForIndex(3);

                        if (indicator != null) {
                            indicator.setVisibility(View.VISIBLE);
                            setIndicatorPosShown(3);
                        }
                        break;
                    }
                    case 4:
                    {
                        TextView name = (TextView)mViewPortList.get(viewPortColumnIndex).findViewById(R.id.tallevex_username_4);

                        if (isGameTurn) {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_turn_android), ((TalleVexSubscriber) handleView).getName()));
                        }
                        else
                        {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_camera), ((TalleVexSubscriber) handleView).getName()));
                        }

                        ((TalleVexSubscriber) handleView).setNameViewPortIndex(4);

                        name.setVisibility(View.VISIBLE);

                        // show indicator for current view port
                        View indicator = getNameIndicatorViewForIndex(4);

                        if (indicator != null) {
                            indicator.setVisibility(View.VISIBLE);
                            setIndicatorPosShown(4);
                        }
                        break;
                    }
                    case 5:
                    {
                        TextView name = (TextView)mViewPortList.get(viewPortColumnIndex).findViewById(R.id.tallevex_username_5);

                        if (isGameTurn) {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_turn_android), ((TalleVexSubscriber) handleView).getName()));

                        }
                        else
                        {
                            name.setText(String.format(Locale.US,mContext.getResources().getString(R.string.player_username_camera), ((TalleVexSubscriber) handleView).getName()));

                        }

                        ((TalleVexSubscriber) handleView).setNameViewPortIndex(5);

                        name.setVisibility(View.VISIBLE);

                        // show indicator for current view port
                        View indicator = getNameIndicatorViewForIndex(5);

                        if (indicator != null) {
                            indicator.setVisibility(View.VISIBLE);
                            setIndicatorPosShown(5);
                        }
                        break;
                    }

                    default:
				        break;
                }
            }
        }
    }

    /**
     * Handle publisher video change events
     *
     * @param publisherVideoStats
     */
    private void handleVideoChangeEvent(PublisherVideoStats publisherVideoStats) {

        Log.d(TAG, "handleVideoChangeEvent -> username: "+publisherVideoStats.getUsername()+ "; reason: "+publisherVideoStats.getVideoEventType() + "; viewPortNumber: "+publisherVideoStats.getViewPortNumber());

        // Port 0 changes are left to the listener, ports 1 to 6 update their own indicator here,
        // and any other index is ignored. A disabled video with reason "quality" shows the
        // poor-network text and "publishVideo" the away text; any other reason shows the container
        // with whatever text it already had.
        switch (publisherVideoStats.getViewPortNumber()) {

            case 0:
                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onVideoChanged(publisherVideoStats);
                    }
                });
                break;
            case 1:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_1);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_1);


                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }

                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    // An enabled video clears and hides the port's indicator.
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            case 2:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_2);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_2);

                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }
                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            case 3:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_3);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_3);

                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }
                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            case 4:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_4);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_4);

                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }
                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            case 5:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_5);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_5);

                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }
                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            case 6:
            {
                TextView videoLoader = (TextView)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.txt_indicator_6);
                RelativeLayout indicatorContainer = (RelativeLayout)mViewPortList.get(publisherVideoStats.getViewPortNumber()).findViewById(R.id.indicator_container_6);

                if (publisherVideoStats.getVideoEventType() == PublisherVideoStats.VideoEventType.VIDEO_DISABLED) {

                    if (publisherVideoStats.getReason().equalsIgnoreCase("quality")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_poor_network), publisherVideoStats.getUsername()));
                    } else if (publisherVideoStats.getReason().equalsIgnoreCase("publishVideo")) {
                        videoLoader.setText(String.format(mContext.getResources().getString(R.string.user_away_text), publisherVideoStats.getUsername()));
                    }
                    indicatorContainer.setVisibility(View.VISIBLE);

                }else{
                    videoLoader.setText("");
                    indicatorContainer.setVisibility(View.GONE);
                }
                break;
            }
            default:
			    break;
        }
    }

    /**
     * Get the available index of the view to publish/subscribe a stream
     *
     * @param isHostPublisher
     * @return
     */
    private int getAvailableSmallViewPortIndex(boolean isHostPublisher) {

        Log.d(TAG, "getAvailableSmallViewPortIndex() -> isHost: " + isHostPublisher);

        // Range: a host with the center wanted scans ports 1 to 5, anyone else 2 to 5, and the
        // range becomes 2 to 6 once the center has been vacated.
        int firstIndex = 2;

        // The center view (index 1) may be used only if it should be filled

        if (isHostPublisher && shouldFillCenterView) {

            firstIndex = 1;
        }

        int lastIndex = 5;

        // If the center view is not to be filled, one more small view port (6) may be used

        if (shouldFillCenterView == false) {

            lastIndex = 6;
        }

        int index = -1;

        // Returns the lowest port in the range that neither the publisher nor any subscriber
        // holds, or -1. Example: non-host, center wanted, subscribers at 1, 2 and 4: port 2 is
        // taken and 3 is free, so 3 is returned.
        for (int i = firstIndex; i <= lastIndex; i++) {

            if (talleVexPublisher != null && talleVexPublisher.getViewPortIndex() == i) {

                index = -1;
            } else {

                boolean found = false;
                for (TalleVexSubscriber subscriber : mSubscribers) {

                    if (subscriber != null && subscriber.getViewPortIndex() == i) {

                        index = -1;
                        found = true;
                        break;
                    }
                }
                if (!found) {

                    index = i;
                }
            }

            if (index != -1) {

                Log.d(TAG, "View Port : "+i+" is available");
                break;
            } else {

                Log.d(TAG, "View Port : "+i+" not available");
            }
        }

        return index;
    }

    /**
     * Get index of view port that is to be used to publish a new username
     * These view ports are index 2, 3, 4 and 5
     *
     * @return
     */
    private int getAvailableNameViewPortIndex() {

        Log.d(TAG, "getAvailableNameViewPortIndex()");

        // Starts from ports 2 to 5 and removes every port that holds a video or already shows a
        // label; removing -1, 0, 1 or 6 changes nothing. Which free port comes back depends on the
        // HashSet's iteration order.
        HashSet<Integer> indexSet = new HashSet<Integer>(Arrays.asList(NAME_VIEW_PORTS));

        if ( talleVexPublisher != null) {

            indexSet.remove(talleVexPublisher.getNameViewPortIndex());
            indexSet.remove(talleVexPublisher.getViewPortIndex());
        }

        for (TalleVexSubscriber lrs : mSubscribers) {

            indexSet.remove(lrs.getNameViewPortIndex());
            indexSet.remove(lrs.getViewPortIndex());
        }

        int index = -1;

        if (indexSet.isEmpty() == false)
            index = indexSet.iterator().next();

        Log.d(TAG, "getAvailableNameViewPortIndex -> index -> " + index);

        return index;
    }

    // ========================Cleanup view and stream methods===========================================

    /**
     * Remove own video view from the screen
     */
    private void cleanupPublisherView() {


        Log.d(TAG, "cleanupPublisherView called");
        if (talleVexPublisher != null) {
            // A publisher leaving the center makes way for the oldest subscriber; from any other
            // port it just disappears.
            if (talleVexPublisher.getViewPortIndex() == 1) {
                // remove from center view
                // remove view from parent
                if(talleVexPublisher.getView().getParent() != null) {
                    ((ViewGroup)talleVexPublisher.getView().getParent()).setOnClickListener(null);
                    ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                }

                // The emptied port's tap handler was cleared just above so taps there no longer
                // act on the publisher; cleanupPublisher then ends publishing.
                cleanupPublisher();

                // if other subscribers exist
                // move first one of them to center
                if (mSubscribers.size() > 0) {
                    moveToCenterView(mSubscribers.get(0), false, false);
                }
            } else {

                //remove view from parent
                if(talleVexPublisher.getView().getParent() != null) {
                    ((ViewGroup)talleVexPublisher.getView().getParent()).setOnClickListener(null);
                    ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                }

                cleanupPublisher();
            }
        }
    }

    /**
     * Unpublish own video from the Moment
     */
    public void unpublishSelfVideo(final String type) {

        // Removes and stops the own video, then tells the UI the user was taken out, passing on
        // the type given by the caller.
        Log.d(TAG, "unpublishSelfVideo() -> type: " + type);

        // Remove own video from the view
        cleanupPublisherView();

        opentokSessionUiListener.getHandler().post(new Runnable() {
            @Override
            public void run() {
                opentokSessionUiListener.onKickedOutOfMoment(type);
            }
        });
    }

    public void cleanupPublisher() {

        Log.d(TAG, "cleanupPublisher called");

        if (talleVexPublisher != null) {

            // The event is posted while the publisher still exists, so listeners receive a live
            // object; it is then unpublished, destroyed and set to null so publishStream can
            // create a new one.
            EventBus.getDefault().post(new MomentActivityEvent (LREventType.GAME_OWN_PLAYER_LEFT, talleVexPublisher));

            unpublish(talleVexPublisher);


            talleVexPublisher.destroy();

            talleVexPublisher = null;
        }
    }

    private void cleanupSubscriber(TalleVexSubscriber subscriber) {


        // Removes the subscriber from the list and both maps, then unsubscribes; detaching its
        // view is left to the caller. Game code is told through GAME_PLAYER_LEFT.
        Log.d(TAG, "cleanupSubscriber called");

        if (subscriber != null) {

            // remove subscriber from list
            mSubscribers.remove(subscriber);

            EventBus.getDefault().post(new MomentActivityEvent (LREventType.GAME_PLAYER_LEFT, subscriber));

            Log.d(TAG, "remove Subscriber from list");

            // remove subscriber from subscriber vs stream data structure
            Stream stream = subscriber.getStream();
            mSubscriberStream.remove(stream);

            Log.d(TAG, "cleanupSubscriber stream");


            // remove subscriber from subscriber vs connection data structure
            mSubscriberConnection.remove(stream.getConnection().getConnectionId());

            Log.d(TAG, "cleanupSubscriber connection");

            /**
             * unSubscribes but does not destroy
             */
            unsubscribe(subscriber);

            Log.d(TAG, "unSubscribed done");
        }
    }

    private void cleanupSubscriberView(Stream stream) {

        Log.d(TAG, "cleanupSubscribeView Called ");

        TalleVexSubscriber talleVexSubscriber = mSubscriberStream.get(stream);

        if (talleVexSubscriber != null) {
            Log.d(TAG, "talleVexSubscriber -> " + talleVexSubscriber);

            // The port index is read before cleanup because it decides afterwards whether the
            // center needs refilling.
            int portIndex = talleVexSubscriber.getViewPortIndex();

            Log.d(TAG, "viewPortIndex -> " + portIndex);

            // The video-off indicator belongs to the port, so it is cleared for the next occupant.
            resetViewPort(portIndex);

            //remove view from parent
            if(talleVexSubscriber.getView().getParent() != null) {
                Log.d(TAG, "removing view from parent");

                ((ViewGroup)talleVexSubscriber.getView().getParent()).removeView(talleVexSubscriber.getView());

            } else {
                Log.d(TAG, "view is not attached to any parent");

            }

            // Remove subscriber from data structs
            cleanupSubscriber(talleVexSubscriber);

            // If the removed view was the center view, fill it with
            // some other available subscriber

            if (portIndex == 1) {

                Log.d(TAG, "view IS center view");

                // The center is refilled from the oldest remaining subscriber; with none left, the
                // labels are cleared.
                if (mSubscribers.size() > 0) {

                    // Fill with stored view (having index 0 in array list)
                    moveToCenterView(mSubscribers.get(0), false, false);

                } else {

                    removeNameViews();
                }

            } else {
                Log.d(TAG, "view NOT center view");

            }
        } else {
            Log.d(TAG, "talleVexSubscriber IS NULL!!");
        }
    }

    private void updateViewerCount(final int viewerCount) {

        Log.d(TAG, "updateViewerCount() -> viewerCount: " + viewerCount);

        // Posted to the listener's Handler with the count as text.
        opentokSessionUiListener.getHandler().post(new Runnable() {
            @Override
            public void run() {
                opentokSessionUiListener.onChangeOfViewerCount(String.valueOf(viewerCount));
            }
        });
    }


    /**
     * Disconnect from the session. This calls basically unsubscribe from all streams and disconnects
     * from the OpenTok session
     */
    @Override
    public synchronized void disconnect () {

        // Unsubscribes every subscriber and drops it from both maps, clears the list after the
        // loop rather than inside it so the iteration does not throw
        // ConcurrentModificationException, cleans up the publisher, and only then disconnects the
        // SDK session. Unlike cleanupSubscriber, it posts no GAME_PLAYER_LEFT events.
        Log.d(TAG, "disconnect");

        // if there are subscribers cleanup
        if(mSubscribers!=null && mSubscribers.size() > 0) {

            for(TalleVexSubscriber subscriber : mSubscribers) {

                Log.d(TAG, "subscriber iterator has next");
                if(subscriber!=null) {

                    Log.d(TAG, "subscriber not null");
                    // remove subscriber from list
                    Log.d(TAG, "remove Subscriber from list");

                    // remove subscriber from subscriber vs stream data structure
                    Stream stream = subscriber.getStream();
                    mSubscriberStream.remove(stream);

                    Log.d(TAG, "cleanupSubscriber stream");


                    // remove subscriber from subscriber vs connection data structure
                    mSubscriberConnection.remove(stream.getConnection().getConnectionId());

                    Log.d(TAG, "cleanupSubscriber connection");

                    /**
                     * unSubscribes but does not destroy
                     */
                    unsubscribe(subscriber);

                    Log.d(TAG, "unSubscribed done");

                }
            }
            mSubscribers.clear();
        }

        // Cleanup own publisher view
        if (talleVexPublisher != null) {

            cleanupPublisher();

        }
        super.disconnect();
    }

    // ===============================Callbacks on session =================================

    @Override
    protected void onConnectionCreated(Connection connection) {

        Log.d(TAG, "onConnectionCreated");

        // The SDK's own handling runs first.
        super.onConnectionCreated(connection);

        if (connection.getData() != null) {

            final String username = connection.getData().split("\u03b3")[0];

            // Exact comparison with the host's name. Every other user is announced to the UI; the
            // host also records the user, invites them automatically unless the host is a pro
            // user, and mutes them again if they were muted before.
            if (username.equals(hostUsername) == false) {

                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onOpentokSessionConnectionCreated(username);
                    }
                });

                if (isHost()) {

                    if (CarmenApp.isProUser() == false) {
                        sendJoinRequestResponseSignal(username);
                    }

                    // Recorded by username, so a user who reconnects replaces the old Connection.
                    participants.put(username, connection);
                    EventBus.getDefault().post(new MomentActivityEvent (LREventType.MOMENT_NEW_PARTICIPANT, username));

                    if (mutedParticipants.contains(username)) {
                        sendMuteSignal(username);
                    }
                }
            }

            // On the host every connection with data is counted, the host's own included. The
            // first one triggers a 500 ms vibration; then the new count goes to the UI, the new
            // connection gets the heart count, and everyone gets the viewer count.
            if (isHost()) {

                if (currentViewerCount == 0) {
                    HAVFeedback.vibrate(mContext, 500, 0 ,0);
                }

                currentViewerCount++;
                totalViewerCount++;

                updateViewerCount(currentViewerCount);

                sendMomentLikeCountSignal(connection);
                sendMomentLiveViewerCountSignal();
            }
        }
    }

    @Override
    protected void onConnectionDestroyed(Connection connection) {

        Log.d(TAG, "onConnectionDestroyed");

        super.onConnectionDestroyed(connection);

        if (connection.getData() != null) {

            String username = connection.getData().split("\u03b3")[0];

            // Mirror of onConnectionCreated: non-host users leave the participant map, and the
            // host's current count drops, never below zero, and is rebroadcast. The total viewer
            // count stays as it is.
            if (username.equals(hostUsername) == false) {

                participants.remove(username);
                EventBus.getDefault().post(new MomentActivityEvent (LREventType.MOMENT_PARTICIPANT_LEFT, username));
            }

            if (isHost()) {

                if (currentViewerCount > 0)
                    currentViewerCount--;

                updateViewerCount(currentViewerCount);

                sendMomentLiveViewerCountSignal();
            }
        }
    }

    @Override
    protected void onConnected() {

        Log.d(TAG, "onConnected");

        Log.d(TAG, "active streams in session: " + activeStreams.size());

        // Marks the session connected before notifying the UI.
        setSessionConnected(true);

        opentokSessionUiListener.getHandler().post(new Runnable() {
            @Override
            public void run() {
                opentokSessionUiListener.onOpentokSessionConnected();
            }
        });

    }

    /**
     * Track the incoming stream and attach it to a view port,
     * or keep it for later if the view ports are not registered yet
     */
    @Override
    protected void onStreamReceived(Stream stream) {

        Log.d(TAG, "onStreamReceived from " + stream.getName());

        // Tracked by name first, so moment-full checks count the stream even if it cannot be shown
        // yet.
        activeStreams.put(stream.getName(), stream);

        // Without registered view ports the stream is only queued;
        // allotPortsForEarlyArrivedStreams places it later.
        if (mViewPortList.size() == 0) {
            Log.e(TAG, "stream coming in too early");
            earlyArrivedStream.add(stream.getName());
        }
        else {
            fillInStream(stream);
        }

        // Counted for every received stream, whether or not it got a port.
        totalCoPublisherCount++;

        // Provide vibrate feedback to Host that someone has entered the party
        if (isHost()) {

            // The host vibrates when exactly two streams are active.
            if (activeStreams != null && activeStreams.size() == 2) {

                HAVFeedback.vibrate(mContext, 500, 0 ,0);
            }
        }
    }

    @Override
    protected void onStreamDropped(Stream stream) {


        Log.d(TAG, "onStreamDropped");

        if(activeStreams.size() <= 0){

            Log.d(TAG, "No clients in the Moment!");
        }

        // Removed by name, then its subscriber, view and indicator are cleaned up; a stream that
        // was never subscribed only logs.
        activeStreams.remove(stream.getName());

        //cleanup UI views and data
        cleanupSubscriberView(stream);
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {

        Log.d(TAG, "onVideoDataReceived()");

    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {

        Log.d(TAG, "onVideoDisabled()");


        // Only subscribers created here are found; any other stream only logs.
        TalleVexSubscriber tallevex = mSubscriberStream.get(subscriberKit.getStream());

        if (tallevex != null) {
            Log.d(TAG, "#######################onVideoDisabled tallevex subscriber at view port " + tallevex.getViewPortIndex());
            PublisherVideoStats publisherVideoStats = new PublisherVideoStats(tallevex.getName(), reason, PublisherVideoStats.VideoEventType.VIDEO_DISABLED);
            publisherVideoStats.setViewPortNumber(tallevex.getViewPortIndex());

            tallevex.setVideoEnabled(false);
            tallevex.setReason(reason);

            // Also updates the first listed subscriber at the same port, which is normally the
            // same object.
            for (TalleVexSubscriber subscriber: mSubscribers) {

                if (subscriber.getViewPortIndex() == tallevex.getViewPortIndex()) {

                    subscriber.setVideoEnabled(false);
                    subscriber.setReason(reason);
                    break;
                }
            }

            // Applies the change straight to the port's indicator, or hands it to the listener for
            // port 0.
            handleVideoChangeEvent(publisherVideoStats);
        } else {
            Log.d(TAG, "#######################onVideoDisabled tallevex subscriber is null");
        }
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {

        Log.d(TAG, "onVideoEnabled()");

        TalleVexSubscriber tallevex = mSubscriberStream.get(subscriberKit.getStream());

        if (tallevex != null) {
            Log.d(TAG, "#######################onVideoEnabled tallevex subscriber at view port " + tallevex.getViewPortIndex());
            // The reported name comes from the stream here, while onVideoDisabled uses the
            // subscriber's stored name.
            PublisherVideoStats publisherVideoStats = new PublisherVideoStats(subscriberKit.getStream().getName(), reason, PublisherVideoStats.VideoEventType.VIDEO_ENABLED);
            publisherVideoStats.setViewPortNumber(tallevex.getViewPortIndex());

            tallevex.setVideoEnabled(true);
            tallevex.setReason(reason);

            for (TalleVexSubscriber subscriber: mSubscribers) {

                if (subscriber.getViewPortIndex() == tallevex.getViewPortIndex()) {

                    subscriber.setVideoEnabled(true);
                    subscriber.setReason(reason);
                    break;
                }
            }

            handleVideoChangeEvent(publisherVideoStats);
        } else {
            Log.d(TAG, "#######################onVideoEnabled tallevex subscriber is null");
        }


    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {

        Log.d(TAG, "onVideoDisableWarning()");

        // Warnings that video is about to be cut are only logged.
        if (subscriberKit.getStream().getName().equalsIgnoreCase(hostUsername)) {

            Log.d(TAG, "################onVideoDisableWarning for host");

        } else {
            Log.d(TAG, "################onVideoDisableWarning for" + subscriberKit.getStream().getName());
        }
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {

        Log.d(TAG, "onVideoDisableWarningLifted()");

        if (subscriberKit.getStream().getName().equalsIgnoreCase(hostUsername)) {

            Log.d(TAG, "################Host onVideoDisableWarningLifted ");

        } else {
            Log.d(TAG, "################Video onVideoDisableWarningLifted for" + subscriberKit.getStream().getName());
        }
    }

    @Override
    protected void onDisconnected() {

        Log.d(TAG, "onDisconnected");

        // Flags are reset and the publisher reference is dropped without unpublishing, so
        // publishStream can start a new one after reconnecting; subscribers are left as they are.
        setSessionConnected(false);

        setMomentStarted(false);

        talleVexPublisher = null;

        opentokSessionUiListener.getHandler().post(new Runnable() {
            @Override
            public void run() {
                opentokSessionUiListener.onOpentokSessionDisconnected();
            }
        });
    }

    @Override
    protected void onError(final OpentokError opentokError) {

        Log.d(TAG, "onError " + opentokError.getMessage());

        // Drops the publisher reference so a later publishStream creates a new one, then reports
        // the code and message to the UI.
        talleVexPublisher = null;

        opentokSessionUiListener.getHandler().post(new Runnable() {
            @Override
            public void run() {
                opentokSessionUiListener.onError(opentokError.getErrorCode(), opentokError.getMessage());
            }
        });
    }

    @Override
    protected void onSignalReceived(String type, String encodedData, Connection connection) {

        final String data;
        if (encodedData != null) {
            // Every payload is decoded as Base64 without line breaks into UTF-8 text, matching the
            // sendSignal overrides. A missing payload stays null, and a payload that is not valid
            // Base64 makes Base64.decode throw IllegalArgumentException.
            byte[] bytes = Base64.decode(encodedData, Base64.NO_WRAP);
            data = new String(bytes, Charset.forName("UTF-8"));
        } else {
            data = null;
        }
        Log.d(TAG, "SIGNAL RECEIVED: " + type + " - " + data);

        // Types up to game_start are matched ignoring case, and from game_turn_end on they are
        // matched exactly; unmatched types are logged at the end.
        if (type.equalsIgnoreCase("want_to_join")) {

            // Only the host answers join requests, and only from connections that carry data. With
            // five or more active streams the requester gets moment_full; otherwise an invitation
            // naming the requester goes to everyone.
            if (isHost() && connection.getData() != null) {

                Log.d(TAG, "MOMENT_JOIN_REQ_SIGNAL RECEIVED: " + type + " - " + data);

                if (activeStreams.size() > 4)
                    sendMomentFullSignal(data, connection);
                else {
                    sendGoLiveWithBetterQuality(data);
                }
            }
        } else if (type.equalsIgnoreCase("you_are_invited_to_join")) {

            String phoneNumber = data.split("\u03b3")[0];

            // Accepted only on a non-host whose username equals the first field; the listener is
            // called directly on this thread rather than through its Handler.
            if (isHost() == false && phoneNumber != null && phoneNumber.equals(CarmenApp.loadUsername())) {
                Log.d(TAG, "MOMENT_JOIN_REQ_RESPONSE_SIGNAL RECEIVED: " + type + " - " + data);

                opentokSessionUiListener.onJoinRequestAccepted(CarmenApp.loadUsername());
            }

        } else if (type.equalsIgnoreCase("moment_full")) {

            Log.d(TAG, "MOMENT_FULL_SIGNAL RECEIVED: " + type + " - " + data);

            opentokSessionUiListener.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    opentokSessionUiListener.onMomentFull();
                }
            });

        } else if(type.equalsIgnoreCase("moment_like")) {

            if (connection.getData() != null) {

                // Each like adds 1 plus the benefit percentage as a fraction, so 25 percent adds
                // 1.25; without benefits it adds 1. Any device receiving the broadcast adds to its
                // own total, and non-hosts are later overwritten by moment_like_count.
                if (momentBenefits != null && momentBenefits.hasBenefits())
                    currentHeartCount +=  momentBenefits.getBenefits().getIncPercent() / 100.0F + 1.0F;
                else
                    currentHeartCount +=  1;

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onHeartsReceived(String.valueOf(currentHeartCount));
                    }
                });
            }
        } else if(type.equalsIgnoreCase("moment_like_count")) {

            // Non-hosts take the host's total as sent; unparseable text is logged and the old
            // value is kept.
            if (isHost() == false) {

                try {
                    currentHeartCount = Double.parseDouble(data);

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onHeartsReceived(data);
                        }
                    });

                } catch (Exception e) {
                    Log.d(TAG, "MOMENT_LIKE_COUNT_PARSE_ERROR ");
                }
            }

        } else if (type.equalsIgnoreCase("viewers_sync")) {

            // Text that is not an integer makes Integer.parseInt throw NumberFormatException, as
            // nothing catches it here.
            updateViewerCount(Integer.parseInt(data));

        } else if(type.equalsIgnoreCase("chat")) {

            if (connection.getData() != null) {
                // The sender's name comes from its connection data, not from the message.
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                if (phoneNumber != null && phoneNumber.isEmpty() == false) {

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onMessageReceived(phoneNumber, data);
                        }
                    });
                }
            }
        } else if(type.equalsIgnoreCase("mute")) {

            //if for me then mic will be muted. Do not intersect to another user mic
            if (isSentByHostOrServer(connection)) {
                // Only the host or the server can set this; audio publishing itself is not changed
                // here.
                isMuted = true;
            }
        } else if(type.equalsIgnoreCase("unpublish")) {

            if (isSentByHostOrServer(connection)) {
                // An order from the host or the server removes and destroys the own publisher,
                // tells the UI, and stamps the end of publishing.
                unpublishSelfVideo("unpublish");
                setUnPublishTimeStamp();
            }

        } else if( type.equalsIgnoreCase("endSession")) {

            if (connection.getData() != null) {
                String phn = connection.getData().split("\u03b3")[0];

                Log.d(TAG, "MOMENT_BLOCK_USER_SIGNAL received from" + phn);

                // The end of publishing is stamped for any sender with data, but only an
                // endSession from the host tells the UI the user was blocked.
                setUnPublishTimeStamp();

                if (phn != null && phn.equalsIgnoreCase(hostUsername)) {

                    //Blocked by host
                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onUserBlocked();
                        }
                    });
                }
            }
        } else if(type.equalsIgnoreCase("play_sound")) {

            Log.d(TAG, "MOMENT_PLAY_SOUND ");

            if (data != null) {
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onPlaySound(phoneNumber, data);
                    }
                });
            }
        } else if (type.equalsIgnoreCase("shared_on_channels")) {

            if (connection.getData() != null) {
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                if (phoneNumber != null && phoneNumber.isEmpty() == false) {

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onSharedOnChannels(phoneNumber, data);
                        }
                    });

                    // If moment is shared by host
                    if (phoneNumber.equalsIgnoreCase(hostUsername)) {

                        isPrivateMoment = false;
                    }
                }
            }
        } else if (type.equalsIgnoreCase("invited_friends")) {

            if (connection.getData() != null) {
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                if (phoneNumber != null && phoneNumber.isEmpty() == false) {

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onInvitedFriends(phoneNumber, data);
                        }
                    });
                }
            }
        } else if (type.equalsIgnoreCase("shared_on_groups")) {

            if (connection.getData() != null) {
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                if (phoneNumber != null && phoneNumber.isEmpty() == false) {

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onSharedOnGroup(phoneNumber, data);
                        }
                    });
                }
            }
        } else if (type.equalsIgnoreCase("game_start")) {
            Log.d(TAG, "MOMENT_GAME_START");
            if (data != null) {

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameStart(data);
                    }
                });
            }
        } else if (type.equalsIgnoreCase("game_end")) {

            Log.d(TAG, "MOMENT_GAME_END");

            opentokSessionUiListener.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    opentokSessionUiListener.onGameEnd();
                }
            });
        } else if (type.equalsIgnoreCase("game_challenge_turn_data")) {

            Log.d(TAG, "MOMENT_GAME_CHALLENGE_TURN_DATA");

            if (data != null) {
                final String phoneNumber = data.split("\u03b3")[0];
                // The second field is the challenge id.
                final String challengeId = data.split("\u03b3")[1];

                if (phoneNumber != null &&  challengeId != null) {
                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onGameChallengeTurnDataReceived(phoneNumber, challengeId);
                        }
                    });
                }
            }
        } else if (type.equalsIgnoreCase("game_turn_started")) {
            Log.d(TAG, "MOMENT_GAME_TURN_STARTED");
            opentokSessionUiListener.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    opentokSessionUiListener.onGameChallengeTurnStarted(data);
                }
            });
        } else if (type.equals("game_turn_end")) {

            Log.d(TAG, "MOMENT_GAME_TURN_END");
            opentokSessionUiListener.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    opentokSessionUiListener.onGameChallengeTurnEnd();
                }
            });
        } else if (type.equals("request_game_start")) {

            Log.d(TAG, "MOMENT_REQUEST_GAME_START");

            if (connection.getData() != null) {
                final String phoneNumber = connection.getData().split("\u03b3")[0];

                if (phoneNumber != null) {
                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onRequestGameStart(phoneNumber, data);
                        }
                    });
                }
            }

        } else if (type.equals("game_vote")) {

            Log.d(TAG, "MOMENT_GAME_VOTE");

            if (data != null && data.split("\u03b3").length > 1) {

                final float score = Float.parseFloat(data.split("\u03b3")[1]);

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameVote(score);
                    }
                });
            }

        } else if (type.equals("game_round_vote_result")) {

            Log.d(TAG, "MOMENT_GAME_VOTE_RESULT");

            if (data != null) {
                final float score = Float.parseFloat(data);

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameVoteResult(score);
                    }
                });
            }

        } else if (type.equals("game_round_info")) {

            if (data != null) {
                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameRoundInfo(data);
                    }
                });
            }

        } else if (type.equals("game_ended_result")) {

            Log.d(TAG, "MOMENT_GAME_RESULT");

            if (data != null) {

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameShowResult(data);
                    }
                });
            }

        } else if (type.equals("game_emoji_answer")) {

            Log.d(TAG, "MOMENT_GAME_EMOJI_ANSWER");

            final String phoneNumber = connection.getData().split("\u03b3")[0];
            // A payload with more than one field is the host's verdict to show (name, answer, true
            // or false); a single field is an answer the host must check, paired with the sender's
            // name.
            final String[] answer = data.split("\u03b3");

            if (answer.length > 1) {

                opentokSessionUiListener.getHandler().post(new Runnable(){
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameEmojiShowAnswer(answer[0], answer[1], Boolean.parseBoolean(answer[2]));
                    }
                });
            } else {

                if (isHost()) {

                    opentokSessionUiListener.getHandler().post(new Runnable(){
                        @Override
                        public void run() {
                            opentokSessionUiListener.onGameEmojiCheckAnswer(phoneNumber, data);
                        }
                    });
                }
            }

        } else if (type.equals("game_emoji_end_turn")) {

            Log.d(TAG, "MOMENT_GAME_EMOJI_END_TURN");

            final String name = data.split("\u03b3")[0];
            final String word = data.split("\u03b3")[1];

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameEmojiTurnEnd(name, word);
                }
            });
        } else if (type.equals("game_emoji_update_leaderboard")) {

            Log.d(TAG, "MOMENT_GAME_UPDATE_LEADERBOARD");

            final String[] data_points = data.split("\u03b3");

            final ArrayList<String> leaderBoard = new ArrayList<>();
            Collections.addAll(leaderBoard, data_points);

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameUpdateLeaderBoard(leaderBoard);
                }
            });
        } else if (type.equals("game_emoji_turn_data")) {

            Log.d(TAG, "MOMENT_GAME_EMOJI_TURN_DATA decoded data ----> "+data);

            // Fields in order: turn user, emoji code, emoji name and a whole-number duration, as
            // written by sendEmojiTurnData.
            final String[] emoji_data = data.split("\u03b3");
            final String turnUsername = emoji_data[0];
            final String emojiCode = emoji_data[1];
            final String emojiName = emoji_data[2];
            final int duration = Integer.parseInt(emoji_data[3]);
            final GameEmojiData gameEmojiData = new GameEmojiData(emojiName, emojiCode, duration, turnUsername);

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameEmojiTurnData(gameEmojiData);
                }
            });

        } else if (type.equals("game_qa_select_questions_for")) {

            Log.d(TAG, "MOMENT_GAME_SPOTLIGHT_QUESTIONS_FOR");

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameSpotlightQuestionsFor(data);
                }
            });
        } else if (type.equals("game_qa_send_questions_to_host")) {

            Log.d(TAG,"MOMENT_GAME_SPOTLIGHT_QUESTIONS_TO_HOST");

            final String[] questions = data.split("\u03b3");

            final ArrayList<GameSpotlightData> spotlightData = new ArrayList<>();

            for (String question : questions) {

                // Each question is wrapped together with the fixed second argument 10.
                spotlightData.add(new GameSpotlightData(question, 10));
            }

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameSpotlightSelectedQuestions(spotlightData);
                }
            });
        } else if (type.equals("game_qa_send_questions_to_interviewee")) {

            Log.d(TAG, "MOMENT_GAME_SEND_QUESTIONS_TO_INTERVIEWEE");

            final String[] question_data = data.split("\u03b3");

            // Exactly two fields are required; anything else is ignored.
            if (question_data.length == 2) {

                final String intervieweeUsername = question_data[0];
                final String question = question_data[1];

                final GameSpotlightData gameSpotlightData = new GameSpotlightData(intervieweeUsername, question);

                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameSpotlightQuestionReceived(gameSpotlightData);
                    }
                });
            }

        } else if (type.equals("game_qa_send_next_question")) {

            Log.d(TAG, "MOMENT_GAME_SEND_ME_NEXT_QUESTION");

            opentokSessionUiListener.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    opentokSessionUiListener.onGameSpotlightSendNextQuestion();
                }
            });
        } else if (type.equals("game_trivial_turn_data")) {

            Log.d(TAG, "MOMENT_GAME_TRIVIA_TURN_DATA");

            if (data != null) {
                String[] triviaData = data.split("\u03b3");
                String username = triviaData[0];
                String question = triviaData[1];
                String correctAnswer = triviaData[2];
                ArrayList<String> options = new ArrayList<>();

                // Fields from the fourth on are the incorrect answers, in the order
                // sendTriviaTurnData wrote them.
                for (int i = 3; i < triviaData.length; i++ ) {
                    options.add(triviaData[i]);
                }

                final GameTriviaData gameTriviaData = new GameTriviaData(username, question, correctAnswer, options);
                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameTriviaTurnData(gameTriviaData);
                    }
                });
            }
        } else if (type.equals("game_trivial_answer_to_host")) {

            Log.d(TAG, "MOMENT_GAME_TRIVIA_USER_ANSWER");

            if (data != null) {

                // The answering user is taken from the sender's connection data.
                final String name = connection.getData().split("\u03b3")[0];

                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameTriviaUserAnswer(new GameTriviaData.GameTriviaUserAnswer(name, data));
                    }
                });
            }
        } else if (type.equals("game_trivial_answer_encoded_to_all")) {

            Log.d(TAG, "MOMENT_GAME_TRIVIA_TURN_RESULT");

            if (data != null) {

                opentokSessionUiListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        opentokSessionUiListener.onGameTriviaTurnResult(data);
                    }
                });
            }

        } else {

            Log.d(TAG, "onSignalReceived -> Unknown type -> "+type);
        }

    }

    // ===============================Callbacks on current user's publisher stream===============================

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {

        // Own-stream callbacks are only logged.
        Log.d(TAG, "On started streaming his own video "+ stream.getName());

    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        Log.d(TAG, "onStreamDestroyed()");

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

        Log.d(TAG, "onError()");

    }

    @Override
    public void onResume() {

        // After the SDK resumes, each view is attached again 500 ms later into the port recorded
        // on it, after being detached from any old parent.
        super.onResume();
        Log.d(TAG, "onResume");
        // Keep publishing his own stream and get back each subscriber video
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                //set remote views;
                for (TalleVexSubscriber subscriber: mSubscribers) {

                    if (subscriber != null) {

                        final ViewGroup vp = getViewPortForIndex(subscriber.getViewPortIndex());
                        if(subscriber.getView().getParent() != null) {
                            ((ViewGroup)subscriber.getView().getParent()).removeView(subscriber.getView());
                        }

                        vp.addView(subscriber.getView(), params);
                    }
                }
                if (talleVexPublisher != null) {

                    final ViewGroup vp = getViewPortForIndex(talleVexPublisher.getViewPortIndex());

                    if(talleVexPublisher.getView().getParent() != null) {
                        ((ViewGroup)talleVexPublisher.getView().getParent()).removeView(talleVexPublisher.getView());
                    }

                    vp.addView(talleVexPublisher.getView(), params);
                }
            }
        }, 500);
    }

    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean audio) {

        Log.d(TAG, "onStreamHasAudioChanged()");

    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean video) {

        Log.d(TAG, "onStreamHasVideoChanged()");
        // A loss of video is only logged, separately for the host and for the local user.
        if (video == false) {

            if (stream.getName().equalsIgnoreCase(hostUsername)) {

                Log.d(TAG, "#################Host is on poor network so muting chat for now");

            } else if (stream.getName().equalsIgnoreCase(CarmenApp.loadUsername())) {

                Log.d(TAG, "#################You are on poor network so muting chat for now");

            }
        }
    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {

        Log.d(TAG, "onStreamVideoDimensionsChanged()");

        if (stream.getName().equalsIgnoreCase(hostUsername)) {

            Log.d(TAG, "#################Host is on poor network video properties changed");

        } else if (stream.getName().equalsIgnoreCase(CarmenApp.loadUsername())) {

            Log.d(TAG, "#################You are on poor network video properties changed");
        }
    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {

        Log.d(TAG, "onStreamVideoTypeChanged()");
    }

    private void setIndicatorPosShown(int pos) {
        Log.d(TAG, "setIndicatorPosShown() -> pos: " + pos);
        indicatorPosShown = pos;
    }

    /**
     * Signals sent by the server arrive without a connection; otherwise the sender must be the host
     */
    private boolean isSentByHostOrServer(Connection connection) {
        // A signal without a connection counts as sent by the server. Otherwise the first data
        // field must equal the host's name, ignoring case; missing data or an unknown host counts
        // as not from the host.
        if (connection == null) {
            return true;
        }
        String data = connection.getData();
        if (data == null || hostUsername == null) {
            return false;
        }
        return hostUsername.equalsIgnoreCase(data.split("\u03b3")[0]);
    }

    public void restoreUserIndicator(boolean isGameTurn) {
        Log.d(TAG, "restoreUserIndicator() -> showOwn: " + isGameTurn);

        // Shows the last indicator again unless it was the own port 0 and this is not a game turn;
        // with -1 nothing is shown.
        if (indicatorPosShown != 0 || isGameTurn) {
            View indicator = getNameIndicatorViewForIndex(indicatorPosShown);
            if (indicator != null) {
                indicator.setVisibility(View.VISIBLE);
            }
        }
    }
}
