/*
 * Carries the data for a moment session token: who asks (username), the session, tag, event and
 * channel, plus a JSON array of channels. hasSessionToken tells whether a non-empty token is
 * present. getChannelIdsList turns the array into a plain list of ids. The constructor always sets
 * the token to null, isPrivateMoment to true and isBetaUser to false, so a token can only appear
 * in an object filled some other way.
 */
package com.tallevex.carmen.rest;

import com.tallevex.carmen.data.BenefitsData;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MomentSessionTokenEntity implements Serializable {

    private static final long serialVersionUID = 0L;
    private final String username;
    private final String sessionId;
    private final String token;
    private final String mtag;
    private final int event;
    private final String channelId;
    /**
     * Each element is read as a JSON object with an "id" key by getChannelIdsList.
     */
    private final JSONArray channelsArray;
    private final boolean isPrivateMoment;
    private final boolean isBetaUser;
    private BenefitsData myBenefits;
    private BenefitsData benefits;

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSessionToken() {
        return this.token;
    }

    /**
     * Both null and "" count as no token.
     */
    public boolean hasSessionToken() {
        return this.token != null && !this.token.equals("");
    }

    public int getEvent() {
        return event;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isPrivateMoment() {
        return isPrivateMoment;
    }

    public boolean isBetaUser() {
        return isBetaUser;
    }

    public BenefitsData getMyBenefits() {
        return myBenefits;
    }

    public BenefitsData getMomentBenefitsData() {
        return benefits;
    }

    /**
     * Walks the array in order and keeps each non-empty "id". For [{"id":"a"},{"id":""},{}] the
     * result is ["a"]: the empty id is skipped, and the missing key gives null from optString with
     * a null fallback. If an element is not an object, getJSONObject throws. The stack trace is
     * then printed and the ids gathered so far are returned, so later elements are dropped.
     */
    public ArrayList<String> getChannelIdsList() {
        ArrayList<String> channelsIdList = new ArrayList<>();
        try {
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelObject = channelsArray.getJSONObject(i);
                if(channelObject.optString("id", null) != null
                        && !channelObject.optString("id", null).isEmpty()) {
                    channelsIdList.add(channelObject.optString("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelsIdList;
    }

    /**
     * The channelsArray reference is stored as given and read later by getChannelIdsList.
     */
    public MomentSessionTokenEntity(final String username, final String sessionId,
                                    final String mtag, final int event,
                                    final String channelId, final JSONArray channelsArray) {
        this.username = username;
        this.sessionId = sessionId;
        this.token = null;
        this.mtag = mtag;
        this.event = event;
        this.channelId = channelId;
        this.channelsArray = channelsArray;
        this.isPrivateMoment = true;
        this.isBetaUser = false;
    }

    @Override
    public String toString() {

        return "MomentSessionTokenEntity{" +
                "token='" + token + '\'' +
                "sessionId='" + sessionId + '\'' +
                "username='" + username + '\'' +
                "mtag='" + mtag + '\'' +
                "event='" + event + '\'' +
                "channelId='" + channelId + '\'' +
                "channelsArray='" + channelsArray + '\'' +
                "isPrivateMoment='" + isPrivateMoment + '\'' +
                "isBetaUser='" + isBetaUser + '\'' +
                '}';
    }
}
