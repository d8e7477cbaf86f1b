/*
 * Shows the screen where a user in a moment picks who to invite or publish to: contacts from
 * getAllOnlineContacts, groups, the user's own school channels and paid all-schools channels. When
 * the invite button is tapped, the selection becomes background jobs. onCreateView builds one
 * adapter per list, from the content provider and from the own-school record kept as JSON in
 * default shared preferences, and wires share buttons whose intents come from ShareHelper. The
 * host must be a MomentActivity that also implements OnInviteDialogInteraction; the fragment reads
 * session data and the shared schoolShareIds collection from it and reports results back through
 * the callback. Paid channels are picked through a confirmation dialog that checks their heart
 * price against userHeartsCount, which a cursor loader on the user profile refreshes.
 */
package com.tallevex.carmen.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.AllSchoolsAdapter;
import com.tallevex.carmen.adapters.ContactDialogAdapter;
import com.tallevex.carmen.adapters.GroupsDialogAdapter;
import com.tallevex.carmen.adapters.SchoolChannelDialogAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.InviteFragmentEvent;
import com.tallevex.carmen.jobs.InviteFriendsRequestJob;
import com.tallevex.carmen.jobs.PublishMomentToGroupRequestJob;
import com.tallevex.carmen.jobs.PublishMomentToSchoolRequestJob;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ShareHelper;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.rey.material.widget.Button;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Acts as its own loader callback for the user-profile cursor and as the listener that
 * AllSchoolsAdapter calls on taps and selection changes.
 */
public class InviteFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AllSchoolsAdapter.OnAllSchoolAdapterInteraction {

	private static final String TAG = InviteFragment.class.getSimpleName();

	@BindView(R.id.moment_contact_recycler_view)
	RecyclerView contactsRecycler;

	@BindView(R.id.moment_contact_groups_recycler_view)
	RecyclerView groupsRecycler;

	@BindView(R.id.moment_school_recycler_view)
	RecyclerView schoolRecycler;

    @BindView(R.id.moment_public_schools_recycler_view)
    RecyclerView allSchoolsRecycler;

    @BindView(R.id.group_divider)
    View groupsDivider;

    @BindView(R.id.all_schools_divider)
    View allSchoolsDivider;

    @BindView(R.id.school_divider)
    View schoolDivider;

	@BindView(R.id.invite_nested_layout)
	NestedScrollView inviteNestedLayout;

    @BindView(R.id.invite_layout)
    LinearLayout inviteLayout;

    @BindView(R.id.groups_layout)
    LinearLayout groupsLayout;

    @BindView(R.id.moment_school_layout)
    LinearLayout schoolsLayout;

    @BindView(R.id.all_schools_layout)
    LinearLayout allSchoolsLayout;

	@BindView(R.id.back_nav_iv)
	ImageView backNavIv;

	@BindView(R.id.invite_title_tv)
	TextView inviteTitleTv;

	@BindView(R.id.invite_count_tv)
	TextView inviteCountTv;

	@BindView(R.id.invite_btn)
	TextView startTv;

	@BindView(R.id.whatsapp) ImageButton whatsapp;

	@BindView(R.id.messenger) ImageButton messenger;

	@BindView(R.id.sms) ImageButton sms;

	MomentActivity momentActivity;

	/**
	 * Hearts the user can spend, as read from CarmenApp in onCreate and again on each loader
	 * result; paid-channel selection compares channel prices against it.
	 */
	private long userHeartsCount = 0;

	private ContactDialogAdapter contactsAdapter = null;

	private GroupsDialogAdapter groupsAdapter = null;

	private SchoolChannelDialogAdapter schoolChannelAdapter = null;

    private AllSchoolsAdapter allSchoolsAdapter = null;

	/**
	 * Rebuilt from contactsAdapter on each invite click; contactList holds only the usernames
	 * taken from it.
	 */
	private ArrayList<ContactData> selectedContactsList;

	private ArrayList<String> contactList = new ArrayList<>();

	private boolean showBackNavigation;

	private Dialog confirmationDialog = null;

    /**
     * Taken from the "selectedChannel" argument and used once in onCreateView, then set to null so
     * a recreated view does not select or charge for it again.
     */
    private LRChannelData preselectedPremiumChannel = null;

	/**
	 * Stays true when the fragment has no arguments; it is only passed on to
	 * SchoolChannelDialogAdapter.
	 */
	private boolean shouldAutoSelectSchool = true;

	/**
	 * Set to true by loadChannelsData when the own school has fewer than 2 students, and never set
	 * back to false here; it goes to the school adapter and to invitesSent.
	 */
	private boolean isEmptySchool = false;

	/**
	 * Must be implemented by the host activity; onAttach enforces this by casting and rethrowing a
	 * ClassCastException with a clearer message.
	 */
	public interface OnInviteDialogInteraction
	{
        void showShop(LRChannelData lrChannelData);
		/**
		 * invitesCount is the total of selected contacts, groups and own-school channel ids;
		 * boostPremiumMoment is true when any non-live all-schools channel was selected.
		 */
		void invitesSent(boolean isEmptySchool,int invitesCount, boolean boostPremiumMoment);
		void mergeLiveMoment(String sessionId);
		void dialogDismiss();

		void onBackNavigation();
	}

	private OnInviteDialogInteraction mCallback;

	public InviteFragment() {
		// Required empty public constructor.
	}

	/**
	 * The showAllSchools flag is stored under "backNavigation" and only decides whether the back
	 * arrow is shown and wired.
	 */
	public static InviteFragment newInstance(MomentActivity.TypeOfMoment typeOfMoment,
			   boolean shouldAutoSelectSchool, boolean showAllSchools)
	{
		Bundle args = new Bundle();
		args.putSerializable("typeOfMoment", typeOfMoment);
		args.putBoolean("shouldAutoSelectSchool", shouldAutoSelectSchool);
		args.putBoolean("backNavigation", showAllSchools);

		InviteFragment frag = new InviteFragment();
		frag.setArguments(args);
		return frag;
	}

    /**
     * Same as the other factory, but it also passes a premium channel that onCreateView selects
     * and charges for if the user can afford it.
     */
    public static InviteFragment newInstance(MomentActivity.TypeOfMoment typeOfMoment,
                                             LRChannelData premiumChannel,
                                             boolean shouldAutoSelectSchool, boolean showAllSchools)
    {
        Bundle args = new Bundle();
        args.putSerializable("typeOfMoment", typeOfMoment);
        args.putParcelable("selectedChannel", premiumChannel);
        args.putBoolean("shouldAutoSelectSchool", shouldAutoSelectSchool);
        args.putBoolean("backNavigation", showAllSchools);

        InviteFragment frag = new InviteFragment();
        frag.setArguments(args);
        return frag;
    }


    /**
     * Starts the profile loader before reading the arguments, and casts the host to
     * MomentActivity; any other host fails here with a ClassCastException.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		userHeartsCount = CarmenApp.getUserAvailableHearts();
		// This id must match the case in onCreateLoader, or no loader is created and only an error
		// is logged.
		getLoaderManager().initLoader(14, null, this);


		if(getArguments() != null)
		{
			MomentActivity.TypeOfMoment type =
					(MomentActivity.TypeOfMoment) getArguments().getSerializable("typeOfMoment");
            // This is null when the factory without a premium channel was used, so onCreateView
            // then skips the preselection.
            preselectedPremiumChannel = getArguments().getParcelable("selectedChannel");
			shouldAutoSelectSchool = getArguments().getBoolean("shouldAutoSelectSchool");
			showBackNavigation = getArguments().getBoolean("backNavigation");
		}

		momentActivity = (MomentActivity)getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
		{
			mCallback = (OnInviteDialogInteraction)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnInviteDialogInteraction");
		}
	}

	/**
	 * The callback is valid only between attach and detach; the listeners below dereference it
	 * when they fire.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		mCallback = null;
	}

	/**
	 * ButterKnife binding has to happen first, because the load helpers and visibility changes
	 * below use the bound views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.invite_fragment, container, false);

		ButterKnife.bind(this, view);

		DisplayMetrics displaymetrics = new DisplayMetrics();

		momentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int heightScreen = displaymetrics.heightPixels;
		int heightScrollView = heightScreen/4;

		int widthScreen = displaymetrics.widthPixels;
		int widthImage = widthScreen/7;

		contactsAdapter = new ContactDialogAdapter(getActivity().getApplicationContext(), loadContactData(),
				this,  momentActivity.getUsernameInvitedFromGoLive());

		// Stable ids must be set before setAdapter, because RecyclerView.Adapter throws if
		// setHasStableIds is called once observers are registered.
		contactsAdapter.setHasStableIds(true);

		contactsRecycler.setAdapter(contactsAdapter);
		contactsRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
		contactsRecycler.setNestedScrollingEnabled(false);

		groupsAdapter = new GroupsDialogAdapter(getActivity().getApplicationContext(), loadGroupsData(),
				this);

		groupsAdapter.setHasStableIds(true);

		groupsRecycler.setAdapter(groupsAdapter);
		groupsRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
		groupsRecycler.setNestedScrollingEnabled(false);

		//Load school.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Gson gson = new Gson();
		String json = preferences.getString("ownSchool", "");
		SchoolData ownSchool = gson.fromJson(json, SchoolData.class);
        String schoolName = "";

		// When no school record is found, the school list and its divider are hidden and
		// schoolChannelAdapter stays null; onInviteButtonClicked and the event handler check for
		// that.
		if(ownSchool != null)
		{
			schoolDivider.setVisibility(View.VISIBLE);

			// Java evaluates arguments from left to right, so loadChannelsData runs and may set
			// isEmptySchool before that field is read further along this same call.
			schoolChannelAdapter = new SchoolChannelDialogAdapter(getActivity().getApplicationContext(),
					loadChannelsData(),
					this,
					momentActivity.isHost(),
					momentActivity.schoolShareIds, isEmptySchool, shouldAutoSelectSchool);

			schoolChannelAdapter.setHasStableIds(true);

			schoolRecycler.setAdapter(schoolChannelAdapter);
			schoolRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
			schoolRecycler.setNestedScrollingEnabled(false);

			schoolRecycler.setVisibility(View.VISIBLE);

            // When there is no school, schoolName stays empty and the share intents below are
            // built with an empty name.
            schoolName = ownSchool.getSchoolName();
        }
		else
		{
			schoolRecycler.setVisibility(View.GONE);
			schoolDivider.setVisibility(View.GONE);
		}

        // All Schools
        ArrayList<LRChannelData> allSchoolChannels;

        // Pro users also get country channels in the all-schools list; the adapter gets whatever
        // list comes back.
        if(CarmenApp.isProUser())
            allSchoolChannels = LRProviderChannelUtils.getAllSchoolAndAllCountryChannels(getContext());
        else
            allSchoolChannels = LRProviderChannelUtils.getAllSchoolsChannels(getContext());

        allSchoolsAdapter = new AllSchoolsAdapter(getActivity(), allSchoolChannels,
                this, momentActivity.schoolShareIds);

        // Only the divider depends on the list size; the all-schools recycler is made visible
        // further down even when the list is empty.
        if(allSchoolChannels.size() == 0)
        {
            allSchoolsDivider.setVisibility(View.GONE);
        }
        else
        {
            allSchoolsDivider.setVisibility(View.VISIBLE);
        }

        allSchoolsAdapter.setHasStableIds(true);

        // The preselected channel is only selected and charged when affordable. For example, with
        // price 30 and 50 hearts, it is selected and 30 is recorded as spent; with 20 hearts
        // nothing is selected. It is cleared in both cases.
        if(preselectedPremiumChannel != null)
        {
            if(userHeartsCount >= preselectedPremiumChannel.getChannelHeartsPrice())
            {
                allSchoolsAdapter.selectPremiumChannel(preselectedPremiumChannel);
                CarmenApp.addUserHeartsSpent(preselectedPremiumChannel.getChannelHeartsPrice());
            }

            preselectedPremiumChannel = null;
        }

        allSchoolsRecycler.setAdapter(allSchoolsAdapter);
        allSchoolsRecycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        allSchoolsRecycler.setNestedScrollingEnabled(false);

        allSchoolsRecycler.setVisibility(View.VISIBLE);

		inviteNestedLayout.setSmoothScrollingEnabled(true);

		toggleInviteButton();

		if(showBackNavigation)
		{
			backNavIv.setVisibility(View.VISIBLE);
			backNavIv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mCallback.onBackNavigation();
				}
			});
		}
		else
		{
			backNavIv.setVisibility(View.GONE);
			backNavIv.setOnClickListener(null);
		}

		// Each share button gets its intent from ShareHelper with its own code; a null intent
		// hides that button and removes its listener.
		final Intent whatsappIntent = ShareHelper.getInstance(getActivity()).
				createSocialInvitation(1, schoolName, CarmenApp.loadUsername());

		final Intent facebookIntent = ShareHelper.getInstance(getActivity()).
				createSocialInvitation(2, schoolName, CarmenApp.loadUsername());

		final Intent smsIntent = ShareHelper.getInstance(getActivity()).
				createSocialInvitation(4, schoolName, CarmenApp.loadUsername());

		if(whatsappIntent != null)
		{
			whatsapp.setVisibility(View.VISIBLE);

			whatsapp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TalleVexLocalytics.getInstance().inviteFriendSent("WhatsApp",
							"Moment invite dialog");
					getActivity().startActivity(whatsappIntent);
				}
			});
		}
		else
		{
			whatsapp.setVisibility(View.GONE);
			whatsapp.setOnClickListener(null);
		}


		if(facebookIntent != null)
		{
			messenger.setVisibility(View.VISIBLE);

			messenger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TalleVexLocalytics.getInstance().inviteFriendSent("facebook",
							"Moment invite dialog");
					getActivity().startActivity(facebookIntent);
				}
			});
		}
		else
		{
			messenger.setVisibility(View.GONE);
			messenger.setOnClickListener(null);
		}


		if(smsIntent != null)
		{
			sms.setVisibility(View.VISIBLE);

			sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TalleVexLocalytics.getInstance().inviteFriendSent("SMS",
							"Moment invite dialog");
					getActivity().startActivity(smsIntent);
				}
			});
		}
		else
		{
			sms.setVisibility(View.GONE);
			sms.setOnClickListener(null);
		}



		// The whole share row is hidden only when all three intents are null.
		if(whatsappIntent == null && facebookIntent == null && smsIntent == null)
		{
			inviteLayout.setVisibility(View.GONE);
		}
		else
		{
			inviteLayout.setVisibility(View.VISIBLE);
		}

		return view;
	}

	public MomentSessionInfo getMomentSessionInfo()
	{
		return momentActivity.getMomentSessionInfo();
	}

	/**
	 * Reads the current number back from the TextView text, so the text must always hold a plain
	 * integer, or Integer.parseInt throws NumberFormatException. For example, with text "5",
	 * increase true and invites 3, newCount is 8 and the text animates from 5 to 8 over 300 ms;
	 * with invites 1 it is set at once.
	 */
	public void updateInviteCount(boolean increase, final int invites)
	{
		int currentCount = Integer.parseInt(inviteCountTv.getText().toString());
		final int newCount;

		if(increase)
		{
			newCount = currentCount + invites;
		}
		else
		{
			newCount = currentCount - invites;
		}

		if(invites > 1)
		{
			ValueAnimator animator = ValueAnimator.ofInt(currentCount, newCount);

			animator.setDuration(300);

			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					inviteCountTv.setText(String.valueOf(animator.getAnimatedValue()));
				}
			});

			animator.start();
		}
		else
			inviteCountTv.setText(String.valueOf(newCount));

		// Visibility follows newCount at once, not the end of the animation, so a count that drops
		// to 0 or below hides the view while it may still be animating.
		if(newCount <= 0)
		{
			inviteCountTv.setVisibility(View.GONE);
		}
		else
		{
			inviteCountTv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Runs in fixed order: contact invite job, group publish job, all-schools channels, own-school
	 * channels, one school publish job, then invitesSent. An early return on a live channel leaves
	 * the contact and group jobs already queued.
	 */
	@OnClick(R.id.invite_btn)
	public void onInviteButtonClicked()
	{
        int invitesCount = 0;

		// The field is reused across clicks, so it is cleared to avoid resending earlier
		// usernames.
		contactList.clear();

		selectedContactsList = contactsAdapter.getSelectedContacts();

		for(ContactData contactData : selectedContactsList)
		{
			String username = contactData.getUsername();
			contactList.add(username);
		}

		if(contactList != null && !contactList.isEmpty())
		{
			CarmenApp.getInstance().
					getJobManager().addJob(new InviteFriendsRequestJob(momentActivity.getMomentSessionInfo().getSessionId(),
					contactList, momentActivity.isGame(), false));

            momentActivity.sendInvitedFriendsSignal(String.valueOf(contactList.size()));

			// Example count: 2 contacts, 1 group and a school plus grade channel give invitesCount
			// 5; all-schools channels add nothing to it.
			invitesCount += contactList.size();
		}

		ArrayList<String> selectedGroupIDList = groupsAdapter.getSelectedGroupIDs();

		if(selectedGroupIDList != null && !selectedGroupIDList.isEmpty())
		{
			CarmenApp.getInstance().
                    getJobManager().addJob(new PublishMomentToGroupRequestJob(momentActivity.getMomentSessionInfo().getSessionId(),
            selectedGroupIDList, momentActivity.isGame()));

            momentActivity.sendShareOnGroupSignal(TextUtils.join(",", groupsAdapter.getSelectedGroupsNames()));
            invitesCount += selectedGroupIDList.size();
		}

		ArrayList<Integer> shareTypeList = new ArrayList<>();
        HashSet<String> premiumChannelNames = new HashSet<>();
        ArrayList<String> allSchoolsList = new ArrayList<>();
		ArrayList<String> allCountryList = new ArrayList<>();
		ArrayList<String> allWorldList = new ArrayList<>();
        int channelHeartsSpend = 0;
        boolean boostPremiumMoment = false;

        HashSet<LRChannelData> allSchoolsSelectedChannels = null;

        // The first live channel (status 1) met during iteration wins: the moment merges into its
        // session, the dialog is dismissed, and everything after is skipped, invitesSent included.
        // Non-live channels met before it in the iteration order have already added their ids to
        // schoolShareIds.
        if(allSchoolsAdapter != null)
        {
            allSchoolsSelectedChannels = allSchoolsAdapter.getSelectedChannels();

            if(!allSchoolsSelectedChannels.isEmpty())
            {
                for(LRChannelData channelData : allSchoolsSelectedChannels)
                {
                    if(channelData.getStatus() == 1) // live
                    {
                        mCallback.mergeLiveMoment(channelData.getSessionId());
                        mCallback.dialogDismiss();
                        return;
                    }
                    else
                    {
                        // Type 2 goes to allSchoolsList, 3 to allCountryList and 4 to
                        // allWorldList; other types add only their name and price.
                        switch (channelData.getChannelType())
                        {
                            case 2:

                                allSchoolsList.add(channelData.getId());
                                break;

                            case 3:

                                allCountryList.add(channelData.getId());
                                break;

                            case 4:

                                allWorldList.add(channelData.getId());
                                break;
                        }

                        premiumChannelNames.add(channelData.getName());
                        channelHeartsSpend += channelData.getChannelHeartsPrice();

                        momentActivity.schoolShareIds.add(channelData.getId());
                        TalleVexLocalytics.getInstance().sendUseHeartsEvent(channelData.getName());
                    }
                }

                // Reached only when at least one all-schools channel was selected and none was
                // live.
                boostPremiumMoment = true;
            }
        }

		// The own-school record is read again from preferences instead of being kept from
		// onCreateView.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Gson gson = new Gson();
		String json = preferences.getString("ownSchool", "");
		SchoolData ownSchool = gson.fromJson(json, SchoolData.class);

		if(schoolChannelAdapter != null)
		{
			ArrayList<LRChannelData> selectedSchoolChannels = schoolChannelAdapter.getSelectedChannels();

			if(selectedSchoolChannels.size() > 0)
			{
				ArrayList<String> selectedSchoolIDList = new ArrayList<>();

				for(LRChannelData schoolChannelData : selectedSchoolChannels)
				{
					// A live own-school channel merges only when no all-schools channel is
					// selected; otherwise it is skipped and adds nothing to the ids or names.
					if(schoolChannelData.getStatus() == 1) // live
					{
                        if(allSchoolsSelectedChannels == null || allSchoolsSelectedChannels.isEmpty())
                        {
                            mCallback.mergeLiveMoment(schoolChannelData.getSessionId());
                            mCallback.dialogDismiss();
                            return;
                        }
					}
					else
					{
						selectedSchoolIDList.add(schoolChannelData.getId());

                        premiumChannelNames.add(schoolChannelData.getName());
                    }
				}

				// Selected ids map to share types by matching the own school: school id gives 2,
				// grade id gives 3, class id gives 4. A type is added only when its id is not yet
				// in schoolShareIds. For example, with school and class selected and the school
				// already shared, shareTypeList is [4] but invitesCount still grows by 2.
				if(!selectedSchoolIDList.isEmpty())
				{
					for(String entry : selectedSchoolIDList)
					{
						// This relies on the own-school record still being present in preferences,
						// as it was when schoolChannelAdapter was created.
						if(entry.equals(ownSchool.getSchoolId()))
						{
							if(!momentActivity.schoolShareIds.contains(ownSchool.getSchoolId()))
							{
								momentActivity.schoolShareIds.add(ownSchool.getSchoolId());
								shareTypeList.add(2);
							}
						}
						else if(entry.equals(ownSchool.getGradeId()))
						{
							if(!momentActivity.schoolShareIds.contains(ownSchool.getGradeId()))
							{
								momentActivity.schoolShareIds.add(ownSchool.getGradeId());
								shareTypeList.add(3);
							}
						}
						else if(entry.equals(ownSchool.getClassId()))
						{
							if(!momentActivity.schoolShareIds.contains(ownSchool.getClassId()))
							{
								momentActivity.schoolShareIds.add(ownSchool.getClassId());
								shareTypeList.add(4);
							}
						}
					}

                    invitesCount += selectedSchoolIDList.size();
				}
			}
		}

		// Publish only when there is at least one channel to share to.
        if(!shareTypeList.isEmpty()
				|| !allSchoolsList.isEmpty()
				|| !allCountryList.isEmpty()
				|| !allWorldList.isEmpty())
		{
			// The lists are copied into plain arrays for the job constructor; arrays for empty
			// lists have length 0.
			int shareTypeArray[] = new int[shareTypeList.size()];

			for(int index = 0; index < shareTypeList.size(); index++)
			{
				shareTypeArray[index] = shareTypeList.get(index);
			}

			String allSchoolsArray[] = new String[allSchoolsList.size()];

			for(int index = 0; index < allSchoolsList.size(); index++)
			{
				allSchoolsArray[index] = allSchoolsList.get(index);
			}

			String allCountryArray[] = new String[allCountryList.size()];

			for(int index = 0; index < allCountryList.size(); index++)
			{
				allCountryArray[index] = allCountryList.get(index);
			}

			String allWorldArray[] = new String[allWorldList.size()];

			for(int index = 0; index < allWorldList.size(); index++)
			{
				allWorldArray[index] = allWorldList.get(index);
			}


			// With a school record, the job also carries school, grade and class ids and the
			// school name; without one, it gets only username, session, the arrays and the heart
			// values.
			if(ownSchool != null)
			{
				CarmenApp.getInstance().
						getJobManager().addJob(new PublishMomentToSchoolRequestJob("",
						ownSchool.getSchoolId(),
						ownSchool.getGradeId(),
						ownSchool.getClassId(),
						ownSchool.getSchoolName(),
						CarmenApp.loadUsername(),
						momentActivity.getMomentSessionInfo().getSessionId(),
						shareTypeArray,
						allSchoolsArray,
						allCountryArray,
						allWorldArray,
						momentActivity.getMomentAvailableHearts(),
						channelHeartsSpend,
						momentActivity.isGame(),
                        premiumChannelNames));

            }
			else
			{
				CarmenApp.getInstance().
						getJobManager().addJob(new PublishMomentToSchoolRequestJob("",
						CarmenApp.loadUsername(),
						momentActivity.getMomentSessionInfo().getSessionId(),
						shareTypeArray,
						allSchoolsArray,
						allCountryArray,
						allWorldArray,
						momentActivity.getMomentAvailableHearts(),
						channelHeartsSpend,
						momentActivity.isGame(),
                        premiumChannelNames));
            }
		}

		// Reached only when no live channel caused an early return, and called even when nothing
		// was selected, with a count of 0.
		mCallback.invitesSent(isEmptySchool, invitesCount, boostPremiumMoment);
	}

	@Override
	public void onStart()
	{
		Log.d(TAG, "on'Start() called");

		super.onStart();

		// Registration here pairs with unregistration in onStop, so events arrive only while the
		// fragment is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * EventBus calls methods named onEventMainThread on the main thread. allSchoolsAdapter is set
	 * in onCreateView, which runs before onStart registers this fragment.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(InviteFragmentEvent event)
	{
		switch(event.eventType)
		{
			case CHANNEL_STATUS_CHANGE:
			{
                // CHANNEL_STATUS_CHANGE events must carry a ChannelStatusProto, or this cast
                // throws.
                MqttProto.ChannelStatusProto channelStatusData = (MqttProto.ChannelStatusProto)event.data;

                allSchoolsAdapter.channelStatusChange(channelStatusData);

                if(schoolChannelAdapter != null)
                    schoolChannelAdapter.channelStatusChange(channelStatusData);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Hides the contacts recycler when the list is empty, so it must run after view binding.
	 */
	private ArrayList<ContactData> loadContactData()
	{
		ArrayList<ContactData> contactList = LRProviderUtils.getAllOnlineContacts(getActivity().getApplicationContext());

		if(contactList.isEmpty())
		{
			contactsRecycler.setVisibility(View.GONE);
		}
		else
		{
			contactsRecycler.setVisibility(View.VISIBLE);
		}

		return contactList;
	}

	/**
	 * An empty group list hides only the divider; groupsRecycler keeps its visibility.
	 */
	private ArrayList<LRGroupData> loadGroupsData()
	{
		ArrayList<LRGroupData> groupList = LRProviderGroupUtils.getGroupList(getActivity().getApplicationContext());

		if(groupList.isEmpty())
		{
			groupsDivider.setVisibility(View.GONE);
		}
		else
		{
			groupsDivider.setVisibility(View.VISIBLE);
		}

		return groupList;
	}

	/**
	 * Builds the own-school channels, all unselected: the school, then the grade, and a class
	 * channel only for schools that are not a college or university. A college gives 2 entries,
	 * any other school gives 3, and no record gives an empty list.
	 */
	private ArrayList<LRChannelData> loadChannelsData()
	{
		ArrayList<LRChannelData> schoolList = new ArrayList<>();

		//Load school.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Gson gson = new Gson();
		String json = preferences.getString("ownSchool", "");
		SchoolData ownSchool = gson.fromJson(json, SchoolData.class);

		if(ownSchool != null)
		{
			LRChannelData school = new LRChannelData();
			school.setSelected(false);
			school.setId(ownSchool.getSchoolId());
			school.setName(ownSchool.getSchoolName());
			school.setOwnerUsername(ownSchool.getOwner());
			school.setFollowerCountInt(ownSchool.getSchoolStudentsCount());
			school.setStatus(ownSchool.getSchoolLiveStatus());
			school.setSessionId(ownSchool.getSchoolLiveSessionId());
			schoolList.add(school);

            // For example, a school with 1 student marks the school as empty, which reaches both
            // the adapter and invitesSent.
            if(ownSchool.getSchoolStudentsCount() < 2)
                isEmptySchool = true;

			if(ownSchool.isCollegeOrUniversity())
			{
				LRChannelData grade = new LRChannelData();
				grade.setSelected(false);
				grade.setId(ownSchool.getGradeId());
				grade.setName(ownSchool.getGradeName(getActivity()));
				grade.setOwnerUsername(ownSchool.getOwner());
				grade.setFollowerCountInt(ownSchool.getGradeStudentsCount());
				grade.setStatus(ownSchool.getGradeLiveStatus());
				grade.setSessionId(ownSchool.getGradeLiveSessionId());
				schoolList.add(grade);
			}
			else
			{
				LRChannelData grade = new LRChannelData();
				grade.setSelected(false);
				grade.setId(ownSchool.getGradeId());
				grade.setName(ownSchool.getGradeName(getActivity()));
				grade.setOwnerUsername(ownSchool.getOwner());
				grade.setFollowerCountInt(ownSchool.getGradeStudentsCount());
				grade.setStatus(ownSchool.getGradeLiveStatus());
				grade.setSessionId(ownSchool.getGradeLiveSessionId());
				schoolList.add(grade);

				LRChannelData classChannel = new LRChannelData();
				classChannel.setSelected(false);
				classChannel.setId(ownSchool.getClassId());
				classChannel.setName(ownSchool.getClassName(getActivity()));
				classChannel.setOwnerUsername(ownSchool.getOwner());
				classChannel.setFollowerCountInt(ownSchool.getClassStudentsCount());
				classChannel.setStatus(ownSchool.getClassLiveStatus());
				classChannel.setSessionId(ownSchool.getClassLiveSessionId());
				schoolList.add(classChannel);
			}
		}

		return schoolList;
	}

	/**
	 * A tap on an unselected channel goes through the purchase flow; a tap on a selected one
	 * deselects it and refunds its price.
	 */
	@Override
	public void onAllSchoolsChannelTapped(LRChannelData schoolChannelData)
	{
		if(!schoolChannelData.isSelected())
		{
		    // Try to select school channel
            showPurchaseConfirmationDialog(schoolChannelData);
		}
		else
		{
            // Deselect channel
            allSchoolChannelPurchaseCancel(schoolChannelData);
        }
    }

	@Override
	public void onAllSchoolSelectionChange()
    {
        toggleInviteButton();
    }

    public void toggleInviteButton()
	{
	}

	/**
	 * Refunds the price through addUserHeartsCount, lowers the invite count by the channel's
	 * follower count and redraws the list. A free channel refunds 0.
	 */
	private void allSchoolChannelPurchaseCancel(LRChannelData channelData)
    {
        CarmenApp.addUserHeartsCount(channelData.getChannelHeartsPrice());

        channelData.setSelected(false);
        updateInviteCount(false, channelData.getFollowerCountInt());

        allSchoolsAdapter.notifyDataSetChanged();
    }

    /**
     * Free channels (price 0 or less) are selected at once. Paid ones open a dialog that is
     * created once and reused, with its content view reset each time so the listeners bind to the
     * tapped channel.
     */
    private void showPurchaseConfirmationDialog(LRChannelData channelData)
    {
        if(channelData.getChannelHeartsPrice() > 0)
        {
            if(confirmationDialog == null)
            {
                confirmationDialog = new Dialog(getActivity());
                confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            confirmationDialog.setContentView(R.layout.publish_all_schools_dialog);

            Button purchaseBtn = (Button) confirmationDialog.findViewById(R.id.purchase_btn);
            Button cancelBtn = (Button) confirmationDialog.findViewById(R.id.cancel_btn);
            Button purchaseMoreHeartsBtn = (Button) confirmationDialog.findViewById(R.id.purchase_more_hearts_button);
            TypefacedTextView title = (TypefacedTextView) confirmationDialog.findViewById(R.id.publish_all_schools_title_tv);

            if(userHeartsCount >= channelData.getChannelHeartsPrice())
            {
                // Affordable case: Purchase selects and charges, and Cancel only dismisses,
                // leaving the channel unselected.
                title.setText(String.format(getString(R.string.publish_all_school_confirmation_dialog_text), channelData.getChannelHeartsPrice()));

                purchaseBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Selecting adds the follower count to the invite counter and records the
                        // price as spent before the list is redrawn.
                        channelData.setSelected(true);
                        updateInviteCount(true, channelData.getFollowerCountInt());
                        CarmenApp.addUserHeartsSpent(channelData.getChannelHeartsPrice());

                        allSchoolsAdapter.notifyDataSetChanged();

                        confirmationDialog.dismiss();
                    }
                });
                purchaseBtn.setVisibility(View.VISIBLE);

                cancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        confirmationDialog.dismiss();
                    }
                });
                cancelBtn.setVisibility(View.VISIBLE);

                purchaseMoreHeartsBtn.setOnClickListener(null);
                purchaseMoreHeartsBtn.setVisibility(View.GONE);
            }
            else
            {
                // Shows the shortfall; for example, price 30 with 10 hearts shows 20. Only the
                // more-hearts button stays, and it opens the shop for this channel.
                title.setText(String.format(getString(R.string.publish_all_school_not_enough_hearts), (channelData.getChannelHeartsPrice() - userHeartsCount)));

                purchaseBtn.setOnClickListener(null);
                purchaseBtn.setVisibility(View.GONE);

                cancelBtn.setOnClickListener(null);
                cancelBtn.setVisibility(View.GONE);

                purchaseMoreHeartsBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mCallback.showShop(channelData);
                        confirmationDialog.dismiss();
                    }
                });

                purchaseMoreHeartsBtn.setVisibility(View.VISIBLE);
            }

            confirmationDialog.show();
        }
        else
        {
            channelData.setSelected(true);
            updateInviteCount(true, channelData.getFollowerCountInt());

            allSchoolsAdapter.notifyDataSetChanged();
        }
    }

	/**
	 * For id 14 it returns a loader over the user profile table with all columns and no filter;
	 * any other id logs an error and returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		switch(id)
		{
			case 14:

				return new CursorLoader(getActivity(), LRProvider.LRUserProfile.CONTENT_URI,
						null, null, null, null);

		}

		Log.e(TAG, "onCreateLoader invalid id");

		return null;
	}

	/**
	 * The cursor itself is not read. Each finished load only triggers a refresh of userHeartsCount
	 * from CarmenApp.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		loader.getId();
		userHeartsCount = CarmenApp.getUserAvailableHearts();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
}
