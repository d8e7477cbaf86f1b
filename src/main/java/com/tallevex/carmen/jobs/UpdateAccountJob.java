/*
 * Posts the account profile (name, phone number, device and push identifiers, country and
 * preferred languages) to the 'updateaccount' endpoint through the shared Volley queue, from a
 * persisted, network-bound job grouped under 'update'. The postEvent flag chooses who consumes the
 * reply. The private helpers serve only the local-storage path: saveOwnSchool and removeOwnSchool
 * keep 'ownSchool', 'oldSchool' and 'schoolChange' in the default SharedPreferences consistent,
 * and savePushSettings maps the server's push flags onto local notification preferences. onRun
 * returns once the request is queued, so the job queue does not retry failed replies.
 */
package com.tallevex.carmen.jobs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.RegistrationEvent;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the account profile to the server. With postEvent true, the raw response or failure goes
 * out as a RegistrationEvent. With it false, the response is stored locally (school, push
 * settings, hearts, pro flag) and no event is posted, even on failure. Only the newest instance
 * sends, or a restored one while none has been constructed in this process.
 */
public class UpdateAccountJob extends Job {
    public static final String TAG = UpdateAccountJob.class.getSimpleName();
    /**
     * Static and per process: it starts at 0 after a relaunch, and onRun uses that to tell that no
     * job has been built yet.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;
    private String userName;
    /**
     * Read inside the listeners, which run after onRun has returned.
     */
    private boolean postEvent;
    private JSONObject jsonBody;
    private JsonObjectRequest userRegistrationRequest;
    /**
     * The initial empty list is replaced in onRun before it is used.
     */
    private ArrayList<String> languageList = new ArrayList<String>();

    public UpdateAccountJob(final String aUserName, final boolean aPostEvent) {
        super(createParams());
        Log.d(TAG, "UpdateAccountJob called");
        // Each construction bumps the counter, so the newest job holds the highest id.
        this.id = jobCounter.incrementAndGet();
        this.userName = aUserName;
        this.postEvent = aPostEvent;
    }

    /**
     * High priority, run only with a network, persisted across restarts, and run one at a time
     * with other jobs in the 'update' group.
     */
    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("update");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // A job passes in two cases: no job has been built in this process (counter 0), or this
        // job is the newest. With jobs 1 and 2 built, job 1 returns. A job restored with id 9 runs
        // while the counter is still 0, but skips once any new job exists, as 1 != 9.
        if (jobCounter.get() != 0 && id != jobCounter.get()) {
            return;
        }

        try {
            languageList = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList( getApplicationContext() );

            jsonBody = new JSONObject();
            // An empty argument falls back to the stored username.
            if (userName.isEmpty()) {
                jsonBody.put("uname", CarmenApp.loadUsername());
            } else {
                jsonBody.put("uname", userName);
            }

            // These values are read from CarmenApp when the job runs, not at construction, so a
            // job restored later sends the values current then.
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("phoneNumber", CarmenApp.loadPhoneNumber());
            jsonBody.put("uuid", CarmenApp.loadUUID());
            jsonBody.put("version", CarmenApp.getAppVersion());
            jsonBody.put("model", CarmenApp.getDeviceModel());
            jsonBody.put("platform", CarmenApp.getDevicePlatform());
            jsonBody.put("pushType", CarmenApp.getDevicePushType());
            jsonBody.put("pushId", CarmenApp.getGcmRegistrationId());
            jsonBody.put("fbId", CarmenApp.loadFacebookId());
            jsonBody.put("countryCode", CarmenApp.loadCountryCode());

            Log.d(TAG, "######################## Preferred languages = " + languageList.toString() );

            // The 'languages' key is left out, rather than sent as an empty array, when no
            // preferred language is stored.
            if ( languageList != null && !languageList.isEmpty() ) {
                final JSONArray array = new JSONArray();
                for (final String language : languageList) {
                    array.put(language);
                }
                jsonBody.put("languages", array);
            }

            userRegistrationRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("updateaccount"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            if (response != null) {
                                Log.d(TAG, "registration response: " + response.toString());

                                // With postEvent set, the whole reply goes to subscribers and
                                // nothing is stored here; only one of the two paths runs for a
                                // reply.
                                if (postEvent) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_RESPONSE, response);
                                    EventBus.getDefault().post(event);
                                } else {
                                    // process response
                                    try {
                                        // A reply without 'school' clears the stored school. If
                                        // 'school' holds something other than an object,
                                        // getJSONObject throws, and the catch below also skips the
                                        // settings, hearts and pro saves.
                                        if (response.has("school")) {
                                            final JSONObject school = response.getJSONObject("school");
                                            saveOwnSchool( school );
                                        } else {
                                            // remove school
                                            removeOwnSchool();
                                        }
                                        // Push settings are written only when the server sends
                                        // them; otherwise the local values stay.
                                        if (response.has("settingsResult")) {
                                            final JSONObject settingsResult = response.getJSONObject("settingsResult");
                                            savePushSettings( settingsResult );
                                        }

                                        // user's heart count
                                        CarmenApp.saveUserHeartCount( response.optLong("heartsCount") );
                                        // optLong yields 0 for a missing key, so a reply without
                                        // the heart fields stores 0 for the count, bought and
                                        // spent totals.
                                        CarmenApp.saveUserHeartsBought( response.optLong("heartsBoughtCount") );
                                        CarmenApp.saveUserHeartsSpent( response.optLong("heartsSpentCount") );

                                        // user is pro
                                        CarmenApp.saveProUser( response.optBoolean("proUser", false) );

                                    } catch (JSONException e) {
                                        // The exception is only printed; saves made before the
                                        // throw stay, and later ones are skipped.
                                        e.printStackTrace();
                                    }
                                }
                            } else {

                                Log.d(TAG, "registration failed.");

                                // Without postEvent, a null reply is only logged.
                                if (postEvent) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, null);
                                    EventBus.getDefault().post(event);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                @SuppressLint("ApplySharedPref")
                public void onErrorResponse(final VolleyError error) {
                    // A null error posts nothing on either path.
                    if (error != null) {

                        final NetworkResponse response = error.networkResponse;
                        // Errors with no network response or no body, such as a timeout after
                        // Volley's retries, carry no status code and post a failure with a null
                        // payload.
                        if (response != null && response.data != null) {
                            final int statusCode = response.statusCode;
                            // Decoded as UTF-8 only for the log line.
                            final String json = new String(response.data, Charset.forName("UTF-8"));
                            Log.e(TAG, "server return error for registration (" + statusCode + ") " + json);

                            // Without postEvent, a server error is only logged and the stored data
                            // is left as it was.
                            if (postEvent) {
                                // As in the screen name job, every code posts a failure event
                                // that carries it.
                                if (statusCode == 601) {
                                    final RegistrationEvent events = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(events);
                                } else if (statusCode == 602) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                } else if (statusCode == 603) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                } else if (statusCode == 604) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                } else if (statusCode == 608) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                } else if (statusCode == 609) {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                } else {
                                    final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, statusCode);
                                    EventBus.getDefault().post(event);
                                }
                            }
                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");

                            if (postEvent) {
                                final RegistrationEvent event = new RegistrationEvent(LREventType.REGISTRATION_FAILED, null);
                                EventBus.getDefault().post(event);
                            }
                        }
                    }
                }
            }
            );

            // The clear call below uses this same tag.
            userRegistrationRequest.setTag("updateaccount");
            userRegistrationRequest.setPriority(Request.Priority.HIGH);
            // No caching, so every update reaches the server.
            userRegistrationRequest.setShouldCache(false);

            /*
             * Volley configuration:
             * Timeout: 10 seconds
             * retries: 3
             * multiplier: 1.0
             */
            userRegistrationRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

        } catch (final JSONException e) {
            // A failed put leaves no request, so nothing is sent and, even with postEvent, no
            // event is posted.
            jsonBody = null;
            userRegistrationRequest = null;
        }

        if (userRegistrationRequest != null) {
            // The clear runs before the add, so it cannot touch this new request.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("updateaccount");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(userRegistrationRequest);
        }
    }

    /**
     * The annotation silences lint about the synchronous commit() used below.
     */
    @SuppressLint("ApplySharedPref")
    private void removeOwnSchool() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // Gson returns null for the empty default, so with no school stored nothing is written and
        // no flag is set. Otherwise the stored school moves to 'oldSchool', 'ownSchool' is removed
        // and 'schoolChange' is raised, all in one commit.
        final SchoolData oldSchool = new Gson().fromJson(prefs.getString("ownSchool", ""), SchoolData.class );
        if (oldSchool != null) {
            // save the old school in prefs
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("oldSchool",  new Gson().toJson( oldSchool, SchoolData.class ) );
            editor.remove("ownSchool");
            editor.putBoolean("schoolChange", true);
            editor.commit();
        }
    }

    /**
     * Writes only the keys present in settingsResult; {"enablePush": false} sets
     * notificationsEnabled to false and leaves the three sound flags unchanged. The default true
     * applies only when a present value can't be read as a boolean.
     */
    private void savePushSettings( final JSONObject settingsResult ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        final SharedPreferences.Editor editor = prefs.edit();
        if (settingsResult.has("soundSchoolPush")) {
            editor.putBoolean("notificationsSoundOwnSchool", settingsResult.optBoolean("soundSchoolPush", true));
        }
        if (settingsResult.has("soundAllSchoolPush")) {
            editor.putBoolean("notificationsSoundAllSchools", settingsResult.optBoolean("soundAllSchoolPush", true));
        }
        if (settingsResult.has("soundGlobalPush")) {
            editor.putBoolean("notificationsSoundGlobal", settingsResult.optBoolean("soundGlobalPush", true));
        }
        if (settingsResult.has("enablePush")) {
            editor.putBoolean("notificationsEnabled", settingsResult.optBoolean("enablePush", true));
        }
        // apply() writes in the background, unlike the commit() calls in the school helpers.
        editor.apply();
    }

    /**
     * Builds a SchoolData from the reply and compares it with the stored one to choose what to
     * write and whether to announce a change.
     */
    private void saveOwnSchool(final JSONObject school) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        try {

            // Null when no school is stored, since Gson returns null for the empty default.
            final SchoolData oldSchool = new Gson().fromJson(prefs.getString("ownSchool", ""), SchoolData.class);
            final SchoolData new_school = new SchoolData();
            new_school.setOwner( "" );
            // getString and getInt throw when these fields are missing, and the catch then leaves
            // prefs and the provider untouched and posts no event; the optInt counts fall back to
            // 0 instead.
            new_school.setSchoolName( school.getString("name"));
            new_school.setSchoolId( school.getString("schoolId"));
            new_school.setGradeId( school.getString("gradeObjectId"));
            new_school.setClassId( school.getString("classObjectId"));
            new_school.setGrade( school.getInt("gradeNumber"));
            new_school.setLetter( school.getInt("letterNumber"));
            new_school.setSchoolType( school.optInt("group"));
            new_school.setClassStudentsCount( school.optInt("numberStudentsInClass"));
            new_school.setGradeStudentsCount( school.optInt("numberStudentsInGrade"));
            new_school.setSchoolStudentsCount( school.optInt("numberStudentsInSchool"));

            // There are three cases. A different stored school is kept under 'oldSchool',
            // 'schoolChange' is raised and SCHOOL_CHANGE is posted. With no stored school, the new
            // one is saved and SCHOOL_CHANGE is posted, without the flag or 'oldSchool'. A school
            // equal by SchoolData.equals is rewritten with no event.
            if (oldSchool != null && !oldSchool.equals(new_school)) {
                // schooldata have changed

                // save the new school in prefs
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ownSchool", new Gson().toJson(new_school, SchoolData.class));
                editor.putString("oldSchool", new Gson().toJson(oldSchool, SchoolData.class));
                editor.putBoolean("schoolChange", true);
                // commit() finishes the writes before SCHOOL_CHANGE is posted, so subscribers read
                // the new prefs.
                editor.commit();

                // notify about the school change
                EventBus.getDefault().post(new ChannelFragmentEvent(LREventType.SCHOOL_CHANGE, null));

            } else if (oldSchool == null) {
                // no school saved yet

                // save the new school in prefs
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ownSchool", new Gson().toJson(new_school, SchoolData.class));
                editor.commit();

                // notify about the school change
                EventBus.getDefault().post(new ChannelFragmentEvent(LREventType.SCHOOL_CHANGE, null));

            } else {

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ownSchool", new Gson().toJson(new_school, SchoolData.class));
                editor.commit();
            }

            // Runs in all three cases, so the provider gets the parsed school even when nothing
            // changed.
            LRProviderChannelUtils.saveOwnSchool( getApplicationContext(), new_school );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel() {
    }
}
