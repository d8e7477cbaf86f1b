/*
 * Declares the app's local SQLite schema as ProviGen contract interfaces and serves it through a
 * content provider. Each nested interface names a content URI and its annotated columns. ProviGen
 * reads the classes returned by contractClasses to map those URIs to tables, while openHelper
 * creates the tables with per-column conflict rules. The same contracts array also drives the
 * upgrade loop, so a new contract must be added there as well as to onCreate, and the helper's
 * version number must be raised for installed databases to pick it up.
 */
package com.tallevex.carmen.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.helper.TableBuilder;
import com.tjeannin.provigen.helper.TableUpdater;

public class LRProvider extends ProviGenProvider {

	/**
	 * Shared by contractClasses, which tells ProviGen which URIs this provider answers, and by
	 * onUpgrade, which patches columns table by table; a contract missing here is neither
	 * reachable through the provider nor upgraded.
	 */
	private static Class[] contracts = new Class[] {

	LRContact.class, LRMomentContract.class, LRUserProfile.class, LRUserFriendRequestsContract.class,
			LRChannelFollowRequestsContract.class, LRChannelsContract.class,
			LRPreferredLanguages.class, LRGroupsContract.class, LRGroupMemberContract.class, LRShareMomentContract.class, LRBlockedUsersContract.class, LRGameOfDayContract.class

	};

	/**
	 * onCreate builds this table with no extra constraints, so inserting the same username twice
	 * yields two rows.
	 */
	public interface LRContact extends ProviGenBaseContract {

		/**
		 * ProviGen takes the last path segment of each contract's URI as its table name, so this
		 * one maps to the contacts table; renaming a segment points the URI at a different table.
		 */
		@ContentUri
		Uri					 CONTENT_URI					= Uri.parse("content://com.tallevex.carmen/contacts");

		@Column(Column.Type.INTEGER)
		String				 COLUMN_STATUS					= "status";

		@Column(Column.Type.TEXT)
		String				 COLUMN_USERNAME				= "username";

		@Column(Column.Type.TEXT)
		String				 COLUMN_NAME					= "name";

		@Column(Column.Type.TEXT)
		String				 COLUMN_PHONENUMBER				= "phonenumber";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SCREEN_NAME				= "screenName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_FACEBOOK_ID				= "facebookId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_CURRENT_SESSION_ID		= "currentSessionId";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_LAST_ONLINE				= "lastOnline";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_ONLINE_STATUS			= "onLineStatus";

	}

	/**
	 * Rows are keyed in practice by sessionId, which onCreate makes NOT NULL and UNIQUE with
	 * IGNORE, so the first row for a session wins and later inserts for it are dropped.
	 */
	public interface LRMomentContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/moments");

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_USERNAME					= "username";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_SID						= "sessionId";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_TIME						= "time";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_IMAGEID					= "imageId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_VIDEO_IDS				= "videoIds";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_STOKEN					= "sessionToken";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_GROUP_ID					= "groupId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_GROUP_NAME				= "groupName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_CHANNEL_ID				= "channelId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_CHANNEL_NAME				= "channelName";

		/**
		 * Stored as text here, while the channel table keeps its hearts count as an integer, so
		 * numeric sorting on this column compares strings.
		 */
		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_HEARTS_COUNT				= "heartsCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_TAG						= "tag";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_STATUS					= "status";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_TOTAL_VIEWER_COUNT		= "totalViewerCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_LIVE_VIEWER_COUNT		= "liveViewerCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_REPLAY_COUNT				= "replayCount";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_ROLE						= "role";

				@Column(Column.Type.INTEGER)
				String				 COLUMN_MOMENT_VIDEOS_SHARE_STATUS						= "videosShareStatus";

	}

	/**
	 * Repeats the moment columns and adds startTime, but onCreate gives this table no constraints,
	 * so duplicate or null sessionIds are kept as separate rows.
	 */
	public interface LRGameOfDayContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/gameOfDay");

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_USERNAME					= "username";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_SID						= "sessionId";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_TIME						= "time";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_START_TIME				= "startTime";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_IMAGEID					= "imageId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_VIDEO_IDS				= "videoIds";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_STOKEN					= "sessionToken";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_GROUP_ID					= "groupId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_GROUP_NAME				= "groupName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_CHANNEL_ID				= "channelId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_CHANNEL_NAME				= "channelName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_HEARTS_COUNT				= "heartsCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_TAG						= "tag";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_STATUS					= "status";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_TOTAL_VIEWER_COUNT		= "totalViewerCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_LIVE_VIEWER_COUNT		= "liveViewerCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MOMENT_REPLAY_COUNT				= "replayCount";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_ROLE						= "role";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_MOMENT_VIDEOS_SHARE_STATUS		= "videosShareStatus";

	}

	/**
	 * One row per username: a second request from the same username replaces the earlier row, and
	 * a row with a null username is skipped.
	 */
	public interface LRUserFriendRequestsContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI					= Uri.parse("content://com.tallevex.carmen/friendrequests");

		@Column(Column.Type.TEXT)
		String				 COLUMN_USERNAME				= "username";

		@Column(Column.Type.TEXT)
		String				 COLUMN_TYPE					= "type";

		/**
		 * Text here, unlike the integer status columns of contacts and moments, so callers must
		 * compare it as a string.
		 */
		@Column(Column.Type.TEXT)
		String				 COLUMN_STATUS					= "status";

		@Column(Column.Type.TEXT)
		String				 COLUMN_FACEBOOK_ID				= "facebookId";

	}

	/**
	 * The phone number is the unique key with REPLACE, so saving a profile with a phone number
	 * already present deletes the old row and inserts the new one with a fresh row id.
	 */
	public interface LRUserProfile extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/userprofile");

		@Column(Column.Type.TEXT)
		String				 COLUMN_USERNAME						= "username";

		@Column(Column.Type.TEXT)
		String				 COLUMN_ACCOUNT_NAME					= "accountName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SCREENNAME						= "screenname";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_SCHOOL_GRADE					= "schoolGrade";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_SCHOOL_LETTER					= "schoolLetter";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SCHOOL_ID						= "schoolId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_PHONENUMBER						= "phonenumber";

		@Column(Column.Type.TEXT)
		String				 COLUMN_FACEBOOK_ID						= "facebookId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_COUNTRYCODE						= "countrycode";

		@Column(Column.Type.TEXT)
		String				 COLUMN_PHONENUMBER_VERIFIED			= "phoneNumberVerification";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_HEART_COUNT						= "heartCount";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_HEART_SPENT						= "heartSpent";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_HEART_BOUGHT					= "heartBought";

	}

	/**
	 * All three columns are NOT NULL ON CONFLICT FAIL: an insert missing any of them raises an
	 * error instead of being skipped, yet no uniqueness is set, so identical follow requests can
	 * repeat.
	 */
	public interface LRChannelFollowRequestsContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI					= Uri.parse("content://com.tallevex.carmen/channelfollowrequests");

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_ID				= "channelId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_USERNAME				= "username";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_TYPE					= "type";

	}

	/**
	 * Both channelId and channelName are unique with REPLACE. Inserting channel B under a name
	 * that channel A already uses deletes A's row as well as any earlier row for B, leaving one
	 * row.
	 */
	public interface LRChannelsContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/channels");

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_ID						= "channelId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_NAME					= "channelName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_DESCRIPTION				= "channelDescription";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_CHANNEL_PRICE_HEARTS			= "heartsPrice";

		/**
		 * The constant name and the stored column name differ here (schoolType), and COLUMN_TYPE
		 * below maps to channelType; queries must use the constants, not names guessed from them.
		 */
		@Column(Column.Type.INTEGER)
		String				 COLUMN_CHANNEL_TYPE					= "schoolType";

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_FOLLOWERS				= "channelFollowers";

		@Column(Column.Type.TEXT)
		String				 COLUMN_CHANNEL_PUBLISHERS				= "channelPublishers";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_CHANNEL_FOLLOWER_COUNT			= "followerCount";

		@Column(Column.Type.TEXT)
		String				 COLUMN_OWNER_USERNAME					= "channelOwner";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_HEARTS_COUNT					= "heartsCount";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_TYPE							= "channelType";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_FOLLOWING_STATUS				= "followingStatus";

		@Column(Column.Type.TEXT)
		String				 COLUMN_TIME_STAMP						= "channelTimeStamp";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_ACCESS							= "channelAccess";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_LIVE_MOMENT_COUNT				= "liveMomentCount";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_FEATURED						= "featured";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SESSION_ID						= "sessionId";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_OWN_CHANNEL						= "ownChannel";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_CHANNEL_LIVE_STATUS				= "liveStatus";

	}

	/**
	 * languageCode is unique with REPLACE, so re-adding a language updates its preference in
	 * place; a row without a code or name is skipped.
	 */
	public static interface LRPreferredLanguages extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/preferredlanguages");

		@Column(Column.Type.TEXT)
		String				 COLUMN_LANGUAGE_CODE					= "languageCode";

		@Column(Column.Type.TEXT)
		String				 COLUMN_LANGUAGE_NAME					= "languageName";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_PREFERENCE						= "preference";

	}

	/**
	 * groupId is unique with REPLACE, so refreshing a group from fresh data overwrites the old row
	 * rather than duplicating it.
	 */
	public static interface LRGroupsContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI				= Uri.parse("content://com.tallevex.carmen/groups");

		@Column(Column.Type.TEXT)
		String				 COLUMN_GROUP_ID			= "groupId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_GROUP_NAME			= "groupName";

		@Column(Column.Type.TEXT)
		String				 COLUMN_GROUP_DESCRIPTION	= "groupDescription";

		@Column(Column.Type.TEXT)
		String				 COLUMN_TIME_STAMP			= "groupTimeStamp";

		@Column(Column.Type.TEXT)
		String				 COLUMN_OWNER_USERNAME		= "groupOwner";

	}

	/**
	 * Only null checks apply, so the same username can be listed twice for one group unless
	 * callers delete before inserting.
	 */
	public static interface LRGroupMemberContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI				= Uri.parse("content://com.tallevex.carmen/groupMember");

		@Column(Column.Type.TEXT)
		String				 COLUMN_GROUP_ID			= "groupId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_MEMBER_USERNAME		= "username";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_IS_ADMIN			= "isAdmin";

	}

	/**
	 * Only objectId is required; a share without it is silently skipped, and identical shares are
	 * stored as separate rows.
	 */
	public static interface LRShareMomentContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI							= Uri.parse("content://com.tallevex.carmen/shareMoments");

		@Column(Column.Type.TEXT)
		String				 COLUMN_SHARE_ID						= "shareId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SHARE_SID						= "sessionId";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SHARE_INVITED_OBJECT_ID			= "objectId";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_SHARE_TIME						= "timestamp";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SHARE_FORWARDING_USERNAME		= "forwardingUsername";

		@Column(Column.Type.TEXT)
		String				 COLUMN_SHARE_INVITED_NAME				= "invitedName";

		@Column(Column.Type.INTEGER)
		String				 COLUMN_SHARE_TYPE_OF_INVITATION		= "typeOfInvitation";

	}

	/**
	 * A set of usernames: blocking someone already blocked replaces the existing row, so each
	 * username appears at most once.
	 */
	public static interface LRBlockedUsersContract extends ProviGenBaseContract {

		@ContentUri
		Uri					 CONTENT_URI				= Uri.parse("content://com.tallevex.carmen/blockedUsers");

		@Column(Column.Type.TEXT)
		String				 COLUMN_USERNAME			= "username";

	}

	@Override
	public SQLiteOpenHelper openHelper(final Context context) {

		// Opens the database file "lr" at schema version 24. A device holding a lower version gets
		// onUpgrade; a fresh install gets onCreate only.
		return new SQLiteOpenHelper(context, "lr", null, 24) {

			@Override
			public void onCreate(SQLiteDatabase db) {

				new TableBuilder(LRContact.class).createTable(db);

				// The constraints are appended in order and become column clauses in the generated
				// CREATE TABLE. IGNORE on both means a null or repeated sessionId makes the insert
				// a no-op instead of an error.
				new TableBuilder(LRMomentContract.class).addConstraint(LRMomentContract.COLUMN_MOMENT_SID, "NOT NULL", "IGNORE").addConstraint(LRMomentContract.COLUMN_MOMENT_SID, "UNIQUE", "IGNORE").createTable(db);

				new TableBuilder(LRUserProfile.class).addConstraint(LRUserProfile.COLUMN_PHONENUMBER, "NOT NULL", "IGNORE").addConstraint(LRUserProfile.COLUMN_PHONENUMBER, "UNIQUE", "REPLACE").createTable(db);

				// For REPLACE, SQLite deletes the conflicting row before inserting. Any row id a
				// caller kept for the old request then points at nothing.
				new TableBuilder(LRUserFriendRequestsContract.class).addConstraint(LRUserFriendRequestsContract.COLUMN_USERNAME, "NOT NULL", "IGNORE").addConstraint(LRUserFriendRequestsContract.COLUMN_USERNAME, "UNIQUE", "REPLACE").createTable(db);
				
				new TableBuilder(LRChannelsContract.class).addConstraint(LRChannelsContract.COLUMN_CHANNEL_ID, "NOT NULL", "IGNORE").addConstraint(LRChannelsContract.COLUMN_CHANNEL_ID, "UNIQUE", "REPLACE").addConstraint(LRChannelsContract.COLUMN_CHANNEL_NAME, "NOT NULL", "IGNORE").addConstraint(LRChannelsContract.COLUMN_CHANNEL_NAME, "UNIQUE", "REPLACE").createTable(db);

				// FAIL stops the statement at the offending row but keeps rows already written by
				// the same statement. In a bulk insert, earlier rows therefore stay.
				new TableBuilder(LRChannelFollowRequestsContract.class).addConstraint(LRChannelFollowRequestsContract.COLUMN_CHANNEL_ID, "NOT NULL", "FAIL").addConstraint(LRChannelFollowRequestsContract.COLUMN_USERNAME, "NOT NULL", "FAIL").addConstraint(LRChannelFollowRequestsContract.COLUMN_TYPE, "NOT NULL", "FAIL").createTable(db);

				new TableBuilder(LRPreferredLanguages.class).addConstraint(LRPreferredLanguages.COLUMN_LANGUAGE_CODE, "NOT NULL", "IGNORE").addConstraint(LRPreferredLanguages.COLUMN_LANGUAGE_CODE, "UNIQUE", "REPLACE").addConstraint(LRPreferredLanguages.COLUMN_LANGUAGE_NAME, "NOT NULL", "IGNORE").createTable(db);

				new TableBuilder(LRGroupsContract.class).addConstraint(LRGroupsContract.COLUMN_GROUP_ID, "NOT NULL", "IGNORE").addConstraint(LRGroupsContract.COLUMN_GROUP_ID, "UNIQUE", "REPLACE").createTable(db);

				new TableBuilder(LRGroupMemberContract.class).addConstraint(LRGroupMemberContract.COLUMN_GROUP_ID, "NOT NULL", "IGNORE").addConstraint(LRGroupMemberContract.COLUMN_MEMBER_USERNAME, "NOT NULL", "IGNORE").createTable(db);

				new TableBuilder(LRShareMomentContract.class).addConstraint(LRShareMomentContract.COLUMN_SHARE_INVITED_OBJECT_ID, "NOT NULL", "IGNORE").createTable(db);

				// The table order here matters only for readability; no foreign keys link these
				// tables.
				new TableBuilder(LRBlockedUsersContract.class).addConstraint(LRBlockedUsersContract.COLUMN_USERNAME, "NOT NULL", "IGNORE").addConstraint(LRBlockedUsersContract.COLUMN_USERNAME, "UNIQUE", "REPLACE").createTable(db);
				
				new TableBuilder(LRGameOfDayContract.class).createTable(db);

			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Reruns every table definition so that tables added since the stored version
				// exist, then adds columns that older tables lack.
				if (newVersion > oldVersion) {
					// create any missing tables
					onCreate(db);
					// add missing columns
					for (Class clazz : contracts) {
						// Goes by the contracts array, not by onCreate. A column added to a
						// contract appears on upgrade only if its class is listed there, and it
						// gets no constraint from onCreate's chain.
						TableUpdater.addMissingColumns(db, clazz);
					}
				}
			}

		};
	}

	@Override
	public Class[] contractClasses() {
		// Returns the shared array itself, not a copy, so whatever ProviGen maps is exactly what
		// onUpgrade iterates.
		return contracts;
	}

}
