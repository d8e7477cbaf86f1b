/*
 * Shows a tab that lists the user's Facebook friends with their local friend or request status
 * when an access token exists, and a login group otherwise. onCreateView builds one
 * CallbackManager and gives it to both the share dialog and the LoginManager login callback.
 * onActivityResult forwards results to that manager, which is what makes those callbacks run. A
 * successful login saves the profile id, queues a FacebookIdRegistrationJob and requests
 * /me/friends; the Graph callback builds the adapter and swaps the visible group. From onStart to
 * onStop the fragment is registered on EventBus, so a successful friend-request event reloads the
 * list.
 */
package com.tallevex.carmen.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.FacebookFriendsAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.data.FacebookContactData;
import com.tallevex.carmen.events.FacebookAddUserTabFragmentEvent;
import com.tallevex.carmen.jobs.FacebookIdRegistrationJob;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookAddUserTabFragment extends Fragment  {

    /* Debug and Logging */
    private static final  String TAG = FaceBookAddUserTabFragment.class.getSimpleName();

    /**
     * Bound in onCreateView by ButterKnife; its only use here is setFragment, so that login
     * started from the button returns its result to this fragment.
     */
    @BindView(R.id.loginButton)
    LoginButton loginButton;

    /**
     * loginGroup and inviteGroup are always switched together, so exactly one of them is visible
     * after onViewCreated or a successful friends fetch.
     */
    @BindView(R.id.loginGroup)
    Group loginGroup;

    @BindView(R.id.inviteGroup)
    Group inviteGroup;

    @BindView(R.id.facebookFriendsRecycler)
    RecyclerView facebookFriendsRecycler;

    private FacebookFriendsAdapter friendsAdapter;

    /**
     * Created in onCreateView and shared by the share and login callbacks; onActivityResult
     * forwards into it, so it must exist before any login or share screen returns.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Read from the "isFromFbConnectButton" argument; it only chooses the analytics screen label,
     * "Friends View" when true and "Add Friends" when false.
     */
    private boolean isFromFbConnectButton = false;

    public FaceBookAddUserTabFragment() {
        Log.d(TAG, "FaceBookAddUserTabFragment");
    }

    /**
     * Sets no arguments, so isFromFbConnectButton stays false and analytics report "Add Friends".
     */
    public static FaceBookAddUserTabFragment create() {
        FaceBookAddUserTabFragment fragment = new FaceBookAddUserTabFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_add_facebook_tab, container, false);

        // With no arguments the flag keeps its false default; with arguments but no key,
        // getBoolean also returns false.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            isFromFbConnectButton = bundle.getBoolean("isFromFbConnectButton", false);
        }

        callbackManager = CallbackManager.Factory.create();

        // Built with the fragment, so the share result comes back through this fragment's
        // onActivityResult and then callbackManager.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // Fb invite sent
                    }

                    @Override
                    public void onCancel() {
                        // Fb invite windows closed by user
                    }

                    @Override
                    public void onError(FacebookException error) {
                        //Facebook invite failed
                    }
                });

        //Handle Facebook login event
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Kept in a field so the anonymous tracker can reach itself and stop after its first
            // profile change.
            private ProfileTracker profileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Fb login Success");
                if (isFromFbConnectButton) {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Success", "Friends View");
                } else {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Success", "Add Friends");
                }

                // Right after login the profile may not be loaded yet; in that case the tracker
                // runs the same three steps as the else branch once the profile arrives, and then
                // stops so they run only once.
                Profile currentProfile = Profile.getCurrentProfile();
                if (currentProfile == null) {
                    // Wait until the profile is loaded
                    profileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                            // The id is saved before the registration job is queued, and the
                            // friends fetch starts without waiting for that job.
                            CarmenApp.saveFacebookId(newProfile.getId());
                            CarmenApp.getInstance().getJobManager().addJobInBackground(new FacebookIdRegistrationJob());
                            FaceBookAddUserTabFragment.this.getFriendsListFromFacebookAccount();
                            profileTracker.stopTracking();
                        }
                    };
                }
                else{
                    CarmenApp.saveFacebookId(currentProfile.getId());
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new FacebookIdRegistrationJob());
                    FaceBookAddUserTabFragment.this.getFriendsListFromFacebookAccount();
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(getContext(), "Facebook connect cancelled", Toast.LENGTH_LONG).show();
                if (isFromFbConnectButton) {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Canceled", "Friends View");
                } else {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Canceled", "Add Friends");
                }

            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "Facebook connect failed : " + exception.getMessage());

                Toast.makeText(getContext(), "Facebook connect failed", Toast.LENGTH_LONG).show();
                if (isFromFbConnectButton) {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Failed", "Friends View");
                } else {
                    TalleVexLocalytics.getInstance().socialNetworkConnect("Facebook", "Failed", "Add Friends");
                }

            }

        });


        // Binding happens after the callbacks are registered; loginButton is null until this call,
        // so setFragment has to come after it.
        ButterKnife.bind(this, view);
        loginButton.setFragment(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events posted while the fragment is stopped are not delivered to it, because it
        // unregisters in onStop.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only checks that a current token exists; it does not look at expiry or at which permissions
     * were granted.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // With a token the invite group is shown and the friends fetch starts at once; without
        // one, the user sees the login group and nothing is fetched until login succeeds.
        if (isLoggedIn()) {
            loginGroup.setVisibility(View.GONE);
            inviteGroup.setVisibility(View.VISIBLE);
            getFriendsListFromFacebookAccount();
        } else {
            loginGroup.setVisibility(View.VISIBLE);
            inviteGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Wired through the view binding; when not logged in, a click does nothing.
     */
    @OnClick(R.id.fbInviteButton)
    public void onFbInviteButtonClick() {

        if (!isLoggedIn()) {
            return;
        }

        // When the share dialog cannot show link content, the click is ignored without any
        // message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(CarmenApp.getLRAppLinkUrl()))
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag("#TalleVex")
                            .build())
                    .build();
            // AUTOMATIC mode lets the SDK choose how the dialog is presented.
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }


    }

    /**
     * Reached only from reloadFacebookFriendsList; "user_friends" is requested alongside
     * "public_profile" because the friends fetch reads /me/friends.
     */
    private void loginToFacebook() {
        if (!isLoggedIn()) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult for facebook login");
        // Forwarding is what triggers the login or share callbacks registered in onCreateView;
        // without it neither would fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs asynchronously with whatever token is current; the list is rebuilt only in the
     * callback, and only if the fragment is still added.
     */
    private void getFriendsListFromFacebookAccount() {

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",null,HttpMethod.GET,
                new GraphRequest.Callback() {

                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "Friend list = " + response.toString());
                        // The screen was left before the friends arrived
                        if (!isAdded()) {
                            return;
                        }

                        JSONObject jObject = response.getJSONObject();
                        try {
                            // On a Graph error nothing changes: the previous list and group
                            // visibility stay as they were.
                            if(response.getError() == null) {
                                // A missing "data" array, or a friend without "name" or "id",
                                // throws JSONException; the catch below then drops the partly
                                // built list.
                                JSONArray friendsArray = jObject.getJSONArray("data");
                                ArrayList<FacebookContactData> fbFriendsList = new ArrayList<>();
                                for (int i = 0; i < friendsArray.length(); i++) {
                                    JSONObject jsonObj = friendsArray.getJSONObject(i);
                                    String name = jsonObj.getString("name");
                                    String id = jsonObj.getString("id");
                                    FacebookContactData fbContactData = new FacebookContactData();
                                    fbContactData.setName(name);
                                    fbContactData.setFacebookId(id);
                                    //check friend and friend request status
                                    boolean isFriendInAccount = LRProviderUtils.isContactExistsByFacebookId(getContext(),id);
                                    if (isFriendInAccount) {
                                        fbContactData.setRequestStatus("friend");

                                    } else {
                                        String friendRequestStatus = LRProviderFriendRequestUtils.getLRFriendRequestStatusByFacebookId(FaceBookAddUserTabFragment.this.getContext(),jsonObj.getString("id"));
                                        if (!friendRequestStatus.isEmpty()) {
                                            fbContactData.setRequestStatus(friendRequestStatus);
                                        }
                                    }
                                    fbFriendsList.add(fbContactData);
                                }

                                // Each fetch creates a new layout manager and adapter, so a reload
                                // replaces the whole list rather than updating rows.
                                facebookFriendsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                                friendsAdapter = new FacebookFriendsAdapter(fbFriendsList);
                                friendsAdapter.setHasStableIds(true);
                                facebookFriendsRecycler.setAdapter(friendsAdapter);

                                // Switched here as well because after a fresh login the login
                                // group is still the visible one.
                                loginGroup.setVisibility(View.GONE);
                                inviteGroup.setVisibility(View.VISIBLE);
                            }


                        } catch (JSONException e) {
                            // JSON problems are only printed, and the screen keeps its previous
                            // state.
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name; the
     * registration results are only logged, and only an add result changes the UI.
     */
    public void onEventMainThread(FacebookAddUserTabFragmentEvent event) {
        if (event == null) {
            return;
        }

        switch (event.eventType) {
            case FB_ID_REGISTRATION_RESPONSE:
                Log.d(TAG, "Facebook Id registration sucessful");
                break;
            case FB_ID_REGISTRATION_FAILED:
                Log.e(TAG, "Facebook Id Registration failed");
                break;
            case ADD_FB_USER_REQUEST_SUCCESSFUL:
                // Fetches again so the new request status is read from the provider and shown on
                // the row.
                reloadFacebookFriendsList();
                break;
            case ADD_FB_USER_REQUEST_FAILED:
                Toast.makeText(getContext(), getResources().getString(R.string.facebook_friend_request_failed), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Without a token this starts login instead; a successful login fetches the list itself
     * through the login callback.
     */
    private void reloadFacebookFriendsList() {
        if (isLoggedIn()) {
            getFriendsListFromFacebookAccount();
        } else {
            loginToFacebook();
        }
    }
}
