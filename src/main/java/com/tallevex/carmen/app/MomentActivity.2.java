package com.tallevex.carmen.app;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GamesAdapter;
import com.tallevex.carmen.adapters.JoinersAdapter;
import com.tallevex.carmen.adapters.ShopHeartsAdapter;
import com.tallevex.carmen.adapters.SoundsAdapter;
import com.tallevex.carmen.adapters.SoundsRecyclerAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentTypeData;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.games.Game;
import com.tallevex.carmen.games.GameChallenge;
import com.tallevex.carmen.games.GameEmoji;
import com.tallevex.carmen.games.GameEventListener;
import com.tallevex.carmen.games.GameSpotlight;
import com.tallevex.carmen.games.GameTrivia;
import com.tallevex.carmen.iap.utils.IabHelper;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.jobs.AddMomentJoinerJob;
import com.tallevex.carmen.jobs.GetTriviaQuestionsJob;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.react.ProfileViewFragment;
import com.tallevex.carmen.session.TalleVexPublisher;
import com.tallevex.carmen.session.TalleVexSubscriber;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.session.PublisherVideoStats;
import com.tallevex.carmen.ui.EmojiKeyboardFragment;
import com.tallevex.carmen.ui.EmojiKeyboardGridFragment;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.ui.LiveMomentBottomSheetDialogFragment;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.Log;
import com.rey.material.widget.Button;

import de.greenrobot.event.EventBus;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentActivity extends TalleVexBaseActivity implements InviteFragment.OnInviteDialogInteraction,
        LoaderManager.LoaderCallbacks<Cursor>, ShopHeartsAdapter.OnShopHeartsAdapterInteraction,
        GameEventListener, EmojiKeyboardGridFragment.OnEmojiconClickedListener,
        EmojiKeyboardFragment.OnEmojiconBackspaceClickedListener, EmojiKeyboardFragment.OnEmojiconSendClickedListener,
        EmojiKeyboardFragment.OnEmojiShowKeyboardListener, KeyEvent.Callback,
        SoundsAdapter.OnSoundsAdapterInteractionListener, DefaultHardwareBackBtnHandler,
        GamesAdapter.GamesAdapterInteraction,
        LiveMomentBottomSheetDialogFragment.LiveMomentBottomSheetDialogFragmentInteraction {
    private static final String TAG = MomentActivity.class.getSimpleName();

    public enum TypeOfMoment {
        NORMAL, //Default type of moment
        DIRECT_INVITE, //Moment started by a direct invite
        GAME, //User and friends are in gameroom to play
        GAME_IN_PROGRESS, //Game has started
        GAME_IN_PROGRESS_WAITING_FOR_USERS //User is waiting for users to come
    }

    private static IabHelper mHelper;

    private OpenTokSession mSession = null;
    public StateManager mStateManager = null;

    private ConstraintLayout momentViewLayout = null;

    private ChatMessagesAdapter chatMessagesAdapter;

    private JoinersAdapter joinersAdapter;

    private SoundsRecyclerAdapter soundsAdapter = null;

    private boolean privateMoment = false;

    private HeartsAnimation heartsAnimation = null;

    private String friendInvitedFromGoLive;

    public ArrayList<String> schoolShareIds = new ArrayList<>();

    private TextView demoModeTv, roundInfoTv;

    private boolean gameStartSignalSent;

    private boolean canPlaySounds;

    private Dialog gameRequestDialog;

    private boolean archivedVideos;

    private boolean betterQuality = false;

    private TypeOfMoment typeOfMoment;
    private Game.GameType gameType;

    private Game game;

    private FrameLayout gameContainerView;
    private EmojiconTextView gameEmojiAnswerBtn;

    private ImageView flipCameraBg;

    private ReactNativeHost reactNativeHost;

    private String startedFrom = "";

    public void onEventMainThread(MomentActivityEvent event) {
        Log.d("**** Received Event is :", event.eventType.name());
        if (event != null) {
            switch (event.eventType) {
                case START_MOMENT:
                    Log.d(TAG, "Event start moment received");
                    MomentTypeData momentTypeData = (MomentTypeData) event.data;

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

                    startMoment(momentTypeData.getTypeOfMoment(), momentTypeData.getUsernameToInvite());
                    break;
                case SHOW_JOIN_REQUEST:
                    Log.d(TAG, "Event join request received");
                    break;
                case VIEWER_GONE_LIVE:
                    if (mSession.getActiveStreamSize() > 1) {
                        if (mSession.isHost()) {
                            int activeStreamCount = mSession.getActiveStreamSize();

                            if (typeOfMoment == TypeOfMoment.DIRECT_INVITE) {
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
                    if (checkAndRequestPermissions()) {
                        hideLiveButton();
                        flipCameraBg.setVisibility(View.VISIBLE);
                        // Launch new job to add this user to the moment joiners
                        if(mSession != null) {
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new AddMomentJoinerJob(mSession.getSessionId())
                            );

                            mSession.setPublishStartTimeStamp();
                            mSession.setJoinedMoment();
                            mSession.publishStream(this, true);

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
                    if (event.data == null) {
                        return;
                    }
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
                    hideMomentJoiningInfo();
                    if (privateMoment)
                        requestGoLive();

                    break;
                case UPDATE_VIEWER_COUNT:
                    Log.d(TAG, "Event UPDATE_VIEWER_COUNT");

                    if (event.data != null) {
                        String data = (String) event.data;
                        updateViewerCount(data);
                        removeWaitForFriendsHint();
                        hideInviteFriendsDialog();
                    }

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
                    if (event.data != null) {
                        archivedVideos = true; // Archived videos if data is not null which is archiveId
                    }
                    break;
                case MOMENT_FULL:
                    Log.d(TAG, "Event MOMENT_FULL");
                    break;
                case VIEW_PORT_LONG_CLICKED:
                    Log.d(TAG, "View Port Long cliked received");
                    if (event.data != null && event.data instanceof Integer) {
                        Integer index = (Integer) event.data;
                        String username = mSession.getUsernameOfSubscriber(index);

                        boolean isFriend = LRProviderUtils.isContactExistsByUsername(this, username);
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
                        String[] dataSplit = ((String) event.data).split("γ");
                        if (dataSplit.length < 2) {
                            break;
                        }
                        String username = dataSplit[0];
                        String sound = dataSplit[1];

                        if (isHost()) {
                            if (username.equals(CarmenApp.loadUsername())) {
                                playSound(sound, CarmenApp.loadUsername());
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
                    if (mSession != null && isHost()) {
                        mSession.sendPlaySoundSignal((String) event.data);
                    }

                    bottomBarDeselectSounds();
                    break;
                case SEND_REQUEST_PLAY_SOUND_SIGNAL_TO_HOST:
                    if (mSession != null && canPlaySounds) {
                        mSession.sendPlaySoundSignalToHost((String) event.data);
                    }

                    bottomBarDeselectSounds();
                    break;
                case SHOW_MOMENT_INVITATION:
                    if (event.data != null && (event.data instanceof MomentInvitationInfo)) {
                        MomentInvitationInfo momentInvitationInfo = (MomentInvitationInfo) event.data;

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
                    if(event.data instanceof String) {
                        if (typeOfMoment == TypeOfMoment.GAME || typeOfMoment == TypeOfMoment.NORMAL
                                || typeOfMoment == TypeOfMoment.DIRECT_INVITE || (game != null && game.isDemoMode())) {
                            bottomBarDisableGames();
                            if (isHost()) {
                                if (game != null) {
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
                            boolean showCanPlaySoon = gameStartData.length > 1 && Boolean.parseBoolean(gameStartData[1]);

                            if (gameName.equalsIgnoreCase(Game.GameType.CHALLENGE.toString().toLowerCase())) {
                                setTypeOfMoment(TypeOfMoment.GAME_IN_PROGRESS);
                                gameType = Game.GameType.CHALLENGE;
                                if (!isHost()){
                                    // Start own challenge game here
                                    ArrayList publishers = new ArrayList<>(mSession.getPublishers());
                                    game = new GameChallenge(this, this, mSession, isHost(), gameContainerView,
                                            momentViewLayout, publishers);
                                }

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
                                if (isHost()) {
                                    game.removePlayer((TalleVexSubscriber) event.data);
                                } else {
                                    if (game.getCurrentParticipantUsername().equals(CarmenApp.loadUsername())) {
                                        game.cancelGameCountDownTimer();
                                        game.removeGameTimerView();
                                    }
                                }

                                if (game.getCurrentParticipantUsername().equals(((TalleVexSubscriber) event.data).getName())) {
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

                    if(isHost()) {
                        joinersAdapter.addJoiner(newParticipantUsername);
                    }

                    break;
                case MOMENT_PARTICIPANT_LEFT:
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

                    if (event.data != null && event.data instanceof Integer) {
                        Integer heartsPrice = (Integer) event.data;
                        calculateMomentUsedHearts(heartsPrice);
                    }
                    break;
                case PREMIUM_CHANNEL_FAILED_PURCHASE:
                    Log.d(TAG, "PREMIUM_CHANNEL_FAILED_PURCHASE");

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
                    if (game != null) {
                        game.cleanGameTimersAndSounds();
                    }
                    break;
                case REQUEST_GAME_START:
                    if (event.data != null && event.data instanceof String) {
                        final String[] dataSplit = ((String) event.data).split("γ");
                        final String username = dataSplit[0];
                        if (dataSplit.length > 1) { // Game type received
                            final Game.GameType gameType = Game.GameType.valueOf(dataSplit[1].toUpperCase());
                            String message = String.format(getString(R.string.user_asked_start_game), username, gameType.getStringTitle());
                            ChatMessage chatMessage = new ChatMessage(username, message, ChatMessage.ItemType.MESSAGE);
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));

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
                                startTimerForGameRequestCoolDown();
                            }
                        } else { // Game type not received, show game types to choose...
                            String message = String.format(getString(R.string.user_asked_start_game), username, "");
                            ChatMessage chatMessage = new ChatMessage(username, message, ChatMessage.ItemType.MESSAGE);
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));

                            if (isHost()) {
                                bottomBarSelectGames();
                            } else {
                                startTimerForGameRequestCoolDown();
                            }
                        }
                    }
                    break;
                case GAME_SHOW_RESULT:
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
                        if (gameType == Game.GameType.QA)
                            if (event.data instanceof String)
                                game.setNextRoundData((String) event.data);

                        game.onGameTurnStart(event.data);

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

                    final String token = ((String)event.data);

                    game.setToken(token);

                    CarmenApp.getInstance().getJobManager().addJob(
                            new GetTriviaQuestionsJob(token, GameTriviaData.Difficulty.EASY, 10, true));
                    break;
                case GAME_TRIVIA_TOKEN_FAILED:
                    Log.d(TAG, "GAME_TRIVIA_TOKEN_FAILED");
                    mSession.sendMomentGameEnd();
                    break;
                case GAME_TRIVIA_LIST:
                    Log.d(TAG, "GAME_TRIVIA_LIST");

                    ArrayList questions = (ArrayList) event.data;

                    game.setGameData(questions);
                    break;
                case GAME_TRIVIA_MORE_QUESTIONS_LIST:
                    Log.d(TAG, "GAME_TRIVIA_MORE_QUESTIONS_LIST");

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

                    removePurchaseItemView(true);
                    break;
                case SHOW_NEW_ITEM_AVAILABLE_TO_UNLOCK_HINT:
                    Log.d(TAG, "SHOW_NEW_ITEM_AVAILABLE_TO_UNLOCK_HINT");

                    if (event.data == null) {
                        return;
                    }

                    // Don't show hint if share to channel dialog is shown
                    if(event.data instanceof LRChannelData) {
                        if(getFragmentManager().findFragmentByTag("invite_friends_dialog") == null) {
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

                    mHelper.consumeAsync((Purchase) event.data, mConsumeFinishedListener);
                    break;
                case PURCHASE_VERIFICATION_ERROR:
                    Log.d(TAG, "PURCHASE_VERIFICATION_ERROR");

                    String error = "";
                    String sku = "";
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
                        LRProviderUtils.deleteContactByUsername(MomentActivity.this, (String)event.data);
                    }

                    closeProfileView();
                    break;
                case SHARED_ON_CHANNEL_LIST:
                    Log.d(TAG, "SHARED_ON_CHANNEL_LIST");
                    if(event.data == null) {
                        return;
                    }
                    HashSet<String> channelsUserIsAdmin = (HashSet<String>)event.data;

                    sendSharedOnChannelsSignal(TextUtils.join(",", channelsUserIsAdmin));

                    break;
                case KICK_USER_EVENT:
                    Log.d(TAG, "KICK_USER_EVENT");
                    if (event.data == null || !(event.data instanceof String)) {
                        return;
                    }

                    mSession.sendBlockUserSignal((String)event.data);
                    closeProfileView();
                    break;
                case REPORT_USER_EVENT:
                    Log.d(TAG, "REPORT_USER_EVENT");
                    if (event.data == null || !(event.data instanceof String)) {
                        return;
                    }

                    sendReport("report_user", ((String)event.data));
                    break;
                case SHOW_MOMENT_USER_PROFILE_VIEW:
                    String usernameToShow = (String)event.data;

                    // Show profile view
                    CarmenApp carmenApp = (CarmenApp) getApplication();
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


}
