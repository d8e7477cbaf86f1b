/*
 * Reports the first-use tasks as done for the stored username by POSTing a token to
 * "users/%s/task". It runs as a persisted, network-requiring, high-priority job in the
 * "set_fue_tasks_done" group. Each instance takes a number from a shared counter, and an older
 * instance skips its request once a newer one exists. On a non-null response it sets the
 * hearts-added flag, shows a hearts-gift dropdown hint and stores the returned heart count when
 * present; errors are only logged.
 */
package com.tallevex.carmen.jobs

import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import com.tallevex.carmen.CarmenApp
import com.tallevex.carmen.R
import com.tallevex.carmen.data.DropdownData
import com.tallevex.carmen.rest.VolleySingleton
import com.tallevex.carmen.utils.Log
import com.path.android.jobqueue.Job
import com.path.android.jobqueue.Params
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The token may be null or left as its default.
 */
class SetFueTasksDoneJob(private val firebaseToken: String? = "") : Job(createParams()) {
    private val id = jobCounter.incrementAndGet()
    private var jsonObjectRequest: JsonObjectRequest? = null
    private var jsonBody: JSONObject? = null

    init {
        Log.d(TAG, "SetFueTasksDoneJob called")
    }

    companion object {
        internal val TAG = SetFueTasksDoneJob::class.java.simpleName
        private val jobCounter = AtomicInteger(0)

        private fun createParams(): Params {
            return Params(Priority.HIGH)
                .requireNetwork()
                .persist()
                .groupBy("set_fue_tasks_done")
        }
    }

    override fun onAdded() {}

    override fun onRun() {
        // a job superseded by a newer one created in this process skips the request
        if (id < jobCounter.get()) {
            return
        }

        jsonBody = JSONObject()
        // A null token is sent as an empty string, so the body always has a "token" field.
        jsonBody?.put("token", firebaseToken ?: "")

        // The username is read when the job runs, not when it is created.
        jsonObjectRequest = JsonObjectRequest(Request.Method.POST,
            CarmenApp.getLRRestRequestUrlForRequestTagV2(CarmenApp.loadUsername(), "users/%s/task"), jsonBody,
            Response.Listener { response ->
                if (response != null) {
                    Log.d(TAG, response.toString())
                    // Only the hearts-added flag is set here, unlike the five flags written by the
                    // profile job.
                    PreferenceManager.getDefaultSharedPreferences(applicationContext)
                        .edit()
                        .putBoolean("fue_task_hearts_added", true)
                        .apply()
                    // The hint's title and amount are fixed and never taken from the response.
                    CarmenApp.getInstance().showDropdownForHint(DropdownData(
                        applicationContext.getString(R.string.hearts_gift_unlocked),
                        "5000 \u2665",
                        ContextCompat.getDrawable(applicationContext, R.drawable.icon_hearts_shop)
                    ))
                    // Without a "hearts" field the stored heart count is left as it was.
                    if (response.has("hearts")) {
                        CarmenApp.saveUserHeartCount(response.optLong("hearts"))
                    }
                } else {
                    Log.d(TAG, "response is NULL")
                }
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "Error response -> ${error.localizedMessage}")
            })

        // The tag is the unformatted pattern, shared by requests for every user.
        jsonObjectRequest?.tag = "users/%s/task"
        jsonObjectRequest?.priority = Request.Priority.HIGH
        jsonObjectRequest?.setShouldCache(false)
        jsonObjectRequest?.retryPolicy = DefaultRetryPolicy(10 * 1000, 3, 1f)

        jsonObjectRequest?.run {
            VolleySingleton.getInstance(applicationContext).clearRequestQueue("users/%s/task")
            VolleySingleton.getInstance(applicationContext).addToRequestQueue(this)
        }
    }

    override fun onCancel() {

    }
}
