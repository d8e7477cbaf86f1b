/*
 * Runs the shared turn cycle of a multiplayer party game played over a live video session;
 * subclasses supply the game data, the turn views and how results are sent. Turn data arrives
 * through the onGame*TurnData handlers and onGameTurnData shows the next-turn screen.
 * onGameTurnStart runs a lead-in and then the game timer, and onGameTurnEnd either opens a 0–10
 * vote or has the host advance at once. The host averages the votes, and endTurn moves
 * playerTurnNumber through the shuffled players and currentRound up to maxRounds. endTurn returns
 * a GameStatus that endGameTurn uses to continue, show results or stop. Timers, media players and
 * delayed runnables on one static Handler are held in fields and torn down by
 * cleanGameTimersAndSounds and onGameEnded.
 */
package com.tallevex.carmen.games;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.animations.GameTimerAnimations;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.GameChallengeData;
import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameResultsData;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.data.GameUserPointsData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.jobs.AddPlayersHeartsGameResultJob;
import com.tallevex.carmen.jobs.GetUserStatsJob;
import com.tallevex.carmen.session.TalleVexPublisher;
import com.tallevex.carmen.session.TalleVexSubscriber;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.utils.HeartsAnimation;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public abstract class Game {

    private static final String TAG = "Game";

    /**
     * One Handler shared by every instance. It is created without a Looper argument, so it posts
     * to the Looper of the thread that initializes the class. Each delayed runnable is an instance
     * field, so removeCallbacks with that field only cancels this instance's pending posts.
     */
    private static Handler myHandler = new Handler();

    /**
     * Returned by endTurn. RUNNING means another turn follows, ENDED means the last round is
     * finished, and NO_CHALLENGES_LEFT means the game data list was empty after the current
     * question was removed.
     */
    public enum GameStatus {
        RUNNING, ENDED, NO_CHALLENGES_LEFT
    }

    public enum GameType {
        CHALLENGE, EMOJI, QA, TRIVIAL;

        /**
         * Looks up the localized title through the application context. The default branch only
         * satisfies the compiler's need for a return, since all four constants have a case.
         */
        public String getStringTitle() {
            switch (this) {
                case CHALLENGE:
                    return CarmenApp.getContext().getString(R.string.game_challenge_title);
                case EMOJI:
                    return CarmenApp.getContext().getString(R.string.game_emoji_title);
                case QA:
                    return CarmenApp.getContext().getString(R.string.game_qa_title);
                case TRIVIAL:
                    return CarmenApp.getContext().getString(R.string.game_trivial_title);
                default:
                    return "";
            }
        }
    }

    /**
     * A turn moves from TURN_DATA_SHOWN (set in onGameTurnData and after a RUNNING endGameTurn) to
     * TURN_RUNNING (set in onGameTurnStart) to TURN_END (set in onGameTurnEnd).
     */
    public enum GameTurnStatus {
        TURN_DATA_SHOWN, TURN_RUNNING, TURN_END
    }

    /**
     * Container that every overlay (next turn, intro, rate, result, message, timer) is added to
     * and removed from.
     */
    private ViewGroup gameView;
    /**
     * Only used in registerViews, to find the six per-user result images.
     */
    private ViewGroup liveView;

    // Views
    View nextTurnDataView;
    TypefacedTextView nextTurnDescription;

    ImageView nextTurnGif;
    private TextView gameTimerText;

    TextView nextTurnNextButton;
    TextView nextTurnTimeText;
    TextView nextTurnEmoji;
    ImageView nextTurnWaitForFriendGif;

    View gameIntroView;
    TextView introDescriptionText;
    TextView introContinueText;
    TextView introCancelText;
    ImageView introGameImage;

    /**
     * Counts down the performance time of a turn. Created by startGameTimer and cancelled by
     * cancelGameCountDownTimer.
     */
    private CountDownTimer gameCountDownTimer;
    private ImageView gameTimerBackground;
    private GameTimerAnimations gameTimerAnimations;
    private View gameTimerView;

    /**
     * Six-second lead-in started by onGameTurnStart, before the game timer begins.
     */
    private CountDownTimer nextTurnCountDownTimer;

    /**
     * Looping clock sound for the last ten seconds of the game timer. It stays null until then,
     * and is released and nulled by stopGameClockMediaplayer.
     */
    private MediaPlayer gameClockMediaPlayer;
    MediaPlayer gameSoundsMediaPlayer;
    /**
     * Ten-second timer that auto-sends the turn start if the player does not tap ready.
     */
    private CountDownTimer acceptTurnCountDownTimer;

    private View gameRateView;
    private SeekBar rateSeekBar;
    private TextView rateText;
    private TextView rateButton;
    /**
     * Host-side fallback: after 10 seconds it sends the vote result even if not everyone voted.
     */
    private CountDownTimer voteCountDownTimer;
    /**
     * Nine-second timer on the voter's screen that submits the current seek bar value if the send
     * button was not pressed.
     */
    private CountDownTimer sendVoteCountDownTimer;
    private HeartsAnimation heartsAnimation;

    private View gameRateResultView;
    private TextView resultLabel;
    private LinearLayout resultRatingLayout;
    private ImageView resultRatingBar;
    private TextView resultWaitForScoreText;
    private TextView resultUsernameText;
    /**
     * Number of votes tallied for the current turn. Reset by resetCurrentChallengeVote once the
     * result animation starts.
     */
    private int currentChallengeVoteNumber;
    /**
     * Sum of the vote values for the current turn. getCurrentTurnScore divides it by
     * currentChallengeVoteNumber.
     */
    private float currentChallengeScore;

    private MomentActivity momentActivity;

    /**
     * Grows with every setPlayers call and is never reduced by removePlayer, so
     * getTotalNumberOfGamePlayers also counts players who have left.
     */
    private HashSet<Object> allPlayersHashSet;
    /**
     * Ordered turn list. It is the caller's list object itself, shuffled in place by the
     * constructor, so changes made through either reference are shared.
     */
    private ArrayList<Object> players;

    /**
     * Index into players of whose turn it is. It starts at 0, is advanced by endTurn and reset at
     * the end of each round.
     */
    private int playerTurnNumber;
    /**
     * Participant count taken when the turn starts. The host closes voting early once this many
     * votes are tallied.
     */
    private int usersToVoteCurrentTurn;
    /**
     * One-based round counter. endTurn steps it back after the last round so it reports the round
     * actually played.
     */
    private int currentRound;
    private int maxRounds;
    private String currentParticipant;

    private boolean isHost;
    private GameEventListener gameEventListener;

    private long timeGameStarted;

    /**
     * True from onGameTurnStart until endTurn opens a new round.
     */
    boolean roundStarted;
    private View gameMsgView;
    private TextView gameMsgText;
    /**
     * Ensures the turn-start signal is sent once per turn, even if the ready button and the accept
     * timer both fire. Cleared again in onGameTurnStart.
     */
    private boolean turnStartSent;
    private GameTurnStatus gameTurnStatus;
    /**
     * True while a turn is being performed. It gates the emoji keyboard and is cleared in
     * onGameTurnEnd.
     */
    private boolean turnOngoing;
    /**
     * True from onGameTurnData until the vote view opens. It is exposed through isTurnPlaying.
     */
    private boolean turnPlaying;

    private CountDownTimer answerCoolDownTimer;

    /**
     * While true, emoji answers are throttled. Set by startAnswerCoolDownTimer and cleared when
     * that timer finishes or is cancelled.
     */
    private boolean answerCoolDownOn;
    /**
     * Set when the game timer starts. onGameTurnEnd uses it to decide whether a non-emoji,
     * non-trivia turn goes to voting, and then clears it.
     */
    private boolean turnPerformanceStarted;

    /**
     * The subclass sets the interface for its own game. Throughout the base class, a non-null
     * check on these fields picks game-specific behaviour.
     */
    private GameEmojiInterface gameEmojiInterface;
    private GameTriviaInterface gameTriviaInterface;
    private GameSpotlightInterface gameSpotlightInterface;
    private GameChallengeInterface gameChallengeInterface;
    private OpenTokSession session;

    View gameEndView;
    TextView resultsPlayAnotherRound;
    TextView resultsPlayAnotherGame;
    TextView resultsEndGame;
    RecyclerView resultsRecycler;
    TextView resultsInviteTv;
    TextView resultsInviteButton;

    /**
     * Demo games skip endTurn, send no round info and use random votes and the demo vote result
     * signal.
     */
    private boolean demoMode;

    private ImageView userResult1;
    private ImageView userResult2;
    private ImageView userResult3;
    private ImageView userResult4;
    private ImageView userResult5;
    private ImageView userResult6;

    /**
     * Accumulates per-round performance scores and per-user points. It is read by the results
     * screen and by sendHeartsToServer.
     */
    GameResultsData gameResultsData = new GameResultsData();
    ImageView introBgIv;
    ImageView rateSwipeIv;
    EmojiconTextView rateTurnData;
    TextView rateTurnDataTitle;
    TextView resultsTitleTv;
    ImageView resultsTitleIv;

    /**
     * Every field registerViews relies on (activity, gameView, liveView, isHost) is assigned
     * before registerViews runs as the last step. Other state starts as round 1, no participant,
     * not demo and no turn running.
     */
    public Game(GameEventListener gameEventListener, MomentActivity activity, OpenTokSession session, boolean isHost, ViewGroup gameView, ViewGroup liveView, ArrayList<Object> playersList, GameType gameType) {
        Log.d(TAG, "new Game");
        this.allPlayersHashSet = new HashSet<>();
        this.currentChallengeScore = 0;
        this.usersToVoteCurrentTurn = 0;
        this.currentRound = 1;
        this.currentParticipant = "";
        this.demoMode = false;
        this.players = playersList;
        this.isHost = isHost;
        this.gameEventListener = gameEventListener;
        this.gameView = gameView;
        this.liveView = liveView;
        this.momentActivity = activity;
        // maxRounds is 1 whenever there are more than two players. With two or fewer it is 2 for
        // CHALLENGE, EMOJI and TRIVIAL, and 1 for QA. For example, two players in an EMOJI game
        // each get two turns.
        switch (gameType) {
            case CHALLENGE:
                if (playersList.size() > 2)
                    this.maxRounds = 1;
                else
                    this.maxRounds = 2;
                break;
            case EMOJI:
                if (playersList.size() > 2)
                    this.maxRounds = 1;
                else
                    this.maxRounds = 2;
                break;
            case QA:
                if (playersList.size() > 2)
                    this.maxRounds = 1;
                else
                    this.maxRounds = 1;
                break;
            case TRIVIAL:
                if (playersList.size() > 2)
                    this.maxRounds = 1;
                else
                    this.maxRounds = 2;
                break;
            default:
                this.maxRounds = 1;
                break;
        }
        this.session = session;
        this.gameTimerAnimations = new GameTimerAnimations();
        this.answerCoolDownOn = false;
        this.setIsTurnOngoing(false);
        this.turnPlaying = false;
        this.turnStartSent = false;
        this.roundStarted = false;
        // Randomizes the turn order once. Because players is the same list, the caller's list is
        // reordered too.
        Collections.shuffle(playersList);
        // Runs last because it reads gameView, liveView, momentActivity and isHost() set above.
        registerViews();
    }

    void setGameTriviaInterface(GameTriviaInterface gameTriviaInterface) {
        this.gameTriviaInterface = gameTriviaInterface;
    }

    void setGameEmojiInterface(GameEmojiInterface gameEmojiInterface) {
        this.gameEmojiInterface = gameEmojiInterface;
    }

    void setGameSpotlightInterface(GameSpotlightInterface gameSpotlightInterface) {
        this.gameSpotlightInterface = gameSpotlightInterface;
    }

    void setGameChallengeInterface(GameChallengeInterface gameChallengeInterface) {
        this.gameChallengeInterface = gameChallengeInterface;
    }

    public OpenTokSession getOpentokSession() {
        return this.session;
    }

    /**
     * After a finished game, for example currentRound 1 and maxRounds 1, playMoreRounds(1) makes
     * both 2. endGameTurn(false) then keeps playerTurnNumber at 0, which endTurn reset on ENDED,
     * so the first player goes again.
     */
    void playMoreRounds(int rounds) {
        this.addRounds(rounds);
        this.endGameTurn(false);
    }

    /**
     * Only the host advances the game. It is reached from the delayed runnables after a vote
     * result or a trivia turn.
     */
    void onVoteResultTimerEnd() {
        if (this.isHost())
            this.endGameTurn(true);
    }

    abstract void sendGameResults();

    /**
     * Queues a background job with performance and point scores. For the spotlight game every
     * entry's total score is first overwritten with 10.
     */
    private void sendHeartsToServer() {
        if (this.gameSpotlightInterface == null)
            CarmenApp.getInstance().getJobManager().addJob(new AddPlayersHeartsGameResultJob(gameResultsData.getPerformanceScores(), gameResultsData.getPointScores()));
        else {
            ArrayList<GameUserPerformanceData> scores = gameResultsData.getPerformanceScores();
            for (GameUserPerformanceData gameUserPerformanceData : scores)
                gameUserPerformanceData.setTotalScore(10);
            CarmenApp.getInstance().getJobManager().addJob(new AddPlayersHeartsGameResultJob(scores, gameResultsData.getPointScores()));
        }
    }

    /**
     * Called at the end of each turn and by playMoreRounds. The addPlayerNumber flag is passed
     * through to endTurn to choose whether the turn index moves on.
     */
    public void endGameTurn(boolean addPlayerNumber) {
        Log.d(TAG, "endGameTurn()");
        // Demo games never step through turns or rounds. They go straight to results without the
        // play-another-round option.
        if (this.isDemoMode()) {
            this.sendGameResults();
            this.setCanNotPlayMoreRounds();
            this.setResultsDemoMode();
        } else {
            this.setResultsNormalMode();
            // Normal games first advance turn and round state, then react to the resulting status.
            GameStatus gameStatus = this.endTurn(addPlayerNumber);
            switch (gameStatus) {
                case ENDED:
                    Log.d(TAG, "gameStatus: ENDED");
                    this.sendGameResults();
                    this.removeGameTimerView();
                    break;
                // No game data is left: the host logs the event, and the moment returns to NORMAL
                // on every device.
                case NO_CHALLENGES_LEFT:
                    Log.d(TAG, "gameStatus: NO_CHALLENGES_LEFT");
                    if (this.isHost())
                        TalleVexLocalytics.getInstance().sendGameNoChallenges(this.gameEventListener.onGetGameType().toString());
                    this.gameEventListener.onSetTypeOfMoment(MomentActivity.TypeOfMoment.NORMAL);
                    // If the results screen is already attached, only the play-another-round
                    // button is hidden. Otherwise the results still have to be sent.
                    if (gameEndView.getParent() != null)
                        this.setCanNotPlayMoreRounds();
                    else
                        this.sendGameResults();
                    this.removeGameTimerView();
                    break;
                // Another turn follows, so any results screen is removed and the subclass sends
                // the next turn's data.
                case RUNNING:
                    Log.d(TAG, "gameStatus: RUNNING");
                    this.removeGameEndView();
                    this.sendGameTurnData();
                    setTurnStatus(GameTurnStatus.TURN_DATA_SHOWN);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * True only when no answer cooldown is active and a turn is in progress. The log line shows
     * only the cooldown half.
     */
    public boolean shouldShowEmojiKeyboard() {
        Log.d(TAG, "shouldShowEmojiKeyboard: " + !answerCoolDownOn);
        return !this.answerCoolDownOn && this.turnOngoing;
    }

    abstract void gameTurnEnded();

    /**
     * Players count as duplicates by name, not by object. Only TalleVexSubscriber and
     * TalleVexPublisher are accepted. In every case the player list is then copied into
     * allPlayersHashSet.
     */
    public void addPlayer(Object object) {

        Log.d(TAG, "addPlayer");

        Set<String> playerNames = new HashSet<>();
        if (object instanceof TalleVexSubscriber || object instanceof TalleVexPublisher) {
            for (Object player : players) {
                if (player instanceof TalleVexSubscriber)
                    playerNames.add(((TalleVexSubscriber) player).getName());
                else if (player instanceof TalleVexPublisher)
                    playerNames.add(((TalleVexPublisher) player).getName());
            }

            // The outer check guarantees the object is one of the two types, so the ternary's cast
            // always matches.
            if (!playerNames.contains((object instanceof TalleVexSubscriber) ? ((TalleVexSubscriber) object).getName() : ((TalleVexPublisher) object).getName())) {
                this.players.add(object);
                Log.d(TAG, "addPlayer -> Player added");
            } else
                Log.d(TAG, "addPlayer -> Player was already added");
        } else
            Log.e(TAG, "addPlayer -> error: must be of type TalleVexSubscriber or TalleVexPublisher");

        setPlayers(this.players);

    }

    public abstract String getCurrentParticipant();

    public abstract void sendGameTurnData();

    public abstract void sendGameTurnData(String username);

    /**
     * Only the trivia game handles tokens. Other games log and drop them.
     */
    public void setToken(String turnData) {
        Log.d(TAG, "setToken -> token: " + turnData);
        if (this.gameTriviaInterface != null)
            this.gameTriviaInterface.onTokenReceived(turnData);
        else
            Log.e(TAG, "gameTriviaInterface IS NULL, ignoring token");
    }

    /**
     * Waiting for friends removes the button's click handler and cancels the accept timer, so the
     * turn cannot start. Otherwise the button reads ready, a 10-second auto-start runs, and a tap
     * cancels the timer and starts at once. Both start paths end in sendTurnStart, which sends
     * only once per turn.
     */
    public void setGameIsWaitingForFriends(boolean isWaitingForFriends) {
        Log.d(TAG, "setGameIsWaitingForFriends: " + isWaitingForFriends);
        if (this.nextTurnDataView != null) {
            if (isWaitingForFriends) {
                this.nextTurnNextButton.setOnClickListener(null);
                this.nextTurnNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                this.nextTurnNextButton.setText(momentActivity.getString(R.string.game_begin_friends_join));
                this.cancelAcceptTurnTimer();
            } else {
                this.nextTurnNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                this.nextTurnNextButton.setText(momentActivity.getString(R.string.ready_text));
                this.startAcceptTurnTimer();
                this.nextTurnNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAcceptTurnTimer();
                        sendTurnStart();
                    }
                });
            }
        }
    }

    public void registerGameStarted() {
        // Start time for the analytics duration that registerGameEnded computes.
        this.timeGameStarted = System.currentTimeMillis();
    }

    /**
     * The elapsed milliseconds are divided as longs before widening, so the value is in whole
     * seconds. For example, 150400 ms gives 150 seconds, which formats as "2.5" minutes: US
     * locale, rounding up, at most four fraction digits. Only the host calls it, from onGameEnded.
     */
    private void registerGameEnded() {
        double timePlayed = (System.currentTimeMillis() - this.timeGameStarted) / 1000;

        NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
        df.setRoundingMode(RoundingMode.CEILING);
        df.setMaximumFractionDigits(4);
        String valueStr = df.format(timePlayed / 60);

        TalleVexLocalytics.getInstance().sendGameEnded(this.gameEventListener.onGetGameType().toString(), valueStr, Integer.toString(this.getTotalNumberOfGamePlayers()), Integer.toString(this.getCurrentRound()));
    }

    public abstract void onGameEndResultData(String turnData);

    /**
     * Only the trivia game takes extra questions; the error log names the emoji interface although
     * the trivia one is checked.
     */
    public void addQuestionsToTrivia(ArrayList<GameTriviaData> questions) {
        Log.d(TAG, "addQuestionsToTrivia()");
        if (this.gameTriviaInterface != null) {
            this.gameTriviaInterface.onAddMoreQuestions(questions);
        } else
            Log.e(TAG, "gameEmojiInterface is null!");
    }

    /**
     * Cancels the shake animation before detaching. Does nothing if the timer view was never
     * inflated or is already detached.
     */
    public void removeGameTimerView() {

        Log.d(TAG, "removeGameTimerView");

        if (this.gameTimerView != null) {
            if (this.gameTimerView.getParent() != null) {
                Log.d(TAG, "momentViewLayout.removeView(gameTimerView);");
                GameTimerAnimations.cancelShakeAnimation(this.gameTimerView);
                ((ViewGroup) this.gameTimerView.getParent()).removeView(this.gameTimerView);
            }
        }

    }

    /**
     * The host tallies its own vote locally through onGameVote instead of sending a signal. Guests
     * send the integer through the session.
     */
    private void sendVote(int value) {
        if (isHost()) {
            this.onGameVote((float) value);
        } else if (this.getOpentokSession() != null) {
            this.getOpentokSession().sendGameVote(value);
        }
    }

    /**
     * Signals the end of the game and asks the other devices to play the sound named "byebye".
     */
    void sendSignalGameEnd() {
        if (this.getOpentokSession() != null) {
            this.getOpentokSession().sendMomentGameEnd();
            this.getOpentokSession().sendPlaySoundSignal("byebye");
        }
    }

    void sendGameResultSignal(ArrayList<GameUserPerformanceData> list, int currentRound) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendShowGameResult(list);
    }

    void sendChallengeTurnData(String turnData, String username) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendMomentGameChallengeTurnData(turnData, username);
    }

    void sendChallengeTurnDataToUsername(String turnData, String username, String turnOwner) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendMomentGameChallengeTurnData(turnData, username, turnOwner);
    }

    void sendEmojiTurnData(String turnUsername, String emojiCode, String emojiName, String time) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendEmojiTurnData(turnUsername, emojiCode, emojiName, time);
    }

    void sendEmojiTurnDataToUsername(String turnUsername, String emojiCode, String emojiName, String time, String toUsername) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendEmojiTurnData(turnUsername, emojiCode, emojiName, time, toUsername);
    }

    void sendSpotlightQuestionsFor(String username) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendSpotlightSelectQuestionsFor(username);
    }

    abstract public void setAndStartGameTimer();

    void sendTurnEnd() {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendMomentGameTurnEnd();
    }

    void sendEmojiAnswerResponse(String username, String emoji, boolean isCorrect) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendGameEmojiAnswerResponse(username, emoji, isCorrect);
    }

    int getParticipantsCount() {
        if (this.getOpentokSession() != null)
            return this.getOpentokSession().getParticipantsCount();
        else
            return 0;
    }

    /**
     * Starts the 3-second answer cooldown before the answer goes out. Without a session, neither
     * happens.
     */
    void sendEmojiAnswer(String emoji) {
        if (this.getOpentokSession() != null) {
            this.startAnswerCoolDownTimer(3000);
            this.getOpentokSession().sendGameEmojiAnswer(emoji);
        }
    }

    void sendMessage(String message) {
        if (this.getOpentokSession() != null)
            this.getOpentokSession().sendMessage(message);
    }

    /**
     * The flag stops a second start signal in the same turn, for example a tap just as the accept
     * timer finishes.
     */
    void sendTurnStart() {
        if (!this.turnStartSent) {
            this.turnStartSent = true;
            if (this.getOpentokSession() != null) {
                this.getOpentokSession().sendMomentGameTurnStarted();
            }
        }
    }

    /**
     * Also removes the generic message view, which can sit on top of the next-turn screen.
     */
    public void removeNextTurnDataView() {

        Log.d(TAG, "removeNextTurnDataView");

        if (this.nextTurnDataView != null) {
            if (this.nextTurnDataView.getParent() != null) {
                ((ViewGroup) this.nextTurnDataView.getParent()).removeView(this.nextTurnDataView);
            }
        }

        this.removeGameMsgView();

    }

    public Context getContext() {
        return this.momentActivity;
    }

    protected FragmentManager getFragmentManager() {
        return this.momentActivity.getSupportFragmentManager();
    }

    /**
     * Stops the colour cycling that startGameTimer started on the timer background.
     */
    private void cancelGameTimerBackgroundColorValueAnimator() {
        Log.d(TAG, "cancelGameTimerBackgroundColorValueAnimator");
        this.gameTimerAnimations.cancelValueAnimator();
    }

    private void resetBackgroundColorOfGameTimer() {
        Log.d(TAG, "resetBackgroundColorOfGameTimer");
        GameTimerAnimations.resetBackgroundColor(this.momentActivity, this.gameTimerBackground);
    }

    /**
     * Clears the vote tally for the next turn. On the host it also schedules onVoteResultTimerEnd
     * for 10 seconds later, which ends the turn and moves to the next player.
     */
    private void resetCurrentChallengeVote() {
        Log.d(TAG, "resetCurrentChallengeVote");

        this.currentChallengeVoteNumber = 0;
        this.currentChallengeScore = 0f;

        if (this.isHost) {
            startResetCurrentChallengeVoteRunnable();
        }

    }

    /**
     * The player is always released and nulled, so the next countdown's last ten seconds creates a
     * fresh one.
     */
    private void stopGameClockMediaplayer() {

        Log.d(TAG, "stopGameClockMediaplayer");

        if (this.gameClockMediaPlayer != null) {
            if (this.gameClockMediaPlayer.isPlaying()) {
                this.gameClockMediaPlayer.stop();
            }
            this.gameClockMediaPlayer.release();
            this.gameClockMediaPlayer = null;
        }
    }

    /**
     * When the results screen was attached, detaching it also lets videos move again and refills
     * the centre view. The six result images are hidden in every case.
     */
    public void removeGameEndView() {

        Log.d(TAG, "removeGameEndView");

        if (this.gameEndView != null) {
            if (this.gameEndView.getParent() != null) {
                ((ViewGroup) this.gameEndView.getParent()).removeView(this.gameEndView);
                this.getOpentokSession().setVideoMoveAllowed(true);
                this.getOpentokSession().fillCenterView();
            }
        }

        this.userResult1.setVisibility(View.GONE);
        this.userResult2.setVisibility(View.GONE);
        this.userResult3.setVisibility(View.GONE);
        this.userResult4.setVisibility(View.GONE);
        this.userResult5.setVisibility(View.GONE);
        this.userResult6.setVisibility(View.GONE);

    }

    void setCurrentParticipantUsername(String currentParticipantUsername) {
        Log.d(TAG, "setCurrentParticipantUsername -> " + currentParticipantUsername);
        this.currentParticipant = currentParticipantUsername;
    }

    /**
     * Only adds, so duplicates by identity collapse and players removed later stay counted.
     */
    public void setPlayers(ArrayList<Object> players) {
        Log.d(TAG, "setPlayers");
        this.allPlayersHashSet.addAll(players);
    }

    /**
     * Only records the status. Nothing in this class branches on it; it is read through
     * getGameTurnStatus.
     */
    public void setTurnStatus(GameTurnStatus gameTurnStatus) {
        Log.d(TAG, "setTurnStatus -> " + gameTurnStatus.toString());
        this.gameTurnStatus = gameTurnStatus;
    }

    private void cancelNextTurnCountDownTimer() {

        Log.d(TAG, "cancelNextTurnCountDownTimer");

        if (this.nextTurnCountDownTimer != null) {
            this.nextTurnCountDownTimer.cancel();
            this.nextTurnCountDownTimer = null;
        }

    }

    /**
     * Returns the viewport index of the first player whose name matches, or -1 if none does.
     * username must not be null, since equals is called on it.
     */
    int getViewPortIndexOfUsername(String username) {

        Log.d(TAG, "getViewPortIndexOfUsername -> " + username);

        int index = -1;
        for (Object player : this.players) {
            if (player instanceof TalleVexSubscriber) {
                if (username.equals(((TalleVexSubscriber) player).getName())) {
                    index = ((TalleVexSubscriber) player).getViewPortIndex();
                    break;
                }
            } else if (player instanceof TalleVexPublisher) {
                if (username.equals(((TalleVexPublisher) player).getName())) {
                    index = ((TalleVexPublisher) player).getViewPortIndex();
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Returns the subscriber or publisher object with that name, or null. switchViewTo uses it to
     * bring that player's video to the centre.
     */
    Object getLiveRinger(String username) {

        Log.d(TAG, "getLiveRinger -> " + username);

        Object object = null;

        for (Object player : this.players) {
            if (player instanceof TalleVexSubscriber) {
                if (username.equals(((TalleVexSubscriber) player).getName())) {
                    object = player;
                    break;
                }
            } else if (player instanceof TalleVexPublisher) {
                if (username.equals(((TalleVexPublisher) player).getName())) {
                    object = player;
                    break;
                }
            }
        }

        return object;
    }

    /**
     * Size of allPlayersHashSet, so it includes players added earlier who have since been removed
     * from players.
     */
    public int getTotalNumberOfGamePlayers() {
        return this.allPlayersHashSet.size();
    }

    public void setUsersToVoteCurrentTurn(int usersToVoteCurrentTurn) {
        Log.d(TAG, "setUsersToVoteCurrentTurn -> " + usersToVoteCurrentTurn);
        this.usersToVoteCurrentTurn = usersToVoteCurrentTurn;
    }

    GameEventListener getGameEventListener() {
        Log.d(TAG, "getGameEventListener");
        return this.gameEventListener;
    }

    public void cancelGameCountDownTimer() {

        Log.d(TAG, "cancelGameCountDownTimer");

        if (this.gameCountDownTimer != null) {
            this.gameCountDownTimer.cancel();
            this.gameCountDownTimer = null;
        }

    }

    public String getCurrentParticipantUsername() {
        Log.d(TAG, "getCurrentParticipantUsername -> " + this.currentParticipant);
        return this.currentParticipant;
    }

    public void setTurnPerformanceStarted(boolean turnPerformanceStarted) {
        Log.d(TAG, "setTurnPerformanceStarted -> " + turnPerformanceStarted);
        this.turnPerformanceStarted = turnPerformanceStarted;
    }

    public boolean isTurnOngoing() {
        Log.d(TAG, "isTurnOngoing -> " + this.turnOngoing);
        return this.turnOngoing;
    }

    void setIsTurnOngoing(boolean turnOngoing) {
        Log.d(TAG, "setIsTurnOngoing -> " + turnOngoing);
        this.turnOngoing = turnOngoing;
    }

    public int getCurrentRound() {
        Log.d(TAG, "getCurrentRound -> " + this.currentRound);
        return this.currentRound;
    }

    /**
     * Host only. It replaces any earlier vote timer; after 10 seconds it sends whatever average
     * has been tallied, and getCurrentTurnScore also closes the round's performance entry.
     */
    private void startVoteTimer() {

        Log.d(TAG, "startVoteTimer");

        if (this.voteCountDownTimer != null) {
            this.voteCountDownTimer.cancel();
            this.voteCountDownTimer = null;
        }

        this.voteCountDownTimer = new CountDownTimer(10000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (getOpentokSession() != null)
                    getOpentokSession().sendGameVoteResult(getCurrentTurnScore());
            }
        };

        this.voteCountDownTimer.start();

    }

    public abstract void showNextTurnDataDescriptionView();

    abstract String[] getVotingStrings();

    public abstract <E> void setGameData(E data);

    public abstract <E> E getGameData();

    public abstract void removeCurrentQuestion();

    /**
     * Removal uses equals. Later entries shift down one index, so the player at playerTurnNumber
     * changes if an earlier player leaves.
     */
    public void removePlayer(TalleVexSubscriber player) {

        Log.d(TAG, "removePlayer: " + player.getName());

        if (this.players.indexOf(player) != -1) {
            Log.d(TAG, "player removed from the game");
            this.players.remove(this.players.indexOf(player));
        }

    }

    public void removeOwnPlayer(TalleVexPublisher player) {

        if (player != null) {

            Log.d(TAG, "removeOwnPlayer: " + player.getName());

            if (this.players.indexOf(player) != -1) {
                Log.d(TAG, "own player removed from the game");
                this.players.remove(this.players.indexOf(player));
            }

        }

    }

    public GameTurnStatus getGameTurnStatus() {
        Log.d(TAG, "getGameTurnStatus -> " + this.gameTurnStatus);
        return this.gameTurnStatus;
    }

    /**
     * Returns the name at playerTurnNumber, or an empty string once the index is past the end of
     * the list. The order comes from the constructor's shuffle.
     */
    String getNextRandomParticipant() {

        Log.d(TAG, "getNextRandomParticipant()");

        String participantUserName = "";

        if (this.players.size() > this.playerTurnNumber) {

            Log.d(TAG, "getNextRandomParticipant: " + this.players.get(this.playerTurnNumber));
            Log.d(TAG, "playerTurnNumber: " + this.playerTurnNumber);

            if (this.players.get(this.playerTurnNumber) instanceof TalleVexSubscriber) {
                participantUserName = ((TalleVexSubscriber) this.players.get(this.playerTurnNumber)).getName();
            } else if (this.players.get(this.playerTurnNumber) instanceof TalleVexPublisher) {
                participantUserName = ((TalleVexPublisher) this.players.get(this.playerTurnNumber)).getName();
            }

        } else
            Log.w(TAG, "getNextRandomParticipant() returned empty String");

        return participantUserName;
    }

    public void resetPlayerTurnNumber() {
        Log.d(TAG, "resetPlayerTurnNumber");
        this.playerTurnNumber = 0;
    }

    /**
     * Records the score for the current participant in the results and adds it to the turn's
     * running vote total.
     */
    private void addPlayerScore(int score) {
        Log.d(TAG, "addPlayerScore -> " + score);
        this.gameResultsData.addRoundPerformance(this.getCurrentParticipant(), score);
        this.addCurrentChallengeScore(score);
    }

    ArrayList<GameUserPerformanceData> getPerformanceResults() {
        Log.d(TAG, "getPerformanceResults");
        return this.gameResultsData.getPerformanceScores();
    }

    ArrayList<GameUserPointsData> getPointsResults() {
        Log.d(TAG, "getPointsResults");
        return this.gameResultsData.getPointScores();
    }

    private void addCurrentChallengeScore(float score) {
        Log.d(TAG, "addCurrentChallengeScore -> " + score);
        this.currentChallengeScore = this.currentChallengeScore + score;
        this.currentChallengeVoteNumber++;
        Log.d(TAG, "currentChallengeScore: " + this.currentChallengeScore);
        Log.d(TAG, "currentChallengeVoteNumber: " + this.currentChallengeVoteNumber);
    }

    private int getCurrentTurnVoteNumber() {
        Log.d(TAG, "currentChallengeVoteNumber -> " + this.currentChallengeVoteNumber);
        return this.currentChallengeVoteNumber;
    }

    private int getUsersToVoteCurrentTurn() {
        Log.d(TAG, "getUsersToVoteCurrentTurn -> " + this.usersToVoteCurrentTurn);
        return this.usersToVoteCurrentTurn;
    }

    private void cancelVoteTimer() {

        Log.d(TAG, "cancelVoteTimer");

        if (this.voteCountDownTimer != null) {
            this.voteCountDownTimer.cancel();
            this.voteCountDownTimer = null;
        }

    }

    /**
     * Closes the round's performance entry before averaging. For example, votes 7, 9 and 5 give 21
     * / 3 = 7.0. With no votes, a 0 is recorded for the participant, which also makes the count 1,
     * and 0 is returned.
     */
    private float getCurrentTurnScore() {

        Log.d(TAG, "getCurrentTurnScore()");

        this.performanceResultsEndRound();

        if (this.currentChallengeVoteNumber != 0)
            return this.currentChallengeScore / this.currentChallengeVoteNumber;
        else {
            Log.d(TAG, "getCurrentTurnScore() -> Nobody voted, send 0 as score");
            this.addPlayerScore(0);
            return 0;
        }
    }

    /**
     * Stops any intro sound along with the view.
     */
    void removeGameIntroView() {

        Log.d(TAG, "removeGameIntroView");

        if (this.gameIntroView != null) {
            if (this.gameIntroView.getParent() != null) {
                ((ViewGroup) this.gameIntroView.getParent()).removeView(this.gameIntroView);
            }
        }

        this.stopGameSound();

    }

    /**
     * If the results screen is not showing yet, the subclass sends results; otherwise the other
     * devices are told the game has ended.
     */
    public void onSendGameResultsRequest() {
        if (this.gameEndView.getParent() == null)
            this.sendGameResults();
        else
            this.sendSignalGameEnd();
    }

    /**
     * These message helpers only add the view if it is not already attached. While a message is
     * showing, a new call does not replace its text.
     */
    void showGameWillStartSoonView() {
        if (this.gameMsgView.getParent() == null) {
            this.gameMsgText.setText(this.getContext().getString(R.string.wait_game_start));
            this.gameView.addView(this.gameMsgView);
        }
    }

    public void showYouCanPlaySoonView() {

        Log.d(TAG, "showYouCanPlaySoonView");

        if (this.gameMsgView.getParent() == null) {
            this.gameMsgText.setText(this.getContext().getString(R.string.midturn_joiner_msg));
            this.gameView.addView(this.gameMsgView);
        }
    }

    void showGameMsgView(String text) {

        Log.d(TAG, "showGameMsgView() -> msg: " + text);

        if (this.gameMsgView.getParent() == null) {
            this.gameMsgText.setText(text);
            this.gameView.addView(this.gameMsgView);
        }
    }

    void removeGameMsgView() {
        Log.d(TAG, "removeGameMsgView");

        if (this.gameMsgView.getParent() != null) {
            ((ViewGroup) this.gameMsgView.getParent()).removeView(this.gameMsgView);
        }
    }

    /**
     * The current question is removed first, so the size check below counts only what remains. The
     * cooldown is cancelled and the subclass hook runs before any counters change.
     */
    public GameStatus endTurn(boolean addPlayerNumber) {

        Log.d(TAG, "endTurn");

        this.removeCurrentQuestion();
        this.cancelAnswerCoolDownTimer(true);
        this.gameTurnEnded();

        // There are challenges remaining
        if (((ArrayList) this.getGameData()).size() > 0) {

            // Passing false replays the same turn index, as playMoreRounds does.
            if (addPlayerNumber)
                this.playerTurnNumber++;

            Log.d(TAG, "endTurn: playerTurnNumber -> " + this.playerTurnNumber + " || players.size() -> " + this.players.size());

            // Example with three players and maxRounds 1: after index 2 the index becomes 3, which
            // is at least 3, so currentRound becomes 2. That is more than 1, so the game ends and
            // currentRound steps back to 1. With maxRounds 2 a new round opens instead.
            if (this.playerTurnNumber >= this.players.size()) {

                // End of round
                this.currentRound++;
                Log.d(TAG, "endTurn: End of round, currentRound -> " + this.currentRound + "; MAX Rounds -> " + this.maxRounds);

                if (this.currentRound > this.maxRounds) {

                    // End of game
                    Log.d(TAG, "endTurn: GameStatus.ENDED");

                    this.resetPlayerTurnNumber();
                    // Steps back so currentRound reports the last round played rather than one
                    // past it.
                    this.currentRound--;

                    Log.d(TAG, "endTurn: Current round -> " + this.currentRound);

                    this.sendRoundData();
                    return GameStatus.ENDED;

                } else {

                    this.resetPlayerTurnNumber();
                    // Opens a results slot for the new round before round info goes out.
                    this.gameResultsData.addRound();

                    Log.d(TAG, "endTurn: Current round -> " + this.currentRound);
                    Log.d(TAG, "endTurn: GameStatus.RUNNING");

                    this.roundStarted = false;
                    this.sendRoundData();
                    return GameStatus.RUNNING;
                }
            } else {
                Log.d(TAG, "endTurn, playerTurnNumber -> " + this.playerTurnNumber);
                Log.d(TAG, "endTurn: Current round -> " + this.currentRound);
                // Mid-round turns send no round info; only round changes do.
                return GameStatus.RUNNING;
            }

        } else {
            // There are no challenges remaining
            // With no challenges left, both counters drop by one. The results keep the rounds
            // played: a round opened but never started is dropped by sendGameResults.
            this.currentRound--;
            this.maxRounds--;

            this.sendRoundData();
            return GameStatus.NO_CHALLENGES_LEFT;
        }
    }

    /**
     * Only the host of a non-demo game broadcasts round state.
     */
    private void sendRoundData() {

        if (this.isHost() && !this.isDemoMode() && this.getOpentokSession() != null)
            this.getOpentokSession().sendRoundInfo(this.currentRound, this.maxRounds);

    }

    public void sendRoundDataToUsername(String username) {

        if (this.isHost() && !this.isDemoMode() && this.getOpentokSession() != null)
            this.getOpentokSession().sendRoundInfo(this.currentRound, this.maxRounds, username);

    }

    /**
     * Extends the game in place. For example, ended at currentRound 1 and maxRounds 1,
     * addRounds(1) gives 2 and 2, opens a results slot for round 2 and broadcasts it.
     */
    public void addRounds(int rounds) {
        this.maxRounds = this.maxRounds + rounds;
        this.currentRound++;

        this.gameResultsData.addRound();

        this.sendRoundData();

        Log.d(TAG, "addRounds -> " + rounds + "; Current round: " + this.currentRound + "; Max rounds: " + this.maxRounds);
    }

    void startGameTimer(int timeInSeconds) {

        Log.d(TAG, "startGameTimer");

        // Also inflates gameTimerText and gameTimerBackground on first use, which the code below
        // relies on.
        this.showGameTimerView();

        if (this.gameCountDownTimer != null) {
            this.gameCountDownTimer.cancel();
            this.gameCountDownTimer = null;
        }

        this.gameTimerAnimations.setBackgroundColorAnimation(this.momentActivity, this.gameTimerBackground, timeInSeconds * 1000);

        // A one-element array lets the anonymous timer update the last second it reacted to. It
        // starts at the full duration, so the first tick inside the last ten seconds always counts
        // as a new second.
        final int[] prevSecond = {timeInSeconds};

        // Ticks every 100 ms, so the displayed second is refreshed about ten times per second.
        this.gameCountDownTimer = new CountDownTimer(timeInSeconds * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

                gameTimerText.setText(Long.toString(millisUntilFinished / 1000));

                if (millisUntilFinished / 1000 <= 10) {

                    // Reacts once per whole second in the last ten seconds. For a 30-second turn
                    // that starts when the remaining time reaches 10.
                    if (prevSecond[0] != (millisUntilFinished / 1000)) {

                        prevSecond[0] = (int) (millisUntilFinished / 1000);

                        if (!momentActivity.isRunningOnLowMemory()) {
                            GameTimerAnimations.setBounceAnimation(momentActivity, gameTimerText);
                        }

                        // The clock sound and the flashing background start only on the first such
                        // second, because later seconds find the player already created.
                        if (gameClockMediaPlayer == null) {
                            gameClockMediaPlayer = MediaPlayer.create(momentActivity, R.raw.clock);
                            gameClockMediaPlayer.setLooping(true);
                            gameClockMediaPlayer.start();
                            gameTimerAnimations.setBackgroundColorIntermittent(momentActivity, gameTimerBackground);
                        }
                    }

                }

                // Under five seconds the shake is reapplied on every tick, not once per second.
                if ((millisUntilFinished / 1000) < 5) {
                    if (!momentActivity.isRunningOnLowMemory()) {
                        GameTimerAnimations.setShakeAnimation(momentActivity, gameTimerView);
                    }
                }

            }

            @Override
            public void onFinish() {

                Log.d(TAG, "gameCountDownTimer -> onFinish()");

                gameTimerText.setText("0");
                // The subclass decides what happens when time runs out. The bounce animation and
                // clock sound are cleared afterwards.
                onGameTimerEndCurrentTurnUsername();
                gameTimerText.clearAnimation();
                stopGameClockMediaplayer();
            }
        };

        this.gameCountDownTimer.start();

        // Marks that the turn was actually performed, so onGameTurnEnd opens voting for non-emoji,
        // non-trivia games.
        this.setTurnPerformanceStarted(true);

    }

    /**
     * Any running sound is stopped first, so the null check below always passes. When playback
     * completes the player releases itself and clears the field.
     */
    void playGameSound(int sound) {
        this.stopGameSound();
        if (this.gameSoundsMediaPlayer == null) {
            this.gameSoundsMediaPlayer = MediaPlayer.create(getContext(), sound);
            gameSoundsMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    gameSoundsMediaPlayer.release();
                    gameSoundsMediaPlayer = null;
                }
            });
            this.gameSoundsMediaPlayer.start();
        }
    }

    void stopGameSound() {
        if (this.gameSoundsMediaPlayer != null) {
            this.gameSoundsMediaPlayer.stop();
            this.gameSoundsMediaPlayer.release();
            this.gameSoundsMediaPlayer = null;
        }
    }

    public void onGameTurnStart(Object turnData) {

        Log.d(TAG, "onGameTurnStart");

        // Clears the guard so the next turn's start can be sent.
        this.turnStartSent = false;

        // Only games with neither a trivia nor a spotlight interface get the six-second lead-in
        // before the game timer.
        if (this.gameTriviaInterface == null && this.gameSpotlightInterface == null) {
            this.nextTurnCountDownTimer = new CountDownTimer(6000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // If the moment is waiting for users and game begins then the user can play
                    if (momentActivity.getTypeOfMoment() == MomentActivity.TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                        Log.d(TAG, "momentActivity.getTypeOfMoment() == MomentActivity.TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS");
                        this.cancel();
                        setTurnStatus(GameTurnStatus.TURN_DATA_SHOWN);
                        showNextTurnView();
                    } else if (momentActivity.getTypeOfMoment() != MomentActivity.TypeOfMoment.GAME_IN_PROGRESS) {
                        Log.d(TAG, "momentActivity.getTypeOfMoment() != MomentActivity.TypeOfMoment.GAME_IN_PROGRESS");
                        this.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // The game timer starts only if the game is still in progress when the lead-in
                    // runs out.
                    if (momentActivity.getTypeOfMoment() == MomentActivity.TypeOfMoment.GAME_IN_PROGRESS) {
                        Log.d(TAG, "momentActivity.getTypeOfMoment() == MomentActivity.TypeOfMoment.GAME_IN_PROGRESS");
                        removeNextTurnDataView();
                        setAndStartGameTimer();
                        if (gameChallengeInterface != null)
                            gameChallengeInterface.turnStarted();
                    }
                }
            };

            this.nextTurnCountDownTimer.start();
        }

        this.showNextTurnDataDescriptionView();
        this.roundStarted = true;
        setTurnStatus(GameTurnStatus.TURN_RUNNING);
        // Snapshot of the participant count; people who join later do not raise the number of
        // votes the host waits for.
        this.setUsersToVoteCurrentTurn(this.getParticipantsCount());

    }

    public void onGameTurnEnd(Object turnData) {

        Log.d(TAG, "onGameTurnEnd");

        this.onGameTurnEnd();
    }

    /**
     * The payload must be a Float; it is rounded before tallying. Non-host instances only tally.
     * The host sends the average once the vote count reaches the number taken at turn start. For
     * example, with 3 expected votes the third one cancels the fallback timer and sends the
     * result.
     */
    public void onGameVote(Object turnData) {

        Log.d(TAG, "onGameVote");

        this.addPlayerScore(Math.round((float) turnData));

        if (this.isHost() && this.getCurrentTurnVoteNumber() >= this.getUsersToVoteCurrentTurn()) {

            this.cancelVoteTimer();

            if (this.getOpentokSession() != null) {
                if (this.isDemoMode()) {
                    this.getOpentokSession().sendDemoGameVoteResult(this.getCurrentTurnScore());
                } else {
                    this.getOpentokSession().sendGameVoteResult(this.getCurrentTurnScore());
                }
            }

        }
    }

    /**
     * The payload must be a Float. The rating view is replaced by the animated result view.
     */
    public void onGameVoteResult(Object turnData) {

        Log.d(TAG, "onGameVoteResult");

        this.removeVoteTurnView();

        this.showVotingResultView((float) turnData);
    }

    /**
     * The payload is a username and an answer joined by a delimiter. A string without it fails on
     * index 1.
     */
    public void onGameEmojiCheckAnswer(Object turnData) {

        Log.d(TAG, "onGameEmojiCheckAnswer");

        if (turnData != null) {
            String rawAnswer = (String) turnData;
            String username = rawAnswer.split("γ")[0];
            String answer = rawAnswer.split("γ")[1];
            this.checkAnswer(username, answer);
        }
    }

    /**
     * Three delimited fields: username, emoji and whether it was correct. A correct answer stops
     * timers and sounds on every device. The host sends the turn end 5 seconds later.
     */
    public void onGameEmojiShowAnswer(Object turnData) {

        String rawTurnData = (String) turnData;
        String username = rawTurnData.split("γ")[0];
        String emoji = rawTurnData.split("γ")[1];
        boolean isCorrect = Boolean.parseBoolean(rawTurnData.split("γ")[2]);

        Log.d(TAG, "onGameEmojiShowAnswer -> username: " + username + "; emoji: " + emoji + "; isCorrect: " + isCorrect);

        if (isCorrect) {
            this.cleanGameTimersAndSounds();
            if (this.isHost())
                this.startOnGameEmojiShowAnswerRunnable();
        }

        // Assumes this is an emoji game; the interface is not null-checked here.
        this.gameEmojiInterface.showAnswer(username, emoji, isCorrect);
    }

    public void onGameEmojiTurnEnd(Object turnData) {

        Log.d(TAG, "onGameEmojiTurnEnd");

        this.onGameTurnEnd();
    }

    public abstract <E> void setNextRoundData(E nextData);

    public void onGameChallengeTurnData(Object turnData) {

        Log.d(TAG, "onGameChallengeTurnData");

        if (turnData != null) {

            // Only String payloads are used: the part before the delimiter is the performer and
            // the part after it is the challenge text. Other payload types are ignored.
            if (turnData instanceof String) {

                this.removeGameMsgView();

                String data = (String) turnData;

                String usernameParticipant = data.split("γ")[0];
                String turnDataData = data.split("γ")[1];

                this.setNextRoundData(new GameChallengeData(turnDataData, usernameParticipant));

                this.onGameTurnData();

            }
        }
    }

    public void onGameEmojiTurnData(Object turnData) {

        Log.d(TAG, "onGameEmojiTurnData");

        this.removeGameMsgView();

        this.setNextRoundData((GameEmojiData) turnData);

        this.onGameTurnData();
    }

    public void onGameTriviaTurnData(Object turnData) {

        Log.d(TAG, "onGameTriviaTurnData");

        this.removeGameMsgView();

        this.setNextRoundData((GameTriviaData) turnData);

        this.onGameTurnData();
    }

    public void onGameTriviaUserAnswer(GameTriviaData.GameTriviaUserAnswer data) {

        Log.d(TAG, "onGameTriviaUserAnswer()");

        if (this.gameTriviaInterface != null) {
            this.gameTriviaInterface.onUserAnswerReceived(data);
        } else
            Log.e(TAG, "gameTriviaInterface is NULL");

    }

    public void onGameTriviaTurnResult(String data) {

        Log.d(TAG, "onGameTriviaTurnResult() -> data: " + data);

        if (this.gameTriviaInterface != null) {
            this.gameTriviaInterface.onTurnResultData(data);
        } else
            Log.e(TAG, "gameTriviaInterface is NULL");

    }

    /**
     * For spotlight the next-round data is only the username whose questions will be shown.
     */
    public void onGameSpotligthShowQuestionsFor(String username) {

        Log.d(TAG, "onGameSpotligthShowQuestionsFor -> username: " + username);

        this.removeGameMsgView();

        this.setNextRoundData(username);

        this.onGameTurnData();
    }

    /**
     * These spotlight handlers assume the spotlight interface is set; they do not null-check it.
     */
    public void onGameSpotlightSelectedQuestionsReceived(ArrayList<GameSpotlightData> data) {
        this.gameSpotlightInterface.onSelectedQuestionsReceived(data);
    }

    public void onGameSpotlightQuestionReceived(GameSpotlightData question) {
        this.gameSpotlightInterface.onQuestionReceived(question);
    }

    public void onGameSpotlightSendNextQuestion() {
        this.gameSpotlightInterface.onSendNextQuestionReceived();
    }

    /**
     * Answers are only judged if the emoji interface still lets that user answer. Correct gives
     * +10 points and wrong gives −1, and the verdict is broadcast either way.
     */
    private void checkAnswer(String username, String emoji) {

        Log.d(TAG, "checkAnswer -> username: " + username + "; answer: " + emoji);

        if (this.gameEmojiInterface.canUserAnswer(username)) {

            if (this.gameEmojiInterface.isRightAnswer(emoji)) {
                Log.d(TAG, "ANSWER CORRECT!");
                this.sendEmojiAnswerResponse(username, emoji, true);
                this.addUserPoints(username, 10);
            } else {
                Log.d(TAG, "ANSWER WRONG!");
                this.sendEmojiAnswerResponse(username, emoji, false);
                this.addUserPoints(username, -1);
            }

        }

    }

    /**
     * Clears what is left of the previous turn (clock sound, rating result and results screen)
     * before the new turn's data is shown. The participant name is taken from the subclass.
     */
    private void onGameTurnData() {

        Log.d(TAG, "onGameTurnData");

        this.stopGameClockMediaplayer();
        this.removeRateResultView();
        this.removeGameEndView();

        this.setCurrentParticipantUsername(this.getCurrentParticipant());

        this.setTurnStatus(GameTurnStatus.TURN_DATA_SHOWN);

        // Both flags go up together here. turnPlaying drops when voting opens, turnOngoing when
        // the turn ends.
        this.setIsTurnOngoing(true);

        this.turnPlaying = true;

        if (this.gameEmojiInterface != null) {
            this.currentParticipant.equals(CarmenApp.loadUsername());
        }

        this.showNextTurnView();

        // Trivia keeps the current layout; other games move the performer's video to the centre.
        if (this.gameTriviaInterface == null)
            this.switchViewTo(this.getLiveRinger(this.getCurrentParticipant()));
    }

    abstract public void showNextTurnView();

    public boolean isHost() {
        Log.d(TAG, "isHost -> " + this.isHost);
        return this.isHost;
    }

    void addUserPoints(String username, int points) {
        Log.d(TAG, "addUserPoints -> username: " + username + "; points: " + points);
        this.gameResultsData.addPoints(username, points);
    }

    /**
     * Only the host's results screen has the play-another-round button hidden and its click
     * handler removed.
     */
    private void setCanNotPlayMoreRounds() {
        Log.d(TAG, "setCanNotPlayMoreRounds");
        if (this.gameEndView != null && this.isHost()) {
            TextView textView = gameEndView.findViewById(R.id.btn_play_another_round);
            textView.setVisibility(View.GONE);
            textView.setOnClickListener(null);
        }
    }

    private void setResultsDemoMode() {
        if (this.gameEndView != null) {
            this.resultsTitleTv.setVisibility(View.INVISIBLE);
            this.resultsTitleIv.setVisibility(View.INVISIBLE);
        }
    }

    private void setResultsNormalMode() {
        if (this.gameEndView != null) {
            this.resultsTitleTv.setVisibility(View.VISIBLE);
            this.resultsTitleIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops both media players, every timer and pending runnable, and removes the timer and
     * message overlays.
     */
    public void cleanGameTimersAndSounds() {

        Log.d(TAG, "cleanGameTimersAndSounds");
        this.stopGameClockMediaplayer();
        this.releaseGameSoundMediaPlayer();
        this.cancelAllTimers();
        this.removeGameTimerView();
        this.removeGameMsgView();

    }

    private void releaseGameSoundMediaPlayer() {
        if (this.gameSoundsMediaPlayer != null) {
            this.gameSoundsMediaPlayer.stop();
            this.gameSoundsMediaPlayer.release();
            this.gameSoundsMediaPlayer = null;
        }
    }

    /**
     * The timer view is inflated once, centred horizontally 5 dp from the top. It is detached and
     * re-added on every call so it sits on top of gameView's other children.
     */
    private void showGameTimerView() {

        Log.d(TAG, "showGameTimerView");

        if (this.gameTimerView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) this.momentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.gameTimerView = layoutInflater.inflate(R.layout.game_timer_view, null);

            RelativeLayout.LayoutParams gameTimerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            gameTimerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            gameTimerViewParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.momentActivity.getResources().getDisplayMetrics()), 0, 0);
            this.gameTimerView.setLayoutParams(gameTimerViewParams);

            this.gameTimerText = this.gameTimerView.findViewById(R.id.game_timer_text);
            this.gameTimerBackground = this.gameTimerView.findViewById(R.id.game_timer_background);

        }

        this.gameTimerText.setVisibility(View.VISIBLE);
        this.gameTimerBackground.setVisibility(View.VISIBLE);

        if (this.gameTimerView.getParent() != null) {
            Log.d(TAG, "momentViewLayout.removeView(gameTimerView);");
            ((ViewGroup) this.gameTimerView.getParent()).removeView(this.gameTimerView);
        }

        Log.d(TAG, "momentViewLayout.addView(gameTimerView);");
        this.gameView.addView(this.gameTimerView);

    }

    public boolean isTurnPlaying() {
        return this.turnPlaying;
    }

    /**
     * A guest who has not joined the moment gets the chat label; everyone else, including when
     * there is no session, gets the say label.
     */
    private void resetChatButtonText() {

        if (this.getOpentokSession() != null) {
            if (!this.isHost() && !this.getOpentokSession().isJoinedMoment())
                this.gameEventListener.onChangeChatButtonText(this.getContext().getString(R.string.chat_btn_text));
            else
                this.gameEventListener.onChangeChatButtonText(this.getContext().getString(R.string.say));
        } else
            this.gameEventListener.onChangeChatButtonText(this.getContext().getString(R.string.say));
    }

    /**
     * The bar starts at 5 and the send button stays hidden until the first touch. Progress 0 to 10
     * selects the voting strings, so getVotingStrings must return at least 11 entries.
     */
    private void showVoteTurnView() {

        Log.d(TAG, "showVoteTurnView");

        this.turnPlaying = false;

        // In the emoji game the keyboard and chat are closed so voting is not covered.
        if (this.gameEmojiInterface != null) {
            this.resetChatButtonText();
            this.momentActivity.hideKeyboardAndChat();
        }

        this.rateSeekBar.setProgress(5);

        this.rateButton.setVisibility(View.GONE);
        this.rateSwipeIv.setVisibility(View.VISIBLE);
        // Returns false so the seek bar still handles the touch after the hint is swapped for the
        // send button.
        this.rateSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                rateSwipeIv.setVisibility(View.GONE);
                rateButton.setVisibility(View.VISIBLE);
                rateButton.setOnTouchListener(null);

                return false;
            }
        });

        final String[] votingStrings = getVotingStrings();

        this.rateText.setText(votingStrings[5]);

        this.rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Thumb icons change by band: 0–2, 3–5, 6–8 and 9–10.
                switch (progress) {
                    case 0:
                        rateText.setText(votingStrings[0]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_meh));
                        break;
                    case 1:
                        rateText.setText(votingStrings[1]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_meh));
                        break;
                    case 2:
                        rateText.setText(votingStrings[2]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_meh));
                        break;
                    case 3:
                        rateText.setText(votingStrings[3]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_cool));
                        break;
                    case 4:
                        rateText.setText(votingStrings[4]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_cool));
                        break;
                    case 5:
                        rateText.setText(votingStrings[5]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_cool));
                        break;
                    case 6:
                        rateText.setText(votingStrings[6]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_fun));
                        break;
                    case 7:
                        rateText.setText(votingStrings[7]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_fun));
                        break;
                    case 8:
                        rateText.setText(votingStrings[8]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_fun));
                        break;
                    case 9:
                        rateText.setText(votingStrings[9]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_love));
                        break;
                    case 10:
                        rateText.setText(votingStrings[10]);
                        seekBar.setThumb(ContextCompat.getDrawable(momentActivity, R.drawable.thumb_emoji_love));
                        break;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUserVote();
            }
        });

        this.setRateTurnData();

        // The rate view is added without a parent check, so it must have been removed since the
        // last vote.
        this.gameView.addView(this.gameRateView);

        // Nine seconds, one less than the host's vote timer, so an idle voter's current value is
        // submitted before the host gives up waiting.
        this.sendVoteCountDownTimer = new CountDownTimer(9000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                sendUserVote();
            }
        }.start();
    }

    abstract void setRateTurnData();

    abstract void removeOwnViews();

    public void removeVoteTurnView() {

        Log.d(TAG, "removeVoteTurnView");

        this.cancelSendVoteTimer();

        if (this.gameRateView != null) {
            if (this.gameRateView.getParent() != null) {
                ((ViewGroup) this.gameRateView.getParent()).removeView(this.gameRateView);
            }
        }
    }

    private void cancelSendVoteTimer() {
        if (this.sendVoteCountDownTimer != null) {
            this.sendVoteCountDownTimer.cancel();
            this.sendVoteCountDownTimer = null;
        }
    }

    /**
     * The auto-send timer is cancelled first so the vote goes out only once. removeVoteTurnView
     * cancels it again harmlessly.
     */
    private void sendUserVote() {
        this.cancelSendVoteTimer();
        this.sendVote(rateSeekBar.getProgress());
        this.showWaitForVotingView();
        this.removeVoteTurnView();
    }

    /**
     * Random vote from 5 to 10 inclusive: nextInt(6) gives 0 to 5, plus 5.
     */
    private void sendDemoRandomVote() {
        this.cancelSendVoteTimer();
        this.sendVote(new Random().nextInt(6) + 5);
    }

    /**
     * The performer sees a wait-for-score note instead of the username. The label shows "???"
     * while the bar bobs.
     */
    private void showWaitForVotingView() {

        Log.d(TAG, "showWaitForVotingView");

        if (this.currentParticipant.equals(CarmenApp.loadUsername())) {
            this.resultWaitForScoreText.setVisibility(View.VISIBLE);
            this.resultUsernameText.setVisibility(View.GONE);
            this.momentActivity.hideKeyboardAndChat();
        }

        this.resultLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        this.resultLabel.setText("???");

        // Heights are only known after layout, so a one-shot layout listener removes itself and
        // then animates the bar up and down by the height difference, for 5 seconds each way,
        // forever.
        this.gameRateResultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                gameRateResultView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int deltaY = resultRatingBar.getHeight() - resultRatingLayout.getHeight();

                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -deltaY);
                translateAnimation.setDuration(5000);
                translateAnimation.setRepeatCount(Animation.INFINITE);
                translateAnimation.setRepeatMode(Animation.REVERSE);
                translateAnimation.setFillAfter(true);

                resultRatingLayout.setAnimation(translateAnimation);

            }
        });

        // Detaches any earlier result view so it can be added again without a parent conflict.
        this.removeRateResultView();

        this.gameView.addView(this.gameRateResultView);

        // In demo mode a random vote is sent 1.5 seconds later in place of other players.
        if (isDemoMode()) {
            this.startOnSendDemoRandomVoteRunnable();
        }

    }

    private void showVotingResultView(final float result) {
        Log.d(TAG, "showVotingResultView -> " + result);

        this.removeRateResultView();

        this.resultWaitForScoreText.setVisibility(View.GONE);

        // The result view now shows whose score it is, replacing the wait note.
        this.resultUsernameText.setText(String.format(this.getContext().getString(R.string.game_rate_username), this.getCurrentParticipantUsername()));
        this.resultUsernameText.setVisibility(View.VISIBLE);

        this.resultRatingLayout.clearAnimation();

        final String[] votingStrings = getVotingStrings();

        this.gameRateResultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                gameRateResultView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Text movement
                float deltaY = resultRatingBar.getHeight() - resultRatingLayout.getHeight();

                // Animation length grows with the score: 150 ms per rounded point, for example 7.4
                // gives 7 and 1050 ms.
                int duration = Math.round(result) * 150;

                ValueAnimator valueAnimator = new ValueAnimator();
                valueAnimator.setFloatValues(0, result);
                valueAnimator.setDuration(duration);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                        // The label counts up through the voting strings to the rounded score.
                        // Values outside 0 to 10 leave the text unchanged.
                        switch (Math.round((Float) valueAnimator.getAnimatedValue())) {
                            case 0:
                                resultLabel.setText(votingStrings[0]);
                                break;
                            case 1:
                                resultLabel.setText(votingStrings[1]);
                                break;
                            case 2:
                                resultLabel.setText(votingStrings[2]);
                                break;
                            case 3:
                                resultLabel.setText(votingStrings[3]);
                                break;
                            case 4:
                                resultLabel.setText(votingStrings[4]);
                                break;
                            case 5:
                                resultLabel.setText(votingStrings[5]);
                                break;
                            case 6:
                                resultLabel.setText(votingStrings[6]);
                                break;
                            case 7:
                                resultLabel.setText(votingStrings[7]);
                                break;
                            case 8:
                                resultLabel.setText(votingStrings[8]);
                                break;
                            case 9:
                                resultLabel.setText(votingStrings[9]);
                                break;
                            case 10:
                                resultLabel.setText(votingStrings[10]);
                                break;
                        }

                    }
                });

                // deltaY / (10 / result) equals deltaY * result / 10. For example, deltaY 400 and
                // result 7.5 move the bar up 300 px. A score of 0 divides by infinity, so the bar
                // stays put.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -(deltaY / (10.0f / result)));
                translateAnimation.setDuration(duration);
                translateAnimation.setFillAfter(true);
                translateAnimation.setInterpolator(new BounceInterpolator());

                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
                alphaAnimation.setRepeatCount(5);
                alphaAnimation.setFillAfter(true);
                // The blinking starts only once the bounce has finished, and repeats five times.
                alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + duration);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setFillAfter(true);

                resultRatingLayout.setAnimation(animationSet);
                resultLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                valueAnimator.start();

                // Reset scores
                resetCurrentChallengeVote();

            }
        });

        this.gameView.addView(this.gameRateResultView);

        if (!this.momentActivity.isRunningOnLowMemory()) {
            // Passes the rounded score plus 10 to the hearts animation, for example 17 for a 7,
            // unless the device is low on memory.
            this.heartsAnimation.showHearts(Math.round(result) + 10);
        }

    }

    void removeRateResultView() {

        Log.d(TAG, "removeRateResultView");

        if (this.gameRateResultView != null) {
            if (this.gameRateResultView.getParent() != null) {
                ((ViewGroup) this.gameRateResultView.getParent()).removeView(this.gameRateResultView);
            }
        }
    }

    /**
     * Eleven strings, vote_0 to vote_10, matching the 0–10 range of the seek bar and the result
     * label.
     */
    String[] getGenericVotingStrings() {

        return new String[]{this.getContext().getString(R.string.vote_0), this.getContext().getString(R.string.vote_1), this.getContext().getString(R.string.vote_2), this.getContext().getString(R.string.vote_3), this.getContext().getString(R.string.vote_4), this.getContext().getString(R.string.vote_5), this.getContext().getString(R.string.vote_6), this.getContext().getString(R.string.vote_7), this.getContext().getString(R.string.vote_8), this.getContext().getString(R.string.vote_9), this.getContext().getString(R.string.vote_10),};

    }

    /**
     * Assumes a session exists. The player object may be null when no player has that name.
     */
    private void switchViewTo(Object liveRinger) {
        Log.d(TAG, "switchViewTo -> " + liveRinger);
        this.getOpentokSession().moveToCenterView(liveRinger, true, false);
    }

    public void onGameEnded() {

        Log.d(TAG, "onGameEnded");

        // Outside demo mode the host posts hearts and analytics. Every device lets videos move
        // again and, 2 seconds later, queues a refresh of its own user stats.
        if (!this.isDemoMode()) {
            if (this.isHost()) {
                this.sendHeartsToServer();
                this.registerGameEnded();
            }
            this.getOpentokSession().setVideoMoveAllowed(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CarmenApp.getInstance().getJobManager().addJob(new GetUserStatsJob(CarmenApp.loadUsername()));
                }
            }, 2000);

            if (this.gameTriviaInterface != null)
                this.getOpentokSession().fillCenterView();
        }

        // Teardown runs in both modes; removeGameEndView comes last and also hides the per-user
        // result images.
        this.cleanGameTimersAndSounds();
        this.removeGameTimerView();
        this.removeNextTurnDataView();
        this.cancelGameTimerBackgroundColorValueAnimator();
        this.resetBackgroundColorOfGameTimer();
        this.removeRateResultView();
        this.setCanNotPlayMoreRounds();
        this.removeVoteTurnView();
        this.removeGameIntroView();
        this.removeOwnViews();
        this.resetChatButtonText();
        this.removeGameEndView();

    }

    /**
     * Closes the performance entry for the current round in the results data.
     */
    private void performanceResultsEndRound() {
        this.gameResultsData.endRound();
    }

    /**
     * Stops all turn timers, sounds and turn overlays, then picks what follows. The emoji game
     * always votes. Other non-trivia games vote only if the game timer started. Otherwise the host
     * ends the turn and advances the player.
     */
    private void onGameTurnEnd() {

        Log.d(TAG, "onGameTurnEnd()");

        this.setIsTurnOngoing(false);

        this.cancelGameTimerBackgroundColorValueAnimator();
        this.resetBackgroundColorOfGameTimer();

        this.cancelGameCountDownTimer();
        this.cancelNextTurnCountDownTimer();

        this.setTurnStatus(GameTurnStatus.TURN_END);

        this.cancelAcceptTurnTimer();

        this.stopGameClockMediaplayer();

        this.removeNextTurnDataView();
        this.removeOwnViews();
        this.removeGameTimerView();

        if (this.gameChallengeInterface != null) {
            this.gameChallengeInterface.turnEnd();
        }

        if (this.gameEmojiInterface != null) {

            this.cancelAnswerCoolDownTimer(false);

            // The performer does not vote on their own turn and waits for the score instead.
            if (!this.getCurrentParticipantUsername().equals(CarmenApp.loadUsername()))
                this.showVoteTurnView();
            else
                this.showWaitForVotingView();

            // Only the host runs the 10-second fallback that sends the result if votes are
            // missing.
            if (this.isHost()) {
                this.startVoteTimer();
            }

        } else if (this.gameTriviaInterface == null && this.turnPerformanceStarted) {

            boolean isCurrentUser = this.getCurrentParticipant().equals(CarmenApp.loadUsername());

            if (!isCurrentUser) {
                this.showVoteTurnView();
            } else {
                this.showWaitForVotingView();
            }

            if (this.isHost()) {
                this.startVoteTimer();
            }
        } else if (this.isHost()) {
            this.endGameTurn(true);
        }

        // Cleared so the next turn votes only if its own game timer starts.
        this.setTurnPerformanceStarted(false);

    }

    abstract void onGameTimerEndCurrentTurnUsername();

    /**
     * A message that is a single emoji is an answer; anything else has its emojis stripped and is
     * sent as chat if text remains. Assumes the emoji interface is set.
     */
    public void checkChatMsg(String message) {

        Log.d(TAG, "checkChatMsg -> " + message);

        if (this.gameEmojiInterface.isOnlyOneEmoji(message)) {
            if (!this.isHost()) {
                // Guests send answers through the session, which also starts the cooldown. During
                // a cooldown the message is sent with its emojis stripped.
                if (!this.answerCoolDownOn)
                    this.sendEmojiAnswer(message);
                else {
                    this.sendEmojiAnswer(this.gameEmojiInterface.removeAllEmojis(message));
                }
            } else {
                // The host judges its own answer locally, so it has to start the cooldown itself.
                if (!this.answerCoolDownOn) {
                    this.startAnswerCoolDownTimer(3000);
                    this.checkAnswer(CarmenApp.loadUsername(), message);
                } else {
                    String emoji = this.gameEmojiInterface.removeAllEmojis(message);
                    this.checkAnswer(CarmenApp.loadUsername(), emoji);
                }
            }
        } else {
            String textNoEmoji = this.gameEmojiInterface.removeAllEmojis(message);
            if (!textNoEmoji.isEmpty())
                this.sendMessage(textNoEmoji);
        }

    }

    /**
     * Replacing a running cooldown does not report its end; the listener hears true again, and
     * false only when this new timer finishes.
     */
    void startAnswerCoolDownTimer(int timeMs) {

        Log.d(TAG, "startAnswerCoolDownTimer -> " + timeMs);

        if (this.answerCoolDownTimer != null) {
            this.answerCoolDownTimer.cancel();
        }

        this.gameEventListener.onGameAnswerCoolDown(true);

        this.answerCoolDownOn = true;
        this.answerCoolDownTimer = new CountDownTimer(timeMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                answerCoolDownOn = false;
                gameEventListener.onGameAnswerCoolDown(false);
            }
        }.start();
    }

    /**
     * The flag is only cleared when a timer existed. callbackAlso reports the cooldown end to the
     * listener either way; endTurn passes true, while turn end and full cleanup pass false.
     */
    void cancelAnswerCoolDownTimer(boolean callbackAlso) {

        Log.d(TAG, "cancelAnswerCoolDownTimer");

        if (this.answerCoolDownTimer != null) {
            this.answerCoolDownTimer.cancel();
            this.answerCoolDownTimer = null;
            this.answerCoolDownOn = false;
        }

        if (callbackAlso)
            this.gameEventListener.onGameAnswerCoolDown(false);
    }

    ViewGroup getGameView() {
        return this.gameView;
    }

    /**
     * Sets up the results-screen buttons: play another game always, then the invite row for demo
     * or hides it for normal games.
     */
    void setResultsInvite() {

        this.setPlayAnotherGameButton();

        if (this.isDemoMode()) {
            this.setResultsIsDemo();
        } else
            this.setResultsNotDemo();

    }

    /**
     * The invite text combines the school name, read from JSON stored under "ownSchool" in the
     * default preferences, with the local username. If parsing yields no object, the school part
     * stays empty. Demo results have no end-game button.
     */
    private void setResultsIsDemo() {
        this.resultsInviteTv.setVisibility(View.VISIBLE);
        this.resultsInviteButton.setVisibility(View.VISIBLE);
        this.resultsInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getContext() != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SchoolData school = new Gson().fromJson(prefs.getString("ownSchool", ""), SchoolData.class);

                    String userSchool = "";

                    if (school != null)
                        userSchool = school.getSchoolName();

                    String addMe = String.format(Locale.getDefault(), getContext().getString(R.string.add_me_on_tallevex_android), userSchool, CarmenApp.loadUsername());

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, addMe);
                    shareIntent.setType("text/plain");
                    getContext().startActivity(Intent.createChooser(shareIntent, getContext().getResources().getText(R.string.send_invitation)));

                }

            }
        });
        this.resultsEndGame.setVisibility(View.GONE);
    }

    private void setResultsNotDemo() {
        this.resultsInviteTv.setVisibility(View.GONE);
        this.resultsInviteButton.setVisibility(View.GONE);
        this.resultsInviteButton.setOnClickListener(null);
    }

    /**
     * Only a non-demo host may start another game: it signals the end to everyone before the
     * activity switches games. Demo mode also hides play-another-round.
     */
    void setPlayAnotherGameButton() {

        if (this.isHost() && !isDemoMode()) {
            this.resultsPlayAnotherGame.setVisibility(View.VISIBLE);
            this.resultsPlayAnotherGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSignalGameEnd();
                    momentActivity.playAnotherGame();
                }
            });
        } else {
            this.resultsPlayAnotherGame.setVisibility(View.GONE);
            this.resultsPlayAnotherGame.setOnClickListener(null);
        }

        if (this.isDemoMode()) {
            this.setCanNotPlayMoreRounds();
        }

    }

    /**
     * Ending removes the results screen on this device; only the host also signals the end to the
     * others.
     */
    void setGameEndButton() {
        if (this.isDemoMode())
            this.resultsEndGame.setVisibility(View.GONE);
        else {
            this.resultsEndGame.setVisibility(View.VISIBLE);
            this.resultsEndGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeGameEndView();
                    if (isHost()) {
                        sendSignalGameEnd();
                    }
                }
            });
        }
    }

    /**
     * Inflates every overlay once, using gameView for layout params but not attaching them. All of
     * them share one MATCH_PARENT RelativeLayout.LayoutParams instance. The timer view is not made
     * here; showGameTimerView inflates it on first use.
     */
    private void registerViews() {

        Log.d(TAG, "registerViews");

        /* Next turn data View */
        LayoutInflater layoutInflater = (LayoutInflater) this.momentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.nextTurnDataView = layoutInflater.inflate(R.layout.game_next_challenge_view, this.gameView, false);

        RelativeLayout.LayoutParams nextTurnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.nextTurnDataView.setLayoutParams(nextTurnParams);

        /* Game Results view */
        this.gameEndView = layoutInflater.inflate(R.layout.game_results_layout, this.gameView, false);
        this.gameEndView.setLayoutParams(nextTurnParams);

        this.resultsRecycler = gameEndView.findViewById(R.id.game_results_recycler);
        this.resultsPlayAnotherRound = gameEndView.findViewById(R.id.btn_play_another_round);
        this.resultsPlayAnotherGame = gameEndView.findViewById(R.id.btn_play_another_game);
        this.resultsEndGame = gameEndView.findViewById(R.id.btn_end_game);

        this.resultsInviteTv = gameEndView.findViewById(R.id.results_invite_tv);
        this.resultsInviteButton = gameEndView.findViewById(R.id.results_invite_btn);

        resultsTitleIv = gameEndView.findViewById(R.id.game_results_title_iv);
        resultsTitleTv = gameEndView.findViewById(R.id.game_results_title_tv);

        /* Game Intro View */
        this.gameIntroView = layoutInflater.inflate(R.layout.game_preview, this.gameView, false);
        this.gameIntroView.setLayoutParams(nextTurnParams);

        /* Game rate View */
        this.gameRateView = layoutInflater.inflate(R.layout.game_rate_layout, this.gameView, false);
        this.gameRateView.setLayoutParams(nextTurnParams);

        /* Game rate waiting results view */
        this.gameRateResultView = layoutInflater.inflate(R.layout.game_rate_result, this.gameView, false);
        this.gameRateResultView.setLayoutParams(nextTurnParams);

        /* Game Generic message view */
        this.gameMsgView = layoutInflater.inflate(R.layout.game_message_layout, this.gameView, false);
        this.gameMsgView.setLayoutParams(nextTurnParams);

        /* Next round data description view */
        this.nextTurnDescription = this.nextTurnDataView.findViewById(R.id.next_challenge_description);
        this.nextTurnGif = this.nextTurnDataView.findViewById(R.id.next_challenge_gif);
        this.nextTurnNextButton = this.nextTurnDataView.findViewById(R.id.next_challenge_next_btn);
        this.nextTurnWaitForFriendGif = this.nextTurnDataView.findViewById(R.id.next_challenge_wait_for_friend);
        this.nextTurnTimeText = this.nextTurnDataView.findViewById(R.id.next_message_time_text);
        this.nextTurnEmoji = this.nextTurnDataView.findViewById(R.id.game_emoji_next_turn_emoji);

        /* Intro Views */
        this.introDescriptionText = this.gameIntroView.findViewById(R.id.game_desc_tv);
        this.introContinueText = this.gameIntroView.findViewById(R.id.game_continue_tv);
        this.introGameImage = this.gameIntroView.findViewById(R.id.game_preview_iv);
        this.introCancelText = this.gameIntroView.findViewById(R.id.game_cancel_tv);
        this.introBgIv = this.gameIntroView.findViewById(R.id.game_preview_bg_iv);

        /* Votes views */
        this.rateSeekBar = this.gameRateView.findViewById(R.id.vote_seekbar);
        this.rateText = this.gameRateView.findViewById(R.id.rate_text);
        this.rateButton = this.gameRateView.findViewById(R.id.header_send_btn);
        this.rateTurnDataTitle = this.gameRateView.findViewById(R.id.turn_data_title_tv);
        this.rateTurnData = this.gameRateView.findViewById(R.id.turn_data_tv);
        this.rateSwipeIv = this.gameRateView.findViewById(R.id.rate_swipe_iv);

        /* Voting results View */
        this.resultLabel = this.gameRateResultView.findViewById(R.id.seekbar_label);
        this.resultRatingLayout = this.gameRateResultView.findViewById(R.id.seekbar_result_layout);
        this.resultRatingBar = this.gameRateResultView.findViewById(R.id.seekbar_result);
        this.resultWaitForScoreText = this.gameRateResultView.findViewById(R.id.rate_results_wait_for_score_tv);
        this.resultUsernameText = this.gameRateResultView.findViewById(R.id.rate_results_username_tv);

        /* Generic message view */
        this.gameMsgText = this.gameMsgView.findViewById(R.id.game_message_text);

        /* Hearts */
        ImageButton heartButton = this.gameRateResultView.findViewById(R.id.back_to_chat);
        // The hearts animation lives inside the rating result view and uses that view's
        // back-to-chat button.
        this.heartsAnimation = new HeartsAnimation(this.momentActivity, (ViewGroup) this.gameRateResultView, heartButton, this.isHost());

        /* Round views */
        this.userResult1 = this.liveView.findViewById(R.id.live_user_result_1);
        this.userResult2 = this.liveView.findViewById(R.id.live_user_result_2);
        this.userResult3 = this.liveView.findViewById(R.id.live_user_result_3);
        this.userResult4 = this.liveView.findViewById(R.id.live_user_result_4);
        this.userResult5 = this.liveView.findViewById(R.id.live_user_result_5);
        this.userResult6 = this.liveView.findViewById(R.id.live_user_result_6);

    }

    void cancelAcceptTurnTimer() {
        Log.d(TAG, "cancelAcceptTurnTimer");
        if (this.acceptTurnCountDownTimer != null) {
            this.acceptTurnCountDownTimer.cancel();
            this.acceptTurnCountDownTimer = null;
        }
    }

    /**
     * Restarts the 10-second auto-ready. Each tick sets the button text to 20 sp, between the 17
     * sp waiting label and the 25 sp ready label. When it finishes the turn start is sent.
     */
    void startAcceptTurnTimer() {

        Log.d(TAG, "startAcceptTurnTimer");

        if (this.acceptTurnCountDownTimer != null) {
            this.acceptTurnCountDownTimer.cancel();
            this.acceptTurnCountDownTimer = null;
        }

        this.acceptTurnCountDownTimer = new CountDownTimer(10000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (nextTurnDataView != null)
                    nextTurnNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

            @Override
            public void onFinish() {
                sendTurnStart();
            }
        };

        this.acceptTurnCountDownTimer.start();

    }

    /**
     * Covers the CountDownTimers and all the delayed runnables posted on the shared Handler.
     */
    private void cancelAllTimers() {
        cancelNextTurnCountDownTimer();
        cancelGameCountDownTimer();
        cancelAcceptTurnTimer();
        cancelAnswerCoolDownTimer(false);
        cancelSendVoteTimer();
        cancelVoteTimer();
        stopOnSendDemoRandomVoteRunnable();
        stopOnGameEmojiShowAnswerRunnable();
        stopResetCurrentChallengeVoteRunnable();
        stopSendTriviaResultRunnable();
        stopSendTriviaTurnEndRunnable();
    }

    public boolean isDemoMode() {
        Log.d(TAG, "isDemoMode() -> " + this.demoMode);
        return this.demoMode;
    }

    /**
     * Round info only goes out for non-demo hosts, so switching demo on sends nothing, and
     * switching it off makes the host broadcast the current round.
     */
    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
        this.sendRoundData();
    }

    /**
     * Restarting only tears the current game down through onGameEnded.
     */
    public void restartGame() {
        this.onGameEnded();
    }

    private Runnable onSendDemoRandomVoteRunnable = new Runnable() {
        @Override
        public void run() {
            sendDemoRandomVote();
        }
    };

    /**
     * Each start removes any pending post of the same runnable first, so a restart resets the
     * delay instead of queueing a second run.
     */
    private void startOnSendDemoRandomVoteRunnable() {
        this.stopOnSendDemoRandomVoteRunnable();
        myHandler.postDelayed(this.onSendDemoRandomVoteRunnable, 1500);
    }

    private void stopOnSendDemoRandomVoteRunnable() {
        myHandler.removeCallbacks(this.onSendDemoRandomVoteRunnable);
    }

    private Runnable onGameEmojiShowAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            sendTurnEnd();
        }
    };

    private void startOnGameEmojiShowAnswerRunnable() {
        this.stopOnGameEmojiShowAnswerRunnable();
        // Five seconds lets everyone see the correct emoji answer before the host ends the turn.
        myHandler.postDelayed(this.onGameEmojiShowAnswerRunnable, 5000);
    }

    private void stopOnGameEmojiShowAnswerRunnable() {
        myHandler.removeCallbacks(this.onGameEmojiShowAnswerRunnable);
    }

    /**
     * Ten seconds after a vote result is shown, the host ends the turn and moves to the next
     * player.
     */
    private Runnable resetCurrentChallengeVoteRunnable = new Runnable() {
        @Override
        public void run() {
            onVoteResultTimerEnd();
        }
    };

    private void startResetCurrentChallengeVoteRunnable() {
        this.stopResetCurrentChallengeVoteRunnable();
        myHandler.postDelayed(this.resetCurrentChallengeVoteRunnable, 10000);
    }

    private void stopResetCurrentChallengeVoteRunnable() {
        myHandler.removeCallbacks(this.resetCurrentChallengeVoteRunnable);
    }

    private Runnable sendTriviaResultRunnable = new Runnable() {
        @Override
        public void run() {
            if (gameTriviaInterface != null) {
                gameTriviaInterface.onSendResults();
            }
        }
    };

    void startSendTriviaResultRunnable() {
        this.stopSendTriviaResultRunnable();
        // Asks the trivia game to send its results one second later, if the trivia interface is
        // still set.
        myHandler.postDelayed(this.sendTriviaResultRunnable, 1000);
    }

    private void stopSendTriviaResultRunnable() {
        myHandler.removeCallbacks(this.sendTriviaResultRunnable);
    }

    private Runnable sendTriviaTurnEndRunnable = new Runnable() {
        @Override
        public void run() {
            onVoteResultTimerEnd();
        }
    };

    void startSendTriviaTurnEndRunnable() {
        this.stopSendTriviaTurnEndRunnable();
        // Eight seconds after trivia results, the host ends the turn through the same path as
        // after a vote result.
        myHandler.postDelayed(this.sendTriviaTurnEndRunnable, 8000);
    }

    private void stopSendTriviaTurnEndRunnable() {
        myHandler.removeCallbacks(this.sendTriviaTurnEndRunnable);
    }

}
