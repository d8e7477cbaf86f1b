/*
 * Drives the home screen: a live-moments list, a recent-history list, a horizontal strip of online
 * friends, the user's profile picture, a friend-request badge, a game-of-the-day banner, a
 * first-use task checklist and a one-time contacts permission panel. Four cursor loaders over the
 * local provider copy rows into model objects and hand them to three adapters, while a main-thread
 * handler restarts the contacts query every minute. Game-of-the-day state lives in two fields
 * shared by the loader callbacks, EventBus events and a countdown timer, and three helper methods
 * switch the banner between countdown, live and starting-soon views. The host must implement
 * MomentsFragmentInteraction, views are bound in onCreateView before onViewCreated wires them,
 * events arrive only between onStart and onStop, and each onResume queues a sync job and refreshes
 * the badge, play hint and checklist.
 */
package com.tallevex.carmen.ui;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.MomentsAdapterNew;
import com.tallevex.carmen.adapters.OnlineFriendsAdapter;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.jobs.GetMomentsListJob;
import com.tallevex.carmen.jobs.SetFueTasksDoneJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.LRDateUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the callback target for its own cursor loaders and for the online-friends adapter.
 * Several handlers cast getActivity() to StartScreenActivity without checking, so the fragment
 * expects to be hosted by that activity.
 */
public class MomentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnlineFriendsAdapter.OnOnlineFriendsAdapterInteraction {
    private static final String TAG = MomentsFragment.class.getSimpleName();

  
    @BindView(R.id.live_rv)
    RecyclerView liveRecyclerView;

    @BindView(R.id.live_section_title_tv)
    TextView liveSectionTitleTv;

    @BindView(R.id.live_section_title)
    LinearLayout liveSectionTitle;

    @BindView(R.id.history_section_title_tv)
    TextView historySectionTitleTv;

    @BindView(R.id.history_rv)
    RecyclerView mHistoryRecyclerView;

    @BindView(R.id.available_friends_rv)
    RecyclerView mOnlineFriendsRecyclerView;

    @BindView(R.id.profileImageView)
    ImageView userProfileImageView;

    @BindView(R.id.textViewUserName)
    TextView userUsername;

    @BindView(R.id.friend_request_tv)
    TextView friendRequestBadgeTv;

    @BindView(R.id.school_ranking_image)
    ImageView schoolRankingImage;

    @BindView(R.id.profile_card_view)
    CardView profileCardView;

    @BindView(R.id.goLiveIv)
    ImageButton goLiveIv;

    @BindView(R.id.play_hint_bg)
    ImageView playHintBg;

    @BindView(R.id.play_hint_tv)
    TextView playHintTv;

    @BindView(R.id.fue_layout)
    ConstraintLayout fueLayout;

    @BindView(R.id.fue_step1_layout)
    ConstraintLayout fueStep1Layout;

    @BindView(R.id.fue_step2_layout)
    ConstraintLayout fueStep2Layout;

    @BindView(R.id.fue_step3_layout)
    ConstraintLayout fueStep3Layout;

    @BindView(R.id.allow_contacts_layout)
    ConstraintLayout allowContactsLayout;

    @BindView(R.id.gd_banner)
    View gdBanner;

    @BindView(R.id.gd_margin_v)
    View gdMarginV;

    @BindView(R.id.gd_right_icon_iv)
    ImageView gdRightIcon;

    @BindView(R.id.gd_title_tv)
    TextView gdTitleTv;

    @BindView(R.id.gd_subtitle_tv)
    TextView gdSubtitleTv;

    @BindView(R.id.gd_hours_tv)
    TextView gdHoursTv;

    @BindView(R.id.gd_hrs_tv)
    TextView gdHrsTv;

    @BindView(R.id.gd_clock_separator_tv)
    TextView gdClockSeparatorTv;

    @BindView(R.id.gd_clock_seconds_separator_tv)
    TextView gdClockSecondsSeparatorTv;

    @BindView(R.id.gd_minutes_tv)
    TextView gdMinutesTv;

    @BindView(R.id.gd_mins_tv)
    TextView gdMinsTv;

    @BindView(R.id.gd_seconds_tv)
    TextView gdSecondsTv;

    @BindView(R.id.gd_secs_tv)
    TextView gdSecsTv;

    @BindView(R.id.gd_live_tv)
    TextView gdLiveTv;

    @BindView(R.id.gd_join_iv)
    ImageView gdJoinIv;

    @BindView(R.id.gd_join_tv)
    TextView gdJoinTv;

    @BindView(R.id.gd_starting_soon_tv)
    TextView gdStartingSoonTv;

    /**
     * Created by the first call to startGameOfDayCountdownTimer with a non-empty time and never
     * cleared in this class, so later calls reuse it instead of starting a new countdown.
     */
    private CountDownTimer gdCountdownTimer;

    private Unbinder unbinder;

    /**
     * Kept only so onDestroyView can remove the pending refresh runnable; that removal is what
     * ends the minute loop when the view goes away.
     */
    private Handler availabilityHandler;

    // Moments list
    private MomentsAdapterNew historyMomentsAdapter = null;
    /**
     * All three adapters are replaced on every onViewCreated, so loader results delivered after a
     * view is recreated go to the new instances.
     */
    private MomentsAdapterNew liveMomentsAdapter = null;
    private OnlineFriendsAdapter onlineFriendsAdapter = null;

    /**
     * The game-of-the-day moment currently shown as live, or null when none is. setGameOfDayLive
     * sets it, setGameOfDayEnd clears it, and the banner's join listener reads it at the moment of
     * the tap.
     */
    private MomentData gameOfTheDayMomentData = null;
    /**
     * Start time from the last GAME_OF_DAY_TIME event. While it is empty the countdown helper does
     * nothing, so an ended game leaves the banner hidden.
     */
    private String gameOfTheDayDateString = "";

    // Fragment communication
    private MomentsFragmentInteraction mListener;

    public MomentsFragment() {
        // Required empty public constructor
    }

    /**
     * Static factory that takes no arguments, so the fragment carries no argument bundle.
     */
    public static MomentsFragment create() {
        return new MomentsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time: any host that doesn't implement MomentsFragmentInteraction
        // throws. This guarantees mListener is non-null for the school and profile tap listeners.
        if (context instanceof MomentsFragmentInteraction) {
            mListener = (MomentsFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MomentsFragmentInteraction");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(
                R.layout.fragment_main,
                container,
                false);
        // Binding must happen here because onViewCreated reads the bound fields directly; the
        // returned Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

//        Check if permissions for Contacts has been asked and if not show the panel
        boolean askContacts = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("contacts_permission_hint", true);

        if (askContacts) {
//            Check if we already have contacts permission
         String[] perms = {Manifest.permission.READ_CONTACTS};

            // The panel shows only while READ_CONTACTS isn't granted. If it is already granted the
            // panel is hidden, and the hint flag is still consumed.
            if (getContext() != null && !EasyPermissions.hasPermissions(getContext(), perms)) {
                TextView allowButton = allowContactsLayout.findViewById(R.id.ok_btn);
                CheckBox acceptPrivacyTerms = allowContactsLayout.findViewById(R.id.c_check);
                TextView closeContacts = allowContactsLayout.findViewById(R.id.close_allow_contact);
                // Android's setOnClickListener makes the view clickable even for a null listener,
                // so taps on the panel background are absorbed instead of reaching views behind
                // it.
                allowContactsLayout.setOnClickListener(null);

                closeContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        allowContactsLayout.setVisibility(View.GONE);
                    }
                });

                allowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The privacy checkbox gates the request. Unchecked, a toast appears and
                        // the panel stays up. Checked, the system dialog is requested with code
                        // 102 and the panel is hidden whatever the user answers.
                        if (acceptPrivacyTerms.isChecked()){
                            if (isAdded() && getActivity() != null) {
                                // The permission result is delivered to the activity passed here,
                                // not to this fragment.
                                EasyPermissions.requestPermissions(getActivity(), getString(R.string.access_to_contacts_desc), 102, Manifest.permission.READ_CONTACTS);
                            }
                            allowContactsLayout.setVisibility(View.GONE);
                        }else{
                            Toast.makeText(CarmenApp.getContext(), R.string.terms_accept_text, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                allowContactsLayout.setVisibility(View.VISIBLE);
            }else{
                allowContactsLayout.setVisibility(View.GONE);
            }

            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // second onViewCreated in the same process already reads false and skips the panel.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean("contacts_permission_hint", false).apply();
        }

        // Moments adapters
        historyMomentsAdapter = new MomentsAdapterNew();
        liveMomentsAdapter = new MomentsAdapterNew();
        onlineFriendsAdapter = new OnlineFriendsAdapter(getActivity(), this);

        // Loader ids: 1 feeds history, 19 the live list, 11 the online-friends strip, and 12 the
        // moment data the friends adapter uses. initLoader reuses an existing loader with the same
        // id, so a recreated view receives that loader's last result instead of starting a new
        // query.
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(19, null, this);
        getLoaderManager().initLoader(11, null, this);
        getLoaderManager().initLoader(12, null, this);

        // The Handler is tied to the main thread because it is created in onViewCreated. The loop
        // re-posts itself every 60 s and stops once the fragment has no activity or its view is
        // destroyed.
        final Handler handler = new Handler();
        availabilityHandler = handler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // Get availability every minute
                    getActivity().getSupportLoaderManager().restartLoader(11, null, MomentsFragment.this);
                    handler.postDelayed(this, 60 * 1000);
                }
            }
        }, 60 * 1000);

        // Load user info and picture from local storage
        File localProfilePic = new File(getContext().getFilesDir(), "LR_Profile.jpg");

        // The local copy is used only when the file exists and the app flag says a picture was
        // added; otherwise the picture is loaded from the URL built from the saved username.
        if (localProfilePic.exists() && CarmenApp.isProfilePicAdded()) {
            Log.d(TAG, "file -> exists");
            // With disk caching off and a signature taken from the current time, every load
            // decodes the local file again. A new picture saved under the same file name therefore
            // shows at once.
            GlideApp.with(this).load(localProfilePic)
                    .placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                    .apply(RequestOptions.circleCropTransform())
                    .into(userProfileImageView);

            CarmenApp.saveProfilePicAddedFlag();
        } else {
            Log.d(TAG, "file -> NOT exists");
            // The remote picture's signature is the stored 'numberAppOpen' count, or 0 if it is
            // absent. Glide reuses its cached copy until that count changes.
            String uniqueId = Integer.toString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("numberAppOpen", 0));

            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(CarmenApp.loadUsername()))
                    .placeholder(R.drawable.icon_profile_default)
                    .error(R.drawable.icon_profile_default)
                    .signature(new ObjectKey(uniqueId))
                    .apply(RequestOptions.circleCropTransform())
                    .into(userProfileImageView);

        }

        // Declares that adapter changes don't change the RecyclerView's own size, so updates need
        // no full relayout.
        mHistoryRecyclerView.setHasFixedSize(true);

        mHistoryRecyclerView.setAdapter(historyMomentsAdapter);
        mHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is turned off on all three lists, so they don't take part in nested
        // scrolling with their parent views.
        mHistoryRecyclerView.setNestedScrollingEnabled(false);

        liveRecyclerView.setAdapter(liveMomentsAdapter);
        liveRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        liveRecyclerView.setNestedScrollingEnabled(false);

        mOnlineFriendsRecyclerView.setAdapter(onlineFriendsAdapter);
        mOnlineFriendsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        mOnlineFriendsRecyclerView.setNestedScrollingEnabled(false);

        // Setup school ranking and profile tap listeners
        schoolRankingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is non-null here because onAttach throws for hosts that don't
                // implement the interface.
                mListener.onShowSchoolsTapped();
            }
        });

        profileCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowProfileTapped();
            }
        });

        goLiveIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "go live tapped");
                // Starts a NORMAL moment with an empty username through the host activity. The
                // cast assumes a StartScreenActivity host. The preference write turns the
                // tap-to-play hint off for good, because onResume reads the same key.
                if (isAdded() && getActivity() != null) {
                    // Don't show the play hint again
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                            .putBoolean("tap_to_play_hint", false).apply();
                    ((StartScreenActivity) getActivity()).goLive(MomentActivity.TypeOfMoment.NORMAL, "");
                }
            }
        });
    }

    /**
     * Shows the hint's background and text together. hideDisplayHint is its exact inverse, and
     * onResume picks one of the two from the 'tap_to_play_hint' flag.
     */
    private void displayPlayHint() {
          playHintBg.setVisibility(View.VISIBLE);
          playHintTv.setVisibility(View.VISIBLE);
    }

    private void hideDisplayHint() {
        playHintBg.setVisibility(View.GONE);
        playHintTv.setVisibility(View.GONE);
    }

    /**
     * True while any of the three first-use tasks is unfinished. All task flags default to false,
     * so a new install shows the checklist.
     */
    private boolean shouldDisplayFUE() {
        return !isTaskAddFriendsCompleted() || !isTaskPlayGameCompleted() || !isTaskGiveAndTakeHeartsCompleted();
    }

    private boolean isTaskAddFriendsCompleted() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fue_task_add_friends", false);
    }

    private boolean isTaskPlayGameCompleted() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fue_task_play_game", false);
    }

    /**
     * The third task counts only when both the take-hearts and give-hearts flags are true; either
     * one alone leaves step 3 unmarked.
     */
    private boolean isTaskGiveAndTakeHeartsCompleted() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fue_task_take_hearts", false) &&
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fue_task_give_hearts", false);
    }

    /**
     * Checked before completion is reported. While this flag stays false, every onResume that
     * finds all tasks done queues another report.
     */
    private boolean areFueHeartsAdded() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fue_task_hearts_added", false);
    }

    /**
     * Reports completed tasks with a fresh ID token when it can: getIdToken(true) forces a
     * refresh. If the token fails or no user is signed in, the job is still queued, just without a
     * token.
     */
    private void sendFueTasksCompletedToServer() {
        Log.d(TAG, "sendFueTasksCompletedToServer()");

        FirebaseUser firebaseUser = CarmenApp.getFirebaseUser();

        if (firebaseUser != null) {
            Task<GetTokenResult> firebaseToken = firebaseUser.getIdToken(true);
            firebaseToken.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                @Override
                public void onSuccess(GetTokenResult getTokenResult) {
                    Log.d(TAG, "sendFueTasksCompletedToServer() -> firebase token OK");
                    // The listeners run asynchronously after this method returns, possibly after
                    // the fragment has paused. They touch only app-level objects, not views.
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new SetFueTasksDoneJob(getTokenResult.getToken()));
                }
            });

            firebaseToken.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "sendFueTasksCompletedToServer() -> firebase token ERROR");
                    // Try at least to send the request
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new SetFueTasksDoneJob());
                }
            });
        } else {
            Log.d(TAG, "sendFueTasksCompletedToServer() -> firebase user is NULL");
            // Try at least to send the request
            CarmenApp.getInstance().getJobManager().addJobInBackground(new SetFueTasksDoneJob());
        }

    }

    /**
     * Runs on each onResume. It fills in the step numbers and titles, ticks finished steps and
     * shows the panel; once no task is left, it hides the panel and reports completion instead.
     */
    private void displayFUE() {
        if (shouldDisplayFUE()) {
            TextView fue1StepNumber = fueStep1Layout.findViewById(R.id.task_number);
            TextView fue2StepNumber = fueStep2Layout.findViewById(R.id.task_number);
            TextView fue3StepNumber = fueStep3Layout.findViewById(R.id.task_number);

            fue1StepNumber.setText("1");
            fue2StepNumber.setText("2");
            fue3StepNumber.setText("3");

            TextView fue1StepTitle = fueStep1Layout.findViewById(R.id.title_tv);
            TextView fue2StepTitle = fueStep2Layout.findViewById(R.id.title_tv);
            TextView fue3StepTitle = fueStep3Layout.findViewById(R.id.title_tv);

            fue1StepTitle.setText(getString(R.string.fue_step_1));
            fue2StepTitle.setText(getString(R.string.fue_step_2));
            fue3StepTitle.setText(getString(R.string.fue_step_3));

            // Mark completed steps
            if (isTaskAddFriendsCompleted()) {
                // Steps are only ever marked done, never unmarked, so a done label stays visible
                // until the view is recreated.
                setTaskCompleted(1);
            }

            if (isTaskPlayGameCompleted()) {
                setTaskCompleted(2);
            }

            if (isTaskGiveAndTakeHeartsCompleted()) {
                setTaskCompleted(3);
            }

            fueLayout.setVisibility(View.VISIBLE);
        } else {
            // Remove FUE layout
            fueLayout.setVisibility(View.GONE);

            // All FUE tasks are done: inform the server unless the FUE hearts are already marked as added
            if (!areFueHeartsAdded()) {
                sendFueTasksCompletedToServer();
            }
        }
    }

    /**
     * Maps task numbers 1 to 3 onto their step layouts; any other number is ignored.
     */
    private void setTaskCompleted(int taskNr) {
        switch (taskNr) {
            case 1:
                fueStep1Layout.findViewById(R.id.task_done_tv).setVisibility(View.VISIBLE);
                break;
            case 2:
                fueStep2Layout.findViewById(R.id.task_done_tv).setVisibility(View.VISIBLE);
                break;
            case 3:
                fueStep3Layout.findViewById(R.id.task_done_tv).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.i(TAG, "onCreateLoader " + loaderId);
        switch (loaderId) {
            case 1:
            // Returns the last 10 moments with status 1
            return new CursorLoader(
                    getActivity(),                      // Parent activity context
                    LRProvider.LRMomentContract.CONTENT_URI,  // Table to query
                    null,                               // Projection to return
                    "status = ?",                       // Selection clause
                    new String[]{String.valueOf(1)},
                    "time desc LIMIT 10"); // Sort order

            case 19:
            // Returns the moments with status 0
            return new CursorLoader(
                    getActivity(),                      // Parent activity context
                    LRProvider.LRMomentContract.CONTENT_URI,  // Table to query
                    null,                               // Projection to return
                    "status = ?",                       // Selection clause
                    new String[]{String.valueOf(0)},
                    "time desc"); // Sort order

            case 11:
                // Selects contacts whose stored status is not the OFFLINE ordinal, and leaves out
                // the user's own username. Reordering ContactAvailability would change which rows
                // match. Rows sort by currentSessionId, then onLineStatus, then lastOnline, all
                // descending.
                return new CursorLoader(
                        getActivity(),                      // Parent activity context
                        LRProvider.LRContact.CONTENT_URI,  // Table to query
                        null,                               // Projection to return
                        "status !=? AND username != ? ",    // selection clause
                        new String[]{String.valueOf(ContactAvailability.OFFLINE.ordinal()), CarmenApp.loadUsername()},
                        "currentSessionId DESC, onLineStatus DESC,lastOnline DESC"); // Sort order

            case 12:
                // Selects the same status-0 moments as loader 19, but unsorted. Its cursor feeds
                // the friends adapter instead of the live list.
                return new CursorLoader(
                        getActivity(),                      // Parent activity context
                        LRProvider.LRMomentContract.CONTENT_URI,  // Table to query
                        null,                               // Projection to return
                        "status = ?",                       // Selection clause
                        new String[]{String.valueOf(0)},
                        null); // Default sort order


            default:
                Log.e(TAG, "onCreateLoader() faied. Invalid channel id.");
                return null;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each case copies the cursor rows into model objects, so no adapter keeps a reference to
        // the cursor. Cases 1 and 19 run only while the fragment is added; cases 11 and 12 always
        // run.
        int loaderId = loader.getId();
        Log.i(TAG, "onLoadFinished " + loaderId);

        switch (loader.getId()) {
            case 1:
                if (isAdded()) {
                    ArrayList<MomentData> momentsList = new ArrayList<>();
                    // The adapter and the title count are both updated from the possibly empty
                    // list.
                    if (data != null && data.moveToFirst()) {
                        do {
                            MomentData momentData = MomentData.fromCursor(data);

                            // Check and mark game of the day moment
                            if (isMomentGameOfTheDay(momentData)) {
                                // A finished game-of-the-day moment is left out of the history and,
                                // unless a different one is live, puts the banner back into
                                // countdown. Because LIMIT 10 applies
                                // before this filter, 10 rows with one such moment give a history
                                // and title count of 9.
                                if (gameOfTheDayMomentData == null || TextUtils.equals(gameOfTheDayMomentData.getSessionId(), momentData.getSessionId())) {
                                    setGameOfDayEnd();
                                }
                            } else {
                                momentsList.add(momentData);
                            }
                        } while (data.moveToNext());
                    }

                    historyMomentsAdapter.updateData(momentsList);

                    historySectionTitleTv.setText(String.format(getString(R.string.moment_history_title), momentsList.size()));
                }
                break;

            case 19:
                // Unlike history, a game-of-the-day moment stays in the live list and also drives
                // the banner. With several such rows, the last one in time-descending order (the
                // oldest) ends up in gameOfTheDayMomentData.
                if (isAdded()) {
                    ArrayList<MomentData> liveMomentsList = new ArrayList<>();
                    if (data != null && data.moveToFirst()) {
                        do {
                            MomentData liveMomentData = MomentData.fromCursor(data);

                            // Check and mark game of the day moment
                            if (isMomentGameOfTheDay(liveMomentData)) {
                                setGameOfDayLive(liveMomentData);
                            }

                            liveMomentsList.add(liveMomentData);
                        } while (data.moveToNext());
                    }

                    liveMomentsAdapter.updateData(liveMomentsList);

                    liveSectionTitleTv.setText(String.format(getString(R.string.live_section_title), liveMomentsList.size()));
                }
                break;

            case 11:
                // This case has no isAdded guard. The preference is written through the
                // application context, so it doesn't depend on the fragment being attached.
                ArrayList<Object> preferredFriendsList = new ArrayList<>();
                if (data != null && data.moveToFirst()) {
                    if (data.moveToFirst()) {
                        do {
                            ContactData onlineFriends = ContactData.fromCursor(data);
                            preferredFriendsList.add(onlineFriends);
                        } while (data.moveToNext());
                    }

                    // User has at least one contact
                    if (data.getCount() > 0) {
                        // Mark FUE add friends task completed
                        PreferenceManager.getDefaultSharedPreferences(CarmenApp.getContext()).edit()
                                .putBoolean("fue_task_add_friends", true).apply();

                        // Only the visible tick needs the fragment to be attached; the flag is
                        // saved either way.
                        if (isAdded()) {
                            setTaskCompleted(1);
                        }
                    }
                }

                // Adding last item for "Add Friends"
                preferredFriendsList.add("hint");
                // The 'hint' string is always appended last, so the adapter list is never empty.
                // It holds ContactData items followed by one String, and an empty or null cursor
                // yields just the hint.
                onlineFriendsAdapter.updateOnlineFriends(preferredFriendsList);

                break;

            case 12:
                // An empty or null cursor leaves the adapter's previous moment data untouched.
                // Loaders 1 and 19, by contrast, push an empty list.
                if (data != null && data.moveToFirst()) {
                    ArrayList<MomentData> momentsIdsList = new ArrayList<>();
                    do {
                        momentsIdsList.add(MomentData.fromCursor(data));
                    } while (data.moveToNext());

                    onlineFriendsAdapter.updateMomentData(momentsIdsList);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
        Log.i(TAG, "onLoaderReset " + loaderId);

        switch (loaderId) {
            case 1:
                historyMomentsAdapter.updateData(new ArrayList<MomentData>());
                break;

            case 19:
                liveMomentsAdapter.updateData(new ArrayList<MomentData>());
                break;

            case 11:
                onlineFriendsAdapter.updateOnlineFriends(new ArrayList<Object>());
                break;

            default:
                break;
        }
    }

    /**
     * Public so the host can update the badge. The null check covers calls while the view is
     * unbound, because ButterKnife's unbind sets the bound fields to null. A count of zero or less
     * hides the badge.
     */
    public void updateFriendRequestBadge(int friendRequestsCount) {
        if (friendRequestBadgeTv != null) {
            if (friendRequestsCount > 0) {
                friendRequestBadgeTv.setText(String.valueOf(friendRequestsCount));
                friendRequestBadgeTv.setVisibility(View.VISIBLE);
            } else {
                friendRequestBadgeTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only while the fragment is started. By greenrobot EventBus naming,
        // onEventMainThread handlers run on the main thread, so they can touch views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Each resume queues a moment sync, reads the received-request count from the provider for
        // the badge, and re-evaluates the play hint and the first-use panel.
        super.onResume();
        // Synch with server
        loadMoments();
        updateFriendRequestBadge(LRProviderFriendRequestUtils.getReceivedFriendRequestsCount(getContext()));

        boolean showPlayHint = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("tap_to_play_hint", true);

        if (showPlayHint) {
            displayPlayHint();
        } else {
            hideDisplayHint();
        }

        displayFUE();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Pending callbacks are removed here, before unbinding, so the minute loop ends with the
        // view instead of running as long as the activity exists.
        if (availabilityHandler != null) {
            availabilityHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }


    /**
     * Each event type checks its own payload type; a missing or wrong payload is ignored.
     */
    public void onEventMainThread(MomentsFragmentEvent event) {
        if (event == null) {
            return;
        }

        switch (event.eventType) {
            case JOIN_MOMENT_EVENT:
                if (event.data != null && event.data instanceof MomentInvitationInfo) {
                    if (isAdded() && getActivity() != null) {
                        ((StartScreenActivity) getActivity()).joinMomentFromHistory((MomentInvitationInfo) event.data);
                    }
                }
                break;

            case GAME_OF_DAY_TIME:
                if (event.data != null && event.data instanceof String) {
                    gameOfTheDayDateString = (String) event.data;
                    // Only the first non-empty time creates the timer. Later times update the
                    // stored string, but a countdown already running keeps its original end.
                    startGameOfDayCountdownTimer(gameOfTheDayDateString);
                }
                break;

            case GAME_OF_DAY_LIVE:
                Log.d(TAG, "Event -> GAME_OF_DAY_LIVE");
                if (event.data != null && event.data instanceof MomentData) {
                    setGameOfDayLive((MomentData) event.data);
                }
                break;

            case GAME_OF_DAY_END:
                Log.d(TAG, "Event -> GAME_OF_DAY_END");
                setGameOfDayEnd();
                break;

            default:
                break;
        }
    }

    /**
     * A moment counts as game of the day if the provider flags any of its shared channels; an
     * empty share list gives false. The loader callbacks call this for every row, so it makes one
     * provider lookup per channel per row.
     */
    private boolean isMomentGameOfTheDay(MomentData moment) {
        for (ShareData channel : moment.getShareDataArrayList()) {
            if (LRProviderChannelUtils.isChannelGameOfTheDay(getContext(), channel.getObjectId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the live moment and hides the banner. If a start time is known, the countdown helper
     * shows the banner again in countdown form at once; otherwise it stays hidden.
     */
    private void setGameOfDayEnd() {
        gameOfTheDayMomentData = null;
        gdBanner.setVisibility(View.GONE);
        startGameOfDayCountdownTimer(gameOfTheDayDateString);
    }

    /**
     * Replaces any earlier live moment. The banner's click listener reads this field only when
     * tapped.
     */
    private void setGameOfDayLive(MomentData momentData) {
        gameOfTheDayMomentData = momentData;
        gdShowLiveGroup();
    }


    public void onEventMainThread(ChannelFragmentEvent event) {
        if (event == null) {
            return;
        }

        switch (event.eventType) {
            case CHANNEL_DATA_UPDATE_EVENT:
                // Redraws the history rows from the data the adapter already holds; no new query
                // runs.
                historyMomentsAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }


    /**
     * Every call with a non-empty time switches the banner to countdown, but the CountDownTimer is
     * built only once. timeLeft is the parsed time minus now. If it is zero or less,
     * CountDownTimer.start() calls onFinish at once and the banner goes straight to starting soon.
     */
    private void startGameOfDayCountdownTimer(String timestampStr) {
        if (!timestampStr.isEmpty()) {
            long now = System.currentTimeMillis();
            long timeLeft = LRDateUtils.getMillisFromDateString(timestampStr) - now;
            gdShowCountdownGroup();

            if (gdCountdownTimer == null) {
                Log.d(TAG, "start game of the day timer");
                // The 500 ms interval keeps the seconds display within about half a second of the
                // true value.
                gdCountdownTimer = new CountDownTimer(timeLeft, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Example: 3,725,400 ms left gives 1 hour with 125,400 ms remaining, then
                        // 2 minutes with 5,400 ms remaining, then 5 seconds, shown as 01, 02 and
                        // 05. Hours aren't capped, so 100 or more shows three digits.
                        long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                        long rest = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(rest);
                        rest = rest - TimeUnit.MINUTES.toMillis(minutes);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(rest);

                        // The text views are written only while the fragment is added.
                        if (isAdded()) {
                            NumberFormat formatter = new DecimalFormat("00");
                            gdHoursTv.setText(formatter.format(hours));
                            gdMinutesTv.setText(formatter.format(minutes));
                            gdSecondsTv.setText(formatter.format(seconds));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached when the countdown runs out. The helper checks attachment
                        // itself, because this can fire after the fragment is detached.
                        gdShowGameWillStartSoonGroup();
                    }
                };

                gdCountdownTimer.start();
            }
        }
    }

    @Override
    public void onGoLiveWithFriendTapped(String username) {
        // The only handler here that checks the host type before casting; with any other host the
        // tap does nothing. It starts a DIRECT_INVITE moment aimed at the tapped username.
        if (getActivity() instanceof StartScreenActivity) {
            ((StartScreenActivity) getActivity()).goLive(MomentActivity.TypeOfMoment.DIRECT_INVITE, username);
        }
    }

    @Override
    public void onJoinPublicMoment(String momentId) {
        if (isAdded() && getActivity() != null) {
            ContactData contactData = new ContactData();
            // Looks the moment up in the local provider by session id. If the stored moment has no
            // session id, nothing happens. Otherwise its host becomes the invitation's contact,
            // and the invitation is built from the stored moment's fields.
            MomentData momentData = LRProviderMomentUtils.getMomentBySessionId(getContext(), momentId);

            // The public moment is available
            if (momentData.getSessionId() != null) {
                contactData.setUsername(momentData.getHostUsername());

                MomentSessionInfo momentSessionInfo = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), momentData.getSessionId(), "");

                MomentInvitationInfo invitation = new MomentInvitationInfo(momentSessionInfo,
                        contactData, momentData.getMomentTag(), momentData.getTimeStamp(),
                        momentData.getMomentPicUrl(), momentData.getChannelIdList(),
                        momentData.getChannelName(),
                        0, false);

                ((StartScreenActivity) getActivity()).joinMomentFromHistory(invitation);
            }
        }
    }

    @Override
    public void onRequestToJoin(String sessionId) {
        // Post a request to the state manager
        StateManagerEvent requestToJoinEvent = new StateManagerEvent(LREventType.REQUEST_TO_JOIN, sessionId);

        // Posts a REQUEST_TO_JOIN event carrying the session id; this fragment neither waits for
        // nor handles the outcome.
        EventBus.getDefault().post(requestToJoinEvent);
    }

    @Override
    public void addFriendsTapped() {
        // Opens the add-user screen through the host activity; does nothing while detached.
        if (isAdded() && getActivity() != null) {
            ((StartScreenActivity) getActivity()).startAddUserFragmentActivity(true, false);
        }
    }

    private void loadMoments() {
        // Queues a background job with the stored last-sync timestamp. This method never touches
        // the adapters; they change only when the loaders deliver new cursors.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetMomentsListJob(0L, CarmenApp.getMomentsLastSyncTimeStamp(), null, true));
    }

    // Show timer group
    private void gdShowCountdownGroup() {
        // Each of the three banner states sets the visibility of every banner child, so switching
        // between them in any order leaves nothing from the previous state. In countdown the icon
        // is tinted white and the click listener is cleared, so a tap does nothing.
        gdLiveTv.setVisibility(View.GONE);
        gdJoinIv.setVisibility(View.GONE);
        gdJoinTv.setVisibility(View.GONE);
        gdMarginV.setVisibility(View.GONE);
        gdStartingSoonTv.setVisibility(View.GONE);

        gdTitleTv.setVisibility(View.VISIBLE);
        gdSubtitleTv.setVisibility(View.VISIBLE);
        gdHoursTv.setVisibility(View.VISIBLE);
        gdHrsTv.setVisibility(View.VISIBLE);
        gdClockSeparatorTv.setVisibility(View.VISIBLE);
        gdMinutesTv.setVisibility(View.VISIBLE);
        gdMinsTv.setVisibility(View.VISIBLE);
        gdSecondsTv.setVisibility(View.VISIBLE);
        gdSecsTv.setVisibility(View.VISIBLE);
        gdClockSecondsSeparatorTv.setVisibility(View.VISIBLE);
        if(isAdded() && getContext() != null) {
            gdRightIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
        }

        gdBanner.setVisibility(View.VISIBLE);
        gdBanner.setOnClickListener(null);
    }

    // Show live group
    private void gdShowLiveGroup() {
        // Live state: the icon is tinted soft pink, and a tap joins whatever
        // gameOfTheDayMomentData holds at that moment. Nothing happens if that field has since
        // been cleared.
        gdTitleTv.setVisibility(View.GONE);
        gdSubtitleTv.setVisibility(View.GONE);
        gdHoursTv.setVisibility(View.GONE);
        gdHrsTv.setVisibility(View.GONE);
        gdClockSeparatorTv.setVisibility(View.GONE);
        gdClockSecondsSeparatorTv.setVisibility(View.GONE);
        gdMinutesTv.setVisibility(View.GONE);
        gdMinsTv.setVisibility(View.GONE);
        gdSecondsTv.setVisibility(View.GONE);
        gdSecsTv.setVisibility(View.GONE);
        gdStartingSoonTv.setVisibility(View.GONE);

        gdLiveTv.setVisibility(View.VISIBLE);
        if(isAdded() && getContext() != null) {
            gdRightIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.softPink));
        }
        gdJoinIv.setVisibility(View.VISIBLE);
        gdJoinTv.setVisibility(View.VISIBLE);
        gdMarginV.setVisibility(View.VISIBLE);

        gdBanner.setVisibility(View.VISIBLE);
        gdBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameOfTheDayMomentData != null && gameOfTheDayMomentData.getSessionId() != null) {
                    onJoinPublicMoment(gameOfTheDayMomentData.getSessionId());
                }
            }
        });
    }

    // Show game will start group
    private void gdShowGameWillStartSoonGroup() {
        // Unlike the other two states, this one does nothing while the fragment is detached, since
        // the countdown's onFinish can call it after detach.
        if (isAdded() && getContext() != null) {
            gdTitleTv.setVisibility(View.GONE);
            gdSubtitleTv.setVisibility(View.GONE);
            gdHoursTv.setVisibility(View.GONE);
            gdHrsTv.setVisibility(View.GONE);
            gdClockSeparatorTv.setVisibility(View.GONE);
            gdClockSecondsSeparatorTv.setVisibility(View.GONE);
            gdMinutesTv.setVisibility(View.GONE);
            gdMinsTv.setVisibility(View.GONE);
            gdSecondsTv.setVisibility(View.GONE);
            gdSecsTv.setVisibility(View.GONE);
            gdLiveTv.setVisibility(View.GONE);
            gdJoinIv.setVisibility(View.GONE);
            gdJoinTv.setVisibility(View.GONE);
            gdMarginV.setVisibility(View.GONE);

            gdStartingSoonTv.setVisibility(View.VISIBLE);
            gdRightIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));

            gdBanner.setVisibility(View.VISIBLE);
            gdBanner.setOnClickListener(null);
        }
    }

    /**
     * Callbacks the host activity must provide. onAttach enforces this, and the school-ranking and
     * profile taps forward to them.
     */
    public interface MomentsFragmentInteraction {
        void onShowSchoolsTapped();
        void onShowProfileTapped();
    }
}
