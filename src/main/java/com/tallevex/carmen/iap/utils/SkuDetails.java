/*
 * Parses one product listing from the billing service's JSON and keeps the raw text as well. Only
 * that string crosses a Parcel, and the other side parses it again, so the id, title and price are
 * always rebuilt from the same JSON.
 */
package com.tallevex.carmen.iap.utils;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's store listing (id, title, price) from the billing service's JSON. Parcelable
 * because ShopFragment passes the list in its arguments.
 */
public class SkuDetails implements Parcelable {
    private final String mJson;
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        // optString gives an empty string for a missing key, so a listing without a price yields
        // "" rather than null; only malformed JSON throws here.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mJson = jsonSkuDetails;
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJson);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            try {
                return new SkuDetails(in.readString());
            } catch (JSONException e) {
                // A parceled string that no longer parses comes back as a null entry instead of an
                // exception.
                return null;
            }
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
