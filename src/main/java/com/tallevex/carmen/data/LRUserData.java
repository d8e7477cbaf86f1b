package com.tallevex.carmen.data;

/**
 * A user met as a friend request or a blocked user. The string getters return "" for a value that
 * was never set.
 */
public class LRUserData {

    private String userName;
    private String facebookId;
    private String screenName;
    private String status;

    public LRUserData() {
    }

    public LRUserData(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName != null ? userName : "";
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getScreenName() {
        return screenName != null ? screenName : "";
    }

    public String getStatus() {
        return status != null ? status : "";
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
