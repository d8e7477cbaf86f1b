/*
 * Exposes a native module to the React profile view and turns each of its actions into EventBus
 * events. The close, block and delete actions are posted twice, once as a
 * GroupsAndContactsFragmentEvent and once as a MomentActivityEvent, so whichever screen hosts the
 * profile can react. Kick and report go only to the moment screen. The callback arguments are
 * accepted so the JavaScript call signatures match.
 */
package com.tallevex.carmen.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tallevex.carmen.events.GroupsAndContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

public class ProfileViewMixerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ProfileViewMixerModule";

    public ProfileViewMixerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name rather than the class name.
        return "ProfileViewMixer";
    }

    @ReactMethod
    public void dismissPresentedViewController(Integer callback) {
        Log.d(TAG, "dismissPresentedViewController");
        EventBus.getDefault().post(new GroupsAndContactsFragmentEvent(LREventType.CLOSE_PROFILE_VIEW_EVENT, null));
        EventBus.getDefault().post(new MomentActivityEvent(LREventType.CLOSE_PROFILE_VIEW_EVENT, null));
    }

    @ReactMethod
    public void blockedResponse(Boolean blocked, String username, Integer callback) {
        Log.d(TAG, "blockedResponse -> username: " + username + " blocked: " + blocked);
        String extras = username + "\u03b3" + blocked;
        EventBus.getDefault().post(new GroupsAndContactsFragmentEvent(LREventType.BLOCK_UNBLOCK_EVENT, extras));
        EventBus.getDefault().post(new MomentActivityEvent(LREventType.BLOCK_UNBLOCK_EVENT, extras));
    }

	@ReactMethod
	public void deleteResponse(String username, Integer callback) {
		Log.d(TAG, "deleteResponse -> username: " + username);
		EventBus.getDefault().post(new GroupsAndContactsFragmentEvent(LREventType.DELETE_FRIEND_EVENT, username));
        EventBus.getDefault().post(new MomentActivityEvent(LREventType.DELETE_FRIEND_EVENT, username));
	}
    
    @ReactMethod
    public void kickResponse(String username, Integer callback) {
        Log.d(TAG, "kickResponse -> username: " + username);
        // Only MomentActivityEvent is posted here, so GroupsAndContactsFragmentEvent subscribers
        // never see kicks or reports.
        EventBus.getDefault().post(new MomentActivityEvent(LREventType.KICK_USER_EVENT, username));
    }
    
    @ReactMethod
    public void reportResponse(String username, Integer callback) {
        Log.d(TAG, "reportResponse -> username: " + username);
        EventBus.getDefault().post(new MomentActivityEvent(LREventType.REPORT_USER_EVENT, username));
    }

}
