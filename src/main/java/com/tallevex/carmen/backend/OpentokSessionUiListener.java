/*
 * Callback contract through which session code reports connection state, moment membership,
 * messages, sharing and game progress to a UI consumer. Callbacks can arrive on other threads.
 * getHandler exposes the consumer's own thread, so callers can post each event onto it before
 * touching UI state.
 */
package com.tallevex.carmen.backend;

import android.os.Handler;

import com.tallevex.carmen.data.GameEmojiData;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.session.PublisherVideoStats;
import com.opentok.android.OpentokError;

import java.util.ArrayList;

/**
 * Listeners for callbacks that occur under other independent threads to inform about specific events
 *
 */
public interface OpentokSessionUiListener {

    /**
     * Returns the corresponding handler to the thread
     *
     * @return Handler of the listener's thread
     */
    Handler getHandler();

    /**
     * Paired with onOpentokSessionDisconnected; together they mark when the session link is up or
     * down.
     */
    void onOpentokSessionConnected();

    /**
     * Receives the id of a remote connection as it appears in the session.
     */
    void onOpentokSessionConnectionCreated(String remoteConnectionId);

    void onMomentJoined();

    void onLiveJoiner();

    void onJoinRequestAccepted(String momentId);

    void onKickedOutOfMoment(String reason);

    void onVideoChanged(PublisherVideoStats stats);

    /**
     * Delivers a raw payload string from the given remote user, and the implementer must parse it.
     */
    void onMessageReceived(String remoteUserId, String payload);

    void onSharedOnGroup(String groupId, String payload);

    void onSharedOnChannels(String channelIds, String pushText);

    void onInvitedFriends(String userIds, String pushText);

    void onOpentokSessionDisconnected();

    void onMomentFull();

    void onUserBlocked();

    void onChangeOfViewerCount(String payload);

    void onGameEmojiTurnData(GameEmojiData gameEmojiData);

    void onGameEmojiCheckAnswer(String answer, String momentId);

    /**
     * The flag tells the implementer whether the round that is still active is a choice question,
     * which affects how the answer is shown.
     */
    void onGameEmojiShowAnswer(String answer, String previousRoundResult, boolean isActiveRoundChoiceQuestion);

    void onGameTriviaTurnData(GameTriviaData gameTriviaData);

    void onHeartsReceived(String senderName);

    void onGameTriviaTurnResult(String roundResult);

    void onGameTriviaUserAnswer(GameTriviaData.GameTriviaUserAnswer update);

    void onGameEmojiTurnEnd(String roundResultToEmoji, String roundResult);

    void onGameStart(String gameName);

    /**
     * Game votes arrive as floats, and so does the tally in onGameVoteResult.
     */
    void onGameVote(float gameVote);

    void onGameVoteResult(float gameVoteResult);

    void onGameEnd();

    void onGameShowResult(String gameResult);

    void onGameChallengeTurnStarted(String turnPlayerName);

    void onGameChallengeTurnDataReceived(String sourceUrlKey, String turnCaption);

    void onGameChallengeTurnEnd();

    void onGameRoundInfo(String roundInfo);

    void onPlaySound(String soundUrl, String subject);

    void onGameSpotlightQuestionsFor(String guestName);

    /**
     * Delivers the whole chosen question list at once, whereas onGameSpotlightQuestionReceived
     * delivers one question at a time.
     */
    void onGameSpotlightSelectedQuestions(ArrayList<GameSpotlightData> questions);

    void onGameSpotlightQuestionReceived(GameSpotlightData spotlightData);

    void onGameSpotlightSendNextQuestion();

    void onRequestGameStart(String gameName, String momentId);

    void onGameUpdateLeaderBoard(ArrayList<String> leaderBoardData);

    /**
     * Reports a failure as an OpentokError error code plus a free-text details string.
     */
    void onError(OpentokError.ErrorCode opentokErrror, String details);
}
