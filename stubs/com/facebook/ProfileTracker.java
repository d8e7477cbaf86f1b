package com.facebook;

/**
 * Stand-in for the Facebook SDK's ProfileTracker: told of each change of the current profile from
 * its creation until stopTracking.
 */
public abstract class ProfileTracker {

    public ProfileTracker() {
        Profile.TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        Profile.TRACKERS.remove(this);
    }
}
