/*
 * Runs a question-and-answer game in which one participant is interviewed while the others pick
 * questions for them. The host chooses the interviewee, and each other player marks questions from
 * the shuffled pool and submits them. The host tallies how often each question was picked, trims
 * or pads the tally to seven, and sends the questions to the interviewee one at a time. Each press
 * of the interviewee's next button asks the host for the following question, and the turn ends
 * after the seventh. Two countdown timers stop the selection phase if players are slow, and scores
 * are then sent with a fixed value for everyone.
 */
package com.tallevex.carmen.games;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GameResultAdapter;
import com.tallevex.carmen.adapters.GameSpotlightQuestionsAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shares its game, rating and result views with the base game class and adds its own
 * question-choosing and question-answering screens to the same game container.
 */
public class GameSpotlight extends Game implements GameSpotlightInterface {

    private static final String TAG = GameSpotlight.class.getSimpleName();

    /**
     * Screen that shows the interviewee the current question, plus the next button when the local
     * user is the interviewee.
     */
    private View answerQuestionView;
    /**
     * Screen where non-interviewees pick questions; it is attached to the game container only
     * while the picking phase is shown.
     */
    private View chooseQuestionsView;

    private LinearLayout nextQuestionButton;
    private TextView sendQuestionsButton;
    private GameSpotlightQuestionsAdapter questionsAdapter;

    private TextView questionText;
    private TextView chooseQuestionsTitle;
    private View spotlightBackgroundView;

    private RecyclerView questionsRecycler;

    /**
     * True until the first question of a turn arrives; that arrival starts the game timer and
     * shows the spotlight background.
     */
    private boolean isFirstQuestionOfTurn;
    /**
     * Index of the next question in selectedQuestions that the host will send; 0 means the turn's
     * questions have not started yet.
     */
    private int currentQuestionOrder;
    /**
     * Full question pool, shuffled when it arrives and shown to players in the picking list.
     */
    private ArrayList<GameSpotlightData> spotlightDatas;
    /**
     * Host-side tally of picked questions, each kept once with its pick count.
     */
    private ArrayList<GameSpotlightData> selectedQuestions;

    /**
     * Current interviewee and question; setNextRoundData may fill only the username.
     */
    private GameSpotlightData currentQuestion;

    /**
     * Set when the host presses continue before the question pool has arrived, so setGameData can
     * send the turn data once it does.
     */
    private boolean isWaitingForData;

    private ViewGroup gameView;
    private ViewGroup liveView;

    /**
     * Host-side count of submissions this turn, compared against
     * numberOfUsersThatCanSubmitQuestions to tell when picking is done.
     */
    private int numberOfUsersWithSubmittedQuestions;
    private int numberOfUsersThatCanSubmitQuestions;

    /**
     * Both timers are null when not running, which lets their start methods ignore a second start.
     */
    private CountDownTimer selectQuestionsTimer;
    private CountDownTimer sendQuestionsTimer;

    public GameSpotlight(GameEventListener listener, MomentActivity context,
                         OpenTokSession opentokSession, boolean isHost,
                         ViewGroup gameView, ViewGroup liveView, ArrayList<Object> userGroups) {
        // The game container must be stored before registerSpotlightViews runs, since inflation
        // uses it as the parent.
        super(listener, context, opentokSession, isHost, gameView, liveView, userGroups, GameType.QA);
        this.gameView = gameView;
        this.liveView = liveView;

        setGameSpotlightInterface(this);

        setIsFirstQuestionOfTurn(true);
        selectedQuestions = new ArrayList<>();
        spotlightDatas = new ArrayList<>();
        currentQuestionOrder = 0;

        registerSpotlightViews();

        if (isHost) {
            // Only the host picks the interviewee; other devices learn it later from the session.
            setCurrentParticipantUsername(getNextRandomParticipant());
        }

        isWaitingForData = false;

        // The intro view is shown at once, so the intro's listeners and views must already be set
        // up by the steps above.
        showGameIntroView();
    }

    @Override
    public <E> void setGameData(E data) {
        Log.d(TAG, "setGameData -> data: " + data);

        // The cast is unchecked, so the data must be a list of GameSpotlightData or a
        // ClassCastException appears when elements are read.
        spotlightDatas = (ArrayList<GameSpotlightData>) data;
        // Shuffles the list in place, so the picking list order differs per device.
        Collections.shuffle(spotlightDatas);

        // Covers the case where the host pressed continue on the intro before any questions were
        // loaded.
        if (isWaitingForData) {
            sendGameTurnData();
            isWaitingForData = false;
        }
    }

    @Override
    public <E> void setNextRoundData(E data) {
        // Replaces any previous question with one that holds only the interviewee's name; a
        // non-String argument leaves that name null.
        currentQuestion = new GameSpotlightData();
        if (data instanceof String) {
            currentQuestion.setUsername((String)data);
        } else {
            Log.e(TAG, "setNextRoundData -> data is not instance of String");
        }
    }

    @Override
    public <E> E getGameData() {
        // Hands out the live list, so changes made by the caller affect the pool.
        return (E) spotlightDatas;
    }

    @Override
    public void showNextTurnView() {
        // While the local interviewee still sees the intro, the view change is deferred; the
        // intro's continue handler calls this method again.
        if (getCurrentParticipant().equals(CarmenApp.loadUsername()) &&
                gameIntroView.getParent() != null) {
            return;
        }

        removeGameIntroView();
        removeGameTimerView();
        removeGameMsgView();
        getGameEventListener().onChangeMomentTagVisibility(View.GONE);
        nextTurnEmoji.setVisibility(View.GONE);
        nextTurnTimeText.setVisibility(View.INVISIBLE);
        nextTurnGif.setVisibility(View.INVISIBLE);
        nextTurnWaitForFriendGif.setVisibility(View.VISIBLE);

        // The waiting animation is loaded only while the parent activity is visible.
        if (getGameEventListener().isParentActivityVisible()) {
            GlideApp.with(getContext())
                    .asGif()
                    .load(R.drawable.wait_friend)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(nextTurnWaitForFriendGif);
        }

        // The interviewee's device stops the turn-accept timer and announces the turn start; other
        // devices just hide the next button.
        if (getCurrentParticipant().equals(CarmenApp.loadUsername())) {
            cancelAcceptTurnTimer();
            sendTurnStart();
        } else {
            nextTurnNextButton.setOnClickListener(null);
            nextTurnNextButton.setVisibility(View.GONE);
        }

        getGameEventListener().onHideSelectGameDialog();

        if (nextTurnDataView.getParent() != null) {
            Log.d(TAG, "momentViewLayout.removeView(nextTurnDataView);");
            ((ViewGroup) nextTurnDataView.getParent()).removeView(nextTurnDataView);
        }
    }

    /**
     * The argument is multiplied by 1000, so a value of 30 gives 30000 ms; ticks every 100 ms do
     * nothing and only onFinish matters.
     */
    private void startSelectQuestionsTimer(int milliseconds) {
        // A running timer is kept rather than replaced, so calling this twice in one turn does not
        // reset the deadline.
        if (selectQuestionsTimer == null) {
            selectQuestionsTimer = new CountDownTimer(milliseconds * 1000, 100) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    // Only the host holds the tally, so only its timer closes picking and starts
                    // the questions.
                    if (isHost()) {
                        Log.d(TAG, "Time to receive questions has ended -> complete questions if needed and start game");
                        completeQuestionsIfNeededAndStartRound();
                    }
                }
            }.start();
        }
    }

    /**
     * Clearing the field after cancel lets the next turn start a new timer.
     */
    private void cancelSelectQuestionsTimer() {
        if (selectQuestionsTimer != null) {
            selectQuestionsTimer.cancel();
            selectQuestionsTimer = null;
        }
    }

    /**
     * Same units as the select timer: the argument times 1000 gives milliseconds.
     */
    private void startSendQuestionsTimer(int milliseconds) {
        if (sendQuestionsTimer == null) {
            sendQuestionsTimer = new CountDownTimer(milliseconds * 1000, 100) {
                public void onTick(long millisUntilFinished) {
                }
                // On expiry the current selection is sent; with nothing picked,
                // sendSelectedQuestions sends nothing.
                public void onFinish() {
                    Log.d(TAG, "Time to select send questions has ended -> send selected questions to host");
                    sendSelectedQuestions();
                }
            }.start();
        }
    }

    private void cancelSendQuestionsTimer() {
        if (sendQuestionsTimer != null) {
            sendQuestionsTimer.cancel();
            sendQuestionsTimer = null;
        }
    }

    @Override
    public void setAndStartGameTimer() {

    }

    /**
     * Shows the waiting message after removing the next-turn data view so the two do not overlap.
     */
    private void setNextTurnViewIsWaitingForQuestions() {
        removeNextTurnDataView();

        String waitingQuestionsText;

        waitingQuestionsText = getContext().getString(R.string.game_qa_waiting_other_questions);

        showGameMsgView(waitingQuestionsText);
    }

    @Override
    public void showNextTurnDataDescriptionView() {
        // Clears any question from the previous turn before the picking phase begins.
        removeQuestionView();

        if (isHost()) {
            // Resets the submission count for this turn before the host's deadline starts.
            setNumberOfUsersCanSendQuestions();

            if (isDemoMode()) {
                // The host waits 2 s in demo mode and 30 s otherwise before closing picking, while
                // players get 25 s, so their timed-out picks reach the host before its deadline.
                startSelectQuestionsTimer(2);
            } else {
                startSelectQuestionsTimer(30);
            }
        }

        // The interviewee does not choose questions and waits for the others
        if (currentQuestion == null ||
                currentQuestion.getUsername() == null ||
                !CarmenApp.loadUsername().equals(currentQuestion.getUsername())) {
            // Anyone who is not the interviewee, or any device that does not yet know the
            // interviewee, picks questions.
            startSendQuestionsTimer(25);

            questionsAdapter = new GameSpotlightQuestionsAdapter(getContext(), spotlightDatas);
            questionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            questionsRecycler.setAdapter(questionsAdapter);
            // When no question object exists yet, the title falls back to the username stored by
            // setCurrentParticipantUsername.
            chooseQuestionsTitle.setText(String.format(getContext().getString(R.string.select_questions_for_interviewee), currentQuestion != null ? currentQuestion.getUsername() : getCurrentParticipantUsername()));

            sendQuestionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A manual send needs at least one picked question; the timer is cancelled
                    // only after a successful send so it cannot send again.
                    if (questionsAdapter.getSelectedQuestions().size() > 0) {
                        sendSelectedQuestions();
                        cancelSendQuestionsTimer();
                    } else {
                        Toast.makeText(getContext(), getContext().getString(R.string.select_a_question), Toast.LENGTH_LONG).show();
                    }
                }
            });

            removeGameIntroView();
            removeNextTurnDataView();
            showChooseQuestionsView();
        } else {
            // The interviewee does no picking and only sees the waiting message.
            setNextTurnViewIsWaitingForQuestions();
        }
    }

    /**
     * Called from the send button or when the send timer expires; both paths leave the picking
     * view and show the waiting message.
     */
    private void sendSelectedQuestions() {
        Log.d(TAG, "sendSelectedQuestions()");
        removeChooseQuestionsView();
        setNextTurnViewIsWaitingForQuestions();
        getOpentokSession().fillCenterView(getCurrentParticipantUsername());

        // With an empty selection nothing is submitted, so the host's submitted count does not
        // rise and picking ends only when the host's timer runs out.
        if (questionsAdapter.getSelectedQuestions().size() > 0) {
            if (!isHost()) {
                if (getOpentokSession() != null) {
                    // Non-hosts send their picks over the session; the host receives them through
                    // onSelectedQuestionsReceived.
                    getOpentokSession().sendSpotlightQuestionsToHost(questionsAdapter.getSelectedQuestions());
                }
            } else {
                // The host handles its own selection directly
                onSelectedQuestionsReceived(questionsAdapter.getSelectedQuestions());
            }
        }
    }

    @Override
    public void removeCurrentQuestion() {
    }

    @Override
    public String getCurrentParticipant() {
        Log.d(TAG, "getCurrentParticipant()");
        // Requires currentQuestion to be set, for example by setNextRoundData or
        // onQuestionReceived.
        return currentQuestion.getUsername();
    }

    public <T> void showGameEndView(ArrayList<T> data, boolean shouldShowPlayMoreGamesButton) {
        Log.d(TAG, "showGameEndView");
        removeRateResultView();

        // The results list is hidden in demo mode or when there are no results.
        if (data.size() > 0 && !isDemoMode()) {
            RecyclerView.Adapter resultAdapter = new GameResultAdapter((ArrayList<GameUserPerformanceData>) data);
            resultAdapter.setHasStableIds(true);
            resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            resultsRecycler.setAdapter(resultAdapter);
            resultsRecycler.setVisibility(View.VISIBLE);
        } else {
            resultsRecycler.setVisibility(View.GONE);
        }

        // Three button modes: play another round, a host OK that ends the game for all, or a
        // one-time request for more rounds from a joiner.
        if (shouldShowPlayMoreGamesButton) {
            resultsPlayAnotherRound.setText(getContext().getString(R.string.play_another_round));
            resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playMoreRounds(1);
                }
            });
        } else {
            if (isHost()) {
                resultsPlayAnotherRound.setText(getContext().getString(R.string.ok));
                resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeGameEndView();
                        sendSignalGameEnd();
                    }
                });
            } else {
                resultsPlayAnotherRound.setText(getContext().getString(R.string.joiner_play_more));
                resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMessage(getContext().getString(R.string.viewer_request_another_round));
                        // The listener is removed and the button hidden so a joiner sends the
                        // request only once.
                        resultsPlayAnotherRound.setOnClickListener(null);
                        resultsPlayAnotherRound.setVisibility(View.INVISIBLE);

                        removeGameEndView();
                    }
                });
            }
        }

        setGameEndButton();

        // The center video is vacated so the end view is not covered, and videos are kept from
        // moving while it shows.
        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);
        gameView.addView(gameEndView);

        // Show the medal icons of the top three players
        for (int i = 0; i < data.size() && i < 3; i++) {
            String username = ((GameUserPerformanceData) data.get(i)).getUsername();
            ImageView imageView = getOpentokSession().getResultsViewForUsername(username);
            if (imageView != null) {
                switch (i) {
                    case 0:
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_1));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_2));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_3));
                        imageView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        setPlayAnotherGameButton();
    }

    public void showGameIntroView() {
        Log.d(TAG, "showGameIntroView");
        // The intro is built and attached only if it has no parent, since Android rejects adding a
        // view that already has a parent.
        if (gameIntroView.getParent() == null) {
            if (isHost()) {
                TalleVexLocalytics.getInstance().sendGameStarted("QA");
            }

            introDescriptionText.setText(getContext().getString(R.string.game_intro_qa_1));
            introContinueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeGameIntroView();

                    if (isHost()) {
                        showGameMsgView(getContext().getString(R.string.game_begin_friends_join));
                        // If the question pool has not arrived, the flag makes setGameData send
                        // the turn data when it arrives.
                        if (spotlightDatas.size() > 0) {
                            sendGameTurnData();
                        } else {
                            isWaitingForData = true;
                        }
                    } else {
                        // A joiner arriving mid-turn centers the current interviewee; otherwise it
                        // shows the starting-soon view.
                        if (!isTurnOngoing()) {
                            showGameWillStartSoonView();
                            getOpentokSession().fillCenterView();
                        } else {
                            if (currentQuestion != null) {
                                getOpentokSession().fillCenterView(currentQuestion.getUsername());
                            }
                        }
                    }

                    // Completes the view change that showNextTurnView deferred while this intro
                    // was attached.
                    if (currentQuestion != null &&
                            currentQuestion.getUsername().equals(CarmenApp.loadUsername())) {
                        showNextTurnView();
                    }
                }
            });

            GlideApp.with(getContext())
                    .load(R.drawable.image_spotlight_bg)
                    .into(introBgIv);
            GlideApp.with(getContext())
                    .load(R.drawable.icon_spotlight_intro)
                    .into(introGameImage);

            // The center video is vacated and video movement locked while the intro covers the
            // game container.
            getOpentokSession().vacateCenterView();
            getOpentokSession().setVideoMoveAllowed(false);
            gameView.addView(gameIntroView);
            playGameSound(R.raw.dubstep);
        }
    }

    @Override
    public void sendGameResults() {
        Log.d(TAG, "sendGameResults");

        if (getOpentokSession() != null) {
            // If round did not start remove round data from game info
            if (!roundStarted) {
                gameResultsData.removeRound();
            }

            ArrayList<GameUserPerformanceData> data=  getPerformanceResults();

            // Every participant gets the same score
            for (GameUserPerformanceData gameUserPerformanceData : data) {
                // Every participant gets a total score of 10, so all rank equally.
                gameUserPerformanceData.setTotalScore(10);
            }

            getOpentokSession().sendShowGameResult(data);
            // Reset so the next round is again treated as not started until the base game marks it
            // started.
            roundStarted = false;
        }
    }

    @Override
    void gameTurnEnded() {
        Log.d(TAG, "gameTurnEnded");
        // Resets the question index and clears the tally, so the next turn's picking starts from
        // zero and the currentQuestionOrder == 0 check passes again.
        currentQuestionOrder = 0;
        selectedQuestions.clear();
    }

    @Override
    void onGameTimerEndCurrentTurnUsername() {
        Log.d(TAG, "onGameTimerEndCurrentTurnUsername()");
        // Only the host announces turn end when the game timer runs out.
        if (isHost()) {
            if (getOpentokSession() != null) {
                getOpentokSession().sendMomentGameTurnEnd();
            }
        }
    }

    @Override
    public void onGameEndResultData(String data) {
        Log.d(TAG, "onGameEndResultData -> data: " + data);
        removeChooseQuestionsView();
        removeQuestionView();

        // Entries are separated by "γ" and each holds a username and a score split at ":", e.g.
        // "userA:10γuserB:8" gives two entries; entries without a score part are skipped, and a
        // non-numeric score throws NumberFormatException.
        String results[] = data.split("γ");
        ArrayList<GameUserPerformanceData> presultData = new ArrayList<>();
        for (String element : results) {
            if (element.split(":").length > 1) {
                presultData.add(new GameUserPerformanceData(element.split(":")[0], Float.parseFloat(element.split(":")[1])));
            }
        }

        setResultsInvite();
        // The play-more button appears only for the host in a moment whose type is not NORMAL.
        if (isHost() && getGameEventListener().onGetTypeOfMoment() != MomentActivity.TypeOfMoment.NORMAL) {
            showGameEndView(presultData, true);
        } else {
            showGameEndView(presultData, false);
        }
    }

    @Override
    public void sendGameTurnData() {
        Log.d(TAG, "sendGameTurnData");

        // select a participant
        setCurrentParticipantUsername(getNextRandomParticipant());

        sendSpotlightQuestionsFor(getCurrentParticipantUsername());
    }

    @Override
    public void sendGameTurnData(String username) {
        Log.d(TAG, "sendGameTurnData -> toUsername: " + username);

        if (getOpentokSession() != null) {
            // Brings a newly joined user up to date with the current interviewee and question;
            // requires currentQuestion to be set.
            getOpentokSession().sendSpotlightQuestionToNewJoiner(getCurrentParticipantUsername(), currentQuestion.getQuestion(), username);
        }
    }

    @Override
    String[] getVotingStrings() {
        // Eleven labels for vote values 0 to 10, some with a symbol appended as a UTF-16 surrogate
        // pair escape.
        String[] strings = {
                getContext().getString(R.string.vote_0_spotlight),
                getContext().getString(R.string.vote_1_spotlight),
                getContext().getString(R.string.vote_2_spotlight),
                getContext().getString(R.string.vote_3_spotlight) + "\uD83D\uDCFA",
                getContext().getString(R.string.vote_4_spotlight),
                getContext().getString(R.string.vote_5_spotlight),
                getContext().getString(R.string.vote_6_spotlight) + "\uD83E\uDD18",
                getContext().getString(R.string.vote_7_spotlight) + "\uD83D\uDC4F\uD83D\uDC4F\uD83D\uDC4F",
                getContext().getString(R.string.vote_8_spotlight) + "\uD83D\uDD25",
                getContext().getString(R.string.vote_9_spotlight) + "\uD83D\uDE0D",
                getContext().getString(R.string.vote_10_spotlight) + "\uD83D\uDE0E"
        };

        return strings;
    }

    @Override
    void removeOwnViews() {
        Log.d(TAG, "removeOwnViews()");
        // Resetting the flag makes the next turn's first question restart the game timer and the
        // background.
        setIsFirstQuestionOfTurn(true);
        removeChooseQuestionsView();
        removeQuestionView();
        removeSpotlightBackgroundView();

        // Both timers are cancelled so they cannot send picks or start questions after the game
        // views are gone.
        cancelSelectQuestionsTimer();
        cancelSendQuestionsTimer();
    }

    @Override
    void setRateTurnData() {
        Log.d(TAG, "setRateTurnData()");
        // This game hides the per-turn data part of the rating view.
        rateTurnDataTitle.setVisibility(View.GONE);
        rateTurnData.setVisibility(View.GONE);
    }

    private void showSpotlightBackgroundView() {
        Log.d(TAG, "showSpotlightBackgroundView()");
        spotlightBackgroundView.setVisibility(View.VISIBLE);
    }

    private void removeSpotlightBackgroundView() {
        Log.d(TAG, "removeSpotlightBackgroundView()");
        spotlightBackgroundView.setVisibility(View.GONE);
    }

    /**
     * The center video is vacated first so the picking list is not covered.
     */
    private void showChooseQuestionsView() {
        Log.d(TAG, "showChooseQuestionsView()");
        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);

        if (chooseQuestionsView != null &&
                chooseQuestionsView.getParent() == null) {
            gameView.addView(chooseQuestionsView);
        }
    }

    private void removeChooseQuestionsView() {
        Log.d(TAG, "removeChooseQuestionsView()");
        if (chooseQuestionsView != null &&
                chooseQuestionsView.getParent() != null) {
            ((ViewGroup) chooseQuestionsView.getParent()).removeView(chooseQuestionsView);
            // The center video is filled again only when the view was attached, so repeat calls do
            // nothing.
            getOpentokSession().fillCenterView();
        }
    }

    private void setNumberOfUsersCanSendQuestions() {
        Log.d(TAG, "setNumberOfUsersCanSendQuestions()");
        // The expected submitter count is the participant count when picking starts; participants
        // joining later are not counted.
        numberOfUsersThatCanSubmitQuestions = getParticipantsCount();
        numberOfUsersWithSubmittedQuestions = 0;
    }

    private void registerSpotlightViews() {
        Log.d(TAG, "registerSpotlightViews()");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Inflated with the game container as parent but not attached, so layout params resolve
        // while the views stay detached until shown.
        chooseQuestionsView = inflater.inflate(R.layout.game_spotlight_choose_questions, gameView, false);
        chooseQuestionsView.setLayoutParams(params);
        answerQuestionView = inflater.inflate(R.layout.game_spotlight_answer_question, gameView, false);
        answerQuestionView.setLayoutParams(params);

        nextQuestionButton = answerQuestionView.findViewById(R.id.spotlight_next_question_button);
        questionText = answerQuestionView.findViewById(R.id.spotlight_question_text);
        sendQuestionsButton = chooseQuestionsView.findViewById(R.id.spotlight_send_questions_button);
        questionsRecycler = chooseQuestionsView.findViewById(R.id.choose_questions_recycler);
        chooseQuestionsTitle = chooseQuestionsView.findViewById(R.id.spotlight_choose_questions_title);

        // The background is part of the existing game layout and is only toggled by visibility.
        spotlightBackgroundView = gameView.findViewById(R.id.spotlight_background);
    }

    private void completeQuestionsIfNeededAndStartRound() {
        Log.d(TAG, "completeQuestionsIfNeededAndStartRound()");

        // Cancelling here stops the host timer from running this method a second time when every
        // player has already submitted.
        cancelSelectQuestionsTimer();
        // Sorts by GameSpotlightData's natural ordering, so the pick counts built in
        // onSelectedQuestionsReceived can decide which questions survive the trim.
        Collections.sort(selectedQuestions);

        if (selectedQuestions.size() >= 7) {
            Log.d(TAG, "More than NUMBER_OF_QUESTIONS_TO_ANSWER questions selected, remove to have only NUMBER_OF_QUESTIONS_TO_ANSWER");
            // Removes from the end down to index 7, e.g. 10 picks removes indices 9, 8 and 7 and
            // keeps the first seven.
            for (int i = selectedQuestions.size() - 1; i >= 7; i--) {
                selectedQuestions.remove(i);
            }
        } else {
            Log.d(TAG, "Less than NUMBER_OF_QUESTIONS_TO_ANSWER questions selected, add random questions until a total of NUMBER_OF_QUESTIONS_TO_ANSWER");
            // Pads from shuffled unpicked questions, e.g. 3 picks adds 4 random others; the pool
            // must hold at least that many unpicked questions or get throws
            // IndexOutOfBoundsException.
            ArrayList<GameSpotlightData> questions = new ArrayList<>(spotlightDatas);
            // removeAll matches by equals, the same test used to merge duplicate picks.
            questions.removeAll(selectedQuestions);

            Collections.shuffle(questions);

            int numberOfAddedQuestions = selectedQuestions.size();
            for (int i = 0; i < 7 - numberOfAddedQuestions; i++) {
                selectedQuestions.add(questions.get(i));
            }
        }

        Log.d(TAG, "Number of questions to answer: " + selectedQuestions.size());
        // currentQuestionOrder is 0 here, so the first question in sorted order goes out first.
        sendNextQuestionToPlayers();
    }

    private void setCurrentQuestion(GameSpotlightData data) {
        Log.d(TAG, "setCurrentQuestion()");
        currentQuestion = data;
    }

    @Override
    public void onSelectedQuestionsReceived(ArrayList<GameSpotlightData> data) {
        Log.d(TAG, "onSelectedQuestionsReceived()");

        // Duplicates are merged: a question picked again raises the count on the copy already in
        // the tally, so two players picking the same question leave one entry counted twice.
        for (GameSpotlightData question : data) {
            if (selectedQuestions.contains(question)) {
                selectedQuestions.get(selectedQuestions.indexOf(question)).incrementTimesSelected();
            } else {
                question.incrementTimesSelected();
                selectedQuestions.add(question);
            }
        }

        numberOfUsersWithSubmittedQuestions++;

        // Starts the questions once all expected users have submitted, but only before the first
        // question is sent, so late submissions after the timer fired do not start the questions
        // again.
        if (currentQuestionOrder == 0 &&
                numberOfUsersWithSubmittedQuestions >= numberOfUsersThatCanSubmitQuestions) {
            Log.d(TAG, "Every user has send questions");
            completeQuestionsIfNeededAndStartRound();
        }
    }

    private void sendNextQuestionToPlayers() {
        Log.d(TAG, "sendNextQuestionToPlayers()");
        if (getOpentokSession() != null) {
            // Sends the question at the current index and then advances it; once seven have gone
            // out, the next request ends the turn and stops the game countdown.
            if (currentQuestionOrder < 7) {
                Log.d(TAG, "sendNextQuestionToPlayers -> currentQuestionOrder: " + currentQuestionOrder);
                getOpentokSession().sendSpotlightQuestionToInterviewee(getCurrentParticipantUsername(), selectedQuestions.get(currentQuestionOrder++).getQuestion());
            } else {
                Log.d(TAG, "sendNextQuestionToPlayers -> end turn: " + currentQuestionOrder);
                getOpentokSession().sendMomentGameTurnEnd();
                cancelGameCountDownTimer();
            }
        }
    }

    @Override
    public void onQuestionReceived(GameSpotlightData data) {
        Log.d(TAG, "onQuestionReceived()");
        removeChooseQuestionsView();
        // Each question also carries the interviewee, so devices that missed earlier steps still
        // learn whose turn it is.
        setIsTurnOngoing(true);
        setCurrentParticipantUsername(data.getUsername());
        setCurrentQuestion(data);

        // Only the first question of a turn starts the game timer, with 120, and shows the
        // background.
        if (isFirstQuestionOfTurn) {
            setIsFirstQuestionOfTurn(false);
            startGameTimer(120);

            showSpotlightBackgroundView();
        }

        questionText.setText(data.getQuestion());

        if (data.getUsername().equals(CarmenApp.loadUsername())) {
            nextQuestionButton.setVisibility(View.VISIBLE);
            getGameEventListener().onChangeMomentTagText(getContext().getString(R.string.your_turn_text));
            // The listener is removed after one press so a double tap cannot skip a question; the
            // next question's arrival installs it again.
            nextQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isHost()) {
                        if (getOpentokSession() != null) {
                            // A non-host asks the host over the session; the host advances
                            // directly.
                            getOpentokSession().sendSpotlightNextQuestions();
                        }
                    } else {
                        onSendNextQuestionReceived();
                    }

                    nextQuestionButton.setOnClickListener(null);
                }
            });
        } else {
            getGameEventListener().onChangeMomentTagText(String.format(
                    getContext().getString(R.string.player_username_turn_android),
                    data.getUsername()));
            nextQuestionButton.setVisibility(View.INVISIBLE);
            nextQuestionButton.setOnClickListener(null);
        }

        // The interviewee's video is moved to the center only if someone else is there.
        if (!getOpentokSession().getUserOnCenterView().equals(data.getUsername())) {
            getOpentokSession().moveToCenterView(getLiveRinger(data.getUsername()), true, false);
        }

        getGameEventListener().onChangeMomentTagVisibility(View.VISIBLE);

        removeNextTurnDataView();
        removeGameMsgView();
        showQuestionView();

        playGameSound(R.raw.ting);
    }

    @Override
    public void onSendNextQuestionReceived() {
        // Host-side entry point for the interviewee's next-question request, whether from the
        // session or from the host's own button.
        Log.d(TAG, "onSendNextQuestionReceived()");
        sendNextQuestionToPlayers();
    }

    private void showQuestionView() {
        Log.d(TAG, "showQuestionView()");
        // The attach guard lets this run for every question without adding the view twice.
        if (answerQuestionView.getParent() == null) {
            gameView.addView(answerQuestionView);
        }
    }

    private void removeQuestionView() {
        Log.d(TAG, "removeQuestionView()");
        // Safe to call repeatedly; it does nothing when the view is not attached.
        if (answerQuestionView.getParent() != null) {
            ((ViewGroup) answerQuestionView.getParent()).removeView(answerQuestionView);
        }
    }

    public void setIsFirstQuestionOfTurn(boolean value) {
        Log.d(TAG, "setIsFirstQuestionOfTurn() -> " + value);
        isFirstQuestionOfTurn = value;
    }
}
