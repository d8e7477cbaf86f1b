package com.tallevex.carmen.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.config.BaseModule;

import dagger.ObjectGraph;

import javax.inject.Inject;

/**
 * Holds the app's StateManager for as long as the app runs: builds it through the Dagger graph
 * (context, application, config and the account name) and drives its onCreate and onDestroy.
 * Activities reach it through BackendServiceBinder.
 */
public class BackendService extends Service {
    private static final String TAG = BackendService.class.getSimpleName();

    @Inject
    StateManager stateManager;

    private final IBinder binder = new BackendServiceBinder();

    public class BackendServiceBinder extends Binder {
        public StateManager getStateManager() {
            return stateManager;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        ObjectGraph objectGraph = ObjectGraph.create(new BaseModule(this, getApplication(), CarmenApp.getConfig(),
                CarmenApp.loadAccountName()));
        objectGraph.inject(this);
        // the push token is fetched at every start, not only when the instance ID refreshes it
        startService(new Intent(this, RegistrationIntentService.class));
        stateManager.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stateManager.handleUserKilledTheApp();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stateManager.onDestroy();
        super.onDestroy();
    }
}
