/*
 * Callbacks a trivia game host receives: more questions, a user's answer, a token, a turn result
 * and a request to send results.
 */
package com.tallevex.carmen.games;

import com.tallevex.carmen.data.GameTriviaData;

import java.util.ArrayList;

public interface GameTriviaInterface {
    void onAddMoreQuestions(ArrayList<GameTriviaData> triviaArrayList);
    void onUserAnswerReceived(GameTriviaData.GameTriviaUserAnswer userAnswer);
    void onTokenReceived(String token);
    void onTurnResultData(String userName);
    void onSendResults();
}
