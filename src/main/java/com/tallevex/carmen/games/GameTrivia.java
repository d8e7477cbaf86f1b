/*
 * Runs a trivia game on top of a video session. The host holds the question list, takes its first
 * entry as the current question, assigns it to a random participant and broadcasts it. Every
 * device that reaches showNextTurnDataDescriptionView shows that question in a fragment with a
 * 10-second timer. The host collects and scores the answers, sends the tallies back, and the game
 * ends with a ranking view. The fields gameTriviaData, currentQuestionData and triviaFragment are
 * shared across these callbacks. isWaitingForData covers the case where the host taps continue on
 * the intro before setGameData has delivered the questions.
 */
package com.tallevex.carmen.games;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GameResultAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.jobs.GetTriviaQuestionsJob;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

public class GameTrivia extends Game implements GameTriviaInterface {

    private static final String TAG = "GameTrivia";

    private String token;
    private GameTriviaFragment triviaFragment;
    /**
     * Set only by the host when it passes the intro with no questions loaded; setGameData clears
     * it after sending the deferred first turn.
     */
    private boolean isWaitingForData;

    private ArrayList<GameTriviaData> gameTriviaData;


    private GameTriviaData currentQuestionData;

    public GameTrivia(
            GameEventListener gameEventListener,
            MomentActivity momentContext,
            OpenTokSession opentokSession,
            boolean isHost,
            ViewGroup gamesViewGroup,
            ViewGroup openTokViewGroup,
            ArrayList<Object> participants) {

        super(gameEventListener, momentContext, opentokSession, isHost, gamesViewGroup, openTokViewGroup, participants, GameType.TRIVIAL);

        setGameTriviaInterface(this);

        registerTriviaViews();

        gameTriviaData = new ArrayList<>();

        isWaitingForData = false;

        showGameIntroView();

    }

    private void setNextQuestionData() {
        Log.d(TAG, "setNextQuestionData()");
        // A fresh iterator always yields the list's first element, so this reads the head without
        // removing it. On an empty list next() throws NoSuchElementException. The question leaves
        // the list only through removeCurrentQuestion.
        currentQuestionData = gameTriviaData.iterator().next();
        Log.d(TAG, "setNextQuestionData -> currentQuestionData: " + currentQuestionData);
    }

    @Override
    public <E> void setGameData(E data) {
        Log.d(TAG, "setGameData -> data: " + data);

        // Replaces the empty list created in the constructor, so later appends from
        // onAddMoreQuestions go into this list.
        gameTriviaData = (ArrayList<GameTriviaData>) data;

        if (isHost()) {
            // Only the host chooses questions; other devices get theirs through setNextRoundData.
            setNextQuestionData();
        }

        // The host tapped continue before the questions existed, so the first turn is sent now,
        // using the question picked just above.
        if (isWaitingForData) {
            sendGameTurnData();
            isWaitingForData = false;
        }
    }

    @Override
    public <E> void setNextRoundData(E data) {
        if (data instanceof GameTriviaData) {
            Log.d(TAG, "setNextRoundData -> data: " + data);
            currentQuestionData = (GameTriviaData) data;
            // Records whose turn it is from the username the host wrote into the question in
            // sendGameTurnData.
            setCurrentParticipantUsername(currentQuestionData.getUsername());
        } else {
            Log.e(TAG, "setNextRoundData -> data is not instance of GameTriviaData");
        }
    }

    @Override
    public <E> E getGameData() {
        Log.d(TAG, "getGameData");
        return (E) gameTriviaData;
    }

    @Override
    public void showNextTurnView() {
        Log.d(TAG, "showNextTurnView");
        if (isHost()) {
            // Only the host signals the turn start, so participants get one start per turn.
            sendTurnStart();
        }
    }

    @Override
    public void showNextTurnDataDescriptionView() {
        Log.d(TAG, "showNextTurnDataDescriptionView");
        showQuestionAndAnswersView();

    }

    private void showQuestionAndAnswersView() {
        Log.d(TAG, "showQuestionAndAnswersView()");
        // Clears any intro, previous turn view, earlier question fragment and answer overlays
        // before the new question is placed.
        removeGameIntroView();
        removeNextTurnDataView();
        removeTriviaView();
        hideAnswerViews();
        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);

        triviaFragment = GameTriviaFragment.newInstance(currentQuestionData);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.game_info, triviaFragment, "trivia_fragment_tag");
        // commitNow attaches the fragment synchronously, so triviaFragment is usable at once. The
        // timer end and onTurnResultData both call methods on it.
        fragmentTransaction.commitNow();

        // Every question gets ten seconds; when the timer expires,
        // onGameTimerEndCurrentTurnUsername locks and collects the answer.
        int gameTimerValueInSeconds = 10;

        startGameTimer(gameTimerValueInSeconds);

    }

    private void hideAnswerViews() {
        getOpentokSession().hideAllAnswerViews();
    }

    private void removeTriviaView() {
        Log.d(TAG, "removeTriviaView()");
        hideAnswerViews();
        // Looked up by the same tag used when adding. The result is null when no question is
        // showing, so the call is harmless before the first turn. This removal uses commit, not
        // commitNow, so it is applied asynchronously.
        Fragment fragmentByTag = getFragmentManager().findFragmentByTag("trivia_fragment_tag");
        if (fragmentByTag != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragmentByTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    public String getCurrentParticipant() {
        Log.d(TAG, "getCurrentParticipant");
        return getCurrentParticipantUsername();
    }

    @Override
    public void setAndStartGameTimer() {

    }

    @Override
    void removeOwnViews() {
        Log.d(TAG, "removeOwnViews");
        removeTriviaView();
    }

    public <T> void showGameEndView(ArrayList<T> performances, boolean isFinalMoment) {
        Log.d(TAG, "showGameEndView");
        removeTriviaView();
        removeRateResultView();

        // The results list appears only when at least one performance arrived and demo mode is
        // off; otherwise it is hidden while the trophies and buttons below are still set up.
        if (performances.size() > 0 && !isDemoMode()) {
            GameResultAdapter gameResultAdapter = new GameResultAdapter((ArrayList<GameUserPerformanceData>) performances);
            gameResultAdapter.setHasStableIds(true);
            resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            resultsRecycler.setAdapter(gameResultAdapter);
            resultsRecycler.setVisibility(View.VISIBLE);
        } else {
            resultsRecycler.setVisibility(View.GONE);
        }

        // In a final moment both choices are offered: one more round via playMoreRounds(1), or
        // ending the game.
        if (isFinalMoment) {
            resultsPlayAnotherRound.setText(getContext().getString(R.string.play_another_round));
            resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playMoreRounds(1);
                }
            });

            resultsEndGame.setVisibility(View.VISIBLE);
            resultsEndGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeGameEndView();
                    sendSignalGameEnd();
                }
            });
        } else {
            // Outside a final moment the host's button just ends the game. A joiner's button
            // instead sends a chat request for another round.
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
                        // Clearing the listener and hiding the button lets a joiner send only one
                        // request per end view.
                        resultsPlayAnotherRound.setOnClickListener(null);
                        resultsPlayAnotherRound.setVisibility(View.INVISIBLE);
                        removeGameEndView();
                    }
                });
            }
        }

        setGameEndButton();

        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);

        getGameView().addView(gameEndView);

        //Add trophy icons to videos
        for (int i = 0; i < performances.size() && i < 3; i++) {
            String userWithRingId = ((GameUserPerformanceData) performances.get(i)).getUsername();
            ImageView resultsViewForUsername = getOpentokSession().getResultsViewForUsername(userWithRingId);
            if (resultsViewForUsername != null) {
                switch (i) {
                    case 0:
                        resultsViewForUsername.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_1));
                        resultsViewForUsername.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        resultsViewForUsername.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_2));
                        resultsViewForUsername.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        resultsViewForUsername.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_3));
                        resultsViewForUsername.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;

                }
            }
        }
        setPlayAnotherGameButton();
    }

    @Override
    void setRateTurnData() {
        Log.d(TAG, "setRateTurnData");
    }

    @Override
    public void removeCurrentQuestion() {
        Log.d(TAG, "removeCurrentQuestion");
        // Removes by equality. It returns false when the current question is null or already gone,
        // so repeated calls leave the list unchanged.
        if (gameTriviaData.remove(currentQuestionData)) {
            Log.d(TAG, "Question removed");
        } else {
            Log.d(TAG, "Question NOT removed");
        }
    }

    public void showGameIntroView() {
        Log.d(TAG, "showGameIntroView");
        //Only add the intro view once
        if (gameIntroView.getParent() == null) {
            //Send game_start event
            if (isHost()) {
                // Only the host reports the start, so one event is sent per game, not one per
                // device.
                TalleVexLocalytics.getInstance().sendGameStarted("TRIVIA");
            }

            introDescriptionText.setText(getContext().getString(R.string.game_intro_trivial_1));
            introContinueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeGameIntroView();

                    if (isHost()) {
                        showGameMsgView(getContext().getString(R.string.game_begin_friends_join));
                        // With questions already loaded the host sends the first turn right away;
                        // otherwise it sets the flag so setGameData sends it when the data
                        // arrives.
                        if (gameTriviaData.size() > 0) {
                            sendGameTurnData();
                        } else {
                            isWaitingForData = true;
                        }
                    } else {
                        // Both branches fill the center view; the "starting soon" message is shown
                        // only when no turn is under way yet.
                        if (!isTurnOngoing()) {
                            showGameWillStartSoonView();
                            getOpentokSession().fillCenterView();
                        } else {
                            getOpentokSession().fillCenterView();
                        }
                    }

                    // If the current question is already assigned to this device's user, that user
                    // starts the turn here.
                    if (currentQuestionData != null && currentQuestionData.getUsername().equals(CarmenApp.loadUsername())) {
                        sendTurnStart();
                    }
                }
            });

            GlideApp.with(getContext()).load(R.drawable.icon_trivia_intro).into(introGameImage);
            GlideApp.with(getContext()).load(R.drawable.image_trivia_bg).into(introBgIv);

            getOpentokSession().vacateCenterView();
            getOpentokSession().setVideoMoveAllowed(false);

            getGameView().addView(gameIntroView);
            playGameSound(R.raw.dubstep);
        }
    }

    @Override
    public void sendGameResults() {
        Log.d(TAG, "sendGameResults");
        if (getOpentokSession() != null) {
            // When roundStarted is false, the last recorded round is dropped before the points are
            // sent. The flag is then reset, so the next call drops a round again unless a new
            // round has begun.
            if (!roundStarted) {
                //Last played turn should be removed from results data
                gameResultsData.removeRound();
            }
            getOpentokSession().sendShowGameResultPoints(getPointsResults());
            roundStarted = false;
        }
    }

    @Override
    void gameTurnEnded() {
        Log.d(TAG, "gameTurnEnded");
        if (isHost()) {
            // hasNext on a fresh iterator just tests that the list is non-empty. The head is taken
            // as the next question, which is the following one once removeCurrentQuestion has
            // dropped the one just played.
            if (gameTriviaData.iterator().hasNext()) {
                currentQuestionData = gameTriviaData.iterator().next();
            }

            // Refills in batches: with 4 questions left, 5 more are requested. onAddMoreQuestions
            // appends whatever is delivered, so the list would grow to 9.
            if (gameTriviaData.size() < 5) {
                //Host needs to get more questions
                Log.d(TAG, "Less than 5 questions available, get 5 more");
                getMoreQuestions(5);
            }
        }
    }

    @Override
    void onGameTimerEndCurrentTurnUsername() {
        Log.d(TAG, "onGameTimerEndCurrentTurnUsername");
        if (getOpentokSession() != null) {
            // The selection is read before setUserCanNotAnswer locks the fragment. A user who
            // picked nothing sends nothing and gets no points call.
            GameTriviaData.GameTriviaAnswer selectedAnswer = triviaFragment.getSelectedAnswer();
            triviaFragment.setUserCanNotAnswer();
            removeGameTimerView();
            if (selectedAnswer != null) {
                // A participant forwards its choice to the host. The host records its own choice
                // directly, scoring 1 for a correct answer and 0 otherwise.
                if (!isHost()) {
                    getOpentokSession().sendTriviaAnswerHost(selectedAnswer);
                } else {
                    selectedAnswer.addLiveUserAnswer(CarmenApp.loadUsername());
                    if (selectedAnswer.isCorrect()) {
                        addUserPoints(CarmenApp.loadUsername(), 1);
                    } else {
                        addUserPoints(CarmenApp.loadUsername(), 0);
                    }
                }
            }

            if (isHost()) {
                // Only the host tallies answers, so only it schedules broadcasting the turn
                // result.
                startSendTriviaResultRunnable();
            }

        }
    }

    @Override
    public void onGameEndResultData(String data) {
        Log.d(TAG, "onGameEndResultData -> data: " + data);
        // Entries are separated by "γ" and each has the form "username:score". For example,
        // "userA:3γuserB:1.5" gives two performances, 3.0 and 1.5. Entries without a colon are
        // skipped, and parseFloat throws on a score that is not a number.
        String[] split = data.split("γ");
        ArrayList<GameUserPerformanceData> gameUserPerformanceData = new ArrayList<>();
        for (String dataPoint : split) {
            String[] split1 = dataPoint.split(":");
            if (split1.length > 1) {
                gameUserPerformanceData.add(new GameUserPerformanceData(dataPoint.split(":")[0], Float.parseFloat(dataPoint.split(":")[1])));
            }
        }
        setResultsInvite();
        // The final-moment view with its extra choices is shown only to the host, and only when
        // the moment is not of type NORMAL.
        if (isHost() && (getGameEventListener().onGetTypeOfMoment() != MomentActivity.TypeOfMoment.NORMAL)) {
            showGameEndView(gameUserPerformanceData, true);
        } else {
            showGameEndView(gameUserPerformanceData, false);
        }
    }

    @Override
    public void sendGameTurnData() {
        Log.d(TAG, "sendGameTurnData");
        // The participant is chosen randomly and written into the question itself, so each
        // receiver learns whose turn it is along with the question.
        setCurrentParticipantUsername(getNextRandomParticipant());
        currentQuestionData.setUsername(getCurrentParticipantUsername());
        if (getOpentokSession() != null) {
            getOpentokSession().sendTriviaTurnData(getCurrentParticipantUsername(), currentQuestionData);
        }
    }

    @Override
    public void sendGameTurnData(String username) {
        Log.d(TAG, "sendGameTurnData -> toUsername: " + username);
        if (getOpentokSession() != null) {
            // Sends the already chosen turn and question to one named user, without choosing a new
            // participant.
            getOpentokSession().sendTriviaTurnData(getCurrentParticipantUsername(), currentQuestionData, username);
        }
    }

    @Override
    String[] getVotingStrings() {
        return getGenericVotingStrings();
    }

    @Override
    public void onTokenReceived(String token) {
        Log.d(TAG, "onTokenReceived");
        // Kept for getMoreQuestions; it stays null until this callback runs.
        this.token = token;
    }

    @Override
    public void onUserAnswerReceived(GameTriviaData.GameTriviaUserAnswer gtua) {
        Log.d(TAG, "onUserAnswerReceived() -> answer: " + gtua);

        // Answers are matched by their text. An unknown text returns null and is ignored without
        // scoring.
        GameTriviaData.GameTriviaAnswer gameTriviaAnswer = currentQuestionData.findAnswer(gtua.getAnswerText());

        if (gameTriviaAnswer != null) {
            // Live users are recorded by name so their result can be shown per video; other users
            // only raise a count.
            if (getOpentokSession().isLiveUser(gtua.getUsername())) {
                gameTriviaAnswer.addLiveUserAnswer(gtua.getUsername());
            } else {
                gameTriviaAnswer.addNotLiveUserAnswer();
            }

            if (gameTriviaAnswer.isCorrect()) {
                addUserPoints(gtua.getUsername(), 1);
            } else {
                addUserPoints(gtua.getUsername(), 0);
            }

        }
    }

    @Override
    public void onAddMoreQuestions(ArrayList<GameTriviaData> data) {
        Log.d(TAG, "onAddMoreQuestions() -> data: " + data);
        this.gameTriviaData.addAll(data);
    }

    @Override
    public void onTurnResultData(String data) {
        Log.d(TAG, "onTurnResultData() -> data: " + data);
        removeGameTimerView();
        if (!isHost()) {
            // Participants rebuild the answer tallies from the host's encoded result. The host
            // already holds them from onUserAnswerReceived, so it only schedules the end of the
            // turn.
            currentQuestionData.decodeAndAddTurnResultData(data);
        } else {
            startSendTriviaTurnEndRunnable();
        }
        triviaFragment.showResult();

        // Plays the correct or wrong sound if this device's user appears among the recorded live
        // answerers of an answer.
        for (GameTriviaData.GameTriviaAnswer gameTriviaAnswer : currentQuestionData.getPossibleAnswers()) {
            for (String userRingId : gameTriviaAnswer.getLiveUsersAnswer()) {
                if (userRingId.equals(CarmenApp.loadUsername())) {
                    if (gameTriviaAnswer.isCorrect()) {
                        playGameSound(R.raw.correct);
                    } else {
                        playGameSound(R.raw.wrong);
                    }
                }
            }
        }
    }

    @Override
    public void onSendResults() {
        // The host encodes the tallies collected for the current question; participants decode
        // them in onTurnResultData.
        getOpentokSession().sendTriviaTurnResult(currentQuestionData.getStringToSendTurnResult());
    }

    private void getMoreQuestions(int nbrOfQuestions) {
        Log.d(TAG, "getMoreQuestions() -> numberOfQuestions: " + nbrOfQuestions);
        // Questions are always requested at easy difficulty, using the token from onTokenReceived.
        CarmenApp.getInstance().getJobManager().addJob(new GetTriviaQuestionsJob(token, GameTriviaData.Difficulty.EASY, nbrOfQuestions, false));
    }

    private void registerTriviaViews() {
        Log.d(TAG, "registerTriviaViews()");
    }

}
