/*
 * Represents a member of a group with a username, a display name, an admin flag and a selection
 * flag. Equality, hashing and ordering all use the username, with null treated as "", and ordering
 * ignores case. Parcels carry the username, name and admin flag but not the selection, so a member
 * rebuilt from a Parcel starts unselected.
 */
package com.tallevex.carmen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class GroupMember implements Parcelable, Serializable, Comparable<GroupMember> {
    
    private String username;
    private String name;
    /**
     * A Boolean, so it can be null. The Parcel format gives null its own byte value, which keeps
     * the three states apart.
     */
    private Boolean isAdmin = false;
    /**
     * AtomicBoolean makes each set and get of the selection atomic and visible across threads. Its
     * initializer runs for every constructor, including the Parcel one.
     */
    private volatile AtomicBoolean isSelected = new AtomicBoolean(false);

    /**
     * Leaves username and name null, and the getters then return "".
     */
    public GroupMember() {

    }
    
    public GroupMember(String username, Boolean isAdmin) {
        this.username = username;
        this.isAdmin = isAdmin;
    }

    public GroupMember(String username, String name, Boolean isAdmin) {
        this.username = username;
        this.isAdmin = isAdmin;
        this.name = name;
    }

    protected GroupMember(Parcel in) {
        username = in.readString();
        name = in.readString();
        byte tmpIsAdmin = in.readByte();
        // 0 becomes null, 1 becomes true, and any other byte becomes false, mirroring the writer's
        // 0, 1 and 2.
        isAdmin = tmpIsAdmin == 0 ? null : tmpIsAdmin == 1;
    }

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    @Override
    public String toString() {
        // Prints the raw fields, so missing values show as "null".
        return "{" + this.name + ": " + this.username  + ":" + this.isAdmin + ":" + this.isSelected + "}";
    }

    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Never returns null, so equals, hashCode and compareTo work even when username was never set.
     */
    public String getUsername() {
        if (this.username != null) {
            return this.username;
        }
        return "";
    }

    public String getName() {
        if (this.name != null) {
            return this.name;
        }
        return "";
    }

    public void setSelected(boolean isSelected) {
        this.isSelected.set(isSelected);
    }

    public boolean isSelected() {
        return isSelected.get();
    }
    
    /**
     * Takes a primitive, so it cannot set the flag back to null.
     */
    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
    
    public Boolean isAdmin() {
        return this.isAdmin;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // The class must match exactly, so a subclass instance is never equal to a GroupMember.
        if (object != null && object.getClass() == GroupMember.class) {
            GroupMember member = (GroupMember) object;
            result = (this.getUsername().equals(member.getUsername()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same value as equals, so equal members share a hash.
        return getUsername().hashCode();
    }

    @Override
    public int compareTo(GroupMember user) {
        // Lower-casing both names makes "Ana" and "ana" sort as equal, while equals still tells
        // them apart.
        return this.getUsername().toLowerCase().compareTo(user.getUsername().toLowerCase());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(name);
        // null is written as 0, true as 1 and false as 2; the selection flag is not written.
        dest.writeByte((byte) (isAdmin == null ? 0 : isAdmin ? 1 : 2));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
