/*
 * Callbacks for the spotlight game as questions arrive: a single question, the selected question
 * list, and a request for the next one.
 */
package com.tallevex.carmen.games;

import com.tallevex.carmen.data.GameSpotlightData;

import java.util.ArrayList;

interface GameSpotlightInterface {

    void onQuestionReceived(GameSpotlightData spotlightData);

    void onSelectedQuestionsReceived(ArrayList<GameSpotlightData> gameSpotlightDataArrayList);

    void onSendNextQuestionReceived();
}
