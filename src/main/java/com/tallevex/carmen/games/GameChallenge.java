/*
 * Runs the challenge game: a shuffled pool of challenges is held, and each turn one participant is
 * given one challenge by id. The host taps past the intro and sends the first turn data, or sets
 * isWaitingForData so that setGameData sends it once the pool arrives. setNextRoundData sets
 * currentChallengeData, and the turn views, timer and skip button all read that shared entry. The
 * assigned user sees a ready button with an accept timer and then a description with a count-up;
 * the others see a wait message. At the end, a separator-delimited result string becomes ranked
 * rows, which fill a list and badge the top three video tiles.
 */
package com.tallevex.carmen.games;

import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GameResultAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.GameChallengeData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

public class GameChallenge extends Game implements GameChallengeInterface {

    private static final String TAG = GameChallenge.class.getSimpleName();

    private ViewGroup liveView;

    private ViewGroup gameView;
    private MomentActivity momentActivity;

    private GameEventListener gameEventListener;

    /**
     * Set when the host taps continue while the pool is still empty; setGameData then sends the
     * first turn and clears it.
     */
    private boolean isWaitingForData;

    /**
     * Pool of challenges, shuffled on arrival; the entry at index 0 is the next one offered by
     * getCurrentTurnDataId, and removeCurrentQuestion takes the played entry out.
     */
    private ArrayList<GameChallengeData> challengeDatas;
    /**
     * Null until the first setNextRoundData; setAndStartGameTimer and the intro handler check for
     * null before using it.
     */
    private GameChallengeData currentChallengeData;

    private View skipChallengeView;

    public GameChallenge(GameEventListener gameEventListener, MomentActivity momentActivity, OpenTokSession opentokSession, boolean isHost, ViewGroup gameView, ViewGroup liveView, ArrayList<Object> selectedPlayers) {
        super(gameEventListener, momentActivity, opentokSession, isHost, gameView, liveView, selectedPlayers, Game.GameType.CHALLENGE);
        Log.d(TAG, "new GameChallenge");
        setGameChallengeInterface(this);

        this.gameView = gameView;
        this.liveView = liveView;
        this.challengeDatas = new ArrayList<>();
        this.momentActivity = momentActivity;
        this.gameEventListener = gameEventListener;
        this.isWaitingForData = false;

        // Must run before turnStarted or removeOwnViews, which use skipChallengeView.
        registerChallengeViews();

        showGameIntroView();
    }

    @Override
    public <E> void setGameData(E gameData) {
        Log.d(TAG, "setGameData");
        // The cast does not copy, so the caller's list is shuffled in place and becomes the pool.
        challengeDatas = (ArrayList<GameChallengeData>) gameData;
        Collections.shuffle(challengeDatas);

        // The host already tapped continue with an empty pool, so the first turn is sent now that
        // data exists.
        if (isWaitingForData) {
            sendGameTurnData();
            isWaitingForData = false;
        }
    }

    @Override
    public <E> void setNextRoundData(E data) {
        if (data instanceof GameChallengeData) {
            Log.d(TAG, "setNextRoundData() -> data: " + (GameChallengeData) data);
            // Description, gif and time come from the local pool entry with the same id; only the
            // username is taken from the incoming message. An unknown id yields an empty
            // GameChallengeData.
            currentChallengeData = getGameDataForId(((GameChallengeData) data).getChallengeId());
            currentChallengeData.setUsername(((GameChallengeData) data).getUsername());
        } else {
            Log.e(TAG, "setNextRoundData -> data is not instance of GameChallengeData");
        }
    }

    public <E> E getCurrentTurnData() {
        Log.d(TAG, "getCurrentTurnData");
        return (E) currentChallengeData;
    }

    @Override
    public <E> E getGameData() {
        Log.d(TAG, "getGameData");
        return (E) challengeDatas;
    }

    private GameChallengeData getGameDataForId(String challengeId) {
        Log.d(TAG, "getGameDataForId");
        for (GameChallengeData challengeData : challengeDatas) {
            // Case-insensitive match; the first matching entry wins.
            if (challengeData.getChallengeId().equalsIgnoreCase(challengeId))
                return challengeData;
        }
        return new GameChallengeData();
    }

    @Override
    public void showNextTurnView() {
        Log.d(TAG, "showNextTurnView");
        // The view is built for another user's turn, or for this user's turn only once the intro
        // is detached; while the intro is still up, the intro's continue handler calls this method
        // again.
        if (!currentChallengeData.getUsername().equals(CarmenApp.loadUsername()) || gameIntroView.getParent() == null) {
            removeGameIntroView();
            removeGameTimerView();
            removeGameMsgView();
            gameEventListener.onChangeMomentTagVisibility(View.GONE);
            if (currentChallengeData != null) {
                if (gameEventListener.isParentActivityVisible()) {
                    Glide.with(getContext())
                            .asGif()
                            .load(currentChallengeData.getGifResId())
                            .into(nextTurnGif);
                }
                nextTurnTimeText.setVisibility(View.INVISIBLE);
                nextTurnGif.setVisibility(View.INVISIBLE);
                nextTurnDescription.setVisibility(View.GONE);
                if (currentChallengeData.getUsername().equals(CarmenApp.loadUsername())) {
                    nextTurnNextButton.setVisibility(View.VISIBLE);
                    // While the moment is still waiting for users, the ready button gets no timer
                    // or handler and the game is marked as waiting for friends.
                    if (momentActivity.getTypeOfMoment() != MomentActivity.TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                        nextTurnNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                        nextTurnNextButton.setText(momentActivity.getString(R.string.ready_text));

                        // The accept timer runs until the tap, and the tap cancels it before the
                        // turn start is sent.
                        startAcceptTurnTimer();
                        nextTurnNextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelAcceptTurnTimer();
                                sendTurnStart();
                            }
                        });
                    } else {
                        setGameIsWaitingForFriends(true);
                    }
                    // A view may have only one parent, and addView throws IllegalStateException
                    // otherwise, so any earlier parent is detached first.
                    if (nextTurnDataView.getParent() != null) {
                        Log.d(TAG, "momentViewLayout.removeView(nextTurnDataView);");
                        ((ViewGroup) nextTurnDataView.getParent()).removeView(nextTurnDataView);
                    }
                    Log.d(TAG, "momentViewLayout.addView(nextTurnDataView);");
                    // Transparent while waiting for ready; showNextTurnDataDescriptionView later
                    // darkens the same view.
                    nextTurnDataView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tallevex__transparent));
                    gameView.addView(nextTurnDataView);
                } else {
                    showGameMsgView(getContext().getString(R.string.game_wait_for_turn_start));
                }

                gameEventListener.onHideSelectGameDialog();
            }
        }
    }

    @Override
    public void showNextTurnDataDescriptionView() {
        Log.d(TAG, "showNextTurnDataDescriptionView");
        removeGameMsgView();
        nextTurnDataView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_45));
        nextTurnDescription.setText(currentChallengeData.getChallengeDescription());
        nextTurnDescription.setVisibility(View.VISIBLE);
        nextTurnWaitForFriendGif.setVisibility(View.INVISIBLE);
        nextTurnNextButton.setVisibility(View.INVISIBLE);
        nextTurnGif.setVisibility(View.VISIBLE);

        // The tick interval is 1000 / challengeTime ms, so the displayed value counts up to the
        // full time within one second. For time 10, the interval is 100 ms, and with 700 ms left
        // the text shows 10 - 7 = 3. challengeTime must be between 1 and 1000, or the integer
        // division gives zero and the tick divides by zero.
        new CountDownTimer(1000, 1000 / currentChallengeData.getChallengeTime()) {
            public void onTick(long millisUntilFinished) {
                nextTurnTimeText.setText(String.format(getContext().getString(R.string.game_time_text_android), Integer.toString(currentChallengeData.getChallengeTime() - (int) (millisUntilFinished / (1000 / currentChallengeData.getChallengeTime())))));
            }

            public void onFinish() {
                nextTurnTimeText.setText(String.format(getContext().getString(R.string.game_time_text_android), Integer.toString(currentChallengeData.getChallengeTime())));
            }
        }.start();

        nextTurnTimeText.setVisibility(View.VISIBLE);
        // The view may already be attached from showNextTurnView.
        if (nextTurnDataView.getParent() == null)
            gameView.addView(nextTurnDataView);
        playGameSound(R.raw.epic);
    }

    @Override
    public String getCurrentParticipant() {
        return currentChallengeData.getUsername();
    }

    /**
     * Id of the first pool entry, or an empty string when the pool is empty.
     */
    public String getCurrentTurnDataId() {
        Log.d(TAG, "getCurrentTurnDataId");
        if (challengeDatas.size() > 0)
            return challengeDatas.get(0).getChallengeId();
        return "";
    }

    public <T> void showGameEndView(ArrayList<T> result, boolean showGiveVotes) {
        Log.d(TAG, "showGameEndView");

        // Results are listed only when there is at least one row and the game is not in demo mode.
        removeRateResultView();
        if (result.size() > 0 && !isDemoMode()) {
            GameResultAdapter gameResultAdapter = new GameResultAdapter((ArrayList<GameUserPerformanceData>) result);
            gameResultAdapter.setHasStableIds(true);
            resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            resultsRecycler.setAdapter(gameResultAdapter);
            resultsRecycler.setVisibility(View.VISIBLE);
        } else {
            resultsRecycler.setVisibility(View.GONE);
        }

        // With votes enabled, the user can play one more round or end the game. Otherwise the
        // host's button ends the game, and a joiner's button sends a chat request for another
        // round once, then hides itself.
        if (showGiveVotes) {
            resultsPlayAnotherRound.setText(getContext().getString(R.string.play_another_round));
            resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playMoreRounds(1);
                }
            });
            resultsEndGame.setVisibility(View.VISIBLE);
            resultsEndGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeGameEndView();
                    sendSignalGameEnd();
                }
            });
        } else {
            if (isHost()) {
                resultsPlayAnotherRound.setText(getContext().getString(R.string.ok));
                resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeGameEndView();
                        sendSignalGameEnd();
                    }
                });
            } else {
                resultsPlayAnotherRound.setText(getContext().getString(R.string.joiner_play_more));
                resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessage(getContext().getString(R.string.viewer_request_another_round));
                        resultsPlayAnotherRound.setOnClickListener(null);
                        resultsPlayAnotherRound.setVisibility(View.INVISIBLE);
                        removeGameEndView();
                    }
                });
            }
        }
        setGameEndButton();

        // The centre video is freed and video moving is locked before the end view covers the game
        // area.
        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);
        gameView.addView(gameEndView);

        // Only the first three rows get rank badges 1 to 3, so the result list is expected in rank
        // order. Users with no results view get no badge.
        for (int i = 0; i < result.size(); i++) {
            if (i < 3) {
                String username = ((GameUserPerformanceData) result.get(i)).getUsername();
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
        }

        setPlayAnotherGameButton();
    }

    @Override
    public void removeCurrentQuestion() {
        Log.d(TAG, "removeCurrentQuestion");
        // Drops the played challenge so it is not offered again.
        challengeDatas.remove(((GameChallengeData)getCurrentTurnData()));
    }

    public void showGameIntroView() {
        Log.d(TAG, "showGameIntroView");
        // The guard stops the intro from being added twice; analytics is recorded only by the
        // host.
        if (gameIntroView.getParent() == null) {

            if (isHost())
                TalleVexLocalytics.getInstance().sendGameStarted("CHALLENGE");

            introDescriptionText.setText(getContext().getString(R.string.game_intro_challenge_2));
            introContinueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeGameIntroView();

                    // The host starts the first turn at once if data is present; otherwise it
                    // waits for setGameData.
                    if (isHost()) {
                        showGameMsgView(getContext().getString(R.string.game_begin_friends_join));
                        if (challengeDatas.size() > 0) {
                            sendGameTurnData();
                        } else {
                            isWaitingForData = true;
                        }
                    } else {
                        // A joiner fills the centre view either way and sees the "starts soon"
                        // view only when no turn is running.
                        if (!isTurnOngoing()) {
                            showGameWillStartSoonView();
                            getOpentokSession().fillCenterView();
                        } else {
                            getOpentokSession().fillCenterView();
                        }
                    }

                    // A turn assigned to this user while the intro was showing was skipped by
                    // showNextTurnView, so it is shown now that the intro is gone.
                    if (currentChallengeData != null && currentChallengeData.getUsername().equals(CarmenApp.loadUsername()))
                        showNextTurnView();
                }
            });

            GlideApp.with(getContext())
                    .load(R.drawable.icon_challenge_intro)
                    .into(introGameImage);

            GlideApp.with(getContext())
                    .load(R.drawable.image_challenge_bg)
                    .into(introBgIv);

            getOpentokSession().vacateCenterView();
            getOpentokSession().setVideoMoveAllowed(false);
            gameView.addView(gameIntroView);
            playGameSound(R.raw.dubstep);
        }
    }

    @Override
    public void sendGameResults() {
        Log.d(TAG, "sendGameResults");

        // A round that never started is dropped from the results before they are sent.
        if (!roundStarted) {
            gameResultsData.removeRound();
        }
        sendGameResultSignal(getPerformanceResults(), getCurrentRound());
        // Reset so the next round must start again before it counts.
        roundStarted = false;
    }

    @Override
    void onGameTimerEndCurrentTurnUsername() {
        Log.d(TAG, "onGameTimerEndCurrentTurnUsername");
        // Only the current participant sends the turn end, so the signal goes out once per turn.
        if (getOpentokSession() != null && CarmenApp.loadUsername().equals((getCurrentParticipant())))
            getOpentokSession().sendMomentGameTurnEnd();
    }

    @Override
    public void onGameEndResultData(String data) {
        Log.d(TAG, "onGameEndResultData");
        String[] results = data.split("\u03b3");
        ArrayList<GameUserPerformanceData> performanceData = new ArrayList<>();

        for (String s : results) {
            if (s.split(":").length > 1) {
                performanceData.add(new GameUserPerformanceData(s.split(":")[0], Float.parseFloat(s.split(":")[1])));
            }
        }

        setResultsInvite();
        // Vote and another-round options are offered only to the host, and only outside a NORMAL
        // moment.
        if (isHost() && gameEventListener.onGetTypeOfMoment() != MomentActivity.TypeOfMoment.NORMAL)
            showGameEndView(performanceData, true);
        else
            showGameEndView(performanceData, false);
    }

    @Override
    public void sendGameTurnData() {
        Log.d(TAG, "sendGameTurnData");
        // Picks a random participant and pairs them with the first challenge in the pool.
        sendChallengeTurnData(getNextRandomParticipant(), getCurrentTurnDataId());
    }

    @Override
    public void sendGameTurnData(String username) {
        Log.d(TAG, "sendGameTurnData");
        // Resends the current participant and challenge id to one given user.
        sendChallengeTurnDataToUsername(getCurrentParticipantUsername(), getCurrentTurnDataId(), username);
    }

    @Override
    String[] getVotingStrings() {
        Log.d(TAG, "getVotingStrings");
        return getGenericVotingStrings();
    }

    @Override
    void gameTurnEnded() {
    }

    @Override
    void removeOwnViews() {
        Log.d(TAG, "removeOwnViews");
        skipChallengeView.setVisibility(View.GONE);
    }

    @Override
    public void setAndStartGameTimer() {
        Log.d(TAG, "startGameTimer");
        // The game timer runs for the challenge's own time, and its description is shown as the
        // message.
        if (currentChallengeData != null) {
            startGameTimer(currentChallengeData.getChallengeTime());
            showGameMsgView(currentChallengeData.getChallengeDescription());
        }
    }

    @Override
    void setRateTurnData() {
        Log.d(TAG, "setRateTurnData");
        // Challenges have no per-turn data to rate, so both fields are hidden.
        this.rateTurnDataTitle.setVisibility(View.GONE);
        this.rateTurnData.setVisibility(View.GONE);
    }

    @Override
    public void turnEnd() {
        Log.d(TAG, "turnEnd");
        gameEventListener.onPlaySound("applause");
    }

    @Override
    public void turnStarted() {
        Log.d(TAG, "turnStarted");
        // Only the assigned participant gets the skip button; tapping it ends the turn for
        // everyone and hides the button.
        if (CarmenApp.loadUsername().equals(getCurrentParticipant())) {
            addSkipChallengeView();
            skipChallengeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOpentokSession() != null) {
                        getOpentokSession().sendMomentGameTurnEnd();
                        removeSkipChallengeView();
                    }
                }
            });
        }
    }

    private void removeSkipChallengeView() {
        Log.d(TAG, "removeSkipChallengeView");
        if (skipChallengeView != null) {
            skipChallengeView.setVisibility(View.GONE);
        }
    }

    private void addSkipChallengeView() {
        Log.d(TAG, "addSkipChallengeView");
        removeSkipChallengeView();
        skipChallengeView.setVisibility(View.VISIBLE);
    }

    private void registerChallengeViews() {
        Log.d(TAG, "registerChallengeViews()");
        // Looked up inside gameView, so the skip view must be in that layout.
        skipChallengeView = gameView.findViewById(R.id.skip_challenge);
    }
}
