/*
 * Holds a benefit's name and percentage, and lets it travel inside an Android Parcel or through
 * Java serialization, with the Creator rebuilding instances from a Parcel.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BenefitData implements Serializable, Parcelable{

    private String name;
    /**
     * Only the Parcel constructor assigns this, so an instance built from a name alone keeps 0.
     */
    private int percentage;

    public BenefitData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads fields in the order writeToParcel writes them, name then percentage.
     */
    protected BenefitData(Parcel in) {
        name = in.readString();
        percentage = in.readInt();
    }

    public static final Creator<BenefitData> CREATOR = new Creator<BenefitData>() {
        @Override
        public BenefitData createFromParcel(Parcel in) {
            return new BenefitData(in);
        }

        @Override
        public BenefitData[] newArray(int size) {
            return new BenefitData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(percentage);
    }
}
