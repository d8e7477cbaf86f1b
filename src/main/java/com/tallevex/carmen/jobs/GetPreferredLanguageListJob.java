/*
 * Fetches the list of languages the server offers and stores it locally through the job queue. The
 * constructor gives each job a number from a counter shared by all instances of the class. onRun
 * compares that number with the counter and builds a request only when no later job has been made.
 * The request posts the locally saved version code. On success the listener turns each usable
 * entry into a language record, saves the server's version code, then hands the records to the
 * provider. Failures are only logged, and a body that cannot be built sends nothing.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.LRLanguageData;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPreferredLanguageListJob extends Job {

    public static final String TAG = GetPreferredLanguageListJob.class.getSimpleName();

    /**
     * Build order of this job, taken from jobCounter in the constructor and compared with it in
     * onRun.
     */
    private final int id;
    /**
     * Static, so it counts jobs of this class only, and it starts again from zero in each new
     * process.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private JSONObject jsonBody;
    private JsonObjectRequest getPreferredLangListRequest;

    public GetPreferredLanguageListJob() {
        super(createParams("get_preferred_lang_list"));
        id = jobCounter.incrementAndGet();
    }

    /**
     * Jobs need a network and are persisted by the queue so they outlive a restart. Sharing one
     * group makes the queue run jobs of that group one after another.
     */
    private static Params createParams(String groupId) {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy(groupId);
        return params;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // A newer job of this class has been built since this one. Skip, so that only the latest
        // one, or one restored from storage, sends a request.
        if (id < jobCounter.get()) {
            return;
        }

        // Any JSONException while filling the body lands in the catch below. That catch leaves the
        // request null, so nothing is sent.
        try {

            jsonBody = new JSONObject();

            // The version code saved by an earlier successful fetch goes in the body; the success
            // listener later overwrites it with the server's value.
            jsonBody.put("versionCode", CarmenApp.getLangListVersionCode());

            getPreferredLangListRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("language/list"), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {
                                Log.d(TAG, "Get preferred lang list successful ");

                                try {
                                    // getJSONArray throws when "languages" is absent or not an
                                    // array. That skips both the version save and the language
                                    // save below.
                                    JSONArray languagesArray = response.getJSONArray("languages");

                                    Log.d(TAG, "preferred lang list received = " + languagesArray.toString());

                                    ArrayList<LRLanguageData> arrayList = new ArrayList<LRLanguageData>();
                                    for (int i = 0; i < languagesArray.length(); i++) {
                                        JSONObject langObject = languagesArray.getJSONObject(i);
                                        // A missing key gives null here, but a JSON null gives the
                                        // text "null", which passes the check below.
                                        String nativeName = langObject.optString("nativeName", null);
                                        String code = langObject.optString("code", null);

                                        // Entries lacking either field are dropped; for example,
                                        // three entries where one has no code yield a list of two.
                                        if (code != null && nativeName != null) {
                                            LRLanguageData languageData = new LRLanguageData();
                                            languageData.setLanguageCode(code);
                                            languageData.setLanguageName(nativeName);
                                            // Every fetched language starts with the DEFAULT
                                            // preference, stored as its ordinal int.
                                            languageData.setPreference(LRLanguageData.LangPreference.DEFAULT.ordinal());
                                            arrayList.add(languageData);
                                        }
                                    }

                                    //save the new version code
                                    CarmenApp.saveLangListVersionCode(response.optInt("version", 0));

                                    // The version code was saved just before, from "version" or 0
                                    // when that key is absent. It is saved even when every entry
                                    // was dropped and this list is empty.
                                    LRProviderPreferredLangUtils.saveAllLanguages(getApplicationContext(), arrayList);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Log.d(TAG, "get preferred lang list failed.");
                            }
                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            int statusCode = response.statusCode;
                            // The error body is decoded as UTF-8 only for the log line.
                            String responseStr = new String(response.data, Charset.forName("UTF-8"));
                            Log.e(TAG, "server return error for get preferred lang list (" + statusCode + ") " + responseStr);

                            // Status 611 gets one extra debug line and no other handling.
                            if (statusCode == 611) {
                                Log.d(TAG, "server returned error 611 in response to get preferred lang list");
                            }
                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });

            // The same string is passed to clearRequestQueue below.
            getPreferredLangListRequest.setTag("language/list");
            getPreferredLangListRequest.setPriority(Request.Priority.HIGH);
            getPreferredLangListRequest.setShouldCache(false);
            // 20 * 500 gives a 10000 ms first timeout and up to 3 retries. Volley adds the timeout
            // times the 1.0 multiplier on each retry, so the four attempts wait 10, 20, 40 and 80
            // seconds.
            getPreferredLangListRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 500,
                    3,
                    1.0F));
        } catch (JSONException e) {
            jsonBody = null;
            getPreferredLangListRequest = null;
        }

        // Null only when the body could not be built. The clear call uses the string set as this
        // request's tag and runs before the add.
        if (getPreferredLangListRequest != null) {

            /**
             * clear the volley request queue
             */
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("language/list");

            /**
             *send the volley request
             */
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getPreferredLangListRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
