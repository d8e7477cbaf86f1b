/*
 * Describes a purchasable sound or animation item by name, heart price, description and product
 * id, and answers whether the user owns it. Ownership is not stored: free items count as owned,
 * and others are looked up in CarmenApp's unlocked sound list on each call. Items travel by Parcel
 * with their fields in a fixed order.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.CarmenApp;

import java.io.Serializable;

public class SoundAndAnimationData implements Serializable, Parcelable {
    private String name;
    private int heartsPrice;
    private String sku;
    private String description;
    private String productId;

    public SoundAndAnimationData(String name, int heartsPrice, String description, String productId) {
        this.name = name;
        this.heartsPrice = heartsPrice;
        // The public constructor always sets sku to an empty string; a non-empty value can only
        // arrive through a parcel.
        this.sku = "";
        this.description = description;
        this.productId = productId;
    }

    /**
     * Reads in the same order writeToParcel writes: name, price, sku, description, product id.
     */
    protected SoundAndAnimationData(Parcel in) {
        name = in.readString();
        heartsPrice = in.readInt();
        sku = in.readString();
        description = in.readString();
        productId = in.readString();
    }

    public static final Creator<SoundAndAnimationData> CREATOR = new Creator<SoundAndAnimationData>() {
        @Override
        public SoundAndAnimationData createFromParcel(Parcel in) {
            return new SoundAndAnimationData(in);
        }

        @Override
        public SoundAndAnimationData[] newArray(int size) {
            return new SoundAndAnimationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public boolean isOwned() {
        // A price of 0 counts as owned without checking the unlocked list; otherwise the product
        // id must appear in that list.
        return heartsPrice == 0 || CarmenApp.getUnlockedSoundList().contains(productId);
    }

    public int getHeartsPrice() {
        return heartsPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Repeats the ownership test inline rather than calling isOwned, so the two must change
        // together.
        return "Name: " + name + "; Price: " + heartsPrice + "; Owned: " + (heartsPrice == 0 || CarmenApp.getUnlockedSoundList().contains(productId));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(heartsPrice);
        dest.writeString(sku);
        dest.writeString(description);
        dest.writeString(productId);
    }
}
