/*
 * Runs the school-selection flow by swapping fragments in one container: school type, then school
 * list, then grade, with a request form and a request activity as side routes. Intent extras set
 * the mode flags. onGradeSelected then either saves the school locally or queues a job (add
 * request, follow, or change with a freshly fetched Firebase ID token). Job outcomes reach
 * onEventMainThread as ChooseSchoolActivityEvent on the default EventBus, and almost every path
 * ends in launchUsernameActivity, which starts the next screen and finishes. selectedSchool,
 * schoolType and isRequestingToAddNewSchool are shared across these steps and survive recreation
 * through onSaveInstanceState.
 */
package com.tallevex.carmen.app;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.analytics.TalleVexTracker;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.ChooseGradeFragmentEvent;
import com.tallevex.carmen.events.ChooseSchoolActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.jobs.AddSchoolRequestJob;
import com.tallevex.carmen.jobs.ChangeSchoolJob;
import com.tallevex.carmen.jobs.DeleteSchoolJob;
import com.tallevex.carmen.jobs.FollowSchoolJob;
import com.tallevex.carmen.rest.FeedbackEntity;
import com.tallevex.carmen.rest.FeedbackRequest;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.ui.ChooseGradeFragment;
import com.tallevex.carmen.ui.ChooseSchoolFragment;
import com.tallevex.carmen.ui.ChooseSchoolTypeFragment;
import com.tallevex.carmen.ui.RequestSchoolFragment;
import com.tallevex.carmen.utils.AdjustSizeFullScreenKeyboard;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

public class ChooseSchoolActivity extends AppCompatActivity
        implements ChooseSchoolFragment.OnChooseSchoolFragmentInteraction,
        ChooseGradeFragment.OnGradeFragmentInteractionListener,
        ChooseSchoolTypeFragment.OnChooseSchoolTypeListener, RequestSchoolFragment.OnSchoolRequestInteractionListener {

    private static final String TAG = ChooseSchoolActivity.class.getSimpleName();
    /**
     * Intent key under which startSchoolRequestActivity hands schoolType to SchoolRequestActivity.
     */
    public static final String SCHOOL_TYPE_EXTRA = "school_type_extra";

    /**
     * Set from the "school" extra, from saved state or by showChooseGradeFragment, and stays null
     * until one of them runs; onGradeSelected and the success events dereference it.
     */
    private SchoolData selectedSchool;
    /**
     * True only from onAddSchoolDataInput until the next showChooseGrade; it makes onGradeSelected
     * queue an AddSchoolRequestJob instead of following a school.
     */
    private boolean isRequestingToAddNewSchool;
    private boolean isChangingSchool;
    /**
     * Only read when isChangingSchool is true; picks FollowSchoolJob over ChangeSchoolJob.
     */
    private boolean userHasNoPreviousSchool;
    /**
     * Stays 0 until onSchoolTypeSelected or restored state sets it.
     */
    private int schoolType;

    /**
     * Assigned only when showRatingDialogView builds the dialog; setRatingSendEnabled dereferences
     * it, so it must not run before that.
     */
    private Button ratingSendButton;

    /**
     * Last rating bar value; stays 0 if the user never touches the bar, and is rounded when sent.
     */
    private float ratingValue = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_school);
        isRequestingToAddNewSchool = false;
        isChangingSchool = false;
        userHasNoPreviousSchool = false;
        // NO_PREV_SCHOOL counts only together with SCHOOL_CHANGE; on its own it leaves both flags
        // false.
        if (getIntent().hasExtra("SCHOOL_CHANGE")) {
            isChangingSchool = true;
            if (getIntent().hasExtra("NO_PREV_SCHOOL")) {
                userHasNoPreviousSchool = true;
            }
        }
        // A "school" extra wins even on recreation and goes straight to the grade screen without a
        // back stack entry. A first launch shows the type picker. Otherwise saved state decides
        // between rebuilding the grade screen and keeping the restored fragment.
        if (getIntent().hasExtra("school")) {
            selectedSchool = getIntent().getExtras().getParcelable("school");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The tag is how onSaveInstanceState detects that the grade screen is showing.
            ft.replace(R.id.choose_school_container, ChooseGradeFragment.newInstance(selectedSchool), "choose_grade_tag");
            ft.commit();
        } else if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.choose_school_container, ChooseSchoolTypeFragment.newInstance(isChangingSchool));
            ft.commit();
        } else if (savedInstanceState.getBoolean("grade_shown")) {
            selectedSchool = savedInstanceState.getParcelable("selected_school");
            // The add-request flag is only saved alongside the grade screen, so it is restored
            // only here.
            isRequestingToAddNewSchool = savedInstanceState.getBoolean("requesting_new_school");
            schoolType = savedInstanceState.getInt("school_type");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.choose_school_container, ChooseGradeFragment.newInstance(selectedSchool), "choose_grade_tag");
            ft.commit();
        } else {
            schoolType = savedInstanceState.getInt("school_type");
            // The fragment manager restores its own fragments on recreation, so the type picker is
            // added only when the container came back empty.
            if (getSupportFragmentManager().findFragmentById(R.id.choose_school_container) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.choose_school_container, ChooseSchoolTypeFragment.newInstance(isChangingSchool));
                ft.commit();
            }
        }
        AdjustSizeFullScreenKeyboard.assistActivity(this);
    }

    @Override
    public void onStart() {
        // Registered only between onStart and onStop, so events posted while the activity is
        // stopped are not delivered here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void endSchoolSelection() {
        launchUsernameActivity();
    }

    @Override
    public void showChooseGrade(SchoolData schoolData) {
        // Clears the add-request mode so that picking a listed school after visiting the request
        // form follows that school instead of requesting a new one.
        isRequestingToAddNewSchool = false;
        showChooseGradeFragment(schoolData);
    }

    @Override
    public void cantFindMySchoolTapped() {
        showIcantFindMySchool();
    }

    @Override
    public void backButtonTapped() {
        // Hides the keyboard first, so it does not stay open over the previous screen after the
        // back navigation.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((inputManager != null) && (getCurrentFocus() != null)) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Pops the back stack entries added by onSchoolTypeSelected and showChooseGradeFragment,
        // or leaves the activity when none remain.
        ChooseSchoolActivity.this.onBackPressed();
    }

    /**
     * Requires non-null data. schoolType is 0 unless onSchoolTypeSelected ran in this instance or
     * in the one whose saved instance state restored it.
     */
    private void showChooseGradeFragment(SchoolData data) {
        selectedSchool = data;
        // Overwrites whatever type the data carried with the type chosen in this flow.
        selectedSchool.setSchoolType(schoolType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.choose_school_container, ChooseGradeFragment.newInstance(selectedSchool), "choose_grade_tag");
        // The back stack entry lets back return to the school list or request form.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * "No, try again" only dismisses the dialog, leaving the user on the school list; "yes, not
     * there" moves to the request activity.
     */
    private void showIcantFindMySchool() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChooseSchoolActivity.this);
        builder.setTitle(getString(R.string.did_search_school));
        builder.setPositiveButton(R.string.no_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.yes_not_there, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startSchoolRequestActivity();
            }
        });
        builder.create().show();
    }

    private void startSchoolRequestActivity() {
        Intent intent = new Intent(ChooseSchoolActivity.this, SchoolRequestActivity.class);
        intent.putExtra(SCHOOL_TYPE_EXTRA, schoolType);
        startActivity(intent);
        // This activity finishes, so the request activity takes its place instead of stacking on
        // top.
        finish();
    }

    @SuppressLint("RestrictedApi")
    private void launchUsernameActivity() {
        // Clears the kickoff-channels flag, then routes on the stored username, which must not be
        // null. If it is empty, the user goes to ProfileInputActivity; otherwise the task is
        // cleared and the user goes to StartScreenActivity, and the launch count increments only
        // on that branch. The activity finishes right after starting either one.
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("showKickoffChannelsDialog", false).apply();

        String username = CarmenApp.loadUsername();
        if (username.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), ProfileInputActivity.class);
            startActivityForResult(intent, 106, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.infromright, R.anim.outtoleft).toBundle());
        } else {
            Log.d(TAG, "Username check passed username = " + CarmenApp.loadUsername());
            Intent intent = new Intent(getApplicationContext(), StartScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, 99, ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.infromright, R.anim.outtoleft).toBundle());
            CarmenApp.incrementAppLaunchCount();
        }
        ChooseSchoolActivity.this.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment fr = getSupportFragmentManager().findFragmentByTag("choose_grade_tag");
        // schoolType is always saved, because the type picker and list also depend on it.
        outState.putInt("school_type", schoolType);
        // Saves the school only while the grade screen is present; onCreate reads these keys
        // back.
        if (fr != null) {
            outState.putParcelable("selected_school", selectedSchool);
            outState.putBoolean("grade_shown", true);
            outState.putBoolean("requesting_new_school", isRequestingToAddNewSchool);
        }
    }

    @Override
    public void onGradeSelected(int grade, int letter) {
        // The log line dereferences selectedSchool, so a school must already be chosen. Grade and
        // letter are stored on it before the branch, so the add and follow jobs and the later
        // success events all see them. Only the local-save branch navigates at once; the job
        // branches wait for onEventMainThread.
        Log.d(TAG, "Following School name: " + selectedSchool.getSchoolName() + "; id: " + selectedSchool.getSchoolId() + "; grade: " + grade + "; letter: " + letter);
        selectedSchool.setGrade(grade);
        selectedSchool.setLetter(letter);

        if (isRequestingToAddNewSchool) {
            AddSchoolRequestJob job = new AddSchoolRequestJob(selectedSchool);
            CarmenApp.getInstance().getJobManager().addJob(job);
        } else if (isChangingSchool) {
            if (userHasNoPreviousSchool) {
                // The final true is passed through to FollowSchoolJob unchanged.
                FollowSchoolJob job = new FollowSchoolJob(selectedSchool.getSchoolId(), grade,
                        letter, true);
                CarmenApp.getInstance().getJobManager().addJobInBackground(job);
            } else {
                if (CarmenApp.getFirebaseUser() != null) {
                    // Passing true forces Firebase to fetch a new ID token rather than reuse a
                    // cached one.
                    Task<GetTokenResult> task = CarmenApp.getFirebaseUser().getIdToken(true);
                    task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                        @Override
                        public void onSuccess(GetTokenResult result) {
                            // Runs later on the task callback; grade and letter are captured,
                            // while selectedSchool is read at that moment.
                            ChangeSchoolJob job = new ChangeSchoolJob(result.getToken(),
                                    selectedSchool.getSchoolId(), grade, letter);
                            CarmenApp.getInstance().getJobManager().addJob(job);
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On token failure the user only sees a toast and stays on the grade
                            // screen to retry.
                            Toast.makeText(getApplicationContext(), getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // With no signed-in Firebase user, the change job is queued with an empty
                    // token.
                    ChangeSchoolJob job = new ChangeSchoolJob("", selectedSchool.getSchoolId(),
                            grade, letter);
                    CarmenApp.getInstance().getJobManager().addJob(job);
                }

            }
        } else {
            CarmenApp.saveSchoolData(selectedSchool.getSchoolId(), grade, letter);
            launchUsernameActivity();
        }
    }

    @Override
    public void onBackTapped() {
        onBackPressed();
    }

    @SuppressLint("ApplySharedPref")
    public void onEventMainThread(ChooseSchoolActivityEvent event) {
        switch (event.eventType) {
            case FOLLOW_SCHOOL_SUCCESS: {
                // Only the grade id, class id and school type come from the event; the name, grade
                // and letter set earlier on selectedSchool are kept. commit writes synchronously,
                // so the stored school is on disk before this activity finishes.
                SchoolData schoolData = (SchoolData) event.data;
                selectedSchool.setGradeId(schoolData.getGradeId());
                selectedSchool.setClassId(schoolData.getClassId());
                selectedSchool.setSchoolType(schoolData.getSchoolType());
                SharedPreferences preferences = PreferenceManager.
                        getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ownSchool", new Gson().toJson(selectedSchool));
                editor.commit();
                launchUsernameActivity();
                break;
            }
            case ADD_SCHOOL_REQUEST_RESPONSE: {
                launchUsernameActivity();
                break;
            }
            case FOLLOW_SCHOOL_FAILED:
            case ADD_SCHOOL_REQUEST_ERROR: {
                // Both failures are forwarded to the grade fragment as FOLLOW_SCHOOL_FAILED, and
                // the request form is reset if it is present.
                EventBus.getDefault().post(new ChooseGradeFragmentEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                RequestSchoolFragment fragment = (RequestSchoolFragment) getSupportFragmentManager()
                        .findFragmentByTag("add_school_fragment_tag");
                if (fragment != null) {
                    fragment.onAddSchoolFail();
                }
                break;
            }
            case CHANGE_SCHOOL_REQUEST_RESPONSE: {
                SchoolData schoolData = (SchoolData) event.data;
                selectedSchool.setGradeId(schoolData.getGradeId());
                selectedSchool.setClassId(schoolData.getClassId());
                SharedPreferences preferences = PreferenceManager.
                        getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                // The previous "ownSchool" is read before being overwritten and kept as
                // "oldSchool". With no stored school, Gson parses "" to null, so "oldSchool" is
                // written as the JSON text null.
                SchoolData oldschool = new Gson().fromJson(preferences.getString("ownSchool", ""), SchoolData.class);
                editor.putString("ownSchool", new Gson().toJson(selectedSchool, SchoolData.class));
                editor.putString("oldSchool", new Gson().toJson(oldschool, SchoolData.class));
                // The schoolChange flag and the SCHOOL_CHANGE event both announce the change; the
                // flag is written synchronously before the next screen starts.
                editor.putBoolean("schoolChange", true);
                editor.commit();
                EventBus.getDefault().post(new ChannelFragmentEvent(LREventType.SCHOOL_CHANGE, null));
                launchUsernameActivity();
                break;
            }
            case CHANGE_SCHOOL_REQUEST_ERROR: {
                Toast.makeText(this, getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
                RequestSchoolFragment fragment = (RequestSchoolFragment) getSupportFragmentManager()
                        .findFragmentByTag("add_school_fragment_tag");
                if (fragment != null) {
                    fragment.onAddSchoolFail();
                }
                break;
            }
            case CHANGE_SCHOOL_MAX_REACHED: {
                // OK continues to the next screen; Help opens the rating dialog, whose buttons
                // also end in launchUsernameActivity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.max_reached);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchUsernameActivity();
                    }
                });
                builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRatingDialogView();
                    }
                });
                builder.create().show();
                break;
            }
            // A successful delete and a failed delete both just continue to the next screen.
            case DELETE_SCHOOL: {
                launchUsernameActivity();
                break;
            }
            case DELETE_SCHOOL_ERROR: {
                launchUsernameActivity();
                break;
            }
        }
    }

    @Override
    public void onSchoolTypeSelected(int schoolType) {
        // Stored for showChooseGradeFragment, startSchoolRequestActivity and saved state.
        this.schoolType = schoolType;
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.replace(R.id.choose_school_container,
                ChooseSchoolFragment.newInstance(schoolType));
        fragTrans.addToBackStack(null);
        fragTrans.commit();
    }

    @Override
    public void onEndSchoolSelection() {
        launchUsernameActivity();
    }

    @Override
    public void notGoingToSchool() {
        // Only a school change deletes the server-side school. That path continues only once a
        // DELETE_SCHOOL event arrives, while a token failure or a missing user shows a toast and
        // continues at once. Outside change mode it continues immediately.
        if (isChangingSchool) {
            if (CarmenApp.getFirebaseUser() != null) {
                Task<GetTokenResult> task = CarmenApp.getFirebaseUser().getIdToken(true);
                task.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult result) {
                        DeleteSchoolJob job = new DeleteSchoolJob(result.getToken());
                        CarmenApp.getInstance().getJobManager().addJob(job);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
                        launchUsernameActivity();
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.username_submit_error), Toast.LENGTH_LONG).show();
                launchUsernameActivity();
            }
        } else {
            launchUsernameActivity();
        }
    }

    @Override
    public void onAddSchoolDataInput(String schoolName, String city, String region,
                                     String description) {
        Log.d(TAG, "onAddSchoolDataInput -> schoolName: " + schoolName + "; city: " + city
                + "; region: " + region + "; extraInfo: " + description);
        // Built from form input with no school id set. The flag must be set before
        // showChooseGradeFragment so that the later grade choice queues an AddSchoolRequestJob.
        SchoolData schoolData = new SchoolData();
        schoolData.setSchoolName(schoolName);
        schoolData.setCity(city);
        schoolData.setState(region);
        schoolData.setDescription(description);
        isRequestingToAddNewSchool = true;
        showChooseGradeFragment(schoolData);
    }

    public void showRatingDialogView() {
        Log.d(TAG, "show Rating Dialog");
        final Dialog feedbackDialog = new Dialog(ChooseSchoolActivity.this);
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.rating_view);
        RatingBar ratingBar = feedbackDialog.findViewById(R.id.ratingBar);
        Button ratingDoneBtn = feedbackDialog.findViewById(R.id.ratingDoneBtn);
        // Must be stored in the field before the setRatingSendEnabled call below, which uses it.
        ratingSendButton = feedbackDialog.findViewById(R.id.ratingSendBtn);
        final EditText editTextFeedBack = feedbackDialog.findViewById(R.id.etFeedBack);

        ratingBar.getProgressDrawable().setColorFilter(Color.parseColor("#56C8DA"), PorterDuff.Mode.SRC_ATOP);
        editTextFeedBack.setFocusable(true);
        editTextFeedBack.setScroller(new Scroller(getApplicationContext()));
        editTextFeedBack.setVerticalScrollBarEnabled(true);
        editTextFeedBack.setMovementMethod(new ScrollingMovementMethod());
        // Send starts disabled until some feedback text exists.
        setRatingSendEnabled(false);

        editTextFeedBack.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Any character enables Send, so text that is only spaces, such as "  ", still
                // counts as non-empty.
                if (text.isEmpty()) {
                    setRatingSendEnabled(false);
                } else {
                    setRatingSendEnabled(true);
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Reads the bar itself, which gives the same value as the rating argument.
                ratingValue = ratingBar.getRating();
            }
        });

        ratingDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackDialog.dismiss();
                launchUsernameActivity();
            }
        });
        ratingSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = editTextFeedBack.getText().toString();
                // Math.round gives the nearest whole star, rounding halves up: 3.5 sends 4, and an
                // untouched bar sends 0.
                FeedbackEntity feedbackEntity = new FeedbackEntity(CarmenApp.loadPhoneNumber(), CarmenApp.getAppVersion(),
                        CarmenApp.getDeviceModel(),
                        Math.round(ratingValue), feedback, "School change request");
                requestFeedback(feedbackEntity);
                TalleVexTracker.getInstance().feedbackSubmitted(Math.round(ratingValue));
                TalleVexLocalytics.getInstance().feedbackSubmitted(String.valueOf(Math.round(ratingValue)));
                feedbackDialog.dismiss();
                launchUsernameActivity();
            }
        });
        feedbackDialog.show();
    }

    public void requestFeedback(FeedbackEntity feedbackEntity) {
        // Calls clearRequestQueue with the same "feedback" tag the new request carries, then
        // queues the new request.
        String url = CarmenApp.getLRRestRequestUrlForRequestTag("feedback");
        FeedbackRequest addScoreRequest = new FeedbackRequest("feedback", url, feedbackEntity);
        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("feedback");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(addScoreRequest);
    }

    /**
     * Background, text color and enabled state change together, so the look always matches whether
     * Send works.
     */
    public void setRatingSendEnabled(boolean enabled) {
        if (enabled) {
            ratingSendButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.button_positive_bg));
            ratingSendButton.setTextColor(getApplicationContext().getResources().getColor(R.color.tallevex_blue));
        } else {
            ratingSendButton.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.rating_button_send_disable));
            ratingSendButton.setTextColor(getApplicationContext().getResources().getColor(R.color.grey_e1));
        }
        ratingSendButton.setEnabled(enabled);
    }
}
