/*
 * Shows the user's online contacts in a RecyclerView with pull-to-refresh and an add-user button,
 * inside StartScreenActivity. loadData builds a mixed list of marker strings and ContactData rows
 * for the adapter, and reloadData swaps a fresh list into it. A pull to refresh posts a sticky
 * SYNC_CONTACTS event for the activity. Sync progress comes back as ContactsFragmentEvent while
 * the fragment is registered between onStart and onStop; the handler reloads the list, stops the
 * spinner and reports failures with a toast. Views are bound in onCreateView and released in
 * onDestroyView.
 */
package com.tallevex.carmen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.AccessToken;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ChannelsAndContactsAdapter;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChannelsAndContactsFragment extends Fragment {

    private static final String TAG = ChannelsAndContactsFragment.class.getSimpleName();
    /**
     * Set in onViewCreated; reloadData dereferences it, so it must not run before the view exists.
     */
    private ChannelsAndContactsAdapter mAdapter = null;
    private ViewGroup rootView = null;
    /**
     * Kept so onDestroyView can release the view references bound in onCreateView.
     */
    private Unbinder unbinder = null;



    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.contact_loading_progress_layout)
    RelativeLayout contactsLoadingProgressLayout;

    @BindView(R.id.connect_fb_btn)
    TypefacedButton connectFbBtn;

    @BindView(R.id.connect_fb_layout)
    RelativeLayout connectFbLayout;

    @BindView(R.id.contacts_title)
    TypefacedTextView contactsTitle;





    /**
     * No arguments bundle is set; all content comes from the provider when the view is created.
     */
    public static ChannelsAndContactsFragment create() {
        ChannelsAndContactsFragment fragment = new ChannelsAndContactsFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart called");
        super.onStart();

        // Registration spans onStart to onStop, so ContactsFragmentEvents posted while the
        // fragment is stopped never reach this handler.
        EventBus.getDefault().register(this);
        checkAndShowFacebookConnectOption();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();

        checkAndShowFacebookConnectOption();
    }

    @Override
    public void onPause() {
        // Coach marks for the add-user button are stopped on pause and again on stop, so none stay
        // on screen once the fragment leaves the foreground.
        CoachMarksSingleton.getInstance(getContext()).stopShowingCoachMarks(R.id.addUserBtn);
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        CoachMarksSingleton.getInstance(getContext()).stopShowingCoachMarks(R.id.addUserBtn);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the bound view fields, which is why checkAndCancelRefresh and
        // checkAndShowFacebookConnectOption test them for null. Clearing unbinder keeps a repeated
        // call from unbinding twice, which would throw.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with the first snapshot of data; later changes go through reloadData.
        mAdapter = new ChannelsAndContactsAdapter(getContext(), loadData());
        recyclerView.setAdapter(mAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Swiperefresh

        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
                R.color.swipe_color_2);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");

                // The bus keeps this event as sticky after posting. The spinner started by the
                // swipe stays on until a CONTACTS_SYNC_FINISHED or CONTACTS_SYNC_FAILED event
                // reaches onRefreshComplete.
                EventBus.getDefault().postSticky(new StartScreenActivityEvent(LREventType.SYNC_CONTACTS, null));
            }
        });
        connectFbLayout.setVisibility(View.GONE);
    }

    /**
     * True when the Facebook SDK reports a current access token.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }



    // the facebook connect option is currently always hidden
    private void checkAndShowFacebookConnectOption() {
        if(connectFbLayout != null) {
            connectFbLayout.setVisibility(View.GONE);
        }
    }

    public void showMissingTagDialog(int dialogId){
        // The dialog cannot be cancelled, so its only exit is the positive button, which dismisses
        // it and asks StartScreenActivity for the missing tag.
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                fragment.dismiss();
                ((StartScreenActivity)getActivity()).requestForMissingTag();

            }


        };

        builder.message("");
        builder.positiveAction(getString(R.string.ok));
        androidx.fragment.app.DialogFragment fragment = com.rey.material.app.DialogFragment.newInstance(builder);
        fragment.setCancelable(false);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * ButterKnife binds this to the addUserBtn view. The list is reloaded before the add-user
     * screen opens, and the cast requires the host to be a StartScreenActivity.
     */
    @OnClick(R.id.addUserBtn)
    public void onAddUserButtonClicked () {

        // reload Contactsdata
        reloadData();
        ((StartScreenActivity)getActivity()).startAddUserFragmentActivity(false, false);
    }

    /**
     * Builds the adapter rows: a contacts_header marker, then every online contact, plus at most
     * one hint marker chosen by permission and emptiness. Without read-contacts permission, the
     * permission hint goes last when there are no contacts and first, ahead of the header, when
     * there are some; with permission but no contacts, the empty hint is appended. For example,
     * two contacts without permission give [permission hint, header, c1, c2], and zero contacts
     * with permission give [header, empty hint].
     */
    private ArrayList<Object> loadData() {

        ArrayList<Object> listData = new ArrayList<Object>();
        //loading online contacts
        ArrayList<ContactData> onlineContactsList = LRProviderUtils.getAllOnlineContacts(getContext());

        listData.add("contacts_header");
        listData.addAll(onlineContactsList);
        if(onlineContactsList.isEmpty() && !((StartScreenActivity)getActivity()).hasReadContactsPermission()){
            listData.add("contacts_read_permission_hint");
        }
        else if(!((StartScreenActivity)getActivity()).hasReadContactsPermission()) {
            listData.add(0, "contacts_read_permission_hint");
        }
        else if(onlineContactsList.isEmpty()){
            listData.add("empty_contacts_hint");
        }

        return listData;
    }

    private void reloadData() {

        Log.d(TAG, "reloadData()");
        // The adapter receives a newly built list each time instead of having its current one
        // mutated.
        mAdapter.updateDataSetAndNotify(loadData());
    }


    /**
     * Called on the main thread for ContactsFragmentEvents posted while registered; a null event
     * is ignored.
     */
    public void onEventMainThread(ContactsFragmentEvent contactsFragmentEvent) {

        if (contactsFragmentEvent != null) {
            switch (contactsFragmentEvent.eventType) {

                case CONTACTS_SYNC_STARTED: {
                    Log.d(TAG, "CONTACTS_SYNC_STARTED EVENT received ");

                    // The handled event is removed from the bus's sticky store so the same sync
                    // state is not held there any longer.
                    EventBus.getDefault().removeStickyEvent(contactsFragmentEvent);
                }
                break;

                case CONTACTS_SYNC_FINISHED: {
                    Log.d(TAG, "CONTACTS_SYNC_FINISHED EVENT received , " + contactsFragmentEvent.data);

                    EventBus.getDefault().removeStickyEvent(contactsFragmentEvent);
                    reloadData();
                    // Clears the refresh spinner.
                    onRefreshComplete(true);
                    // After the reload, the state manager is asked to track the friends count.
                    EventBus.getDefault().post(new StateManagerEvent(LREventType.TRACK_FRIENDS_COUNT, null));
                }
                break;

                case CONTACTS_SYNC_FAILED: {
                    Log.d(TAG, "CONTACTS_SYNC_FAILED EVENT received ");

                    EventBus.getDefault().removeStickyEvent(contactsFragmentEvent);
                    onRefreshComplete(false);
                    // A null payload shows the generic sync error text, and a String payload is
                    // shown as the message itself; any other payload shows no toast.
                    if (null == contactsFragmentEvent.data) {
                        Toast.makeText(getContext(), getContext().getString(R.string.error_sync_contacts_btn), Toast.LENGTH_LONG).show();
                    } else if (contactsFragmentEvent.data instanceof String) {
                        Toast.makeText(getContext(), (String) contactsFragmentEvent.data, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case SELECTION_CHANGED_EVENT: {
                    Log.d(TAG, "SELECTION_CHANGED_EVENT received ");

                    // This case only logs; the selection value is not applied to the list.
                    if ((null != contactsFragmentEvent.data) && (contactsFragmentEvent.data instanceof Integer)) {
                        Log.d(TAG, "SELECTION_CHANGED_EVENT data not null ");
                    }
                }
                break;

                case RELOAD_DATA:
                    reloadData();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The refresh indicator is cleared whatever the result.
     */
    private void onRefreshComplete(boolean success){
        checkAndCancelRefresh();
    }


    /**
     * Stops the spinner only if the layout is still bound and currently refreshing, so it does
     * nothing after onDestroyView or when no refresh is running.
     */
    private void checkAndCancelRefresh() {
        if(null != mSwipeRefreshLayout) {
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
