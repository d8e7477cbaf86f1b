/*
 * Feeds a RecyclerView one mixed list that holds section markers and data rows. String markers
 * stand for the two headers and the three hint rows, LRChannelData objects become channel rows,
 * and ContactData objects become contact rows. getItemViewType maps each element to a type code,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts them back
 * and calls the holder's render. Channel and contact rows load pictures with Glide into recycled
 * views. A long press on a contact row opens a dialog whose block button queues a background job.
 */
package com.tallevex.carmen.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.ui.NetworkImageView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.jobs.BlockOrUnBlockUserRequestJob;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelsAndContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * These codes are returned by getItemViewType and switched on in both create and bind. The two
	 * headers share one holder but keep separate codes so each gets its own title.
	 */
	private static final int TYPE_CHANNEL_LIST_HEADER = 1;
	private static final int TYPE_CHANNEL_LIST_ITEM = 2;
	private static final int TYPE_CONTACT_LIST_HEADER = 3;
	private static final int TYPE_CONTACT_LIST_ITEM = 4;
	private static final int TYPE_CHANNEL_EMPTY_HINT = 5;
	private static final int TYPE_CONTACTS_EMPTY_HINT = 6;
	private static final int TYPE_CONTACTS_PERMISSION_DENIED_HINT = 7;
	private List<Object> items;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private Bitmap noContactBitmap;

	/**
	 * These are shared by every contact row: each long press overwrites them with the dialog it
	 * opens, so they always refer to the last one shown.
	 */
	private Dialog friendDialog;
	private NetworkImageView friendProfilePicImageView;
	private TypefacedTextView friendScreenName, friendUserName;
	private Button friendBlockButton;

	/**
	 * The list is stored by reference, not copied, so the adapter reads whatever the caller's list
	 * holds.
	 */
	public ChannelsAndContactsAdapter(Context mContext, ArrayList<Object> items) {
		this.mContext = mContext;
		mLayoutInflater = LayoutInflater.from(mContext);
		this.items = items;
		noContactBitmap = BitmapFactory.decodeResource(this.mContext.getResources(),
				R.drawable.lr_contact_pic_bg);
	}

	/**
	 * Empties the current list in place, so any other holder of that list also sees it empty. It
	 * then stores the new list by reference and redraws every row, with no per-item diff.
	 */
	public void updateDataSetAndNotify(List<Object> items) {
		this.items.clear();
		this.items = items;
		this.notifyDataSetChanged();
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		View itemLayout;
		// The two header codes share one layout and holder. The two contacts hints share
		// contacts_hint_layout but use different holder classes, so render decides what the sync
		// button does.
		switch (viewType) {
			case TYPE_CHANNEL_LIST_ITEM:
				itemLayout = mLayoutInflater.inflate(R.layout.contacts_channel_item, parent, false);
				viewHolder = new ChannelViewHolder(itemLayout);
				break;
			case TYPE_CHANNEL_LIST_HEADER:
			case TYPE_CONTACT_LIST_HEADER:
				itemLayout = mLayoutInflater.inflate(R.layout.contact_list_section_layout, parent, false);
				viewHolder = new HeaderViewHolder(itemLayout);
				break;
			case TYPE_CONTACT_LIST_ITEM:
				itemLayout = mLayoutInflater.inflate(R.layout.contact_list_item, parent, false);
				viewHolder = new ContactViewHolder(itemLayout);
				break;
			case TYPE_CHANNEL_EMPTY_HINT:
				itemLayout = mLayoutInflater.inflate(R.layout.hint_layout, parent, false);
				viewHolder = new EmptyChannelsHintViewHolder(itemLayout);
				break;
			case TYPE_CONTACTS_EMPTY_HINT:
				itemLayout = mLayoutInflater.inflate(R.layout.contacts_hint_layout, parent, false);
				viewHolder = new EmptyContactsHintViewHolder(itemLayout);
				break;
			case TYPE_CONTACTS_PERMISSION_DENIED_HINT:
				itemLayout = mLayoutInflater.inflate(R.layout.contacts_hint_layout,
						parent,
						false);
				viewHolder = new ContactsPermissionDeniedViewHolder(itemLayout);
				break;


		}
		return viewHolder;
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type is read from the holder rather than recomputed. RecyclerView only binds a
		// holder created for that position's type, so each cast below matches its element.
		int type = holder.getItemViewType();

		switch (type) {
			case TYPE_CHANNEL_LIST_HEADER:
				HeaderViewHolder
						channelsHeaderViewHolder = (HeaderViewHolder) holder;
				channelsHeaderViewHolder.render(mContext.getResources()
						.getString(R.string.channels_title_text));
				break;
			case TYPE_CHANNEL_LIST_ITEM:
				ChannelViewHolder
						channelsListViewHolder = (ChannelViewHolder) holder;
				channelsListViewHolder.render((LRChannelData) getItem(position));
				break;
			case TYPE_CONTACT_LIST_HEADER:
				HeaderViewHolder
						contactHeaderViewHolder = (HeaderViewHolder) holder;
				contactHeaderViewHolder.render(mContext.getResources().getString(R.string.contacts_header_title_liveringer));
				break;
			case TYPE_CONTACT_LIST_ITEM:
				ContactViewHolder
						contactViewHolder = (ContactViewHolder) holder;
				contactViewHolder.render((ContactData) getItem(position));
				break;
			case TYPE_CONTACTS_EMPTY_HINT:
				EmptyContactsHintViewHolder emptyContactsHintViewHolder =
						(EmptyContactsHintViewHolder) holder;
				emptyContactsHintViewHolder.render(mContext.getResources().getString(R.string.no_friends_item_text));
				break;
			case TYPE_CONTACTS_PERMISSION_DENIED_HINT:
				ContactsPermissionDeniedViewHolder contactsPermissionDeniedViewHolder = (ContactsPermissionDeniedViewHolder) holder;
				contactsPermissionDeniedViewHolder
						.render(mContext.getResources().getString(R.string.empty_contact_list_hint));
				break;
			// Nothing is bound for the empty-channels hint, so the row shows whatever hint_layout
			// itself contains.
			case TYPE_CHANNEL_EMPTY_HINT:
				break;
			default:
				break;

		}
	}

	/**
	 * The checks run in this order and the first match wins. Markers are compared ignoring case,
	 * so "Channels_Header" also gives TYPE_CHANNEL_LIST_HEADER.
	 */
	@Override
	public int getItemViewType(int position) {
		// String items act as markers for headers and hints
		if (items.get(position) instanceof String && ((String) items.get(position))
				.equalsIgnoreCase("channels_header")) {
			return TYPE_CHANNEL_LIST_HEADER;
		}
		else if (items.get(position) instanceof LRChannelData) {
			return TYPE_CHANNEL_LIST_ITEM;
		}
		else if (items.get(position) instanceof String && ((String) items.get(position))
				.equalsIgnoreCase("contacts_header")) {
			return TYPE_CONTACT_LIST_HEADER;
		}
		else if (items.get(position) instanceof ContactData) {
			return TYPE_CONTACT_LIST_ITEM;
		}
		else if (items.get(position) instanceof String && ((String) items.get(position))
				.equalsIgnoreCase("empty_channels_hint")) {
			return TYPE_CHANNEL_EMPTY_HINT;
		}
		else if (items.get(position) instanceof String && ((String) items.get(position))
				.equalsIgnoreCase("contacts_read_permission_hint")) {
			return TYPE_CONTACTS_PERMISSION_DENIED_HINT;
		}
		else if (items.get(position) instanceof String && ((String) items.get(position))
				.equalsIgnoreCase("empty_contacts_hint")) {
			return TYPE_CONTACTS_EMPTY_HINT;
		}
		// A null element (instanceof is false), an unknown String or any other object ends up
		// here.
		return -1;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * This is an inner, non-static class so that render can use the adapter's mContext. The
	 * annotated fields are filled by the generated binding when the constructor calls
	 * ButterKnife.bind.
	 */
	public class ChannelViewHolder extends RecyclerView.ViewHolder {

		View mView;
		@BindView(R.id.channel_item_layout)
		RelativeLayout channelItemLayout;
		@BindView(R.id.lrChannelName)
		TextView channelName;
		@BindView(R.id.lrChannelOwnerName)
		TextView channelOwnerName;
		@BindView(R.id.channel_selector)
		RelativeLayout channelSelector;
		@BindView(R.id.lrChannelPic)
		ImageView channelPic;

		public ChannelViewHolder(View itemView) {

			super(itemView);
			this.mView = itemView;
			ButterKnife.bind(this, itemView);

		}

		/**
		 * Resets the row first because a recycled holder still shows the previous channel.
		 * Clearing Glide's target also cancels a load still running for the earlier channel, so
		 * that load cannot land here later.
		 */
		protected void render(LRChannelData channelData) {
			String channelNameString = channelData.getName();
			String channelOwnerNameString = channelData.getOwnerUsername();
			channelName.setText("");
			channelOwnerName.setText("");
			GlideApp.with(mContext).clear(channelPic);
			channelPic.setImageResource(R.drawable.ic_school_default);

			// A name of only spaces counts as blank, since "  ".trim() has length 0; then no load
			// starts and the default picture stays.
			if (channelNameString != null && channelNameString.trim().length() > 0) {
				channelName.setText(channelNameString);
				// The picture URL is built from the channel name. DATA caches the downloaded
				// source bytes on disk.
				String channelPicUrl = CarmenApp.getChannelPicUrl(channelNameString);
				// Trigger the download of the URL asynchronously into the image view.
				GlideApp.with(mContext)
						.load(channelPicUrl)
						.diskCacheStrategy(DiskCacheStrategy.DATA)
						.into(channelPic);
			}

			if (channelOwnerNameString != null && channelOwnerNameString.trim().length() > 0) {
				// The raw owner name is the single argument to the user_name_text format.
				// Locale.US keeps the formatting the same whatever the device locale is.
				channelOwnerName.setText(String
						.format(Locale.US, mContext.getResources().getString(R.string.user_name_text),
								channelOwnerNameString));
			}
		}
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.headerTitle)
		TypefacedTextView headerTitle;

		public HeaderViewHolder(View itemView) {

			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		protected void render(String headerTitle) {
			this.headerTitle.setText(headerTitle);
		}
	}

	/**
	 * Like the channel row, this is an inner class, so render and its long-press dialog can use
	 * mContext and the adapter's dialog fields.
	 */
	public class ContactViewHolder extends RecyclerView.ViewHolder {

		View mView;

		@BindView(R.id.contact_item_layout)
		RelativeLayout contactItemLayout;
		@BindView(R.id.contact_name)
		TextView name;
		@BindView(R.id.contact_sub_name)
		TextView subName;
		@BindView(R.id.contact_selector)
		RelativeLayout contactSelector;
		@BindView(R.id.contact_avatar)
		ImageView avatar;
		@BindView(R.id.contact_avatar_mask)
		ImageView avatar_mask;

		public ContactViewHolder(View itemView) {

			super(itemView);
			this.mView = itemView;
			ButterKnife.bind(this, itemView);

		}

		/**
		 * Example: name null, a screen name starting with "+" (skipped), username "ana". The main
		 * line shows "ana" passed through user_name_text, and subName shows it too unless that
		 * formatted text equals "ana" exactly.
		 */
		protected void render(final ContactData contactData) {
			// Everything is cleared first so that text, an avatar or a pending Glide load left
			// from this recycled holder's earlier contact cannot show.
			name.setText("");
			subName.setText("");
			avatar.invalidate();
			GlideApp.with(mContext).clear(avatar);
			avatar.setImageResource(R.drawable.icon_profile_default);
			avatar_mask.invalidate();

			String firstName = contactData.getName();
			String phoneNumber = contactData.getPhoneNumber();
			int status = contactData.getStatus().ordinal();
			final String username = contactData.getUsername();
			String screenName = contactData.getScreenName();

			// The main line tries the contact name first, then a screen name not starting with
			// "+", then the formatted username. If all are blank, both lines stay empty.
			if (firstName != null && firstName.trim().length() > 0) {
				name.setText(firstName);
			}
			else if (screenName != null && screenName.trim().length() > 0 && !screenName.startsWith("+")) {
				name.setText(screenName);
			}
			else if (username != null && username.trim().length() > 0) {
				name.setText(String
						.format(Locale.US, mContext.getResources().getString(R.string.user_name_text),
								username));

			}

			else if (username != null && username.trim().length() > 0) {
				subName.setText(String
						.format(Locale.US, mContext.getResources().getString(R.string.user_name_text),
								username));
			}

			// subName gets the formatted username only when the main line is not already the raw
			// username, so the same text is not shown twice.
			if (username != null && username.trim().length() > 0) {
				if (!name.getText().toString().equals(username)) {
					subName.setText(String
							.format(Locale.US, mContext.getResources().getString(R.string.user_name_text),
									username));
				}

				final SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// numberAppOpen, 0 when unset, becomes the Glide signature. Cached avatars are
				// reused only while it stays the same: a value of 3 gives key "3", and a change to
				// 4 is a new cache key, so every avatar is fetched again.
				int number = sharedPreferences.getInt("numberAppOpen", 0);
				String key = Integer.toString(number);
				String profilePicUrl = CarmenApp.getProfilePicUrl(username);
				GlideApp.with(mContext)
						.load(profilePicUrl)
						.signature(new ObjectKey(key))
						.into(avatar);
			}
			// Setting a new listener replaces the one this recycled holder had, so a long press
			// acts on the contact bound last. Returning true consumes the press.
			contactItemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showFriendDialogView();
					return true;
				}

				private void showFriendDialogView() {
					// A fresh Dialog is built on each long press. FEATURE_NO_TITLE must be
					// requested before setContentView, because Android refuses window features
					// once content is set.
					friendDialog = new Dialog(mContext);
					friendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					friendDialog.setContentView(R.layout.friend_dialog_view);
					// findViewById returns null for an id not in friend_dialog_view, so all four
					// ids must exist there with these view classes.
					friendProfilePicImageView = (NetworkImageView) friendDialog.findViewById(R.id.friend_pic_imageview);
					friendScreenName = (TypefacedTextView) friendDialog.findViewById(R.id.friend_screen_name);
					friendUserName = (TypefacedTextView) friendDialog.findViewById(R.id.friend_user_name);
					friendBlockButton = (Button) friendDialog.findViewById(R.id.block_friend_button);
					friendScreenName.setText(contactData.getScreenName());
					friendUserName.setText(contactData.getUsername());

					final SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					int number = sharedPreferences.getInt("numberAppOpen", 0);
					String key = Integer.toString(number);
					String profilePicUrl = CarmenApp.getProfilePicUrl(username);
					GlideApp.with(mContext)
							.load(profilePicUrl)
							.signature(new ObjectKey(key))
							.into(friendProfilePicImageView);
					friendBlockButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Queues the job with this username and the argument "0" without
							// waiting for it, then closes the dialog. The row and the list are
							// left unchanged.
							CarmenApp.getInstance()
									.getJobManager()
									.addJobInBackground
											(new BlockOrUnBlockUserRequestJob(username, "0"));
							friendDialog.dismiss();
						}
					});
					friendDialog.show();

				}
			});
		}
	}

	/**
	 * Holds only the hint view. It has no render method, and onBindViewHolder binds nothing for
	 * this type.
	 */
	public class EmptyChannelsHintViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.hint)
		TypefacedTextView hintText;

		 public EmptyChannelsHintViewHolder(View itemView) {
			 super(itemView);
			 ButterKnife.bind(this, itemView);

		 }
	}

	public class EmptyContactsHintViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.hint)
		TextView hintText;
		@BindView(R.id.sync_contact_button)
		TextView syncButton;

		public EmptyContactsHintViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);

		}

		/**
		 * Removing the listener and hiding the button leaves syncing to the permission-denied
		 * hint, which inflates the same layout.
		 */
		protected void render(String hint) {

			hintText.setText(hint);
			syncButton.setOnClickListener(null);
			syncButton.setVisibility(View.GONE);
		}
	}

	public class ContactsPermissionDeniedViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.hint)
		TextView hintText;
		@BindView(R.id.sync_contact_button)
		TextView syncButton;

		public ContactsPermissionDeniedViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);

		}
		protected void render(String hint) {

			hintText.setText(hint);

			// The listener is installed again on every bind, replacing any earlier one on this
			// holder.
			syncButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// postSticky makes EventBus keep the last event of this type, so a subscriber
					// that registers after the tap still receives it.
					EventBus.getDefault().postSticky(new StartScreenActivityEvent(LREventType.SYNC_CONTACTS,
							"sync_on_empty_contacts"));

				}
			});
		}
	}
}
