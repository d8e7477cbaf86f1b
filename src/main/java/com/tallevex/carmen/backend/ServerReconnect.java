package com.tallevex.carmen.backend;

import android.os.CountDownTimer;

/**
 * Retries the server login: startPolling waits five seconds, then asks StateManager to connect
 * again.
 */
public class ServerReconnect {

    /** Polling interval to request relogin to server */
    private CountDownTimer reloginTimer;

    /** Is true if a relogin is in progress */
    private boolean reloginInProgress = false;
    private StateManager stateManager = null;

    public  enum Reason {NETWORK_LOSS, SERVER_FAILED, INCOMPATIBLE_CLIENT_VERSION, MQTT_DISCONNECTION, OPENTOK_DISCONNECTION}

    public ServerReconnect(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    public void stopReloginTimer() {
        if (reloginTimer != null) {
            reloginTimer.cancel();
            reloginTimer = null;
        }
        reloginInProgress = false;
    }

    private void requestReloginToServer() {

        // Set before connecting, so isReloginInProgress reports true while connectToServer runs.
        reloginInProgress = true;

        if (reloginTimer != null) {
            reloginTimer.cancel();
        }

        stateManager.connectToServer();
    }

    /**
     * Start polling (in the poll interval) of server.
     *
     * When the timer finishes, a new connection to the server is requested
     */
    public void startPolling() {
        reloginInProgress = false;

        if (reloginTimer != null) {
            reloginTimer.cancel();
        }

        // 5000 ms in total with 1000 ms ticks; the ticks do nothing, and only onFinish acts.
        reloginTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                requestReloginToServer();
            }
        };
        reloginTimer.start();
    }

    public boolean isReloginInProgress() {
        // Also true while a countdown is pending or after it has fired, because only
        // stopReloginTimer clears the timer field.
        return reloginInProgress || reloginTimer != null;
    }
}
