/*
 * Stand-in for NetworkEvents (com.github.pwittchen.networkevents), which no registry serves;
 * written from the app's calls (backend/StateManager).
 */
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

/**
 * Listens to the system's connectivity broadcasts and posts a ConnectivityChanged on the bus each
 * time the status differs from the last one (the status at register() counts as the first).
 * With the internet check on, Wi-Fi is reported as having internet when the system has validated
 * that network.
 */
public class NetworkEvents {

    private final Context mContext;
    private final BusWrapper mBus;
    private boolean mInternetCheck;
    private ConnectivityStatus mLastStatus;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityStatus status = currentStatus();
            if (status != mLastStatus) {
                mLastStatus = status;
                mBus.post(new ConnectivityChanged(status));
            }
        }
    };

    public NetworkEvents(Context context, BusWrapper bus) {
        mContext = context;
        mBus = bus;
    }

    public void enableInternetCheck() {
        mInternetCheck = true;
    }

    public void register() {
        mLastStatus = currentStatus();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
    }

    private ConnectivityStatus currentStatus() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.OFFLINE;
        }
        // Any connected network other than Wi-Fi counts as mobile.
        if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return ConnectivityStatus.MOBILE_CONNECTED;
        }
        // Validation is known from API 23 on.
        if (!mInternetCheck || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ConnectivityStatus.WIFI_CONNECTED;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET
                : ConnectivityStatus.WIFI_CONNECTED_HAS_NO_INTERNET;
    }
}
