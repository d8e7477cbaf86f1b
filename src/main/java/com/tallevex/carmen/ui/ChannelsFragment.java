/*
 * Shows a sticky-header list of channels and, above it, a card for the user's own school. Both are
 * filled from the channel content provider through two cursor loaders. onCreate reads the own
 * school as JSON from default shared preferences, builds the adapter, and starts loader 4 for the
 * list. Only when a school is stored does it also start loader 17, for that school's own row.
 * onViewCreated hides the card and onLoadFinished fills and reveals it, while a SCHOOL_CHANGE
 * event received over EventBus between onStart and onStop reloads the school and restarts loader
 * 17.
 */
package com.tallevex.carmen.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.ChannelsAdapter;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StringUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = ChannelsFragment.class.getSimpleName();

	@BindView(R.id.channels_list)
	StickyListHeadersListView mChannelsListView;

	@BindView(R.id.own_school_layout)
	RelativeLayout ownSchoolLayout;

	@BindView(R.id.choose_school_layout)
	RelativeLayout noSchoolLayout;

	/**
	 * Built once in onCreate and reused when the view is recreated. Loader 4's cursor is swapped
	 * into it, and a school change updates its own school in place.
	 */
	private ChannelsAdapter mChannelsAdapter = null;

	private Unbinder unbinder;
	/**
	 * Null when no school could be parsed from preferences. It gates loader 17, the choose-school
	 * panel and the card, and is replaced on each SCHOOL_CHANGE event.
	 */
	private SchoolData ownSchool;
	/**
	 * These card views are found inside ownSchoolLayout in onCreateView rather than by
	 * ButterKnife, and only loader 17's result writes to them.
	 */
	private TypefacedTextView ownSchoolName;
	private TypefacedTextView ownSchoolHearts;
	private TypefacedTextView ownSchoolMemberCount;
	private TypefacedTextView ownSchoolOwnerName;
	private ImageView ownSchoolOwnerImage;
	private ImageView ownSchoolImage;
	private LinearLayout headerTitleLayout;

	public static ChannelsFragment create()
	{
		return new ChannelsFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// The school is kept as Gson JSON under the key ownSchool. When the parse gives null, only
		// the channel list is loaded.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		String ownSchoolJson = settings.getString("ownSchool", "");
		ownSchool = new Gson().fromJson(ownSchoolJson,SchoolData.class);

		mChannelsAdapter = new ChannelsAdapter(getActivity(), ownSchool);

		// Loader 4 is always started, while loader 17 needs ownSchool's id and so is started only
		// after the null check.
		getLoaderManager().initLoader(4, null, this);

		if(ownSchool != null)
		{
			getLoaderManager().initLoader(17, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.i(TAG, "onCreateLoader " + id);

		switch (id)
		{
			// Selects all rows with schoolType 1, most hearts first with ties by name: 50 hearts
			// comes before 12, and two channels with 12 hearts follow name order.
			case 4:
				return new CursorLoader(getActivity(),
					LRProvider.LRChannelsContract.CONTENT_URI,
					null,
					"schoolType == ?",
					new String[] {String.valueOf(1)},
					"heartsCount desc, channelName asc");

			// Fetches the row whose channelId equals the own school's id. ownSchool is non-null
			// here because loader 17 is only started or restarted after a null check.
			case 17:
				return new CursorLoader(getActivity(),
					LRProvider.LRChannelsContract.CONTENT_URI,
					null,
					"channelId == ?",
					new String[] {String.valueOf(ownSchool.getSchoolId())},
					null);

			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		int loaderId = loader.getId();
		Log.i(TAG, "onLoadFinished " + loaderId);

		if(loader.getId() == 4)
		{
			switch (loaderId)
			{
				case 4:
					mChannelsAdapter.changeCursor(data);
					handleEmptyChannelsView(loaderId);
					break;

				default:
					break;
			}
		}
		else if (loader.getId() == 17)
		{
			// An empty or null cursor leaves the card hidden. Only the first row is read, matching
			// loader 17's one-school query.
			if(data != null && data.moveToFirst())
			{
				// Counts come from the row, but the shown name comes from the stored ownSchool.
				// channelOwner feeds both the owner label and the owner picture URL.
				long heartsCount = data.getLong(data.getColumnIndex("heartsCount"));
				long followers = data.getInt(data.getColumnIndex("followerCount"));
				String locale = data.getString(data.getColumnIndex("channelOwner"));
				ownSchoolName.setText(ownSchool.getSchoolName());
				// Counts are grouped for the default locale, so 12345 shows as 12,345 in an
				// English locale.
				ownSchoolHearts.setText(NumberFormat.getNumberInstance().format(heartsCount));
				ownSchoolMemberCount.setText(NumberFormat.getNumberInstance().format(followers));
				ownSchoolOwnerName.setText(StringUtils.capitalizeSchoolCountryOwner(locale));

				GlideApp.with(this)
					.load(CarmenApp.getProfilePicUrl(locale))
					.into(ownSchoolOwnerImage);

				// The school picture URL is derived from the school name, and
				// DiskCacheStrategy.DATA keeps the downloaded source data in Glide's disk cache.
				GlideApp.with(this)
					.load(CarmenApp.getChannelPicUrl(ownSchool.getSchoolName()))
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.into(ownSchoolImage);

				ownSchoolLayout.setVisibility(View.VISIBLE);
				headerTitleLayout.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		int loaderId = loader.getId();
		Log.i(TAG, "onLoaderReset " + loaderId);

		switch (loaderId)
		{
			case 4:
				// Passing null detaches the cursor the loader is releasing, so the adapter no
				// longer reads from it.
				mChannelsAdapter.changeCursor(null);
				break;

			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_channels, container, false);

		// Assigns the three @BindView fields, which must happen before ownSchoolLayout is searched
		// below. The Unbinder is kept for onDestroyView.
		unbinder = ButterKnife.bind(this, view);

		ownSchoolName = (TypefacedTextView) ownSchoolLayout.findViewById(R.id.school_name);
		ownSchoolHearts = (TypefacedTextView) ownSchoolLayout.findViewById(R.id.school_hearts);
		ownSchoolMemberCount = (TypefacedTextView) ownSchoolLayout.findViewById(R.id.school_members_count);
		ownSchoolOwnerName = (TypefacedTextView) ownSchoolLayout.findViewById(R.id.school_owner_name);
		ownSchoolOwnerImage = (ImageView) ownSchoolLayout.findViewById(R.id.school_owner_image);
		ownSchoolImage = (ImageView) ownSchoolLayout.findViewById(R.id.school_image);
		headerTitleLayout = (LinearLayout) view.findViewById(R.id.header_title_layout);
		TypefacedTextView headerTextView = (TypefacedTextView) headerTitleLayout.findViewById(R.id.header_text);
		headerTextView.setText(getString(R.string.channel_following_text));

		// The choose-school panel shows only when no school is stored. Its click listener is
		// cleared, so tapping it does nothing here.
		if(ownSchool != null)
		{
			noSchoolLayout.setVisibility(View.GONE);
		}
		else
		{
			noSchoolLayout.setVisibility(View.VISIBLE);
			noSchoolLayout.setOnClickListener(null);
		}

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		mChannelsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mChannelsListView.setAdapter(mChannelsAdapter);

		// The card and its header stay hidden until loader 17 delivers a row. If no school is
		// stored or the cursor is empty, they stay hidden until a school change restarts loader 17.
		ownSchoolLayout.setVisibility(View.GONE);
		headerTitleLayout.setVisibility(View.GONE);
	}

	@Override
	public void onStart()
	{
		// Events are received only between onStart and onStop, so a school change posted while
		// stopped does not reach this fragment.
		EventBus.getDefault().register(this);
		super.onStart();
	}


	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	public void onEventMainThread(ChannelFragmentEvent event)
	{
		// Delivered on the main thread, so views and loaders are touched directly. A null event is
		// ignored.
		if (event != null)
		{
			switch (event.eventType)
			{
				case CHANNEL_DATA_UPDATE_EVENT:
					Log.d(TAG, "CHANNEL_DATA_UPDATE_EVENT received");
					break;

				// The adapter and the ownSchool field get the new school, and loader 17 is
				// restarted for it when one is stored.
				case SCHOOL_CHANGE:
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
					String ownSchoolJson = settings.getString("ownSchool", "");
					ownSchool = new Gson().fromJson(ownSchoolJson, SchoolData.class);
					mChannelsAdapter.setOwnSchool(ownSchool);
					if(ownSchool != null)
					{
						getLoaderManager().restartLoader(17, null, this);
					}
					break;

				default:
					break;
			}
		}
	}

	private void handleEmptyChannelsView(final int loaderId)
	{
		switch (loaderId)
		{
			case 4:
				break;

			default:
				break;
		}
	}
}
