/*
 * Runs the emoji game of a moment: one participant gets an emoji to imitate while the others try
 * to guess it by typing emojis. The host receives the emoji pool through setGameData, and
 * sendGameTurnData picks a participant and a random emoji from it. The round's emoji is stored by
 * setNextRoundData into currentEmoji, which the turn, timer, rating and answer-check methods all
 * read. Answers arrive through showAnswer, which shows them on the sender's video slide or in chat
 * and throws confetti for right ones. At the end onGameEndResultData parses the scores, and
 * showGameEndView lists them and puts badges on the top three videos.
 */
package com.tallevex.carmen.games;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GameResultAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.ChatMessage;
import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.session.OpenTokSession;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.plattysoft.leonids.ParticleSystem;
import com.vdurmont.emoji.EmojiManager;
import com.vdurmont.emoji.EmojiParser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Adds the emoji pool and the running turn's emoji to the shared views and timers of Game; the
 * seven answer slides below are looked up once in registerViews.
 */
public class GameEmoji extends Game implements GameEmojiInterface {

    private static final String TAG = "GameEmoji";

    private GameEventListener gameEventListener;
    private ViewGroup gameView;
    private ViewGroup liveView;
    private MomentActivity momentActivity;
    /**
     * Pool of emojis for the game: empty until setGameData, shuffled in place there, and shrunk by
     * removeCurrentQuestion.
     */
    private ArrayList<GameEmojiData> emojiDatas;
    /**
     * Emoji, participant username and time of the running turn; null until setNextRoundData stores
     * one, and the turn, timer, rating and answer methods dereference it without a null check.
     */
    private GameEmojiData currentEmoji;
    /**
     * Set when the host taps continue on the intro before the pool has arrived, so that
     * setGameData sends the first turn as soon as the pool comes in.
     */
    private boolean isWaitingForData;

    // Answer views
    private View answerViewUser1, answerViewUser2, answerViewUser3, answerViewUser4, answerViewUser5, answerViewUser6, answerViewUserOwn;
    private ImageView confettiImageView;
    /**
     * Answer slides 1 to 6 belong to other users' videos and the Own set to this device; each
     * slide has a text, a background and an outer view that is shown and later hidden.
     */
    private TextView answerTextUser1, answerTextUser2, answerTextUser3, answerTextUser4, answerTextUser5, answerTextUser6, answerTextUserOwn;
    private View answerBgUser1, answerBgUser2, answerBgUser3, answerBgUser4, answerBgUser5, answerBgUser6, answerBgUserOwn;
    /**
     * Video view ports that serve as confetti parents for right answers, indexed the same way as
     * the slides.
     */
    private ViewGroup viewPortUser1, viewPortUser2, viewPortUser3, viewPortUser4, viewPortUser5, viewPortUser6, viewPortUserOwn;


    /**
     * Order matters: the views are registered before the intro is shown, and only the host picks
     * the first participant, before any data has arrived.
     */
    public GameEmoji(GameEventListener gameEventListener, MomentActivity momentActivity, OpenTokSession opentokSession, boolean isHost, ViewGroup gameView, ViewGroup liveView, ArrayList<Object> activeAudioUsers) {
        super(gameEventListener, momentActivity, opentokSession, isHost, gameView, liveView, activeAudioUsers, GameType.EMOJI);
        Log.d(TAG, "New GameEmoji");
        setGameEmojiInterface(this);
        this.gameView = gameView;
        this.liveView = liveView;
        this.momentActivity = momentActivity;
        this.gameEventListener = gameEventListener;
        emojiDatas = new ArrayList<>();

        registerViews();

        if (isHost) {
            // sendGameTurnData picks a participant again before each turn is sent, so this first
            // pick can be replaced.
            setCurrentParticipantUsername(getNextRandomParticipant());
        }

        isWaitingForData = false;

        showGameIntroView();
    }

    /**
     * The unchecked cast only fails later, when an element is read as GameEmojiData; the shuffle
     * reorders the list that was passed in, not a copy.
     */
    @Override
    public <E> void setGameData(E data) {
        Log.d(TAG, "setGameData: " + data);
        emojiDatas = (ArrayList<GameEmojiData>)data;

        Collections.shuffle(emojiDatas);

        // Serves a continue tap from the intro that came before the data; the flag is cleared
        // after the send.
        if (isWaitingForData) {
            sendGameTurnData();
            isWaitingForData = false;
        }
    }

    @Override
    public <E> void setNextRoundData(E data) {
        // Any other type leaves the previous currentEmoji in place and is only logged.
        if (data instanceof GameEmojiData) {
            Log.d(TAG, "setNextRoundData");
            currentEmoji = (GameEmojiData)data;
        } else {
            Log.e(TAG, "setNextRoundData -> data is not instance of GameEmojiData");
        }
    }

    /**
     * Unchecked cast: the caller's target type must be GameEmojiData or a supertype of it, or the
     * assignment throws ClassCastException.
     */
    public <E> E getCurrentTurnData() {
        Log.d(TAG, "getCurrentTurnData");
        return (E)currentEmoji;
    }

    @Override
    public <E> E getGameData() {
        Log.d(TAG, "getGameData");
        return (E)emojiDatas;
    }

    @Override
    public void showNextTurnView() {

        Log.d(TAG, "showNextTurnView");
        // The turn user who is still on the intro screen is skipped here; the intro's continue
        // handler removes the intro and calls showNextTurnView again, which then takes the else
        // branch.
        if (currentEmoji.getUsername().equals(CarmenApp.loadUsername()) && gameIntroView.getParent() != null) {
            // Do nothing, leave intro screen for the user who starts the game
        } else {
            // Get rid of old views

            removeGameIntroView();

            removeGameTimerView();

            removeGameMsgView();

            // Display next turn UI

            nextTurnDataView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black_45));
            gameEventListener.onChangeMomentTagVisibility(View.GONE);

            nextTurnEmoji.setVisibility(View.GONE);

            nextTurnTimeText.setVisibility(View.INVISIBLE);

            nextTurnGif.setVisibility(View.INVISIBLE);
            nextTurnWaitForFriendGif.setVisibility(View.VISIBLE);
            // The wait GIF is only loaded while the parent activity is visible.
            if(gameEventListener.isParentActivityVisible()) {
                GlideApp.with(getContext()).asGif().load(R.drawable.wait_friend).diskCacheStrategy(DiskCacheStrategy.DATA).into(nextTurnWaitForFriendGif);
            }

            // Only the turn user gets the ready button; in a moment still waiting for users, the
            // button is shown with whatever text and listener it had, and the game is flagged as
            // waiting for friends instead.
            if (currentEmoji.getUsername().equals(CarmenApp.loadUsername())) {

                nextTurnNextButton.setVisibility(View.VISIBLE);

                nextTurnDescription.setText(momentActivity.getString(R.string.game_get_ready_for_emoji));

                if(momentActivity.getTypeOfMoment() != MomentActivity.TypeOfMoment.GAME_IN_PROGRESS_WAITING_FOR_USERS) {
                    nextTurnNextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    nextTurnNextButton.setText(momentActivity.getString(R.string.ready_text));

                    // The accept timer runs until the ready tap cancels it, right before
                    // sendTurnStart.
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
            } else {
                // The listener is cleared as well as hidden, so a handler left from an earlier
                // turn as turn user cannot fire.
                nextTurnNextButton.setOnClickListener(null);
                nextTurnNextButton.setVisibility(View.GONE);

                nextTurnDescription.setText(momentActivity.getString(R.string.game_wait_for_turn_start));
            }
            nextTurnDescription.setVisibility(View.VISIBLE);

            gameEventListener.onHideSelectGameDialog();

            // addView throws IllegalStateException when the view still has a parent, so it is
            // detached first; index 0 draws it beneath the other children of gameView.
            if(nextTurnDataView.getParent() != null) {
                Log.d(TAG, "momentViewLayout.removeView(nextTurnDataView);");
                ((ViewGroup)nextTurnDataView.getParent()).removeView(nextTurnDataView);
            }
            Log.d(TAG, "momentViewLayout.addView(nextTurnDataView);");
            gameView.addView(nextTurnDataView, 0);
        }
    }

    @Override
    public void showNextTurnDataDescriptionView() {
        Log.d(TAG, "showNextTurnDataDescriptionView");
        nextTurnWaitForFriendGif.setVisibility(View.INVISIBLE);
        nextTurnNextButton.setVisibility(View.INVISIBLE);

        nextTurnGif.setVisibility(View.VISIBLE);

        // Chat stays off for the turn and is turned back on in removeOwnViews and showGameEndView.
        gameEventListener.setChatEnabled(false);

        // Only the turn user sees the emoji and its name; everyone else gets the guess prompt and
        // no emoji.
        if (CarmenApp.loadUsername().equals(currentEmoji.getUsername())) {
            nextTurnDescription.setText(String.format(getContext().getString(R.string.imitate_this_emoji_android),
                    currentEmoji.getName()));
            nextTurnDescription.setVisibility(View.VISIBLE);

            nextTurnEmoji.setText(currentEmoji.getEmojiCode());
            nextTurnEmoji.setVisibility(View.VISIBLE);

        } else {
            nextTurnDescription.setVisibility(View.INVISIBLE);
            showGameMsgView(getContext().getString(R.string.guess_emoji));
        }

        // Start timer
        new CountDownTimer(1000, 1000/currentEmoji.getTime()) {

            // The timer lasts one second, with ticks every 1000/time ms, so the text counts up to
            // time within that second: for time 5 the ticks are 200 ms apart, and a tick with 800
            // ms left shows 5 - 800/200 = 1. getTime must be between 1 and 1000, since 0 divides
            // by zero and above 1000 the integer interval becomes 0.
            public void onTick(long millisUntilFinished) {
                nextTurnTimeText.setText(String.format(momentActivity.getString(R.string.game_time_text_android), Integer.toString(currentEmoji.getTime() -(int)((millisUntilFinished/(1000/currentEmoji.getTime()))))));
            }

            public void onFinish() {
                // onFinish sets the full time, so the count ends on time even if ticks were
                // skipped.
                nextTurnTimeText.setText(String.format(momentActivity.getString(R.string.game_time_text_android), Integer.toString(currentEmoji.getTime())));
            }
        }.start();

        nextTurnTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Reads currentEmoji, so it throws NullPointerException before the first setNextRoundData.
     */
    @Override
    public String getCurrentParticipant() {
        return currentEmoji.getUsername();
    }

    /**
     * The first three entries of resultSet get the first, second and third badges in that order;
     * the elements must be GameUserPerformanceData, or the cast in the badge loop throws.
     */
    public <T> void showGameEndView(ArrayList<T> resultSet, boolean finalResult) {
        Log.d(TAG, "showGameEndView");
        gameEventListener.setChatEnabled(true);

        removeRateResultView();

        // An empty result set or demo mode hides the list rather than showing an empty adapter.
        if (resultSet.size() > 0 && !isDemoMode()) {
            @SuppressWarnings("unchecked")
            GameResultAdapter adapter = new GameResultAdapter((ArrayList<GameUserPerformanceData>)resultSet);
            adapter.setHasStableIds(true);

            resultsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
            resultsRecycler.setAdapter(adapter);
            resultsRecycler.setVisibility(View.VISIBLE);
        } else {
            resultsRecycler.setVisibility(View.GONE);
        }

        // With non-final results the host only gets a close button that ends the game, and a
        // viewer gets a one-shot request button that posts a chat message and then disables
        // itself; final results get a play-again button plus a separate end button.
        if (!finalResult) {
            if (isHost()) {
                // Just a close button
                resultsPlayAnotherRound.setText(getContext().getString(R.string.ok));
                resultsPlayAnotherRound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeGameEndView();
                        sendSignalGameEnd(); // End game
                    }
                });
            } else {
                // Viewer request another round button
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
        } else {
            // Play another round and end game buttons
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
                    sendSignalGameEnd(); // End game
                }
            });
        }

        setGameEndButton();

        // The center video is vacated and video moving is locked before the end view is added over
        // the game view.
        getOpentokSession().vacateCenterView();
        getOpentokSession().setVideoMoveAllowed(false);

        getGameView().addView(gameEndView);

        /* Display badges over the
         winner subscribers videos */
        for (int i = 0; i < resultSet.size() && i < 3; i++) {
            // Entries past index 2 never reach this line, because the loop stops at three.
            GameUserPerformanceData userPerformance = (GameUserPerformanceData) resultSet.get(i);

            String username = userPerformance.getUsername();
            // A null view for a username just skips that badge.
            ImageView winnerView = getOpentokSession().getResultsViewForUsername(username);

            if (winnerView != null) {
                switch (i) {
                    case 0:
                        winnerView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_1));
                        winnerView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        winnerView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_2));
                        winnerView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        winnerView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_result_user_3));
                        winnerView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        setPlayAnotherGameButton();
    }

    @Override
    public void removeCurrentQuestion() {
        Log.d(TAG, "removeCurrentQuestion");
        // Removes by equality, so the turn's emoji leaves the pool only if an equal element is
        // still in it; a false result leaves the pool unchanged and is only logged. Until this
        // runs, sendGameTurnData can pick the same emoji again.
        boolean removeResult = emojiDatas.remove((GameEmojiData)getCurrentTurnData());
        Log.d(TAG, "remove result: " + removeResult);
    }

    public void showGameIntroView() {
        Log.d(TAG, "showGameIntroView");

        if (gameIntroView.getParent() == null) { // To not display twice the same view
            // Only the host reports the game start to analytics, so each game sends one event and
            // not one per device.
            if(isHost()) {
                TalleVexLocalytics.getInstance().sendGameStarted("EMOJI");
            }

            introDescriptionText.setText(getContext().getString(R.string.game_intro_emoji_1));

            introContinueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeGameIntroView();
                    // Branches by role: the host starts the game, a viewer with no running turn
                    // sees the will-start-soon view, and any other viewer only gets the center
                    // video filled again.
                    if (isHost()) {
                        showGameMsgView(getContext().getString(R.string.game_begin_friends_join));
                        if (emojiDatas.size() > 0) { // Only announce first participant when data is already arrived, otherwise wait for it.
                            sendGameTurnData();
                        } else {
                            isWaitingForData = true;
                        }
                    } else if (!isTurnOngoing()) { // Don't display twice views for next turn instead intro screen (see showNextTurnView)
                        showGameWillStartSoonView();

                        getOpentokSession().fillCenterView();
                    } else {
                        getOpentokSession().fillCenterView();
                    }
                    // This is the call that showNextTurnView held back for the turn user while the
                    // intro was on screen; currentEmoji is still null when no round has arrived,
                    // hence the check.
                    if(currentEmoji != null && currentEmoji.getUsername().equals(CarmenApp.loadUsername())) {
                        showNextTurnView();
                    }
                }
            });

            GlideApp.with(getContext()).load(R.drawable.icon_emoji_intro).into(introGameImage);
            GlideApp.with(getContext()).load(R.drawable.image_emoji_bg).into(introBgIv);

            // Vacates the center video and locks video moving before the intro is added on top of
            // the game view.
            getOpentokSession().vacateCenterView();
            getOpentokSession().setVideoMoveAllowed(false);

            gameView.addView(gameIntroView);

            playGameSound(R.raw.dubstep);
        }
    }

    @Override
    public void sendGameResults() {
        Log.d(TAG, "sendGameResults");
        // Without a session nothing is sent and roundStarted keeps its value.
        if (getOpentokSession() != null) {

            // A round that never started is dropped from the results so that it does not count.
            if(!roundStarted) {
                // Remove the round if it never started
                gameResultsData.removeRound();
            }

            getOpentokSession().sendGameEmojiEnd(getPointsResults(), getPerformanceResults());

            // Reset the round started flag
            roundStarted = false;
        }
    }

    @Override
    void gameTurnEnded() {
        // Each turn end cancels the answer cool-down timer.
        resetPlayerCanAnswer();
    }

    @Override
    void onGameTimerEndCurrentTurnUsername() {
        // Only the host sends the turn-end signal when the game timer ends; on other devices the
        // timer end does nothing here.
        if (isHost()) {
            if(getOpentokSession() != null) {
                getOpentokSession().sendMomentGameTurnEnd();
            }
        }
    }

    @Override
    public void onGameEndResultData(String resultData) {
        Log.d(TAG, "onGameEndResultData");
        if ( resultData != null ) {
            Log.d(TAG, resultData);
            // The result string holds user:score pairs separated by the γ character, e.g.
            // "u1:3.5γu2:1" gives u1 with 3.5 and then u2 with 1, in that order. Entries with no
            // colon or nothing after it are skipped, and a score that is not a float throws
            // NumberFormatException.
            String[] usersResultArray = resultData.split("γ");
            ArrayList<GameUserPerformanceData> performanceDatas = new ArrayList<>();

            for ( String eachUser: usersResultArray) {
                if ( eachUser.split(":").length > 1) {
                    GameUserPerformanceData userPerformance = new GameUserPerformanceData(eachUser.split(":")[0], Float.parseFloat(eachUser.split(":")[1]));
                    performanceDatas.add(userPerformance);
                }
            }

            setResultsInvite();

            // Only the host in a moment whose type is not NORMAL gets the final view with
            // play-again and end buttons; everyone else gets the non-final buttons.
            if(isHost() && getGameEventListener().onGetTypeOfMoment() != MomentActivity.TypeOfMoment.NORMAL) {
                showGameEndView(performanceDatas, true);
            } else {
                showGameEndView(performanceDatas, false);
            }
        }
    }

    @Override
    public void sendGameTurnData() {
        Log.d(TAG, "sendGameTurnData");
        // Picks a new participant on every call, then an emoji at a random index of the pool. The
        // pool must not be empty, since Random.nextInt(0) throws IllegalArgumentException, and the
        // picked emoji stays in the pool until removeCurrentQuestion runs.
        setCurrentParticipantUsername(getNextRandomParticipant());
        int wantedEmoji = new Random().nextInt(emojiDatas.size());

        GameEmojiData emoji = emojiDatas.get(wantedEmoji);
        sendEmojiTurnData(getCurrentParticipantUsername(), emoji.getEmojiCode(), emoji.getName(), Integer.toString(emoji.getTime()));
    }

    @Override
    public void sendGameTurnData(String username) {
        Log.d(TAG, "sendGameTurnData -> toUsername: " + username);
        // Resends the running turn's emoji, name and time to one username, keeping the stored
        // participant instead of picking a new one.
        sendEmojiTurnDataToUsername(getCurrentParticipantUsername(), currentEmoji.getEmojiCode(), currentEmoji.getName(), Integer.toString(currentEmoji.getTime()), username);
    }

    @Override
    String[] getVotingStrings() {
        return getGenericVotingStrings();
    }

    @Override
    void removeOwnViews() {
        Log.d(TAG, "removeOwnViews");
        // Undoes the chat lock set in showNextTurnDataDescriptionView.
        gameEventListener.setChatEnabled(true);
    }

    @Override
    public void setAndStartGameTimer() {
        Log.d(TAG, "startGameTimer");

        // The game timer runs for the emoji's own time value, the same number the description
        // countdown counts up to.
        startGameTimer(currentEmoji.getTime());

        if (currentEmoji.getUsername().equals(CarmenApp.loadUsername())) {
            // The turn user's prompt here is formatted with the emoji code, while the description
            // view used the emoji's name.
            showGameMsgView(String.format(getContext().getString(R.string.imitate_this_emoji_android), currentEmoji.getEmojiCode()));
        } else {
            showGameMsgView(getContext().getString(R.string.guess_emoji));
        }

    }

    @Override
    void setRateTurnData() {
        Log.d(TAG, "setRateTurnData");

        rateTurnDataTitle.setText(getContext().getString(R.string.rate_right_answer_android));
        // The rating screen shows the emoji code as the right answer.
        rateTurnData.setText(currentEmoji.getEmojiCode());

        rateTurnDataTitle.setVisibility(View.VISIBLE);
        rateTurnData.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isRightAnswer(String answer) {
        Log.d(TAG, "isRightAnswer: " + answer);
        Log.d("nextTurnEmoji", "input -----> " + answer);
        Log.d("nextTurnEmoji", "nextTurnEmoji -----> " + currentEmoji.getEmojiCode());
        // A substring test: any answer that contains the emoji code counts as right, even with
        // extra emojis or text around it. A null answer throws NullPointerException.
        return answer.contains(currentEmoji.getEmojiCode());
    }

    /**
     * Picks the correct or the wrong slide drawable for the answer's background.
     */
    private void setAnswerBackground(View answerBg, boolean isAnswerRight) {
        Log.d(TAG, "setAnswerBackground: " + isAnswerRight);
        if(isAnswerRight) {
            answerBg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.answer_slide_correct_bg));
        } else {
            answerBg.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.answer_slide_wrong_bg));
        }
    }

    @Override
    public void showAnswer(final String username, String answer, boolean isAnswerRight) {
        // Index 0 is this device's own view port and 1 to 6 are the other slides. Any other index
        // has no answer slide: the answer goes to chat, and the confetti covers the whole game
        // view.
        int viewPortIndex = getViewPortIndexOfUsername(username);
        Log.d(TAG, "viewPortIndex of user of answer -> " + viewPortIndex);
        // Both are final so that the delayed Runnable can capture answerView; each switch branch
        // assigns both exactly once.
        final View answerView;
        final ViewGroup confettiViewPort;

        // Sounds play only on the device whose user sent the answer.
        if(username.equals(CarmenApp.loadUsername())) {
            if (isAnswerRight) {
                playGameSound(R.raw.correct);
            } else {
                playGameSound(R.raw.wrong);
            }
        }

        switch (viewPortIndex) {
            case 0:
                answerTextUserOwn.setText(answer);
                setAnswerBackground(answerBgUserOwn, isAnswerRight);
                answerViewUserOwn.setVisibility(View.VISIBLE);
                answerView = answerViewUserOwn;
                confettiViewPort = viewPortUserOwn;
                break;
            case 1:
                answerTextUser1.setText(answer);
                setAnswerBackground(answerBgUser1, isAnswerRight);
                answerViewUser1.setVisibility(View.VISIBLE);
                answerView = answerViewUser1;
                confettiViewPort = viewPortUser1;
                break;
            case 2:
                answerTextUser2.setText(answer);
                setAnswerBackground(answerBgUser2, isAnswerRight);
                answerViewUser2.setVisibility(View.VISIBLE);
                answerView = answerViewUser2;
                confettiViewPort = viewPortUser2;
                break;
            case 3:
                answerTextUser3.setText(answer);
                setAnswerBackground(answerBgUser3, isAnswerRight);
                answerViewUser3.setVisibility(View.VISIBLE);
                answerView = answerViewUser3;
                confettiViewPort = viewPortUser3;
                break;
            case 4:
                answerTextUser4.setText(answer);
                setAnswerBackground(answerBgUser4, isAnswerRight);
                answerViewUser4.setVisibility(View.VISIBLE);
                answerView = answerViewUser4;
                confettiViewPort = viewPortUser4;
                break;
            case 5:
                answerTextUser5.setText(answer);
                setAnswerBackground(answerBgUser5, isAnswerRight);
                answerViewUser5.setVisibility(View.VISIBLE);
                answerView = answerViewUser5;
                confettiViewPort = viewPortUser5;
                break;
            case 6:
                answerTextUser6.setText(answer);
                setAnswerBackground(answerBgUser6, isAnswerRight);
                answerViewUser6.setVisibility(View.VISIBLE);
                answerView = answerViewUser6;
                confettiViewPort = viewPortUser6;
                break;
            default:
                if(!isAnswerRight) {
                    String msg = String.format(getContext().getString(R.string.emoji_game_guess_chat_msg), username, answer);
                    ChatMessage chatMessage = new ChatMessage(username, msg, ChatMessage.ItemType.EMOJI_ANSWER_WRONG);
                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));
                } else {
                    String msg = String.format(getContext().getString(R.string.emoji_game_win_chat_msg), username, answer);
                    ChatMessage chatMessage = new ChatMessage(username, msg, ChatMessage.ItemType.EMOJI_ANSWER_CORRECT);
                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHOW_MESG_TO_CHAT, chatMessage));
                }
                answerView = null;
                confettiViewPort = gameView;
                break;
        }

        if (answerView != null) {
            // Vanish the answer view after 5 sec
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, and the hide runs on that thread 5000 ms later.
            handler.postDelayed(new Runnable() {
                public void run() {
                    answerView.setVisibility(View.GONE);
                }
            }, 5000);
        }

        // A right answer from a user without a slide gets confetti over the whole gameView.
        if (isAnswerRight) {
            startEmittingConfetti(confettiViewPort);
        }

        if(isAnswerRight) {
            // A right answer also hides the emoji keyboard and plays applause, whoever sent it.
            gameEventListener.onHideEmojiKeyboard();
            gameEventListener.onPlaySound("applause");
        }
    }

    private void startEmittingConfetti(ViewGroup viewPort) {
        // getLocationInWindow fills x at index 0 and y at index 1, so both emitters start at the
        // top of the view port, one at each side edge.
        int[] viewLocation = new int[2];
        viewPort.getLocationInWindow(viewLocation);

        // Emit first confetti from the left edge of the view port
        ParticleSystem ps = new ParticleSystem(viewPort, 80, ContextCompat.getDrawable(getContext(), R.drawable.confetti1), 10000);
        // Each system holds up to 80 particles that live 10000 ms; speeds run from 0 to 0.1 at
        // angle 0, so this stream drifts right from the left edge while spinning at 144 and being
        // pulled down by a small acceleration at 90 degrees.
        ps.setSpeedModuleAndAngleRange(0f, 0.1f, 0, 0);
        ps.setRotationSpeed(144);
        ps.setAcceleration(0.00005f, 90);
        // Emits 10 particles per second for 4000 ms, about 40 in all, well within the limit of 80.
        ps.emit(viewLocation[0], viewLocation[1], 10, 4000);

        // Emit second confetti from the right edge of the view port
        ParticleSystem ps2 = new ParticleSystem(viewPort, 80, ContextCompat.getDrawable(getContext(), R.drawable.confetti2), 10000);
        // Angle 180 mirrors the first stream, so it drifts left from the right edge, whose x is
        // the left edge plus the view width.
        ps2.setSpeedModuleAndAngleRange(0f, 0.1f, 180, 180);
        ps2.setRotationSpeed(144);
        ps2.setAcceleration(0.00005f, 90);
        ps2.emit(viewLocation[0] + viewPort.getWidth(), viewLocation[1], 10, 4000);
    }

    @Override
    public boolean isOnlyOneEmoji(String input) {
        Log.d(TAG, "isOnlyOneEmoji: " + input);
        // True only when the whole input is one emoji known to EmojiManager, not when an emoji is
        // merely part of the text.
        return EmojiManager.isEmoji(input);
    }

    @Override
    public String removeAllEmojis(String input) {
        Log.d(TAG, "removeAllEmojis: " + input);
        // Returns the input with every emoji that EmojiParser recognizes stripped out.
        return EmojiParser.removeAllEmojis(input);
    }

    private void resetPlayerCanAnswer() {
        Log.d(TAG, "resetPlayerCanAnswer");
        // Runs at every turn end through gameTurnEnded.
        cancelAnswerCoolDownTimer(true);
    }

    @Override
    public boolean canUserAnswer(String username) {
        Log.d(TAG, "canUserAnswer: " + username);
        // No per-user limit applies in this game: every username may answer at any time.
        return true;
    }


    /**
     * Each slide reuses the same child ids, so the text and background are looked up inside that
     * slide's content layout; a lookup on liveView would return the same first match for all six.
     * The own slide's children are found inside answerViewUserOwn itself, and a missing slide id
     * makes the next findViewById throw NullPointerException.
     */
    private void registerViews() {
        Log.d(TAG, "registerViews");
        ViewGroup.LayoutParams fillParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        answerViewUser1 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_1);
        LinearLayout slide = liveView.findViewById(R.id.live_viewport_user_emoji_content_1);
        answerTextUser1 = slide.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser1 = slide.findViewById(R.id.ll_emoji_slide);
        viewPortUser1 = liveView.findViewById(R.id.live_viewport_user_1);

        answerViewUser2 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_2);
        LinearLayout slide2 = liveView.findViewById(R.id.live_viewport_user_emoji_content_2);
        answerTextUser2 = slide2.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser2 = slide2.findViewById(R.id.ll_emoji_slide);
        viewPortUser2 = liveView.findViewById(R.id.live_viewport_user_2);

        answerViewUser3 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_3);
        LinearLayout slide3 = liveView.findViewById(R.id.live_viewport_user_emoji_content_3);
        answerTextUser3 = slide3.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser3 = slide3.findViewById(R.id.ll_emoji_slide);
        viewPortUser3 = liveView.findViewById(R.id.live_viewport_user_3);

        answerViewUser4 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_4);
        LinearLayout slide4 = liveView.findViewById(R.id.live_viewport_user_emoji_content_4);
        answerTextUser4 = slide4.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser4 = slide4.findViewById(R.id.ll_emoji_slide);
        viewPortUser4 = liveView.findViewById(R.id.live_viewport_user_4);

        answerViewUser5 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_5);
        LinearLayout slide5 = liveView.findViewById(R.id.live_viewport_user_emoji_content_5);
        answerTextUser5 = slide5.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser5 = slide5.findViewById(R.id.ll_emoji_slide);
        viewPortUser5 = liveView.findViewById(R.id.live_viewport_user_5);

        answerViewUser6 = liveView.findViewById(R.id.live_viewport_user_answer_emoji_6);
        LinearLayout slide6 = liveView.findViewById(R.id.live_viewport_user_emoji_content_6);
        answerTextUser6 = slide6.findViewById(R.id.tv_emoji_slide_content);
        answerBgUser6 = slide6.findViewById(R.id.ll_emoji_slide);
        viewPortUser6 = liveView.findViewById(R.id.live_viewport_user_6);

        answerViewUserOwn = liveView.findViewById(R.id.live_viewport_user_own_answer_emoji);
        answerTextUserOwn = answerViewUserOwn.findViewById(R.id.tv_emoji_slide_content);
        answerBgUserOwn = answerViewUserOwn.findViewById(R.id.ll_emoji_slide);
        viewPortUserOwn = liveView.findViewById(R.id.live_viewport_user_own);

        confettiImageView = new ImageView(getContext());
        confettiImageView.setLayoutParams(fillParentParams);
    }
}
