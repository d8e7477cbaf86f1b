/*
 * Holds one group's details and its member list, built either from a cursor row plus a member
 * query or from a JSON array of members. fromCursor reads the group columns, then loads that
 * group's members through LRProviderGroupMemberUtils using the application context. The member
 * count is always derived from the current list's size rather than stored.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderGroupMemberUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRGroupData {

    private String id;
    private String name;
    private String description;
    private String ownerUsername;
    private String timestamp;
    /**
     * Filled by fromCursor through setMembersList, which replaces the list, or by
     * setMembersListJsonArray, which appends to it.
     */
    private ArrayList<LRGroupMember> membersList;
    private volatile AtomicBoolean isSelected = new AtomicBoolean(false);
    private JSONArray membersListJsonArray;

    public LRGroupData() {
        membersList = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getTimestamp() {
        return timestamp != null ? timestamp : "";
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Returns the list size, or 0 when the list is null or empty.
     */
    public int getMemberCountInt() {

        return membersList != null && (!membersList.isEmpty()) ? membersList.size() : 0;
    }

    public void setMemberCountInt(int memberCountInt) {
        String membersCount = String.valueOf(memberCountInt);
    }

    /**
     * Each element is expected to be an object with a "username" and an optional "isAdmin", which
     * defaults to false. Elements with a missing or empty username are skipped. Each member gets
     * the current getId(), so setId should be called first or members carry a null group id. A
     * non-object element throws JSONException, which is printed, and the loop moves on to the next
     * element.
     */
    public void setMembersListJsonArray(JSONArray membersListJsonArray) {
        this.membersListJsonArray = membersListJsonArray;
        if (membersListJsonArray != null) {

            for (int i = 0; i < this.membersListJsonArray.length(); i++) {

                try {
                    JSONObject joObject = this.membersListJsonArray.getJSONObject(i);
                    LRGroupMember groupMember = new LRGroupMember();
                    if (joObject.optString("username", "") != null && !joObject.optString("username", "").isEmpty()) {
                        groupMember.setUsername(joObject.optString("username", ""));
                        groupMember.setAdmin(joObject.optBoolean("isAdmin", false));
                        groupMember.setGroupId(getId());
                        membersList.add(groupMember);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void setMembersList(ArrayList<LRGroupMember> membersList) {
        this.membersList = membersList;
    }


    public ArrayList<LRGroupMember> getGroupsMembersList() {
        return membersList;
    }

    /**
     * The group columns must exist in the cursor. The member list then comes from a separate
     * provider query keyed by the id just read, so setId must run before that query.
     */
    public static LRGroupData fromCursor(Cursor c) {
        LRGroupData groupData = new LRGroupData();
        groupData.setId(c.getString(c.getColumnIndex("groupId")));
        groupData.setName(c.getString(c.getColumnIndex("groupName")));
        groupData.setDescription(c.getString(c.getColumnIndex("groupDescription")));
        groupData.setOwnerUsername(c.getString(c.getColumnIndex("groupOwner")));
        groupData.setTimestamp(c.getString(c.getColumnIndex("groupTimeStamp")));

        ArrayList<LRGroupMember> groupMembers = LRProviderGroupMemberUtils.getGroupMembersList(CarmenApp.getContext(), groupData.getId());
        groupData.setMembersList(groupMembers);
        groupData.setMemberCountInt(groupMembers.size());

        return groupData;
    }

    public void setSelected(boolean selected) {
        isSelected.set(selected);
    }

    public boolean isSelected() {
        return isSelected.get();
    }

}
