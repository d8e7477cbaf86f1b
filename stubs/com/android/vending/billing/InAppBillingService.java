/*
 * Answers come from fixed codes and empty lists, reading no argument but apiVersion and type,
 * unlike the Play Store, whose answers depend on the account and the item.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's in-app billing service (billing is not rebuilt here), bound with the
 * action com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: billing is
 * supported, but no product is for sale (no SKU details; a buy answers "item unavailable"),
 * nothing is owned and nothing can be consumed.
 */
public class InAppBillingService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final IBinder binder = new Unpaid();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The unpaid billing service.
     */
    public static class Unpaid extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) {
                return BILLING_RESPONSE_RESULT_OK;
            }
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = response(BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            // No BUY_INTENT is ever returned here; the Play Store returns one, with code 0, for an
            // item that is on sale.
            return response(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = response(BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }

        private static Bundle response(int responseCode) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", responseCode);
            return result;
        }
    }
}
