/*
 * Fetches a batch of trivia questions with a GET whose query carries the amount, a token and an
 * optional difficulty, and publishes the decoded questions on the EventBus. The constructor
 * numbers the instance from a static counter and stores the request settings. The job is queued
 * with persistent, network-requiring, high-priority parameters in the "trivia_list" group. onRun
 * returns early for stale instances, builds the URL and a Volley request tagged with the class
 * name, clears same-tagged requests and queues it. The listener HTML-decodes every text field into
 * a GameTriviaData and posts one of three event types, chosen by outcome and by isGameStart.
 */
package com.tallevex.carmen.jobs;

import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GameTriviaData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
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

public class GetTriviaQuestionsJob extends Job {
    private static final String TAG = GetTriviaQuestionsJob.class.getSimpleName();
    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * The token is sent with each request as a query parameter. numOfQuestions becomes "amount",
     * and isGameStart picks which success event is posted.
     */
    private String token;
    private int numOfQuestions;
    private boolean isGameStart;
    private GameTriviaData.Difficulty difficulty;


    /**
     * The counter is incremented before the fields are set, so a new instance immediately makes
     * every older instance stale.
     */
    public GetTriviaQuestionsJob(String token, GameTriviaData.Difficulty difficulty, int numOfQuestions, boolean isGameStart) {
        super(createParams("trivia_list"));
        this.id = jobCounter.incrementAndGet();
        this.token = token;
        this.numOfQuestions = numOfQuestions;
        this.isGameStart = isGameStart;
        this.difficulty = difficulty;
    }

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
        // Any instance with a lower id than the counter returns without sending. After ids 1, 2
        // and 3 are created, only id 3 proceeds.
        if (this.id < jobCounter.get()) return;

        Uri myUri = Uri.parse(CarmenApp.getLRRestRequestUrlForRequestTagV2("games/trivia"));
        // Uri.Builder encodes the values. With 10 questions and token T the query becomes
        // "amount=10&token=T".
        Uri.Builder builder = myUri.buildUpon().appendQueryParameter("amount", Integer.toString(numOfQuestions)).appendQueryParameter("token", token);
        myUri = builder.build();
        // RANDOM sends no difficulty parameter. Any other value is sent lower-cased, so HARD is
        // appended as "difficulty=hard".
        if (difficulty != GameTriviaData.Difficulty.RANDOM) {
            myUri = myUri.buildUpon().appendQueryParameter("difficulty", difficulty.toString().toLowerCase()).build();
        }

        Request<JSONObject> postReq = new JsonObjectRequest(Request.Method.GET, myUri.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse -> response: " + response);
                        try {
                            // A response without "results" counts as a failure and posts
                            // GAME_TRIVIA_LIST_FAILED.
                            if (response.has("results")) {
                                JSONArray resultsArray = response.getJSONArray("results");
                                ArrayList<GameTriviaData> resultsList = new ArrayList<GameTriviaData>();
                                for (int i = 0; i < resultsArray.length(); i++) {
                                    JSONObject resultObject = (JSONObject) resultsArray.get(i);
                                    ArrayList<String> incorrectAnswerArray = new ArrayList<String>();
                                    // getJSONArray throws when an entry lacks "incorrect_answers",
                                    // and the catch turns the whole batch into a failure event.
                                    JSONArray incorrectAnswers = resultObject.getJSONArray("incorrect_answers");

                                    String category;
                                    String type;
                                    // This local String difficulty shadows the job's enum field of
                                    // the same name inside the listener. The parsed value comes
                                    // from the response, not from the requested setting.
                                    String difficulty;
                                    String question;
                                    String correctAnswer;
                                    // The response text is HTML-encoded; decode it into plain strings.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // FROM_HTML_MODE_LEGACY is the two-argument form available
                                        // from Android N. Each field is reduced to plain text with
                                        // toString(), so markup is dropped and entities are
                                        // decoded.
                                        category = Html.fromHtml(resultObject.optString("category"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        type = Html.fromHtml(resultObject.optString("type"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        difficulty = Html.fromHtml(resultObject.optString("difficulty"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        question = Html.fromHtml(resultObject.optString("question"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        correctAnswer = Html.fromHtml(resultObject.optString("correct_answer"), Html.FROM_HTML_MODE_LEGACY).toString();
                                        // Incorrect answers are decoded one by one in response
                                        // order; optString gives an empty string for a null or
                                        // missing element.
                                        for (int m = 0; m < incorrectAnswers.length(); m++) {
                                            incorrectAnswerArray.add(Html.fromHtml(incorrectAnswers.optString(m), Html.FROM_HTML_MODE_LEGACY).toString());
                                        }
                                    } else {
                                        // Below Android N the one-argument fromHtml is the only
                                        // form available; it decodes the same fields.
                                        category = Html.fromHtml(resultObject.optString("category")).toString();
                                        type = Html.fromHtml(resultObject.optString("type")).toString();
                                        difficulty = Html.fromHtml(resultObject.optString("difficulty")).toString();
                                        question = Html.fromHtml(resultObject.optString("question")).toString();
                                        correctAnswer = Html.fromHtml(resultObject.optString("correct_answer")).toString();
                                        for (int m = 0; m < incorrectAnswers.length(); m++) {
                                            incorrectAnswerArray.add(Html.fromHtml(incorrectAnswers.optString(m)).toString());
                                        }
                                    }

                                    // Each entry keeps the response order, so the list index
                                    // matches the position in "results".
                                    resultsList.add(new GameTriviaData(category, type, difficulty, question, correctAnswer, incorrectAnswerArray));

                                }
                                // The first batch of a game posts GAME_TRIVIA_LIST; later top-up
                                // batches post GAME_TRIVIA_MORE_QUESTIONS_LIST, so subscribers can
                                // tell a new game from extra questions.
                                if (isGameStart) {
                                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_LIST, resultsList));
                                } else {
                                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_MORE_QUESTIONS_LIST, resultsList));
                                }
                            } else {
                                EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_LIST_FAILED, null));
                            }
                        } catch (JSONException e) {
                            // Subscribers cannot tell a parse failure from a missing "results"
                            // field or a network error; all three post GAME_TRIVIA_LIST_FAILED
                            // with null data.
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_LIST_FAILED, null));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is logged with its message when present, and in every case the
                        // failure event is posted.
                        if(error != null) {
                            Log.d(TAG, "onErrorResponse -> error: " + error.getLocalizedMessage());
                        } else {
                            Log.d(TAG, "onErrorResponse");
                        }
                        EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_LIST_FAILED, null));
                    }
                }

        );

        // The class name serves as the tag, so the clear below removes earlier trivia-question
        // requests made by this job type.
        postReq.setTag(TAG);
        postReq.setPriority(Request.Priority.HIGH);
        postReq.setShouldCache(false);
        postReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));

        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue(TAG);
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(postReq);

    }

    @Override
    protected void onCancel() {

    }
}
