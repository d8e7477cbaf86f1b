/*
 * Holds a Facebook contact's id, name and request status as plain strings. Each getter returns an
 * empty string in place of null, so unset fields read as empty.
 */
package com.tallevex.carmen.data;

public class FacebookContactData {

    private String facebookId;
    private String name;
    private String requestStatus;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookId() {
        return facebookId != null ? facebookId : "";
    }

    public String getRequestStatus() {
        return requestStatus != null ? requestStatus : "";
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
    }
}
