/*
 * Asks the server to end the ghost moment for one school by POSTing an empty JSON object, as a
 * persisted, network-requiring, high-priority job in the "kill_ghost_moment" group. CarmenApp
 * builds the URL from the school id and the "schools/%s/action/endGhost" pattern. The outcome is
 * only logged: no state is changed and no event is posted.
 */
package com.tallevex.carmen.jobs

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.request.JsonObjectRequest
import com.tallevex.carmen.CarmenApp
import com.tallevex.carmen.rest.VolleySingleton
import com.tallevex.carmen.utils.Log
import com.path.android.jobqueue.Job
import com.path.android.jobqueue.Params
import org.json.JSONObject

class KillGhostMomentJob(private val schoolId: String) : Job(createParams()) {

    override fun onAdded() {}

    override fun onRun() {
        Log.d("KillGhostMomentJob", "onRun()")
        // The body stays empty; the school id travels only in the URL.
        val jsonBody = JSONObject()

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST,
            CarmenApp.getLRRestRequestUrlForRequestTagV2(schoolId, "schools/%s/action/endGhost"), jsonBody,
            Response.Listener { _ ->
                Log.d("KillGhostMomentJob","Response OK")
            },
            Response.ErrorListener { _ ->
                Log.e("KillGhostMomentJob","Response ERROR")
            })

        // The tag is the unformatted pattern, so requests for every school share one tag.
        jsonObjectRequest.tag = "schools/%s/action/endGhost"
        jsonObjectRequest.priority = Request.Priority.HIGH
        jsonObjectRequest.setShouldCache(false)
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(10 * 1000, 3, 1f)

        VolleySingleton.getInstance(applicationContext).clearRequestQueue("schools/%s/action/endGhost")
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    override fun onCancel() {

    }

    companion object {
        private fun createParams(): Params {
            return Params(Priority.HIGH)
                .requireNetwork()
                .persist()
                .groupBy("kill_ghost_moment")
        }
    }
}
