/*
 * Tracks one user's performance score as a mean of round means. Scores added with addRoundScore
 * build up a sum and a count for the current round, and endRound adds that round's mean to
 * totalScore and resets the sum and count. getTotalScore divides the accumulated total by rounds,
 * which endRound never changes; it is set by the constructors, setRounds or setTotalScore.
 * compareTo uses that divided score, so sorting puts the highest score first.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.utils.Log;

import java.io.Serializable;

public class GameUserPerformanceData implements Comparable<GameUserPerformanceData>, Parcelable, Serializable {

    private static final String TAG = GameUserPerformanceData.class.getSimpleName();

    private String username;
    private float totalScore;
    private int rounds;
    private int roundScore;
    private int numberOfRoundScores;

    public static final Parcelable.Creator<GameUserPerformanceData> CREATOR = new Parcelable.Creator<GameUserPerformanceData>() {

        @Override
        public GameUserPerformanceData createFromParcel(Parcel in) {
            return new GameUserPerformanceData(in);
        }

        @Override
        public GameUserPerformanceData[] newArray(int size) {
            return new GameUserPerformanceData[size];
        }
    };

    /**
     * The initial points count as the round's first score. For example, new(u, 6) followed by
     * addRoundScore(8) gives a sum of 14 over 2 scores, and endRound then adds 7 to totalScore.
     */
    public GameUserPerformanceData(String username, int points) {
        Log.d(TAG, "GameUserPerformanceData(String username, int points) -> username: " + username + "; points: " + points);
        this.username = username;
        this.roundScore = points;
        this.rounds = 1;
        this.numberOfRoundScores = 1;
    }

    /**
     * Stores the total directly with rounds 1, so getTotalScore returns it unchanged. An immediate
     * endRound adds 0 / 1 = 0.
     */
    public GameUserPerformanceData(String username, float totalScore) {
        Log.d(TAG, "GameUserPerformanceData(String username, float totalScore) -> username: " + username + "; totalScore: " + totalScore);
        this.username = username;
        this.totalScore = totalScore;
        this.rounds = 1;
        this.numberOfRoundScores = 1;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them.
     */
    protected GameUserPerformanceData(Parcel in) {
        username = in.readString();
        totalScore = in.readFloat();
        rounds = in.readInt();
        roundScore = in.readInt();
        numberOfRoundScores = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(username);
        parcel.writeFloat(totalScore);
        parcel.writeInt(rounds);
        parcel.writeInt(roundScore);
        parcel.writeInt(numberOfRoundScores);
    }

    public void addRoundScore(int performanceScore) {
        Log.d(TAG, "addRoundScore -> username: " + username + "; performanceScore: " + performanceScore);
        this.roundScore += performanceScore;
        this.numberOfRoundScores++;
    }

    /**
     * With no scores this round, currentScore stays 0 instead of dividing by zero, so calling
     * endRound twice in a row adds nothing the second time.
     */
    public void endRound() {
        float currentScore = 0;
        if (numberOfRoundScores > 0) {
            currentScore = (float)roundScore / (float)numberOfRoundScores;
        }
        this.roundScore = 0;
        this.numberOfRoundScores = 0;
        this.totalScore += currentScore;
        Log.d(TAG, "endRound() -> username: " + username + "; totalScore: " + totalScore);
    }

    /**
     * Must be kept equal to the number of rounds ended for getTotalScore to return a mean, because
     * endRound does not count rounds.
     */
    public void setRounds(int rounds) {
        Log.d(TAG, "setRounds -> username: " + username + "; rounds: " + rounds);
        this.rounds = rounds;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * For example, a totalScore of 15 with rounds 2 returns 7.5. When rounds is 0 or negative, the
     * raw total is returned.
     */
    public float getTotalScore() {
        if (rounds > 0) {
            Log.d(TAG, "getTotalScore() -> username: " + username + "; rounds: " + rounds + "; totalScore: " + totalScore);
            return this.totalScore / rounds;
        }
        return this.totalScore;
    }

    /**
     * Resets rounds to 1, so the new total is reported as given; any round scores not yet ended
     * stay pending.
     */
    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
        this.rounds = 1;
    }

    /*
    *   Pode retornar o seguinte:
    *       1. Retorna positivo se este objeto é maior que o other.
    *       2. Retorna zero se estes objetos são idênticos.
    *       3. Retorna negativo se this objeto é menor que o other.
    *
    *       Exemplo:
    *                       esta regra de ordenação é útil, por exemplo, para ordenar decrescentemente
    *
    *          u1 (nome: André, pontuação: 120)
    *          u2 (nome: Agostinho, pontuação: 110)
    *          u3 (nome: Ana, pontuação: 130)
    *
    *          após a ordenação...
    *          u3 (nome: Ana, pontuação: 130)
    *          u1 (nome: André, pontuação: 120)
    *          u2 (nome: Agostinho, pontuação: 110)
    * */
    @Override
    public int compareTo(GameUserPerformanceData user) {
        // Arguments are swapped to put the higher averaged score first; equal scores fall back to
        // case-sensitive username order.
        int compare = Float.compare(user.getTotalScore(), this.getTotalScore());
        if (compare == 0) {
            return this.getUsername().compareTo(user.getUsername());
        }
        return compare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
