/*
 * Searches schools by keyword, country code and group numbers at "school/search" and posts the
 * parsed list to the choose-school screen over EventBus. Every new job takes the next value of a
 * shared counter. onRun sends only while its id still equals that counter, so a burst of searches
 * collapses to the last one. The event type depends on whether the job loads another page or
 * starts a new search. Any Volley error posts SCHOOL_SEARCH_RESULT_ERROR with no list.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseSchoolFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolSearchJob extends Job {

    public static final String TAG = SchoolSearchJob.class.getSimpleName();
    /**
     * Shared by all instances: incremented in each constructor and read in onRun to tell whether a
     * newer search exists.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(
            0);
    private final int id;
    private int[] group;
    private String keyword;
    private int page;
    private String countryCode;
    private boolean isLoadingMoreSchools;

    // request variables

    private JSONObject jsonBody;
    private JsonObjectRequest schoolSearch;

    public SchoolSearchJob(int[] group, String keyword, int page, String countryCode, boolean isLoadingMoreSchools) {
        super(createParams());

        this.id = jobCounter.incrementAndGet();
        this.group = group;
        this.keyword = keyword;
        this.page = page;
        this.countryCode = countryCode;
        this.isLoadingMoreSchools = isLoadingMoreSchools;
    }

    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("schools_search");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job sends its request
        if (id != jobCounter.get()) {
            // With jobs 5, 6 and 7 queued, the counter reads 7 when job 5 runs, so 5 and 6 return
            // here and only 7 sends.
            return;
        }

        jsonBody = new JSONObject();
        JSONObject filters = new JSONObject();
        filters.put("keyword", keyword);
        // City and state are always sent empty, so the search filters only on keyword, country
        // code and group.
        filters.put("city", "");
        filters.put("state", "");
        filters.put("countryCode", countryCode);
        JSONArray groups = new JSONArray();
        // Each group number becomes one array element, so {1, 3} is sent as [1,3].
        for (int groupNum : group) {
            groups.put(groupNum);
        }
        filters.put("group", groups);

        JSONObject searchParams = new JSONObject();
        searchParams.put("filters", filters);
        searchParams.put("page", page);
        jsonBody.put("searchParams", searchParams);

        // send the school search request
        schoolSearch = new JsonObjectRequest(Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("school/search"),
                jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Response: " + response);
                        ArrayList<SchoolData> schoolList = new ArrayList<>();
                        try {
                            // id, name and owner use getString and throw when a key is missing,
                            // which ends the loop. Schools already parsed stay in the list and are
                            // still posted. Missing optional fields fall back to "0" for
                            // studentCount or "" for the rest.
                            JSONArray schools = response.getJSONArray("schools");
                            for (int i=0;i<schools.length();i++) {
                                SchoolData school = new SchoolData();
                                JSONObject schoolObject = schools.getJSONObject(i);
                                school.setSchoolId(schoolObject.getString("id"));
                                school.setSchoolName(schoolObject.getString("name"));
                                school.setOwner(schoolObject.getString("owner"));
                                school.setSchoolStudents(schoolObject.optString("studentCount", "0"));
                                school.setCity(schoolObject.optString("city", ""));
                                school.setState(schoolObject.optString("state", ""));
                                school.setCountryCodeISO(schoolObject.optString("countryCode", ""));
                                schoolList.add(school);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                       // A paging job gets SCHOOL_MORE_RESULTS_RESPONSE and a fresh search gets
                       // SCHOOL_SEARCH_RESULT_RESPONSE, so the receiver can decide whether to add
                       // to or replace its list.
                       if (isLoadingMoreSchools) {
                            EventBus.getDefault().
                                    post(new ChooseSchoolFragmentEvent(LREventType.SCHOOL_MORE_RESULTS_RESPONSE, schoolList));
                        } else {
                            EventBus.getDefault().
                                    post(new ChooseSchoolFragmentEvent(LREventType.SCHOOL_SEARCH_RESULT_RESPONSE, schoolList));
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed search is reported and leaves the transport as it is
                        EventBus.getDefault().
                                post(new ChooseSchoolFragmentEvent(LREventType.SCHOOL_SEARCH_RESULT_ERROR, null));
                    }
                });
        // Every search uses this one fixed tag, so the clearRequestQueue call below gets the same
        // string whatever the keyword or page.
        schoolSearch.setTag("school/search");
        schoolSearch.setPriority(Request.Priority.HIGH);
        schoolSearch.setShouldCache(false);
        // A 10000 ms timeout with up to 3 retries; multiplier 1 doubles the timeout each time,
        // giving 10 s, 20 s, 40 s, 80 s.
        schoolSearch.setRetryPolicy(new DefaultRetryPolicy(10000,
                3, 1));

        // clear the queue
        VolleySingleton.getInstance(getApplicationContext()).
                clearRequestQueue("school/search");
        // add request to queue
        VolleySingleton.getInstance(getApplicationContext()).
                addToRequestQueue(schoolSearch);
    }

    @Override
    protected void onCancel() {
    }
}
