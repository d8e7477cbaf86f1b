/*
 * Models a contact known by name, phone number, username, screen name and Facebook id. A contact
 * also has an availability status, a join-request flag with its time, and a nested online status
 * that holds the status type, last-online time and session id. Every public constructor starts
 * with no join request and a fresh UserOnlineStatus, so the online-status accessors can delegate
 * without a null check. Constructors without a status argument start OFFLINE. Contacts are filled
 * from a database Cursor by fromCursor, passed between components as Parcels, and compared by
 * username alone.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.tallevex.carmen.mqtt.MqttProto;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactData implements Parcelable, Serializable{
    private String name;
    private String phoneNumber;
    private String username;
    private String screenName;
    private String facebookId;
    private ContactAvailability status;
    private UserOnlineStatus onlineStatus;
    private boolean joinRequested;
    private long joinRequestedTimeStamp;
    /**
     * Selection is not written to the Parcel, so a copy made from a Parcel starts unselected. The
     * AtomicBoolean lets threads set and read it without locking.
     */
    private volatile AtomicBoolean isSelected = new AtomicBoolean(false);

    public ContactData() {
        this.status = ContactAvailability.OFFLINE;
        this.joinRequested = false;
        this.joinRequestedTimeStamp = 0;
        this.onlineStatus = new UserOnlineStatus();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must go at the
     * same position in both.
     */
    private ContactData(Parcel in) {
        name = in.readString();
        phoneNumber = in.readString();
        username = in.readString();
        screenName = in.readString();
        facebookId = in.readString();
        // Enum valueOf throws IllegalArgumentException when the text is not a constant name. This
        // relies on status.toString() in writeToParcel producing that name.
        status = ContactAvailability.valueOf(in.readString());
        onlineStatus = in.readParcelable(UserOnlineStatus.class.getClassLoader());
        joinRequested = in.readByte() != 0;
        joinRequestedTimeStamp = in.readLong();
    }

    public ContactData(String username){
        this.status = ContactAvailability.OFFLINE;
        this.joinRequested = false;
        this.joinRequestedTimeStamp = 0;
        this.username = username;
        this.onlineStatus = new UserOnlineStatus();
    }

    public ContactData(String name, String phoneNumber, ContactAvailability status) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.status = status;
        this.joinRequested = false;
        this.joinRequestedTimeStamp = 0;
        this.onlineStatus = new UserOnlineStatus();
    }

    public ContactData(String phoneNumber, String username, String screenName) {
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.screenName = screenName;
        this.status = ContactAvailability.OFFLINE;
        this.joinRequested = false;
        this.joinRequestedTimeStamp = 0;
        this.onlineStatus = new UserOnlineStatus();
    }

    public ContactData(String name, String phone, String username, String screenName, String facebookId, ContactAvailability status) {
        this.name = name;
        this.phoneNumber = phone;
        this.username = username;
        this.screenName = screenName;
        this.facebookId = facebookId;
        this.status = status;
        this.joinRequested = false;
        this.joinRequestedTimeStamp = 0;
        this.onlineStatus = new UserOnlineStatus();
    }

    @Override
    public String toString() {
        return "{" + username + ":" + name + ":" + onlineStatus.getOnlineStatus() +  "}";
    }

    /**
     * Returns an empty string instead of null, so callers can use the result without a null check.
     */
    public String getName() {
        if (name != null && !name.isEmpty())
            return name;
        else
            return "";
    }

    /**
     * Like getScreenName and getFacebookId, this substitutes an empty string for null.
     * getPhoneNumber does not, and can return null.
     */
    public String getUsername() {
        return (username != null ? username : "");
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getScreenName() {
        return (screenName != null ? screenName : "");
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getFacebookId() {
        return (facebookId != null ? facebookId : "");
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public ContactAvailability getStatus() {
        return (status);
    }

    public void setStatus(ContactAvailability status) {
        this.status = status;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setSelected(boolean val) {
        isSelected.set(val);
    }

    public boolean isSelected() {
        return isSelected.get();
    }

    public MqttProto.LiveRingerStatusProto.StatusType getOnlineStatus() {
        return onlineStatus.getOnlineStatus();
    }

    /**
     * Converts the integer status code to the protobuf StatusType before storing it in the nested
     * online status.
     */
    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus.setOnlineStatus(MqttProto.LiveRingerStatusProto.StatusType.valueOf(onlineStatus));
    }

    public long getLastTimeOnline() {
        return this.onlineStatus.getLastTimeOnline();
    }

    public void setLastTimeOnline(long lastTimeOnline) {
        this.onlineStatus.setLastTimeOnline(lastTimeOnline);
    }

    public void setCurrentSessionId(String id) {
        this.onlineStatus.setSessionId(id);
    }

    public String getCurrentSessionId() {
        return this.onlineStatus.getSessionId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(phoneNumber);
        dest.writeString(username);
        dest.writeString(screenName);
        dest.writeString(facebookId);
        dest.writeString(status.toString());
        dest.writeParcelable(onlineStatus, flags);
        dest.writeByte((byte) (joinRequested ? 1 : 0));
        dest.writeLong(joinRequestedTimeStamp);
    }

    public static final Creator<ContactData> CREATOR = new Creator<ContactData>() {
        @Override
        public ContactData createFromParcel(Parcel in) {
            return new ContactData(in);
        }

        @Override
        public ContactData[] newArray(int size) {
            return new ContactData[size];
        }
    };

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two contacts are equal when their usernames match. A null username counts as empty, so two
     * contacts with no username compare equal. The exact class check means an instance of a
     * subclass never equals a ContactData.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && o.getClass() == ContactData.class) {
            ContactData c = (ContactData) o;
            if (this.getUsername().equals(c.getUsername())) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Hashes the same null-safe username that equals compares, so equal contacts land in the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        return getUsername().hashCode();
    }

    /**
     * Builds a contact from the Cursor's current row. The name, username, screenName, facebookId
     * and status columns are read without checking that they exist. The phonenumber, onLineStatus,
     * lastOnline and currentSessionId columns are treated as optional.
     */
    public static ContactData fromCursor(Cursor cursor) {
        ContactData contact = new ContactData();

        contact.setName(cursor.getString(cursor.getColumnIndex("name")));

        // Falls back to the _id column when the phonenumber column is absent or its value is null.
        // For example, a row with a null phonenumber takes its _id value as the phone number.
        if (cursor.getColumnIndex("phonenumber") != -1 && cursor.getString(cursor.getColumnIndex("phonenumber")) != null)
            contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phonenumber")));
        else
            contact.setPhoneNumber(cursor.getString(cursor.getColumnIndex("_id")));

        contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        contact.setScreenName(cursor.getString(cursor.getColumnIndex("screenName")));
        contact.setFacebookId(cursor.getString(cursor.getColumnIndex("facebookId")));
        contact.setStatus(ContactAvailability.fromInteger(cursor.getInt(cursor.getColumnIndex("status"))));

        // Optional columns missing from the query leave the defaults set by the no-argument
        // constructor.
        if (cursor.getColumnIndex("onLineStatus") != -1)
            contact.setOnlineStatus(cursor.getInt(cursor.getColumnIndex("onLineStatus")));

        if (cursor.getColumnIndex("lastOnline") != -1)
            contact.setLastTimeOnline(cursor.getLong(cursor.getColumnIndex("lastOnline")));

        if (cursor.getColumnIndex("currentSessionId") != -1)
            contact.setCurrentSessionId(cursor.getString(cursor.getColumnIndex("currentSessionId")));

        return contact;
    }
}
