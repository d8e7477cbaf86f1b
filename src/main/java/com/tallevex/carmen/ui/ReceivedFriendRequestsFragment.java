/*
 * Lists the friend requests the user has received, read from the local provider into a ListView.
 * ButterKnife binds the views in onCreateView, and onViewCreated then loads the list and sets up
 * the back button. While started, the fragment is registered on EventBus, and confirmation or
 * rejection events rebuild the list while a failed confirmation shows a toast.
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
import com.tallevex.carmen.adapters.ReceivedFriendRequestsAdapter;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.events.ReceivedFriendRequestsFragmentEvent;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ReceivedFriendRequestsFragment extends Fragment
{
    private static final String TAG = ReceivedFriendRequestsFragment.class.getSimpleName();

    /**
     * These views are set by ButterKnife.bind in onCreateView and stay null until then, so
     * anything that touches them must run after view creation.
     */
    @BindView(R.id.userlistView)
    ListView userListView;
    @BindView(R.id.btnReceivedFriendRequestsBack)
    ImageButton receivedFriendRequestsBackBtn;
    @BindView(R.id.txtReceivedFriendRequestsTitle)
    TextView titleTextView;
    @BindView(R.id.topLayout)
    RelativeLayout topLayout;

    /**
     * Replaced with a new instance on every reload instead of being refilled.
     */
    private ReceivedFriendRequestsAdapter receivedFriendRequestsAdapter;

    public static ReceivedFriendRequestsFragment create()
    {
        return new ReceivedFriendRequestsFragment();
    }

    public ReceivedFriendRequestsFragment()
    {
        Log.d(TAG, "ReceivedFriendRequestsFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_received_friend_requests, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        reloadFriendRequestData();

        receivedFriendRequestsBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Returning true consumes every touch on the top bar, so touches there do not reach views
        // beneath it.
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Needs the bound views, so it may only run once onCreateView has finished; the event handler
     * calls it only while the fragment is started. Each call reads the current requests again,
     * clears the old adapter, and sets a new one.
     */
    public void reloadFriendRequestData()
    {
        ArrayList<LRUserData> availableUsers = LRProviderFriendRequestUtils.getReceivedFriendRequests(getContext());
        if(receivedFriendRequestsAdapter != null)  receivedFriendRequestsAdapter.clear();
        receivedFriendRequestsAdapter = new ReceivedFriendRequestsAdapter(getContext(), availableUsers);
        userListView.setAdapter(receivedFriendRequestsAdapter);
        receivedFriendRequestsAdapter.notifyDataSetChanged();

        // The title reflects the new adapter's contents: with zero received requests the
        // no-requests text is shown, otherwise the received-requests heading.
        if ((receivedFriendRequestsAdapter != null) && receivedFriendRequestsAdapter.isEmpty())
            titleTextView.setText(getResources().getString(R.string.no_friend_requests_view_title_text));
        else
            titleTextView.setText(getResources().getString(R.string.received_friend_requests_view_title_text));
    }

    public void onEventMainThread(ReceivedFriendRequestsFragmentEvent event)
    {
        // Both a successful confirmation and a rejection remove a request, so both trigger a full
        // reload from the provider.
        if(event != null)
        {
            switch (event.eventType)
            {
                case RECEIVED_FRIEND_REQUEST_CONFIRMATION_SUCCESSFUL:
                    reloadFriendRequestData();
                    break;
                case RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL:
                    Toast.makeText(getContext(), getResources().getString(R.string.lr_friend_confirmation_request_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
                case RECEIVED_FRIEND_REQUEST_REJECTED:
                    reloadFriendRequestData();
                    break;
                default:
                    break;
            }
        }
    }
}
