/*
 * Logs in to a caller-supplied server URL with a session entity built from stored account and
 * device values, sent as a TalleVexLoginRequest. The reply is turned into StateManagerEvent
 * states. A static counter shared by all instances lets onRun skip every job but the newest.
 * readObject lifts that counter when a persisted job is deserialized, so the restored job can
 * still pass the check. onCancel cancels the request onRun built, and thrown errors are rerun with
 * exponential backoff.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.rest.TalleVexLoginRequest;
import com.tallevex.carmen.rest.TalleVexSessionRequestEntity;
import com.tallevex.carmen.rest.TalleVexSessionResponseEntity;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginJob extends Job {

    public final static String TAG = LoginJob.class.getSimpleName();

    private final int id;
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Set in onRun; stays null if onRun returned early, which onCancel checks.
     */
    private TalleVexLoginRequest loginRequest = null;
    private final String mUrl;
    private final String mAccountName;


    /**
     * Login service, allows login with a configurable url server
     * @param accountName the account name
     * @param url  the login server URL
     */
    public LoginJob(String accountName, String url) {
        super(createParams());
        this.id = jobCounter.incrementAndGet();
        this.mAccountName = accountName;
        this.mUrl = url;
    }

    /**
     * Runs when a persisted job is deserialized. The loop only ever raises the counter: it retries
     * the compare-and-set if another thread moved the counter, and stops once the counter is at or
     * above id. Example: counter 0 and restored id 4 give a counter of 4, so this job passes
     * onRun's check. If ids 4 and 6 are both restored, the counter ends at 6 and job 4 returns.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int current = jobCounter.get();
        while (current < id && !jobCounter.compareAndSet(current, id)) {
            current = jobCounter.get();
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
            // Example: with ids 2 and 3 built, job 2 sees 3 and returns without building a
            // request.
            if (id != jobCounter.get()) {
                return; // superseded by a newer job
            }

            // The entity bundles the account name, stored UUID, app version, device model, GCM
            // registration id with push type "gcm", stored username and Facebook id.
            loginRequest = new TalleVexLoginRequest( mUrl,
                    new TalleVexSessionRequestEntity(mAccountName, CarmenApp.loadUUID(),
                            CarmenApp.getAppVersion(), CarmenApp.getDeviceModel(),
                            CarmenApp.getGcmRegistrationId(), "gcm", CarmenApp.loadUsername(),
                            CarmenApp.loadFacebookId()),
                    new Response.Listener<TalleVexSessionResponseEntity>() {

                        @Override
                        public void onResponse(TalleVexSessionResponseEntity response) {

                            Log.d(TAG, "login response "+response);

                            if(response != null) {

                                // A substring match: any status containing "online" counts as
                                // ready, and anything else fails.
                                if(response.mqttServerStatus.contains("online")) {
                                    EventBus.getDefault().post(new StateManagerEvent(
                                            LREventType.SERVER_STATUS_READY, null));
                                } else {
                                    Log.d(TAG, "MQTT server failed.");
                                    EventBus.getDefault().post(new StateManagerEvent(
                                            LREventType.SERVER_STATUS_FAIL, null));
                                }

                            } else {
                                EventBus.getDefault().post(new StateManagerEvent(
                                        LREventType.SERVER_STATUS_FAIL, null));
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null error posts nothing. Without a status code and body, the
                            // result is SERVER_STATUS_FAIL.
                            if (error != null) {
                                if ((error.networkResponse != null) &&
                                        (error.networkResponse.data != null)) {

                                    int statusCode = error.networkResponse.statusCode;
                                    String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "login return error (" + statusCode + ") " + body);

                                    //error 406 is for incompatible version
                                    if(statusCode == 406){
                                        EventBus.getDefault().post(new StateManagerEvent(
                                                LREventType.SERVER_STATUS_INCOMPATIBLE, null));
                                    } else if (statusCode == 501) {
                                        Log.e(TAG, "User account error");
                                        // The account is deleted before ACCOUNT_ERROR is posted,
                                        // so receivers already find it removed.
                                        CarmenApp.deleteAccount();
                                        EventBus.getDefault().post(new StateManagerEvent(
                                                LREventType.ACCOUNT_ERROR, null));
                                    } else {
                                        EventBus.getDefault().post(new StateManagerEvent(
                                                LREventType.SERVER_STATUS_FAIL, null));
                                    }

                                } else {

                                    EventBus.getDefault().post(new StateManagerEvent(
                                            LREventType.SERVER_STATUS_FAIL, null));
                                }
                            }

                        }
                    }
            );
            // Drops anything still queued under the "login" tag, the same tag onCancel clears.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("login");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);
    }

    @Override
    protected void onCancel() {

        // Null when onRun never ran or returned early, so there is no request to cancel.
        if(loginRequest != null) {
            loginRequest.cancel();
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("login");
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable gets a backoff that starts from 1000 ms and grows with runCount; this
        // method never cancels the job.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }


    private static Params createParams() {
        // Set up the parameters for the new job
        Params params = new Params(Priority.HIGH);
        // Login jobs share the "login" group, so they run one at a time. persist is what makes
        // readObject run when a stored job is restored.
        params.requireNetwork();
        params.persist();
        params.groupBy("login");
        return params;
    }
}
