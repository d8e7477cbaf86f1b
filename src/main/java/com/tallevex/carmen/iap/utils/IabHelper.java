/*
 * Wraps the remote billing service in calls that must follow one order. startSetup binds the
 * service and sets mSetupDone; only after that do launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync reach the service, and each reports HELPER_NOT_SET_UP otherwise. A purchase starts
 * an outside activity and ends when the caller forwards that activity's result to
 * handleActivityResult, which matches it by the stored request code and listener. Inventory and
 * consume calls run on their own threads and post their listener calls to the main looper through
 * mHandler, dropping them once dispose has run.
 */
package com.tallevex.carmen.iap.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.tallevex.carmen.utils.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing helper over the Play billing service (API 3, managed "inapp" items).
 * Every purchase the service reports is checked against the Base64 RSA public key given to the
 * constructor; without a valid key no purchase is accepted. Listeners run on the main thread and
 * only one asynchronous operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * API level passed on every service call, including the isBillingSupported check during setup.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type this helper asks the service for.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Action used to find the billing service among the installed packages in startSetup.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    // billing service response codes
    private static final int RESPONSE_OK = 0;
    /**
     * Also used by startSetup for its own failures to find or bind the service.
     */
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    // the helper's own codes
    private static final int HELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when a bundle or intent lacks expected fields, holds an unreadable response code, or
     * carries JSON that does not parse.
     */
    private static final int HELPER_BAD_RESPONSE = -1002;
    /**
     * Reported when a successful purchase has missing or unverifiable data or a signature, or data
     * that does not parse.
     */
    private static final int HELPER_VERIFICATION_FAILED = -1003;
    private static final int HELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Used for any activity result other than RESULT_OK, not only an explicit cancel.
     */
    private static final int HELPER_USER_CANCELLED = -1005;
    /**
     * Returned synchronously by each entry point before setup has succeeded or after the service
     * is gone.
     */
    private static final int HELPER_NOT_SET_UP = -1006;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The purchase comes first and the result second, the reverse of the purchase listener's
     * order.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so results from worker threads reach listeners on the UI thread
     * whatever thread started the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; entry points check it
     * together with mSetupDone.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the service has reported in-app items as supported.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Volatile because worker threads clear it while the main thread reads it through
     * isAsyncInProgress.
     */
    private volatile boolean mAsyncInProgress = false;

    /**
     * Together with mPurchaseListener, identifies the one pending purchase flow.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept instead of the caller's context, since the service
        // binding lives as long as the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items. The listener gets a
     * failure when no billing service is installed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any code other than 0 leaves setup incomplete, and the listener receives
                    // that code with the failure message.
                    mSetupDone = response == RESPONSE_OK;
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays set, but the mService null check in each entry point then
                // reports the helper as not set up.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        // Resolves the action to the installed services; with none, setup fails at once with a
        // billing-unavailable result.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty()) {
            // Cleared so dispose does not try to unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        // a service intent must be explicit
        serviceIntent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        // A refused bind is reported the same way as a missing service.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service could not be bound."));
        }
    }

    public void dispose() {
        // Worker threads already running may still finish, but their posted callbacks check
        // mDisposed and call no listener.
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Asks the service for a buy intent and starts it; the outcome arrives through
     * handleActivityResult, which the activity calls from its onActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked on the calling thread, so this failure reaches the listener synchronously before
        // any flow begins.
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        // Each failure path below clears this again; on success it stays set until
        // handleActivityResult runs.
        mAsyncInProgress = true;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != RESPONSE_OK) {
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after a good buy intent, so an earlier failure leaves no pending flow
            // behind.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome returns to the activity's onActivityResult under this request code, and
            // the activity passes it on here.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when the result is not the pending purchase flow's. A purchase is handed on
     * only when the service reports success and its signature verifies against the public key.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a call with no flow pending, are left for the activity to
        // handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so the flow ends once whatever the outcome and a
        // repeated result returns false.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Three outcomes: RESULT_OK with code 0 needs a verified, parsable purchase; RESULT_OK
        // with any other code passes that code on, e.g. 7 gives a result with code 7; any other
        // result code is reported as cancelled.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            Purchase purchase = null;
            // The signature is checked before parsing, so unverified data is never turned into a
            // Purchase.
            if (purchaseData != null && dataSignature != null && verifyPurchase(purchaseData, dataSignature)) {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse purchase data.");
                }
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED, "Purchase signature verification failed."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(HELPER_USER_CANCELLED, "Purchase canceled."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Also fetches details, but only for the SKUs already owned.
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Reads the owned items (only verified purchases are kept) and, if asked, the details of those
     * and of moreSkus, on a worker thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone || mService == null) {
            listener.onQueryInventoryFinished(new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up."), null);
            return;
        }
        // Captured so the worker keeps the service it started with even if dispose clears the
        // field meanwhile.
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(RESPONSE_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(service, querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // Cleared on the worker thread before the callback is posted, so a caller may see
                // false before its listener has run.
                mAsyncInProgress = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "iab-query").start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!mSetupDone || mService == null) {
            listener.onConsumeFinished(purchase, new IabResult(HELPER_NOT_SET_UP, "In-app billing is not set up."));
            return;
        }
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token names the purchase to consume on the service side.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(response, response == RESPONSE_OK ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mAsyncInProgress = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /**
     * Runs on a worker thread and blocks on each service call. Owned purchases are read page by
     * page and kept only when verified; then, if asked, details are fetched for the owned SKUs
     * plus moreSkus. Any failure turns into an IabException carrying a result code.
     */
    private Inventory queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        String packageName = mContext.getPackageName();
        try {
            String continueToken = null;
            do {
                // The token is null on the first call and on later calls carries the previous
                // page's token; e.g. a first page returning a token and a second returning none
                // ends after two calls.
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != RESPONSE_OK) throw new IabException(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (purchaseDataList == null || signatureList == null) {
                    throw new IabException(HELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                // Data and signatures are paired by index; if the lists differ in length, the
                // extra entries of the longer one are skipped.
                for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); i++) {
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                        // Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
                        inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                    } else {
                        Log.w(TAG, "Purchase signature verification failed, purchase not added.");
                    }
                }
                // A missing or empty token ends the loop.
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && !continueToken.isEmpty());

            if (querySkuDetails) {
                // Owned SKUs first, then the extra ones not yet listed; e.g. owned [a] with
                // moreSkus [a, b] gives [a, b].
                ArrayList<String> skuList = new ArrayList<>(inventory.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skuList.contains(sku)) skuList.add(sku);
                    }
                }
                // With nothing owned and no extra SKUs, no details call is made and the SKU map
                // stays empty.
                if (!skuList.isEmpty()) {
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
                    int response = getResponseCode(skuDetails);
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (response != RESPONSE_OK || detailsList == null) {
                        // The service's own code is kept when it is an error; only a missing list
                        // with code 0 becomes HELPER_BAD_RESPONSE.
                        throw new IabException(response != RESPONSE_OK ? response : HELPER_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
                    }
                    for (String json : detailsList) {
                        SkuDetails details = new SkuDetails(json);
                        inventory.mSkuMap.put(details.getSku(), details);
                    }
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON errors are wrapped so the async caller receives them as an IabResult
            // instead of an exception.
            throw new IabException(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /** The service puts the code as an int (or a long on some versions); a missing code means OK. */
    private static int getResponseCode(Bundle b) {
        // A null bundle or a missing code counts as OK; a Long 5 gives 5, while a value that is
        // not a number gives HELPER_BAD_RESPONSE.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return RESPONSE_OK;
        if (o instanceof Number) return ((Number) o).intValue();
        return HELPER_BAD_RESPONSE;
    }

    /** SHA1withRSA over the purchase JSON with the app's public key; false for a missing or bad key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // An absent or empty key, or an empty signature, fails verification without throwing.
        if (mSignatureBase64 == null || mSignatureBase64.isEmpty() || signature.isEmpty()) return false;
        try {
            // The key is decoded and rebuilt on every call; nothing is cached between purchases.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
