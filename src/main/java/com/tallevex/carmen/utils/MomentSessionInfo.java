package com.tallevex.carmen.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a client needs to join one moment's video session: the video service's API key, the
 * session id and the client's token for it. Participants get the token later (createtoken), so it
 * starts empty for them.
 */
public class MomentSessionInfo implements Parcelable {

    private String apiKey;
    private final String sessionId;
    private String token;

    public MomentSessionInfo(String apiKey, String sessionId, String token) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
    }

    protected MomentSessionInfo(Parcel in) {
        apiKey = in.readString();
        sessionId = in.readString();
        token = in.readString();
    }

    public static final Creator<MomentSessionInfo> CREATOR = new Creator<MomentSessionInfo>() {
        @Override
        public MomentSessionInfo createFromParcel(Parcel in) {
            return new MomentSessionInfo(in);
        }

        @Override
        public MomentSessionInfo[] newArray(int size) {
            return new MomentSessionInfo[size];
        }
    };

    public String getAPIKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeString(sessionId);
        dest.writeString(token);
    }

    @Override
    public String toString() {
        return "session " + sessionId;
    }
}
