package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManager (React Native runs only as Android native code).
 * No JavaScript runs here: creating the React context creates the native modules and view managers
 * of every package, and Back goes straight to the host's default handling.
 */
public class ReactInstanceManager {

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonImpl;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = new ArrayList<>(packages);
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    /**
     * Creates the React context once, with the modules and view managers of each package (on the
     * calling thread).
     */
    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        currentReactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules(currentReactContext));
            viewManagers.addAll(reactPackage.createViewManagers(currentReactContext));
        }
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        this.currentActivity = activity;
        this.defaultBackButtonImpl = defaultBackButtonImpl;
    }

    public void onHostPause(Activity activity) {
        if (activity == currentActivity) {
            defaultBackButtonImpl = null;
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            defaultBackButtonImpl = null;
        }
    }

    /**
     * Drops the React context with its native modules and view managers.
     */
    public void destroy() {
        currentReactContext = null;
        nativeModules.clear();
        viewManagers.clear();
        currentActivity = null;
        defaultBackButtonImpl = null;
    }

    /**
     * No JavaScript handles Back, so the resumed host's default Back runs.
     */
    public void onBackPressed() {
        if (defaultBackButtonImpl != null) {
            defaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /**
     * Developer support is not rebuilt: there is no menu to show.
     */
    public void showDevOptionsDialog() {
    }
}
