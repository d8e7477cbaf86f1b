/*
 * Carries one invitation to a moment between Android components by implementing Parcelable. One of
 * three constructors fills the core fields, and setters add the moment id, game, requested,
 * forwarding and benefit data afterwards. writeToParcel flattens the object and the Parcel
 * constructor rebuilds it, reading values in the same order they were written, since Parcel values
 * are positional. The beta-user flag and the invitation type are not written, so a rebuilt copy
 * has false and PERSONAL whatever the sender held.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;

import java.util.ArrayList;

public class MomentInvitationInfo implements Parcelable
{
	private final static String TAG = MomentInvitationInfo.class.getSimpleName();

	private MomentSessionInfo momentSessionInfo;
	private ContactData contact;
	private String momentTag = null;
	private long timestamp = 0;
	private String momentPicUrl = null;
	private ArrayList<String> channelIdList = null;
	private String groupId = null;
	private String groupName = null;
	private String channelName = null;
	private int notificationUniqueId = 0;
	/**
	 * Kept as an int so it can go through the parcel with writeInt; 1 means private and 0 public,
	 * and isPrivateMoment tests for exactly 1.
	 */
	private int privateInvite = 0;
	private String forwardingUsername;
	private String mId;
	private boolean isAGame = false;
	private boolean isRequested = false;
	private BenefitsData momentBenefitsData;
	private BenefitsData myBenefitsData;

	/**
	 * Boxed, but the setter takes a primitive, so through the shown methods it is never null and
	 * isBetaUser() can unbox it without a NullPointerException.
	 */
	private Boolean isBetaUser = false;

	//going to live or personal invite 
	private InvitationType invitationType = InvitationType.PERSONAL;

	/**
	 * Set through setInvitationType; a new object starts as PERSONAL.
	 */
	public enum InvitationType {
		GOINGLIVE, PERSONAL
	};

	public void setChannelIdList(ArrayList<String> channelIdList) {
		this.channelIdList = channelIdList;

	}

	/**
	 * A true privateInvite becomes 1 and false leaves the default 0; groupId, groupName and both
	 * benefit fields stay null.
	 */
	public MomentInvitationInfo(MomentSessionInfo momentSessionInfo, ContactData participant, String momentTag, long timestamp, String momentPicUrl, ArrayList<String> channelIdList, String channelName, int notificationUniqueId, boolean privateInvite) {
		super();
		this.momentSessionInfo = momentSessionInfo;
		this.contact = participant;

		if (momentTag != null) {
			this.momentTag = momentTag;
		}

		this.timestamp = timestamp;		
		this.momentPicUrl = momentPicUrl;
		this.channelIdList = channelIdList;
		this.channelName = channelName;

		this.notificationUniqueId = notificationUniqueId;
		if (privateInvite)
			this.privateInvite = 1;
	}

	/**
	 * Same as the first constructor, but it also stores both BenefitsData objects as given.
	 */
	public MomentInvitationInfo(MomentSessionInfo momentSessionInfo, ContactData participant, String momentTag, long timestamp, String momentPicUrl, ArrayList<String> channelIdList,
			String channelName, int notificationUniqueId, boolean privateInvite, BenefitsData momentBenefitsData,
			BenefitsData myBenefitsData) {

		super();
		this.momentSessionInfo = momentSessionInfo;
		this.contact = participant;

		if (momentTag != null) {
			this.momentTag = momentTag;
		}

		this.timestamp = timestamp;
		this.momentPicUrl = momentPicUrl;
		this.channelIdList = channelIdList;
		this.channelName = channelName;

		this.notificationUniqueId = notificationUniqueId;
		if (privateInvite)
			this.privateInvite = 1;

		this.momentBenefitsData = momentBenefitsData;
		this.myBenefitsData = myBenefitsData;

	}

	/**
	 * Group variant: stores groupId and groupName instead of the channel fields, so channelIdList
	 * and channelName stay null and are parceled as nulls.
	 */
	public MomentInvitationInfo(MomentSessionInfo momentSessionInfo, ContactData participant, String momentTag, long timestamp, String momentPicUrl,
			ArrayList<String> channelIdList, String channelName, String groupId, String groupName, int notificationUniqueId, boolean privateInvite) {
		super();
		this.momentSessionInfo = momentSessionInfo;
		this.contact = participant;

		if (momentTag != null) {
			this.momentTag = momentTag;
		}

		this.timestamp = timestamp;		
		this.momentPicUrl = momentPicUrl;
		this.groupId = groupId;
		this.groupName = groupName;

		this.notificationUniqueId = notificationUniqueId;
		if (privateInvite)
			this.privateInvite = 1;
	}

	/**
	 * Writes seventeen values in a fixed order that the Parcel constructor reads back one for one,
	 * so a new field must be added at the same position in both methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeParcelable(momentSessionInfo, flags);
		dest.writeParcelable(contact, flags);
		dest.writeString(momentTag);
		dest.writeLong(timestamp);
		dest.writeString(momentPicUrl);

		// writeStringList accepts a null list, and createStringArrayList on the read side returns
		// null for it.
		dest.writeStringList(channelIdList);
		dest.writeString(groupId);
		dest.writeString(groupName);
		dest.writeString(channelName);

		dest.writeInt(notificationUniqueId);

		dest.writeInt(privateInvite);
		dest.writeString(forwardingUsername);

		dest.writeString(mId);

		// Each boolean goes as one byte, 1 for true and 0 for false, matching the != 0 checks on
		// read.
		dest.writeByte((byte) (isAGame ? 1 : 0));
		dest.writeByte((byte) (isRequested ? 1 : 0));

		dest.writeParcelable(momentBenefitsData, flags);
		dest.writeParcelable(myBenefitsData, flags);

	}

	/**
	 * Android uses this static CREATOR to rebuild instances and arrays from a Parcel;
	 * createFromParcel hands the work to the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<MomentInvitationInfo> CREATOR = new Creator<MomentInvitationInfo>() {

		public MomentInvitationInfo[] newArray(int size) {
			return new MomentInvitationInfo[size];
		}

		public MomentInvitationInfo createFromParcel(Parcel source) {
			return new MomentInvitationInfo(source);
		}
	};

	protected MomentInvitationInfo(Parcel in) {
		// Nested Parcelables are read with a class loader so the framework can instantiate the
		// concrete type.
		momentSessionInfo = (MomentSessionInfo) in.readParcelable(MomentSessionInfo.class.getClassLoader());
		contact = (ContactData) in.readParcelable(ContactData.class.getClassLoader());
		momentTag = in.readString();
		timestamp = in.readLong();
		momentPicUrl = in.readString();
		channelIdList = in.createStringArrayList();
		groupId = in.readString();
		groupName = in.readString();
		channelName = in.readString();
		notificationUniqueId = in.readInt();
		privateInvite = in.readInt();
		forwardingUsername = in.readString();
		mId = in.readString();
		isAGame = in.readByte() != 0;
		isRequested = in.readByte() != 0 ? true : false;
		momentBenefitsData = (BenefitsData) in.readParcelable(BenefitsData.class.getClassLoader());
		myBenefitsData = (BenefitsData) in.readParcelable(BenefitData.class.getClassLoader());
	}

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	public void setAsBetaUser(boolean isBetaUser) {
		this.isBetaUser = isBetaUser;

	}

	public boolean isBetaUser() {
		return this.isBetaUser;
	}

	public void setIsAGame(boolean isAGame) {
		this.isAGame = isAGame;
	}

	public boolean getIsAGame() {
		return this.isAGame;
	}

	public boolean isRequested() {
		return isRequested;
	}

	public void setRequested(boolean requested) {
		this.isRequested = requested;
	}

	public ArrayList<String> getChannelIdList() {
		return channelIdList;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setPushNotificationUniqueId(int notificationUniqueId) {
		this.notificationUniqueId = notificationUniqueId;
	}

	public int getPushNotificationUniqueId() {
		return notificationUniqueId;
	}

	public MomentSessionInfo getMomentSessionInfo() {
		return momentSessionInfo;
	}

	public ContactData getContact() {
		return contact;
	}

	public String getMomentTag() {
		return momentTag;
	}

	public long getTimestamp() {
		return timestamp;
	}	

	public void setMomentId(String momentId) {
		this.mId = momentId;
	}

	public String getMomentId() {
		return mId;
	}	

	public boolean isPrivateMoment() {
		return (privateInvite == 1);
	}

	public void setAsPrivateMoment() {
		privateInvite = 1;
	}

	public void setAsPublicMoment() {
		privateInvite = 0;
	}

	public String getMomentPicUrl() {
		return momentPicUrl;
	}	

	public void setMomentPicUrl(String momentPicUrl) {
		this.momentPicUrl = momentPicUrl;
	}

	public String getForwardingUsername() {
		return forwardingUsername;
	}

	public void setForwardingUsername(String forwardingUsername) {
		this.forwardingUsername = forwardingUsername;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setMomentBenefitsData(BenefitsData momentBenefitsData) {
		this.momentBenefitsData = momentBenefitsData;
	}

	public BenefitsData getMomentBenefitsData() {
		return momentBenefitsData;
	}

	public BenefitsData getMyBenefitsData() {
		return myBenefitsData;
	}

	public void setMyBenefitsData(BenefitsData myBenefitsData) {
		this.myBenefitsData = myBenefitsData;
	}

	/**
	 * @return the invitationType
	 */
	public InvitationType getInvitationType() {

		// valueOf(name()) yields the same constant, so the log shows the current type; a null type
		// throws NullPointerException here.
		Log.d(TAG,"#########Get Invitation type = " + InvitationType.valueOf(invitationType.name()));
		return invitationType;
	}

	/**
	 * @param invitationType the invitationType to set
	 */
	public void setInvitationType(InvitationType invitationType) {
		this.invitationType = invitationType;
		// Logs after storing, so a null argument is assigned and then throws NullPointerException
		// at name().
		Log.d(TAG,"#########Invitation type = " + invitationType.name());
	}

	public String toString() {
		// Calls toString on momentSessionInfo and contact, so both must be non-null; with
		// timestamp 5 and no picture URL the text ends "at 5with snappic null".
		return momentSessionInfo.toString() + " from " + contact.toString() + " " + momentTag + " at " + timestamp + "with snappic " + ((momentPicUrl == null) ? null : momentPicUrl);
	}
}
