/*
 * Holds one member's username, grade, letter and heart total for a school ranking, and orders
 * members by hearts, then by username. The heart total is fixed at construction as the sum of two
 * counts, and the object travels by Parcel.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SchoolMemberData implements Serializable, Parcelable, Comparable<SchoolMemberData> {

    private long hearts;
    private String username;
    private int grade;
    private int letter;

    public SchoolMemberData(String username, int letter, int grade, long generalHearts, long giftsHearts) {
        this.username = username;
        // Only the sum is kept; for example, 30 general and 12 gift hearts store 42.
        this.hearts = generalHearts + giftsHearts;
        this.grade = grade;
        this.letter = letter;
    }

    public String getUsername() {
        return username;
    }

    public long getHearts() {
        return hearts;
    }

    /**
     * Read order must match writeToParcel: username, grade, letter, hearts.
     */
    protected SchoolMemberData(Parcel in) {
        username = in.readString();
        grade = in.readInt();
        letter = in.readInt();
        hearts = in.readLong();
    }

    public static final Creator<SchoolMemberData> CREATOR = new Creator<SchoolMemberData>() {
        @Override
        public SchoolMemberData createFromParcel(Parcel in) {
            return new SchoolMemberData(in);
        }

        @Override
        public SchoolMemberData[] newArray(int size) {
            return new SchoolMemberData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeInt(grade);
        dest.writeInt(letter);
        dest.writeLong(hearts);
    }

    @Override
    public int compareTo(SchoolMemberData o) {
        // Sorts in descending order of hearts, so higher totals come first. Ties fall back to
        // reverse alphabetical username order, so with equal hearts "bob" comes before "amy".
        // Usernames must be non-null.
        if (getHearts() != o.getHearts()) {
            return Long.valueOf(o.hearts).compareTo(hearts);
        } else {
            return o.username.compareTo(username);
        }
    }
}
