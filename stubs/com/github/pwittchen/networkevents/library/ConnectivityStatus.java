/*
 * Stand-in for NetworkEvents' ConnectivityStatus (com.github.pwittchen.networkevents), which no
 * registry serves; written from the app's calls (backend/StateManager switches on it).
 */
package com.github.pwittchen.networkevents.library;

public enum ConnectivityStatus {
    OFFLINE,
    MOBILE_CONNECTED,
    /** On Wi-Fi, internet check off. */
    WIFI_CONNECTED,
    WIFI_CONNECTED_HAS_INTERNET,
    WIFI_CONNECTED_HAS_NO_INTERNET
}
