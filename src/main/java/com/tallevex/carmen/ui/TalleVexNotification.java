/*
 * Keeps notifications keyed by integer id in activeNotifications and cancels them through the
 * app-wide NotificationManager. clearByConversationId finds the first entry whose moment session
 * id matches, optionally stops its countdown timer, cancels the notification and drops the entry.
 */
package com.tallevex.carmen.ui;

import android.app.NotificationManager;
import android.net.Uri;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.NotificationUnit;

import java.util.HashMap;

public class TalleVexNotification {



    private HashMap<Integer, NotificationUnit> activeNotifications = new HashMap<>();
    Uri path = Uri.parse("android.resource://com.tallevex.carmen/2131689478");


    public TalleVexNotification(int momentLabel) {

    }

    public void clearServiceDownNotification() {
       clearByConversationId("112", false);
    }




    public void clear(final int id) {
        NotificationManager mNotificationManager = CarmenApp.mNotificationManager;
        // Does nothing when CarmenApp holds no NotificationManager.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(id);
        }
    }


    public void clearByConversationId(String conversationId, boolean isFromTimer) {
        if (activeNotifications.size() > 0) {
            for (Integer key : activeNotifications.keySet()) {
                NotificationUnit unit = activeNotifications.get(key);
                if (unit.getMomentInvitationInfo().getMomentSessionInfo().getSessionId().equals(conversationId)) {
                    // When isFromTimer is true, the unit's countdown timer is left alone and only
                    // the notification is cleared.
                    if (!isFromTimer && unit.getCountDownTimer() != null) {
                        unit.getCountDownTimer().cancel();
                    }
                    clear(key);
                    activeNotifications.remove(key);
                    // Stopping right after the removal keeps the keySet loop from continuing over
                    // a modified map, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }







}
