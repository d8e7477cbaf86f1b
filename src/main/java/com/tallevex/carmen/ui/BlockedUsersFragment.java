/*
 * Shows the list of blocked user ids inside the settings screen and updates it when unblock
 * results arrive. On each resume it reads the stored blocked ids through LRProviderUtils and posts
 * them on the default EventBus. The fragment is registered between onStart and onStop, so it
 * receives that event back in onEventMainThread, copies the ids into its own list and rebuilds the
 * adapter. Unblock confirmations arriving on the same bus remove the id from that list and from
 * the provider store, then rebuild the list again. The back button asks the hosting
 * SettingsActivity to dismiss the fragment.
 */
package com.tallevex.carmen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.BlockedUsersAdapter;
import com.tallevex.carmen.app.SettingsActivity;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.events.BlockedUsersFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class BlockedUsersFragment extends Fragment {


    private static final String TAG = BlockedUsersFragment.class.getSimpleName();
    /**
     * Replaced with a new instance on every reload rather than updated in place.
     */
    private BlockedUsersAdapter blockedUsersAdapter;
    /**
     * Working copy of blocked user ids, refilled from each RECEIVED_BLOCKED_USERS_LIST event and
     * trimmed by each unblock confirmation.
     */
    private ArrayList<String> blockedUserDataArrayList;


    /**
     * These view fields are assigned by ButterKnife.bind in onCreateView and are usable only after
     * that call.
     */
    @BindView(R.id.back_btn)
    ImageButton backButton;
    @BindView(R.id.top_layout)
    RelativeLayout topLayout;
    @BindView(R.id.blocked_users_list)
    ListView blockedUsersListView;
    @BindView(R.id.title)
    TextView titleView;



    public BlockedUsersFragment(){
        Log.d(TAG, "BlockedUsersFragment");
    }


    /**
     * No arguments bundle is set, so the only content is what onResume loads from the provider.
     */
    public static BlockedUsersFragment create() {
        BlockedUsersFragment fragment = new BlockedUsersFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The list is created with the fragment rather than with its view, so it lives as long as
        // the fragment instance and already exists before any event can be delivered.
        blockedUserDataArrayList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_blocked_users, container, false);

        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration must happen before onResume, because this fragment is itself the receiver
        // of the list event posted there.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here balances the register call in onStart, so events are not delivered
        // while the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loaded ids travel through the bus to onEventMainThread instead of being applied
        // directly, so the initial load and later list events share one handling path.
        EventBus.getDefault().post(new BlockedUsersFragmentEvent(LREventType.RECEIVED_BLOCKED_USERS_LIST,
                LRProviderUtils.getBlockedUsersList(getContext())));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host activity to be a SettingsActivity; any other host throws
        // ClassCastException on click.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((SettingsActivity) getActivity()).dismissBlockedUsersFragment();
            }
        });

        // consume touches so they don't reach views underneath
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

    }

    /**
     * Rebuilds the list from blockedUserDataArrayList: each id becomes an LRUserData, a fresh
     * adapter is attached, and the title view doubles as the empty-state message. For example, ids
     * [a, b] give two rows and a hidden title, while an empty list shows the no_blocked_users
     * text.
     */
    public void reloadBlockedUsersData() {

        if (null != blockedUsersAdapter) {
            // Clearing the old adapter empties the list view still bound to it before the
            // replacement is attached.
            blockedUsersAdapter.clear();
        }

        ArrayList<LRUserData> userDataArrayList = new ArrayList<>();
        for (String blockedUserId : blockedUserDataArrayList) {
            userDataArrayList.add(new LRUserData(blockedUserId));
        }

        blockedUsersAdapter = new BlockedUsersAdapter(getContext(), userDataArrayList);
        blockedUsersListView.setAdapter(blockedUsersAdapter);
        blockedUsersAdapter.notifyDataSetChanged();

        if (null != blockedUsersAdapter && blockedUsersAdapter.isEmpty()) {
            titleView.setText(getResources().getString(R.string.no_blocked_users));
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }


    /**
     * EventBus calls this on the main thread for each BlockedUsersFragmentEvent posted while the
     * fragment is registered, including its own load from onResume.
     */
    public void onEventMainThread(BlockedUsersFragmentEvent event) {
        if (null == event) {
            return;
        }

        switch (event.eventType) {

            case RECEIVED_BLOCKED_USERS_LIST:
                // Payloads that are not lists are ignored, and the cast assumes the elements are
                // Strings. The ids are copied into the fragment's own list.
                if (null != event.data && event.data instanceof ArrayList) {
                    blockedUserDataArrayList.clear();
                    blockedUserDataArrayList.addAll((ArrayList<String>) event.data);
                    reloadBlockedUsersData();
                }
                break;

            // A failure only shows a toast and leaves the list unchanged.
            case RECEIVED_UNBLOCK_USER_CONFIRMATION_FAIL:
                Toast.makeText(getContext(), getResources().getString(R.string.unblock_user_failed), Toast.LENGTH_SHORT).show();
                break;

            case RECEIVED_UNBLOCK_USER_CONFIRMATION:
                // Matching ignores case, and only the first matching id is removed from both the
                // list and the provider store; the break right after remove ends the loop before
                // the changed list is iterated again.
                if (null != event.data && event.data instanceof String) {
                    String unblockedUserId = (String) event.data;
                    for (String blockedUserId : blockedUserDataArrayList) {
                        if (blockedUserId.equalsIgnoreCase(unblockedUserId)) {
                            blockedUserDataArrayList.remove(blockedUserId);
                            LRProviderUtils.deleteBlockedUser(getContext(), blockedUserId);
                            break;
                        }
                    }
                    // The list is rebuilt and the success toast is shown even when no stored id
                    // matched.
                    reloadBlockedUsersData();
                    Toast.makeText(getContext(), String.format(Locale.US, getResources().getString(R.string.unblock_user_success_text),
                            unblockedUserId), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

}
