/*
 * Fetches the account's profile by POSTing its id to the "profile" endpoint, as a persisted,
 * network-requiring, high-priority job in the "get_profile" group. onRun builds the JSON body and
 * a Volley request, then hands it to VolleySingleton. The success listener stores the username and
 * screen name through CarmenApp, and sets all five first-use task flags when the server reports
 * them done. It then posts a RegistrationEvent on the default EventBus, while any Volley error is
 * reported as PROFILE_NEW_USER.
 */
package com.tallevex.carmen.jobs

import android.preference.PreferenceManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import com.tallevex.carmen.CarmenApp
import com.tallevex.carmen.events.LREventType
import com.tallevex.carmen.events.RegistrationEvent
import com.tallevex.carmen.rest.VolleySingleton
import com.tallevex.carmen.utils.Log
import com.path.android.jobqueue.Job
import com.path.android.jobqueue.Params
import de.greenrobot.event.EventBus
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class GetProfileJob(private val accountId: String) : Job(createParams()) {
    /**
     * Each new instance takes the next number from the shared counter, so the first job gets 1,
     * the second 2, and so on.
     */
    private val id = jobCounter.incrementAndGet()
    private var jsonObjectRequest: JsonObjectRequest? = null
    private var jsonBody: JSONObject? = null

    init {
        Log.d(TAG, "GetProfileJob called")
    }

    companion object {
        private val TAG = GetProfileJob::class.java.simpleName
        /**
         * Jobs sharing this group are run one after another by the job queue.
         */
        private var GROUP_ID = "get_profile"
        private val jobCounter = AtomicInteger(0)

        private fun createParams(): Params {
            return Params(Priority.HIGH)
                .requireNetwork()
                .persist()
                .groupBy(GROUP_ID)
        }
    }

    override fun onAdded() {}

    override fun onRun() {
        // only the most recently created job, or one restored from storage, does the request
        if(id < jobCounter.get()){
            return
        }

        // The body is {"id": accountId}.
        jsonBody = JSONObject()
        jsonBody?.put("id", accountId)

        // Volley errors skip the response listener entirely and are reported as PROFILE_NEW_USER
        // rather than PROFILE_ERROR.
        jsonObjectRequest = JsonObjectRequest(Request.Method.POST,
            CarmenApp.getLRRestRequestUrlForRequestTag("profile"), jsonBody,
            Response.Listener { response ->
                if (response != null) {
                    // Missing fields leave the stored username and screen name untouched instead
                    // of overwriting them with empty strings.
                    if (response.has("username")) {
                        CarmenApp.saveUsername(response.optString("username"))
                    }
                    if (response.has("screenName")) {
                        CarmenApp.saveScreenname(response.optString("screenName"))
                    }
                    // optBoolean yields false when the field is absent or not a boolean, so only
                    // an explicit true marks the tasks done.
                    if(response.has("fueTaskDone") && response.optBoolean("fueTaskDone")){
                        Log.d(TAG, "All FUE tasks are already completed")
                        saveAllTaskDone()
                    }
                    // Any non-null response counts as a returning user, even when none of the
                    // fields above are present.
                    EventBus.getDefault().post(RegistrationEvent(LREventType.PROFILE_RETURNING_USER, null))

                } else {
                    EventBus.getDefault().post(RegistrationEvent(LREventType.PROFILE_ERROR, null))
                }
            },
            Response.ErrorListener { _ ->
                EventBus.getDefault().post(RegistrationEvent(LREventType.PROFILE_NEW_USER, null))
            })

        jsonObjectRequest?.tag = "profile"
        jsonObjectRequest?.priority = Request.Priority.HIGH
        jsonObjectRequest?.setShouldCache(false)
        // Each attempt waits 10 s at first, with up to 3 retries.
        jsonObjectRequest?.retryPolicy = DefaultRetryPolicy(10 * 1000, 3, 1f)

        // Inside run, this is the request, so the same object is queued after the "profile" tag is
        // cleared.
        jsonObjectRequest?.run {
            VolleySingleton.getInstance(applicationContext).clearRequestQueue("profile")
            VolleySingleton.getInstance(applicationContext).addToRequestQueue(this)
        }
    }

    private fun saveAllTaskDone() {
        // The first apply is Kotlin's scope function over the editor, and the trailing apply()
        // saves all five flags in one batch, asynchronously.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().apply {
            putBoolean("fue_task_hearts_added", true)
            putBoolean("fue_task_add_friends", true)
            putBoolean("fue_task_play_game", true)
            putBoolean("fue_task_take_hearts", true)
            putBoolean("fue_task_give_hearts", true)
        }.apply()
    }

    override fun onCancel() {

    }
}
