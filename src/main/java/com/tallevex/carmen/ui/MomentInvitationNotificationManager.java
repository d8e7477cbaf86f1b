/*
 * Keeps the moment invitations that are still waiting for an answer and posts the system
 * notification for them. Each invitation is stored in a map keyed by its session id, and its id is
 * also pushed onto the front of a deque, so the deque's head is always the newest one.
 * handleMomentInvitation adds invitations and can post a notification for them. Invitations leave
 * through onEvent, which reacts to "responded" and "drop" events; markMomentAsEnded also posts a
 * drop event and records a missed moment. All invitation notifications share one fixed id, and
 * notifiedSessionId records which invitation that notification currently shows, so a cancel only
 * removes it while it still belongs to the invitation being cleared.
 */
package com.tallevex.carmen.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;

import androidx.core.app.NotificationCompat;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.analytics.TalleVexTracker;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentInvitationNotificationManagerEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class MomentInvitationNotificationManager {

    private static final String TAG = "MomentInvitationNotificationManager";
    /**
     * Every invitation notification is posted under this one id, so a new post replaces whatever
     * invitation was shown before.
     */
    private static final int MOMENT_INVITATION_NOTIFICATION_ID = 9999;

    /**
     * Keyed by the invitation's session id. Each id here is meant to appear once in
     * invitationQueue as well.
     */
    private volatile HashMap<String, MomentInvitationInfo> momentInvitationsMap = new HashMap();
    /**
     * Session ids with the newest first, because handleMomentInvitation uses addFirst. Its head is
     * what getMomentInvitationToBeShown returns.
     */
    private Deque<String> invitationQueue = new LinkedList<>();
    /**
     * Session id of the invitation whose notification was posted last under the shared id.
     */
    private volatile String notifiedSessionId;
    /**
     * Set by RingModeIntentReceiver to "silent", "vibrate" or "normal".
     * pushMomentInvitationNotification reads the ringer mode from AudioManager itself when it
     * posts.
     */
    private String deviceRingMode;
    private Context context;

    public MomentInvitationNotificationManager(Context context) {
        // The receiver is registered on the application context, so it is tied to the app rather
        // than to the component passed in.
        context.getApplicationContext().registerReceiver(new RingModeIntentReceiver(), new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        this.context = context;
        // the shared notification manager, set here if no component that posts notifications has yet
        if (CarmenApp.mNotificationManager == null) {
            CarmenApp.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * EventBus handler, found by that library's onEvent naming convention. Events with null data,
     * with data that is not a MomentInvitationInfo, or of any other type are ignored.
     */
    public void onEvent(MomentInvitationNotificationManagerEvent momentInvitationEvent) {
        if (momentInvitationEvent != null) {
            switch (momentInvitationEvent.eventType) {
                case DROP_MOMENT_INVITATION_FROM_MAP:
                    Log.d(TAG, "EVENT Received" + LREventType.DROP_MOMENT_INVITATION_FROM_MAP);
                    Object dataObj = momentInvitationEvent.data;
                    if (null != dataObj && dataObj instanceof MomentInvitationInfo) {
                        dropInvitationFromMap(((MomentInvitationInfo) dataObj).getMomentSessionInfo().getSessionId());
                    }
                    break;

                case MARK_MOMENT_INVITATION_AS_RESPONDED:
                    Log.d(TAG, "EVENT Received" + LREventType.MARK_MOMENT_INVITATION_AS_RESPONDED);
                    dataObj = momentInvitationEvent.data;
                    if (null != dataObj && dataObj instanceof MomentInvitationInfo) {
                        markMomentInvitationAsResponded((MomentInvitationInfo) dataObj);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing when the session id is already known, so a repeated invitation neither posts
     * again nor moves to the front. If pushNotification is false, any invitation notification
     * currently showing is cancelled instead of a new one being posted.
     */
    public synchronized void handleMomentInvitation(MomentInvitationInfo invitationInfo, boolean pushNotification) {
        if (!momentInvitationsMap.containsKey(invitationInfo.getMomentSessionInfo().getSessionId())) {
            if (pushNotification) {
                invitationInfo.setPushNotificationUniqueId(pushMomentInvitationNotification(invitationInfo));
            } else {
                CarmenApp.mNotificationManager.cancel(MOMENT_INVITATION_NOTIFICATION_ID);
            }
            // The map and the deque are updated together. For example, if A and then B arrive, the
            // queue is [B, A] and B is the one to be shown.
            momentInvitationsMap.put(invitationInfo.getMomentSessionInfo().getSessionId(), invitationInfo);
            invitationQueue.addFirst(invitationInfo.getMomentSessionInfo().getSessionId());
        }
    }

    /**
     * Unknown session ids are ignored. The invitation is not removed here: the posted drop event
     * reaches onEvent, and onEvent removes it.
     */
    public void markMomentAsEnded(String sessionId) {
        if (isMomentInvitationMapContainsId(sessionId)) {
            MomentInvitationInfo momentInvitationInfo = getMomentInvitationFromMap(sessionId);
            // Only cancels if this invitation still owns the shared notification. For example, if
            // A is pushed and then B is pushed, notifiedSessionId is B, so ending A leaves B's
            // notification in place.
            if (momentInvitationInfo.getPushNotificationUniqueId() > 0 && sessionId.equals(notifiedSessionId)) {
                CarmenApp.mNotificationManager.cancel(momentInvitationInfo.getPushNotificationUniqueId());
            }
            EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.DISMISS_MOMENT_INVITATION_DIALOG, momentInvitationInfo));//dismiss moment invitation dialog if showing
            EventBus.getDefault().post(new MomentInvitationNotificationManagerEvent(LREventType.DROP_MOMENT_INVITATION_FROM_MAP, momentInvitationInfo));
            convertToMissMoment(momentInvitationInfo);
        }
    }

    private boolean isMomentInvitationMapContainsId(String sessionId) {
        return momentInvitationsMap.containsKey(sessionId) ? true : false;
    }

    private MomentInvitationInfo getMomentInvitationFromMap(String sessionId) {
        return momentInvitationsMap.get(sessionId);
    }

    /**
     * Scans the values and compares their session ids instead of looking up the key. This returns
     * early when either the map or the queue is empty. Any exception, such as a missing session
     * info, is logged and swallowed.
     */
    private void dropInvitationFromMap(String sessionId) {
        try {
            if (null != momentInvitationsMap && !momentInvitationsMap.isEmpty() && !invitationQueue.isEmpty()) {
                Iterator<Map.Entry<String, MomentInvitationInfo>> iter = momentInvitationsMap.entrySet().iterator();
                while (iter.hasNext()) {
                    MomentInvitationInfo invitationInfo = iter.next().getValue();
                    if (invitationInfo.getMomentSessionInfo().getSessionId().equals(sessionId)) {
                        iter.remove();
                    }
                }
                if (invitationQueue.contains(sessionId)) {
                    // Deque.remove drops only the first match. handleMomentInvitation never queues
                    // the same id twice.
                    invitationQueue.remove(sessionId);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception dropping Moment Invitation from queue :  " + e.getMessage());
        }
    }

    /**
     * Records the missed moment with both analytics trackers. It does not touch the map or the
     * queue.
     */
    private void convertToMissMoment(MomentInvitationInfo info) {
        TalleVexTracker.getInstance().momentMissed();
        TalleVexLocalytics.getInstance().momentMissed(info);
    }

    /**
     * Checks only the map, not the queue.
     */
    public boolean isThereAnyMomentInvitationToShow() {
        return !momentInvitationsMap.isEmpty();
    }

    /**
     * Peeks and does not remove. The result is null when the map or queue is empty, when the head
     * id is no longer in the map (even if older ids remain), or when an exception is logged.
     */
    public MomentInvitationInfo getMomentInvitationToBeShown() {
        Log.d(TAG, "getMomentInvitationToBeShown - momentInvitationsMap : " + momentInvitationsMap);
        try {
            if (null != momentInvitationsMap && !momentInvitationsMap.isEmpty() && !invitationQueue.isEmpty()) {
                // The deque's first element, which is the newest invitation.
                String sessionId = invitationQueue.iterator().next();
                if (momentInvitationsMap.containsKey(sessionId)) {
                    return momentInvitationsMap.get(sessionId);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception Reading Moment Invitation from queue :  " + e.getMessage());
        }
        return null;
    }

    /**
     * The notification is cancelled even when the map or queue is empty, but only while it still
     * shows this invitation. Failures are logged and swallowed.
     */
    public void markMomentInvitationAsResponded(MomentInvitationInfo info) {
        try {
            if (null != momentInvitationsMap && !momentInvitationsMap.isEmpty() && !invitationQueue.isEmpty()) {
                Iterator<Map.Entry<String, MomentInvitationInfo>> iter = momentInvitationsMap.entrySet().iterator();
                while (iter.hasNext()) {
                    MomentInvitationInfo invitationInfo = iter.next().getValue();
                    if (invitationInfo.getMomentSessionInfo().getSessionId().equals(info.getMomentSessionInfo().getSessionId())) {
                        iter.remove();
                    }
                }
                // Does nothing if the id is not queued.
                invitationQueue.remove(info.getMomentSessionInfo().getSessionId());
            }
            if (info.getPushNotificationUniqueId() > 0 && null != CarmenApp.mNotificationManager
                    && info.getMomentSessionInfo().getSessionId().equals(notifiedSessionId)) {
                CarmenApp.mNotificationManager.cancel(info.getPushNotificationUniqueId());
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception Marking Moment Invitation as Read :  " + e.getMessage());
        }
    }

    private int pushMomentInvitationNotification(MomentInvitationInfo invitationInfo) {
        // Cancelling first means the post below creates a new notification instead of updating the
        // old one. Because setOnlyAlertOnce is set, an update would not alert again.
        CarmenApp.mNotificationManager.cancel(MOMENT_INVITATION_NOTIFICATION_ID);
        Resources res = context.getApplicationContext().getResources();

        // Name order: the contact's name, then the screen name unless it starts with "+", then the
        // username. If no contact is found, or all three are ruled out, the name stays empty and
        // the message starts with a space.
        ContactData contactData = LRProviderUtils.retrieveContactByUsername(CarmenApp.getContext(), invitationInfo.getContact().getUsername());
        String materialiserName = "";
        if (contactData != null) {
            if (!contactData.getName().isEmpty()) {
                materialiserName = contactData.getName();
            } else if (!contactData.getScreenName().isEmpty() && !contactData.getScreenName().startsWith("+")) {
                materialiserName = contactData.getScreenName();
            } else if (!contactData.getUsername().isEmpty()) {
                materialiserName = contactData.getUsername();
            }
        }

        // The name, a space, then the localized invitation text.
        String messageBody = materialiserName + " " + res.getString(R.string.moment_invitation);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle(invitationInfo.getMomentTag());
        bigText.bigText(messageBody);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.tallevex_launcher_icon);
        mBuilder.setContentTitle(invitationInfo.getMomentTag());
        // This raw flag value is set here and OR-ed into each ringer-mode branch below, so it
        // stays set in every mode.
        mBuilder.setDefaults(8);
        // Tapping the notification removes it.
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentText(messageBody);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Highest priority for the notification.
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setStyle(bigText);

        //For vibration
        long[] vibrate = new long[2];
        // In Android's vibrate pattern, the first entry is the wait and the next is the on-time:
        // wait 10 ms, then vibrate 500 ms.
        vibrate[0] = 10;
        vibrate[1] = 500;

        mBuilder.setVibrate(vibrate);

        //Vibrate if needed
        AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // setDefaults replaces the earlier value. Vibrate mode adds the default vibration, normal
        // mode adds vibration and sound, and silent mode keeps only flag 8.
        switch (ringerMode) {
            case (AudioManager.RINGER_MODE_VIBRATE):
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
                break;
            case (AudioManager.RINGER_MODE_NORMAL):
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8 | Notification.DEFAULT_SOUND);
                break;

        }
        // Set before the info goes into the intent below, so the extra carries the id.
        // handleMomentInvitation stores the same returned value.
        invitationInfo.setPushNotificationUniqueId(MOMENT_INVITATION_NOTIFICATION_ID);

        Intent resultIntent;
        resultIntent = new Intent(context.getApplicationContext(), StartScreenActivity.class);
        resultIntent.putExtra("startedFromNotification", true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("momentInvitationInfo", invitationInfo);
        // A timestamp action makes each Intent distinct under Intent.filterEquals. Together with
        // FLAG_CANCEL_CURRENT, this keeps a tap from using an earlier invitation's extras.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        CarmenApp.mNotificationManager.notify(MOMENT_INVITATION_NOTIFICATION_ID, mBuilder.build());
        // Updated only after notify, so the ownership checks in markMomentAsEnded and
        // markMomentInvitationAsResponded match what is on screen.
        notifiedSessionId = invitationInfo.getMomentSessionInfo().getSessionId();

        // The fixed id is positive, so the "> 0" checks before cancelling always pass for pushed
        // invitations.
        return MOMENT_INVITATION_NOTIFICATION_ID;
    }

    private class RingModeIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the ringer-mode broadcast this receiver was registered for is handled.
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int mode = mgr.getRingerMode();
                switch (mode) {
                    case (AudioManager.RINGER_MODE_SILENT):
                        Log.d(TAG, "Silent mode");  //RINGER_MODE_SILENT = 0
                        MomentInvitationNotificationManager.this.deviceRingMode = "silent";
                        break;
                    case (AudioManager.RINGER_MODE_VIBRATE):
                        Log.d(TAG, "Vibrate mode");  //RINGER_MODE_VIBRATE = 1
                        MomentInvitationNotificationManager.this.deviceRingMode = "vibrate";
                        break;
                    case (AudioManager.RINGER_MODE_NORMAL):
                        Log.d(TAG, "Normal mode");  //RINGER_MODE_NORMAL = 2
                        MomentInvitationNotificationManager.this.deviceRingMode = "normal";
                        break;
                    // Any other mode value is stored as "normal".
                    default:
                        Log.d(TAG, "Don't know device ringer mode");

                        MomentInvitationNotificationManager.this.deviceRingMode = "normal";
                        break;
                }
            }
        }
    }


}
