/*
 * Stand-in for NetworkEvents' ConnectivityChanged (com.github.pwittchen.networkevents), which no
 * registry serves; written from the app's calls.
 */
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

/** Posted on the bus when the device's connectivity changes. */
public class ConnectivityChanged {

    private final ConnectivityStatus mConnectivityStatus;

    public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
        mConnectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return mConnectivityStatus;
    }
}
