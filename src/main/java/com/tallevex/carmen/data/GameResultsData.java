/*
 * Accumulates a game's results per username in two maps: per-round performance entries and point
 * totals. Callers record round results with addRoundPerformance, close a round with endRound
 * (which is forwarded to every performance entry), and change the round count with addRound or
 * removeRound. The getters return new lists of the map values, sorted by the entries' natural
 * ordering. The performance getter first stamps the current round count onto each entry.
 */
package com.tallevex.carmen.data;

import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GameResultsData {

    private static final String TAG = "GameResultsData";

    private HashMap<String, GameUserPerformanceData> performanceScore;
    private HashMap<String, GameUserPointsData> pointsScore;
    private int numberOfRounds;

    public GameResultsData() {
        Log.d(TAG, "new GameResultsData()");
        this.performanceScore = new HashMap<>();
        this.pointsScore = new HashMap<>();
        // Starts at one round, and addRound and removeRound change it by one each call.
        this.numberOfRounds = 1;
    }

    public void addRoundPerformance(String username, int time) {
        Log.d(TAG, "addRoundPerformance -> username: " + username + "; score: " + time);
        // A user's first result creates their entry seeded with that time, and later results go to
        // the existing entry.
        if (performanceScore.containsKey(username)) {
            GameUserPerformanceData gameUserPerformanceData = performanceScore.get(username);
            gameUserPerformanceData.addRoundScore(time);
        } else {
            performanceScore.put(username, new GameUserPerformanceData(username, time));
        }
    }


    public void addPoints(String username, int points) {
        Log.d(TAG, "addPoints -> username: " + username + "; points: " + points);
        if (pointsScore.containsKey(username)) {
            GameUserPointsData gameUserPointsData = pointsScore.get(username);
            // Point totals never drop below zero, because a deduction larger than the total resets
            // it to 0. For example, a total of 5 with points of -8 gives -3, so the total becomes
            // 0.
            if ((float) gameUserPointsData.getTotalScore() + points >= 0.0F) {
                gameUserPointsData.addPoints(points);
            } else {
                gameUserPointsData.setTotalScore(0);
            }
        } else {
            // A user without an entry is added only for positive points, so zero or negative
            // points for an unknown user are ignored.
            if (points > 0) {
                pointsScore.put(username, new GameUserPointsData(username, points));
            }
        }
    }

    public void endRound() {
        Log.d(TAG, "endRound()");
        for (GameUserPerformanceData gameUserPerformanceData : performanceScore.values()) {
            gameUserPerformanceData.endRound();
        }
    }

    public void addRound() {
        this.numberOfRounds++;
        Log.d(TAG, "addRound() -> numberOfRounds: " + this.numberOfRounds);
    }

    public void removeRound() {
        this.numberOfRounds--;
        Log.d(TAG, "removeRound() -> numberOfRounds: " + this.numberOfRounds);
    }

    public ArrayList<GameUserPerformanceData> getPerformanceScores() {
        Log.d(TAG, "getPerformanceScores()");
        for (GameUserPerformanceData gameUserPerformanceData : performanceScore.values()) {
            // Each entry receives the current round count before the list is built, so every
            // returned entry reports the same count as of this call.
            gameUserPerformanceData.setRounds(this.numberOfRounds);
        }

        ArrayList<GameUserPerformanceData> list = new ArrayList<>(performanceScore.values());
        Collections.sort(list);

        return list;
    }

    public ArrayList<GameUserPointsData> getPointScores() {
        Log.d(TAG, "getPointScores()");
        ArrayList<GameUserPointsData> list = new ArrayList<>(pointsScore.values());
        Collections.sort(list);

        return list;
    }
}
