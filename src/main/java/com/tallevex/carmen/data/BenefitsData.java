/*
 * Carries a flag that says whether benefits apply, plus their details: an increase percentage,
 * sound effect names, description lines and a position. The outer class and the nested details
 * class are both Parcelable and Serializable. The outer Parcel form embeds the details as a nested
 * Parcelable. In the shown code, the only constructors read from a Parcel, so the values come from
 * whatever wrote that Parcel.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class BenefitsData implements Parcelable, Serializable{

    private boolean hasBenefits;
    private BenefitsDetails benefits;

    protected BenefitsData(Parcel in) {
        // The flag travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        hasBenefits = in.readByte() != 0;
        // Passing the details class's loader lets the Parcel find BenefitsDetails when it
        // recreates the nested object.
        benefits = in.readParcelable(BenefitsDetails.class.getClassLoader());
    }

    public boolean hasBenefits() {
        return hasBenefits;
    }

    public BenefitsDetails getBenefits(){
        return benefits;
    }

    @Override
    public String toString() {
        // Delegates to the details' toString, so benefits must be set when this is called.
        return "hasBenefits -> " + hasBenefits + "; " + benefits.toString();
    }

    public static class BenefitsDetails implements Parcelable, Serializable {
        private int incPercent;
        private List<String> soundEffects;
        private List<String> description;
        private int position;

        /**
         * Field order must match writeToParcel below: incPercent, sound effects, description, then
         * position. Swapping one side alone would shift every later value.
         */
        protected BenefitsDetails(Parcel in) {
            incPercent = in.readInt();
            soundEffects = in.createStringArrayList();
            description = in.createStringArrayList();
            position = in.readInt();
        }

        public static final Creator<BenefitsDetails> CREATOR = new Creator<BenefitsDetails>() {
            @Override
            public BenefitsDetails createFromParcel(Parcel in) {
                return new BenefitsDetails(in);
            }

            @Override
            public BenefitsDetails[] newArray(int size) {
                return new BenefitsDetails[size];
            }
        };

        public int getIncPercent(){
            return incPercent;
        }

        public List<String> getSoundEffects(){
            return soundEffects;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // Reports only the number of sound effects, not their names.
            return "position -> " + position + "; incPercent -> " + incPercent + "; soundEffects -> " + soundEffects.size();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(incPercent);
            dest.writeStringList(soundEffects);
            dest.writeStringList(description);
            dest.writeInt(position);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (hasBenefits ? 1 : 0));
        dest.writeParcelable(benefits, flags);
    }

    public static final Creator<BenefitsData> CREATOR = new Creator<BenefitsData>() {
        @Override
        public BenefitsData createFromParcel(Parcel in) {
            return new BenefitsData(in);
        }

        @Override
        public BenefitsData[] newArray(int size) {
            return new BenefitsData[size];
        }
    };
}
