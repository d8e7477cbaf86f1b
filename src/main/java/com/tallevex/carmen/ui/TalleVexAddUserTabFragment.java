/*
 * Lets the user look up another account by exact username and send it a friend request. searchUser
 * first rejects an empty entry or the user's own name. It then checks local contacts and stored
 * friend requests, and only when neither knows the name does it queue a background search job. The
 * job's answer, and the outcome of a request queued from the add button, arrive as events on the
 * main thread; onEventMainThread turns them into the result row, its requested or add state, or a
 * toast. Events are delivered only between onStart and onStop.
 */
package com.tallevex.carmen.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.request.RequestOptions;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.events.TalleVexAddUserTabFragmentEvent;
import com.tallevex.carmen.jobs.LRUserAddRequestJob;
import com.tallevex.carmen.jobs.LRUsernameSearchJob;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedEditText;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab for finding another user by exact username and sending a friend request. Search results and
 * request outcomes come back as TalleVexAddUserTabFragmentEvent on the main thread.
 */
public class TalleVexAddUserTabFragment extends Fragment {
    private final static String TAG = TalleVexAddUserTabFragment.class.getSimpleName();

    /**
     * These views are injected by ButterKnife.bind in onCreateView and are null before it runs.
     */
    @BindView(R.id.clear_search_text_button)
    ImageView clearSearchTextButton;
    @BindView(R.id.username_find_button)
    TextView usernameFindButton;
    @BindView(R.id.username_search_input)
    EditText usernameSearchInput;
    @BindView(R.id.username_result_view_layout)
    RelativeLayout usernameResultViewLayout;
    @BindView(R.id.titleLayout)
    ConstraintLayout topLayout;
    /**
     * Shows the found username, and onAddLRUserRequestBtnClick reads this text back as the request
     * target.
     */
    @BindView(R.id.username)
    TextView usernameView;
    @BindView(R.id.user_msisdn)
    TextView userSubnameView;
    @BindView(R.id.avatar)
    ImageView avatarView;
    @BindView(R.id.add_request_button)
    TextView addRequestButton;
    /**
     * Shown in place of addRequestButton when a request is pending or the user is already a
     * contact. Every place that sets one of the two also sets the other to the opposite state.
     */
    @BindView(R.id.requested_image_view)
    TextView requestedImageView;

    public TalleVexAddUserTabFragment() {
        Log.d(TAG, "TalleVexAddUserTabFragment");
    }

    /**
     * Takes no arguments, so the fragment needs no Bundle.
     */
    public static TalleVexAddUserTabFragment create() {
        return new TalleVexAddUserTabFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_add_lr_user_tab, container, false);
        // Binding has to happen before the text watcher below, which uses usernameSearchInput and
        // clearSearchTextButton.
        ButterKnife.bind(this, rootView);

        usernameSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isAdded() && getContext() != null) {
                    if (s.length() > 0) {
                        clearSearchTextButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_close));
                    } else {
                        clearSearchTextButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_search));
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts with no result row and an empty, focused input.
        usernameResultViewLayout.setVisibility(View.GONE);
        usernameSearchInput.setFocusableInTouchMode(true);
        usernameSearchInput.setText("");
        usernameSearchInput.requestFocus();

        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                //Hide the soft keyboard if the user touches other views than EditText
                if (ev.getAction() == MotionEvent.ACTION_DOWN && !(view instanceof TypefacedEditText)) {
                    view.clearFocus();
                    hideSoftKeyboard(getActivity());
                }

                // Returning false leaves the touch unconsumed, so hiding the keyboard does not
                // swallow the tap for other handlers.
                return false;
            }
        });

        usernameSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same path as the find button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUser();
                    return true;
                }

                return false;
            }
        });
    }

    @OnClick(R.id.username_find_button)
    public void onFindUserButtonClicked() {
        Log.d(TAG, "Search username button clicked");

        searchUser();
    }


    /**
     * Loads the avatar for the given username, cropped to a circle; it is skipped once the
     * fragment is detached, so Glide is never started with a missing activity.
     */
    public void setProfilePicture(String username) {
        if (isAdded() && getActivity() != null) {
            GlideApp.with(getActivity())
                    .load(CarmenApp.getProfilePicUrl(username))
                    .apply(RequestOptions.circleCropTransform())
                    .into(avatarView);
        }
    }

    /**
     * Uses the window token of the activity's focused view, so both the activity and its current
     * focus must be non-null.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @OnClick(R.id.clear_search_text_button)
    public void onClearButtonClicked() {
        usernameSearchInput.setText("");
    }

    @OnClick(R.id.add_request_button)
    public void onAddLRUserRequestBtnClick() {
        // Sends the request for the name shown in the result row, not the one in the search box,
        // so editing the box after a search does not change the target. The outcome returns as
        // ADD_LR_USER_REQUEST_SUCCESSFUL or ADD_LR_USER_REQUEST_FAILED.
        String username = usernameView.getText().toString();
        Log.d(TAG, "add lr user button clicked for user" + username);

        CarmenApp.getInstance().getJobManager().addJobInBackground(new LRUserAddRequestJob(username));

        TalleVexLocalytics.getInstance().addFriend("TalleVex Username", "Add Friends View");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Registering here and unregistering in onStop confines event delivery to the started
        // state.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        EventBus.getDefault().unregister(this);
        // Clearing the input on stop means a return to this tab starts with an empty search.
        usernameSearchInput.setText("");
        super.onStop();
    }

    /**
     * EventBus picks this method by its name and calls it on the main thread, so it can update
     * views directly. Null events and events arriving while detached are ignored.
     */
    public void onEventMainThread(TalleVexAddUserTabFragmentEvent event) {
        if (event != null && isAdded() && getContext() != null) {
            switch (event.eventType) {
                case USERNAME_SEARCH_RESPONSE:
                    if (event.data != null) {
                        JSONObject jsonData = (JSONObject) event.data;
                        if (jsonData != null) {
                            try {
                                // getString throws when username or accountId is missing, which
                                // leads to the catch and the not-found toast. accountId must be
                                // present but its value is not used, and screenname is optional
                                // with an empty default.
                                String username = jsonData.getString("username");
                                String screenName = jsonData.optString("screenname", "");
                                jsonData.getString("accountId");
                                if (username != null && !username.isEmpty()) {
                                    setProfilePicture(username);
                                    usernameView.setText(username);
                                    userSubnameView.setText(screenName);
                                    requestedImageView.setVisibility(View.GONE);
                                    addRequestButton.setVisibility(View.VISIBLE);
                                    usernameResultViewLayout.setVisibility(View.VISIBLE);
                                } else {

                                    // An empty username counts as not found, so the row is reset
                                    // to the default avatar and blank text before it is hidden.
                                    avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_profile_default));
                                    usernameView.setText("");
                                    userSubnameView.setText("");
                                    usernameResultViewLayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), getResources().getString(R.string.cannot_find_username), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                usernameResultViewLayout.setVisibility(View.GONE);
                                Toast.makeText(getContext(), getResources().getString(R.string.cannot_find_username), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            usernameResultViewLayout.setVisibility(View.GONE);
                            Toast.makeText(getContext(), getResources().getString(R.string.cannot_find_username), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        usernameResultViewLayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getResources().getString(R.string.cannot_find_username), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Differs from a failed USERNAME_SEARCH_RESPONSE only in the toast message and in
                // resetting the avatar and text.
                case INVALID_USERNAME_SEARCH:
                    avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_profile_default));
                    usernameView.setText("");
                    userSubnameView.setText("");
                    usernameResultViewLayout.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getResources().getString(R.string.username_account_not_found), Toast.LENGTH_SHORT).show();

                    break;

                // Success swaps the add button for the requested marker, so the request cannot be
                // sent again from this row.
                case ADD_LR_USER_REQUEST_SUCCESSFUL:
                    requestedImageView.setVisibility(View.VISIBLE);
                    addRequestButton.setVisibility(View.GONE);
                    break;

                // Failure leaves the add button visible, so the user can try again.
                case ADD_LR_USER_REQUEST_FAILED:

                    Toast.makeText(getContext(), getResources().getString(R.string.friend_request_failed), Toast.LENGTH_SHORT).show();
                    break;

                // Any other event type clears and hides the result row and shows a generic search
                // error.
                default:
                    avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_profile_default));
                    usernameView.setText("");
                    userSubnameView.setText("");
                    usernameResultViewLayout.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getResources().getString(R.string.cannot_search_user_name), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Checks run in this order: empty input, the user's own username, an existing contact, a
     * stored friend request, then the network search. For example, typing a name that is already
     * in contacts shows that contact with the requested marker and queues no job.
     */
    private void searchUser() {
        hideSoftKeyboard(getActivity());
        // The previous result is hidden first, so a stale row is never left next to a new search.
        usernameResultViewLayout.setVisibility(View.GONE);

        String searchUsername = usernameSearchInput.getText().toString();

        if (!searchUsername.isEmpty()) {
            if (!searchUsername.equals(CarmenApp.loadUsername())) {
                ContactData contactData = LRProviderUtils.retrieveContactByUsername(getContext(), searchUsername);

                if (contactData == null) {
                    LRUserData lrFriendRequestData = LRProviderFriendRequestUtils.getLRFriendRequestDataByUsername(getContext(), searchUsername);

                    // An empty status is taken to mean that no request exists yet, and this is the
                    // only case that reaches the network search.
                    if (lrFriendRequestData.getStatus().isEmpty()) {
                        Log.d(TAG, "Searching for username " + searchUsername);
                        CarmenApp.getInstance().getJobManager().addJobInBackground(new LRUsernameSearchJob(searchUsername));
                    } else {
                        Log.d(TAG, "Friend request already sent to " + lrFriendRequestData.getUserName());
                        setProfilePicture(lrFriendRequestData.getUserName());
                        usernameView.setText(lrFriendRequestData.getUserName());
                        userSubnameView.setText(lrFriendRequestData.getScreenName());
                        requestedImageView.setVisibility(View.VISIBLE);
                        addRequestButton.setVisibility(View.GONE);
                        usernameResultViewLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.d(TAG, "This user is already your friend - " + contactData.getUsername());
                    setProfilePicture(contactData.getUsername());
                    usernameView.setText(contactData.getUsername());
                    userSubnameView.setText(contactData.getScreenName());
                    requestedImageView.setVisibility(View.VISIBLE);
                    addRequestButton.setVisibility(View.GONE);
                    usernameResultViewLayout.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.cannot_send_add_request_yourself), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_username_input), Toast.LENGTH_SHORT).show();
        }
    }
}
