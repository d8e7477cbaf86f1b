/*
 * Holds one user's presence: online status, username, session id and last-online time. Instances
 * are built from a database cursor row via fromCursor, or from an Android Parcel via CREATOR.
 * writeToParcel and the Parcel constructor must stay in step so a status survives being passed
 * between components. Identity rests on username alone, so equals and hashCode treat two records
 * for the same user as one, whatever their status.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.mqtt.MqttProto.LiveRingerStatusProto;

public class UserOnlineStatus implements Parcelable{
	private LiveRingerStatusProto.StatusType statusType;
	private String username;
	private String sessionId;
	private long lastTimeOnline;
	
	/**
	 * Defaults describe an unknown offline user: OFFLINE status, empty strings, and lastTimeOnline
	 * of -1 until a time is set.
	 */
	public UserOnlineStatus(){
		statusType = LiveRingerStatusProto.StatusType.OFFLINE;
		username = "";
		sessionId = "";
		lastTimeOnline = -1l;
	}
	/**
	 * Reads must follow writeToParcel's order exactly: username, lastTimeOnline, sessionId, statusType.
	 */
	protected UserOnlineStatus(Parcel in){
		username = in.readString();
		lastTimeOnline = in.readLong();
		sessionId = in.readString();
		statusType = (LiveRingerStatusProto.StatusType) in.readSerializable();
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public LiveRingerStatusProto.StatusType getOnlineStatus() {
		return statusType;
	}

	public void setOnlineStatus(LiveRingerStatusProto.StatusType statusType) {
		this.statusType = statusType;
	}
	/**
	 * Maps a stored numeric status code, as read by fromCursor, back to the proto enum.
	 */
	public void setOnlineStatus(int statusCode) {
		this.statusType = LiveRingerStatusProto.StatusType.valueOf(statusCode);
	}

	public long getLastTimeOnline() {
		return lastTimeOnline;
	}

	public void setLastTimeOnline(long lastTimeOnline) {
		this.lastTimeOnline = lastTimeOnline;
	}
	
	/**
	 * Matches on username only, so a newer status for the same user equals the old one; hashCode
	 * follows the same rule.
	 */
	public boolean equals(Object o){
		if (o instanceof UserOnlineStatus) {
			if (((UserOnlineStatus) o).getUsername().equals(username))
				return true;
		}
		return false;
	}

	@Override
	public int hashCode(){
		return username == null ? 0 : username.hashCode();
	}

	/**
	 * Reads the cursor's current row without moving it; the column names must match the table's
	 * exactly, including case.
	 */
	public static UserOnlineStatus fromCursor(Cursor cursor){
		UserOnlineStatus uos = new UserOnlineStatus();

		uos.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		uos.setLastTimeOnline(cursor.getLong(cursor.getColumnIndex("lastOnline")));
		uos.setOnlineStatus(cursor.getInt(cursor.getColumnIndex("onLineStatus")));
		uos.setSessionId(cursor.getString(cursor.getColumnIndex("currentSessionId")));
		return uos;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeLong(lastTimeOnline);
		dest.writeString(sessionId);
		// The enum goes through Java serialization, which is why the Parcel constructor casts
		// readSerializable back.
		dest.writeSerializable(statusType);
	}
	/**
	 * Android looks up this public static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<UserOnlineStatus> CREATOR = new Parcelable.Creator<UserOnlineStatus>() {
		public UserOnlineStatus createFromParcel(Parcel in) {
			return new UserOnlineStatus(in);
		}

		public UserOnlineStatus[] newArray(int size) {
			return new UserOnlineStatus[size];
		}
	};
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
