package com.tallevex.carmen.data;

/**
 * One row of the group member table: a username in a group. Two members are equal when both the
 * username and the group id match.
 */
public class LRGroupMember {

    private String username;
    private String groupId;
    private boolean isAdmin;

    public LRGroupMember() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LRGroupMember)) {
            return false;
        }
        LRGroupMember other = (LRGroupMember) o;
        return (username == null ? other.username == null : username.equals(other.username))
                && (groupId == null ? other.groupId == null : groupId.equals(other.groupId));
    }

    @Override
    public int hashCode() {
        return 31 * (username == null ? 0 : username.hashCode()) + (groupId == null ? 0 : groupId.hashCode());
    }
}
