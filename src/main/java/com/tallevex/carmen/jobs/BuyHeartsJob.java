/*
 * Persisted, network-gated job that sends a Google Play purchase receipt and a token to the server
 * for verification and records the resulting heart counts. onRun returns early unless this is the
 * newest job. It then builds a body holding the token and a receipt object and queues a POST. On
 * success the returned counts are saved through CarmenApp, and PURCHASE_VERIFIED is posted with
 * the receipt to the moment and start screens. On failure, PURCHASE_VERIFICATION_ERROR goes to the
 * same two screens with the SKU and any server message.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.iap.utils.Purchase;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class BuyHeartsJob extends Job {

    private static final AtomicInteger jobCounter=new AtomicInteger(0);

    public static final String TAG = BuyHeartsJob.class.getSimpleName();

    private final int id;

    private Purchase receipt;
    private String firebaseToken;
    private JSONObject jsonBody;

    private JsonObjectRequest buyHeartsRequest;

    public BuyHeartsJob(Purchase receipt, String firebaseToken) {
        super(createParams());

        // Only whether a token exists is logged, not its value.
        Log.d(TAG, "BuyHeartsJob -> Purchase: " + receipt + ";  firebaseToken present: " + (firebaseToken != null));

        id = jobCounter.incrementAndGet();

        this.receipt = receipt;
        this.firebaseToken = firebaseToken;
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("buyHearts");

        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type sends its request
        if(id != jobCounter.get()) {
            return;
        }

        jsonBody = new JSONObject();
        jsonBody.put("token", firebaseToken);

        JSONObject receiptJSON = new JSONObject();
        receiptJSON.put("service", "google");
        // The purchase's original JSON and signature are sent as Purchase returns them, together
        // with the package name.
        receiptJSON.put("data", receipt.getOriginalJson());
        receiptJSON.put("signature", receipt.getSignature());
        receiptJSON.put("packageName", receipt.getPackageName());

        jsonBody.put("receipt", receiptJSON);

        buyHeartsRequest = new JsonObjectRequest(Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("shop/buy/android"), jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Buy Hearts ok response");
                        // A null response skips the saves but still posts PURCHASE_VERIFIED below.
                        if (response != null) {
                           // Each count is saved only when its key is present; optInt yields 0 if
                           // the value is not a number.
                           if(response.has("heartsBoughtCount")) {
                               Log.d(TAG, response.optString("heartsBoughtCount"));
                               CarmenApp.saveUserHeartsBought(response.optInt("heartsBoughtCount"));
                           }
                            // Rejected receipts are only logged and do not change which event is
                            // posted.
                            if(response.has("notValidReceipts")) {
                                Log.d(TAG, response.optString("notValidReceipts"));
                            }
                            if(response.has("heartsCount")) {
                                CarmenApp.saveUserHeartCount(response.optInt("heartsCount"));
                            }
                        }

                        EventBus.getDefault().post(new MomentActivityEvent(LREventType.PURCHASE_VERIFIED, receipt));
                        EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.PURCHASE_VERIFIED, receipt));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Buy Hearts Error response");
                // Stays empty when there is no HTTP reply or no body, so the event then carries
                // the SKU and separator with nothing after them.
                String errorMessage = "";
                if (error != null) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int errorCode = networkResponse.statusCode;
                        if (networkResponse.data != null) {
                            errorMessage = new String(networkResponse.data, Charset.forName("UTF-8"));
                        }
                        Log.d(TAG, "errorCode: " + String.valueOf(errorCode)
                                + "; errorMessage: " + errorMessage);
                    }
                }

                // The SKU and the server message are joined with a gamma character
                EventBus.getDefault().post(new MomentActivityEvent(LREventType.PURCHASE_VERIFICATION_ERROR,
                        receipt.getSku() + "\u03b3" + errorMessage));
                EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.PURCHASE_VERIFICATION_ERROR,
                        receipt.getSku() + "\u03b3" + errorMessage));
            }
        });

        buyHeartsRequest.setTag("shop/buy/android");
        buyHeartsRequest.setPriority(Request.Priority.HIGH);
        buyHeartsRequest.setShouldCache(false);
        // Same retry settings as the other jobs: 10 s first timeout and up to 3 retries.
        buyHeartsRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0F));

        // Uses the same string as the tag set above; keep the two in step.
        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("shop/buy/android");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(buyHeartsRequest);
    }

    @Override
    protected void onCancel() {

    }
}
