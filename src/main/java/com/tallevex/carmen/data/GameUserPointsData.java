/*
 * Holds a user's integer points total, grown through addPoints, and orders users with the highest
 * total first and ties broken by username. Parcels carry the username and then the total.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GameUserPointsData implements Comparable<GameUserPointsData>, Parcelable, Serializable {

    private String username;
    private int totalScore;

    public static final Parcelable.Creator<GameUserPointsData> CREATOR = new Parcelable.Creator<GameUserPointsData>() {

        @Override
        public GameUserPointsData createFromParcel(Parcel in) {
            return new GameUserPointsData(in);
        }

        @Override
        public GameUserPointsData[] newArray(int size) {
            return new GameUserPointsData[size];
        }
    };

    public GameUserPointsData(String username, int totalScore) {
        this.totalScore = totalScore;
        this.username = username;
    }

    protected GameUserPointsData(Parcel in) {
        username = in.readString();
        totalScore = in.readInt();
    }

    /**
     * Nothing limits the sum, so it wraps around past Integer.MAX_VALUE, as int addition does.
     */
    public void addPoints(int points) {
        this.totalScore += points;
    }

    public String getUsername() {
        return this.username;
    }

    public int getTotalScore() {
        return this.totalScore;
    }

    public void setTotalScore(int totalScore) { this.totalScore = totalScore; }

    @Override
    public int compareTo(GameUserPointsData user) {
        // Swapping the arguments makes the order descending, so larger totals sort first.
        int compare = Float.compare(user.getTotalScore(), this.getTotalScore());
        if (compare == 0) {
            // Equal totals sort by username in case-sensitive String order.
            return this.getUsername().compareTo(user.getUsername());
        }
        return compare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(username);
        parcel.writeInt(totalScore);
    }
}
