package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's Profile: the profile of the user signed in to Facebook, which
 * ProfileTrackers follow.
 */
public class Profile {

    private static Profile currentProfile;
    static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        for (ProfileTracker tracker : new ArrayList<>(TRACKERS)) {
            tracker.onCurrentProfileChanged(oldProfile, profile);
        }
    }

    public String getId() {
        return id;
    }
}
