package com.tallevex.carmen.iap.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 * Serializable because BuyHeartsJob keeps it in a persisted job.
 */
public class Purchase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mPackageName;
    final String mToken;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = o.optString("productId");
        mPackageName = o.optString("packageName");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getPackageName() { return mPackageName; }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
