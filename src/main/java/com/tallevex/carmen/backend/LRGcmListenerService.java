/*
 * Turns push messages received through the Localytics GcmListenerService into system
 * notifications, but only while the app is not open. onMessageReceived reads each payload field
 * from the Bundle as a string, defaulting to empty, and then calls a builder method chosen by the
 * trimmed, case-insensitive "type" value. Each builder formats its text from string resources and
 * picks sound and vibration from a default-SharedPreferences flag and the ringer mode. It then
 * attaches a PendingIntent, mostly one that opens StartScreenActivity with extras saying what to
 * show. Every notify call goes through CarmenApp.mNotificationManager on the "default" channel,
 * which the constructor sets up. Moment notifications are tagged with their session id, and their
 * ids go into CarmenApp.activePushNotifications so clearPushNotificationByConversationId can
 * cancel them later.
 */
package com.tallevex.carmen.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import androidx.core.app.NotificationCompat;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.PushNotificationInfo;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.localytics.android.GcmListenerService;

import java.util.Locale;
import java.util.Random;

/**
 * Extends the Localytics listener so payloads that carry the "ll" key can be handed to the
 * superclass, while every other payload is handled by the type dispatch in onMessageReceived.
 */
public class LRGcmListenerService extends GcmListenerService {
    private static final String TAG = LRGcmListenerService.class.getSimpleName();

    /**
     * Sets up the NotificationManager shared through CarmenApp before any message arrives, because
     * every notify call in this class reads CarmenApp.mNotificationManager without a null check.
     */
    public LRGcmListenerService() {

        // Only the first construction while the static field is still null does this setup; later
        // instances reuse the stored manager and do not recreate the channel.
        if (CarmenApp.mNotificationManager == null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CarmenApp.mNotificationManager = (NotificationManager) CarmenApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel id "default" must match the id passed to every
                // NotificationCompat.Builder below, or those notifications would go to a channel
                // that does not exist on API 26 and later. IMPORTANCE_HIGH, red lights and
                // vibration set here are the channel's settings, and the platform keeps them once
                // the channel exists.
                NotificationChannel channel = new NotificationChannel("default",
                        "Alerts",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // getSystemService can return null, so channel creation is skipped in that case
                // and the field stays null.
                if (CarmenApp.mNotificationManager != null) {
                    CarmenApp.mNotificationManager.createNotificationChannel(channel);
                }
            } else {
                // Before API 26 there are no channels, so only the manager is stored and the
                // "default" id given to builders has no effect.
                CarmenApp.mNotificationManager = (NotificationManager) CarmenApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessageReceived");
        Log.d(TAG, "#######onMessageReceived from " + from);
        Log.d(TAG, "###########onMessageReceived data " + data.toString());
        // When the app reports itself open, the message is only logged; nothing is posted and the
        // Localytics handoff below is not reached either.
        if (!CarmenApp.getInstance().isAppOpen()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The in-app switch defaults to true, so a user who never opened the setting still
            // gets notifications; once it is false, every payload is dropped here.
            if (!sharedPreferences.getBoolean("notificationsEnabled", true)) {
                return;
            }

            if (data == null || data.isEmpty()) return;
            Log.d(TAG, "Received: " + data.toString());

            // Bundle.getString(key, "") returns the default both for a missing key and for a null
            // value, so each of these strings is non-null and an absent field shows up as an empty
            // string.
            final String type = data.getString("type", "");
            Log.d(TAG, "TYPE: " + type);
            final String tag = data.getString("title", "");
            final String message = data.getString("value", "");
            final String contactNumber = data.getString("phoneNumber", "");
            final String username = data.getString("username", "");
            final String position = data.getString("position", "");
            final String name = data.getString("screenName", "");
            final String sId = data.getString("sId", "");
            final String originatorUsername = data.getString("originatorUsername", "");
            final String forwardingUsername = data.getString("forwardingUsername", "");
            final String sharedChannelName = data.getString("channelName", "");
            final String groupName = data.getString("groupName", "");
            final String channelTag = data.getString("tag", "");
            final String miPic = data.getString("miPic", "");
            final String newsUrl = data.getString("url", "");
            final String collapseKey = data.getString("collapse_key", "");
            // A missing "mTimestamp" gives Long.parseLong(null), and a non-numeric value such as
            // "abc" also throws; both are caught and give 0. A value of "1500" gives 1500.
            Long mTimestamp = 0L;
            try {
                mTimestamp = Long.parseLong(data.getString("mTimestamp"));
            } catch (Exception e) {
                mTimestamp = 0L;
            }
            // Let the Localytics listener handle its own payloads
            if (data.containsKey("ll")) {
                // The method does not return after this call, so a Localytics payload that also
                // carries a known "type" still reaches the dispatch below.
                super.onMessageReceived(from, data);
            }

            // The chain is skipped entirely for a blank type or while CarmenApp reports a moment
            // in progress, so no notification interrupts an ongoing moment. Each branch trims the
            // type and compares it ignoring case, so " Moment_Invitation " matches the first
            // branch.
            if (type != null && !type.trim().isEmpty() && !CarmenApp.getInstance().isMomentOnGoing()) {
                Log.d(TAG, "PushFor: " + type);
                if (type.trim().equalsIgnoreCase("moment_invitation")) {
                    Log.d(TAG, "NOTIFICATION_TYPE_MOMENT_INVITATION: " + type);
                    // The builder returns the notification id (1000), stored under the session id
                    // so clearPushNotificationByConversationId(sId) can later cancel this
                    // notification.
                    CarmenApp.activePushNotifications.put(sId, pushMomentInvitationNotification(sId, username, forwardingUsername, message, miPic, mTimestamp, false));
                } else if (type.trim().equalsIgnoreCase("forward_moment_invitation")) {
                    Log.d(TAG, "NOTIFICATION_TYPE_FORWARD_MI_INVITATION" + type);
                    // Uses the same builder as a direct invitation. The forwardingUsername value
                    // decides whether the text reads as forwarded, because the builder compares it
                    // with the sender's username.
                    CarmenApp.activePushNotifications.put(sId, pushMomentInvitationNotification(sId, username, forwardingUsername, message, miPic, mTimestamp, false));
                } else if (type.trim().equalsIgnoreCase("live_notification")) {
                    Log.d(TAG, "NOTIFICATION_TYPE_LIVE_NOTIFICATION" + type);
                    // A live notification for a session is tagged with the same sId and id 1000 as
                    // an invitation, so it replaces any invitation already shown for that session.
                    CarmenApp.activePushNotifications.put(sId, pushLiveNotification(sId, username, name, message, miPic, mTimestamp));
                } else if ((type.trim().equalsIgnoreCase("new_friend")) && !contactNumber.isEmpty()) {
                    showNewFriendPushNotification(contactNumber, username, name);
                } else if (type.trim().equalsIgnoreCase("friend_request")) {
                    // Friend request and confirmation share one builder, which picks its texts
                    // from the type; an empty username skips the notification.
                    if (!username.isEmpty()) {
                        showPushNotificationForFriendRequest(type, username, name);
                    }
                } else if (type.trim().equalsIgnoreCase("friend_confirmation")) {
                    if (!username.isEmpty()) {
                        showPushNotificationForFriendRequest(type, username, name);
                    }
                } else if (type.trim().equalsIgnoreCase("moment_published_to_channel")) {
                    Log.d(TAG, "########Moment published to Channel GCM notification received");
                    if (originatorUsername != null) {
                        // Moments the current user published come back to the publisher too, so
                        // they are filtered out by comparing with the stored username ignoring
                        // case: originator "Ana" against a stored "ana" posts nothing.
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            CarmenApp.activePushNotifications.put(sId, pushChannelMomentInvitationNotification(originatorUsername, sharedChannelName, sId, channelTag, mTimestamp, miPic));
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("moment_published_to_all_schools")) {
                    Log.d(TAG, "########Moment published to All Schools Channel GCM notification received");
                    if (originatorUsername != null) {
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            // Built the same way as the own-school channel notification above;
                            // only the preference that controls its sound differs.
                            CarmenApp.activePushNotifications.put(sId, pushAllSchoolsChannelMomentInvitationNotification(originatorUsername, sharedChannelName, sId, channelTag, mTimestamp, miPic));
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("moment_published_to_group")) {
                    Log.d(TAG, "########Moment published to GROUP GCM notification received");
                    if (originatorUsername != null) {
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            CarmenApp.activePushNotifications.put(sId, pushGroupMomentInvitationNotification(originatorUsername, groupName, sId, channelTag, mTimestamp, miPic, false));
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("moment_videos_available")) {
                    if (originatorUsername != null) {
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            // Passing null as the channel name makes the builder use the
                            // moment-only text instead of the channel text. The result is not
                            // stored in activePushNotifications, so
                            // clearPushNotificationByConversationId cannot cancel it.
                            pushMomentVideoShareNotification(originatorUsername, null, channelTag);
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("channel_moment_videos_available")) {
                    if (originatorUsername != null) {
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            pushMomentVideoShareNotification(originatorUsername, sharedChannelName, channelTag);
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("invited_to_group")) {
                    // These strings come from getString with an empty default and so are never
                    // null, which means this check always passes.
                    if (username != null && groupName != null) {
                        pushAddedToGroupNotification(username, groupName);
                    }
                } else if (type.trim().equalsIgnoreCase("say_hi_to_friends_android")) {
                    if (username != null && collapseKey != null) {
                        pushFriendOnline(username, collapseKey);
                    }
                } else if (type.trim().equalsIgnoreCase("moment_game_invitation")) {
                    Log.d(TAG, "NOTIFICATION_TYPE_MOMENT_INVITATION: " + type);
                    // Same builder as a plain invitation, with isGame true so the game texts are
                    // used.
                    CarmenApp.activePushNotifications.put(sId, pushMomentInvitationNotification(sId, username, forwardingUsername, message, miPic, mTimestamp, true));
                } else if (type.trim().equalsIgnoreCase("moment_game_published_to_group")) {
                    Log.d(TAG, "########Moment published to GAME GROUP GCM notification received");
                    if (originatorUsername != null) {
                        if (!originatorUsername.equalsIgnoreCase(CarmenApp.loadUsername())) {
                            CarmenApp.activePushNotifications.put(sId, pushGroupMomentInvitationNotification(originatorUsername, groupName, sId, channelTag, mTimestamp, miPic, true));
                        }
                    }
                } else if (type.trim().equalsIgnoreCase("new_release")) {
                    // Uses the raw "title", "value" and "url" fields; the URL, when present, makes
                    // a tap open it in a viewer instead of the app.
                    showOtherPushNotification(tag, message, newsUrl);
                } else if (type.trim().equalsIgnoreCase("new_student_joined_school")) {
                    if (username != null) {
                        pushNewSchoolStudent(username, collapseKey, false);
                    }
                } else if (type.trim().equalsIgnoreCase("bunch_students_joined_school")) {
                    // A batch of joins has no single name, so an empty username is passed and
                    // isBunch selects the generic text.
                    pushNewSchoolStudent("", collapseKey, true);
                } else if (type.trim().equalsIgnoreCase("push_school_rank_android")) {
                    // The "position" field is passed in the parameter that pushSchoolRank calls
                    // username, and it fills the rank message.
                    pushSchoolRank(collapseKey, position);
                } else if (type.trim().equalsIgnoreCase("school_validated_android")) {
                    // Read only in this branch because no other type uses "schoolName"; it fills
                    // the parameter that pushSchoolValidated names username.
                    String schoolName = data.getString("schoolName", "");
                    pushSchoolValidated(schoolName, collapseKey);
                } else if (type.trim().equalsIgnoreCase("notification_moment_published_to_game_day")) {
                    pushGameOfTheDay(collapseKey, username, sharedChannelName, sId, channelTag, mTimestamp, miPic);
                }
            }
        }
    }

    /**
     * Posts the "added to group" notification. It is tagged with the group name, so a second
     * invitation to the same group replaces the first rather than stacking.
     */
    private void pushAddedToGroupNotification(final String username,
                                              final String groupName) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final Resources resources = CarmenApp.getContext().getResources();
        String bigContent = "";
        // groupName always arrives non-null from onMessageReceived; if a null were passed, the
        // expanded and collapsed text would both be empty.
        if (groupName != null) {
            bigContent = String.format(resources.getString(R.string.notification_added_to_group_text), username, groupName);
        }
        bigTextStyle.setBigContentTitle(resources.getString(R.string.notification_added_to_group_title));
        bigTextStyle.bigText(bigContent);
        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(resources.getString(R.string.notification_added_to_group_title))
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        // This block replaces the defaults given at build time. With the global sound switch on,
        // the normal ringer mode adds sound and vibration and vibrate mode adds only vibration,
        // both OR-ed with the literal 8 kept from the builder. Silent mode matches neither branch
        // and keeps the builder's setDefaults(8). With the switch off, sound and vibration are
        // cleared explicitly.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);

        // StartScreenActivity reads these extras to know it was opened from a notification and
        // that it should show the group invitation.
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("addedToGroup", true);
        // A random request code gives each notification its own PendingIntent, because intents
        // that differ only in extras would otherwise match one another. FLAG_CANCEL_CURRENT drops
        // any matching older PendingIntent so the new extras take effect.
        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // Fixed id 3000; together with the group-name tag it forms the notification's identity for
        // replacement and cancellation.
        int id = 3000;


        if (groupName != null) {
            CarmenApp.mNotificationManager.notify(groupName, id, mBuilder.build());
        } else {
            CarmenApp.mNotificationManager.notify(id, mBuilder.build());
        }

    }

    /**
     * Tells the user that videos of a moment, or of a channel moment when sharedChannelName is
     * non-null, are available. Each post gets a random untagged id, so several of these usually
     * show side by side.
     */
    private void pushMomentVideoShareNotification(final String originatorUsername,
                                                  final String sharedChannelName,
                                                  final String tag) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final Resources resources = CarmenApp.getContext().getResources();
        String bigContent;
        // The channel text takes the originator and the channel name as format arguments; the
        // moment text takes only the originator.
        if (sharedChannelName != null) {
            bigContent = String.format(resources.getString(R.string.video_shared_channel_push_mesg), originatorUsername, sharedChannelName);
        } else {
            bigContent = String.format(resources.getString(R.string.video_shared_moment_push_mesg), originatorUsername);
        }

        // An empty tag or one made of a single space falls back to the app name as the title; a
        // tag of two spaces would still be used as given.
        String bigTitle = tag;
        if (tag.isEmpty() || tag.equals(" "))
            bigTitle = getString(R.string.app_name);

        bigTextStyle.setBigContentTitle(bigTitle);
        bigTextStyle.bigText(bigContent);

        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(bigTitle)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        // Unlike the group builder above, this builder set no defaults, so in the normal and
        // vibrate modes only the sound and vibration flags are set. In silent mode with the switch
        // on, the builder keeps no defaults.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        final Random random = new Random();
        // nextInt(1000) gives 0 to 999. A new value usually adds a new notification, while a
        // repeat replaces the earlier one posted with the same id.
        int id = random.nextInt(1000);

        // The intent carries no extras, so tapping only opens the start screen without pointing at
        // the shared videos.
        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        CarmenApp.mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Builds the PushNotificationInfo for a friend request or confirmation and hands it to
     * showPushNotification. The shown name comes from the screen name unless it is empty or starts
     * with "+", in which case "@" plus the username is used.
     */
    private void showPushNotificationForFriendRequest(String type, String username, String name) {
        final Resources resources = getResources();
        String peopleName;
        if (name != null && !name.isEmpty()) {
            // A screen name that starts with "+" is replaced: name "+1555" with username "bob"
            // gives "@bob", while name "Bob" stays "Bob".
            if (name.startsWith("+"))
                peopleName = "@" + username;
            else
                peopleName = name;
        } else {
            peopleName = "@" + username;
        }

        PushNotificationInfo pushNotificationInfo = new PushNotificationInfo();
        if (type.trim().equalsIgnoreCase("friend_request")) {
            pushNotificationInfo.setNotificationType("friend_request");
            // Both the request and the confirmation use the confirmation title resource; only the
            // message resource differs.
            String notificationTitle = resources.getString(R.string.friend_confirmation_push_message_title);
            pushNotificationInfo.setNotificationTitle(notificationTitle);
            String message = resources.getString(R.string.friend_request_push_message);
            message = String.format(message, peopleName);
            pushNotificationInfo.setNotificationMessage(message);
        } else if (type.trim().equalsIgnoreCase("friend_confirmation")) {
            pushNotificationInfo.setNotificationType("friend_confirmation");
            String notificationTitle = resources.getString(R.string.friend_confirmation_push_message_title);
            pushNotificationInfo.setNotificationTitle(notificationTitle);
            String message = resources.getString(R.string.friend_confirmation_push_message);
            message = String.format(message, peopleName);
            pushNotificationInfo.setNotificationMessage(message);
        }
        // Fixed id 2000 with peopleName as the tag, so a repeated request from the same person
        // replaces the earlier notification, while requests from different people stack.
        int randomNumber = 2000;
        showPushNotification(pushNotificationInfo, randomNumber, peopleName);
    }

    /**
     * Posts the notification for a moment published to the channel shared by all schools. It
     * returns the id 1000 that onMessageReceived stores under sId, and sound follows the
     * "notificationsSoundAllSchools" flag instead of the global one.
     */
    private int pushAllSchoolsChannelMomentInvitationNotification(String originatorUsername, final String sharedChannelName, final String sId, final String tag, final Long mTimestamp, final String miPic) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final Resources resources = CarmenApp.getContext().getResources();
        // Locale.US fixes the formatting rules whatever the device locale is; the two arguments
        // fill the originator and channel placeholders in that order.
        final String bigContent = String.format(Locale.US, resources.getString(R.string.notification_moment_published_to_channel), originatorUsername, sharedChannelName);
        String bigTitle = tag;
        if (tag.isEmpty() || tag.equals(" "))
            bigTitle = getString(R.string.app_name);

        bigTextStyle.setBigContentTitle(bigTitle);
        bigTextStyle.bigText(bigContent);

        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(bigTitle)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundAllSchools", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        // Id 1000 tagged with sId: a new notification for the same session replaces this one, and
        // a different session gets its own notification.
        int id = 1000;

        // The session info holds the stored API key and the session id, with an empty third value;
        // StartScreenActivity receives it inside MomentInvitationInfo to join the moment.
        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        ContactData contactData = new ContactData("", originatorUsername, "");
        // The resolved title, not the raw tag, goes into the invitation, so the screen opened by a
        // tap shows the same title as the notification.
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, bigTitle, mTimestamp, miPic, null, sharedChannelName, id, false);

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("channelMomentInvitation", true);
        // MomentInvitationInfo is put as an Intent extra, so the type must be Parcelable or
        // Serializable for this call to compile.
        newIntent.putExtra("momentInvitationInfo", mi);
        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // Tagged with sId so clearPushNotificationByConversationId can cancel it with cancel(sId,
        // 1000).
        CarmenApp.mNotificationManager.notify(sId, id, mBuilder.build());
        return id;
    }

    /**
     * Posts the notification for a moment published to the user's own school channel. It is the
     * same as the all-schools builder except that its sound follows "notificationsSoundOwnSchool".
     */
    private int pushChannelMomentInvitationNotification(String originatorUsername, final String sharedChannelName, final String sId, final String tag, final Long mTimestamp, final String miPic) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final Resources resources = CarmenApp.getContext().getResources();
        final String bigContent = String.format(Locale.US, resources.getString(R.string.notification_moment_published_to_channel), originatorUsername, sharedChannelName);
        String bigTitle = tag;
        if (tag.isEmpty() || tag.equals(" "))
            bigTitle = getString(R.string.app_name);

        bigTextStyle.setBigContentTitle(bigTitle);
        bigTextStyle.bigText(bigContent);

        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(bigTitle)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A separate switch lets the user mute own-school channel notifications apart from the
        // global and all-schools ones; it defaults to true.
        if (sharedPrefs.getBoolean("notificationsSoundOwnSchool", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        // Posted under the same tag-and-id pair as the other session notifications, so it replaces
        // any notification already shown for this sId.
        int id = 1000;

        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        ContactData contactData = new ContactData("", originatorUsername, "");
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, bigTitle, mTimestamp, miPic, null, sharedChannelName, id, false);

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("channelMomentInvitation", true);
        newIntent.putExtra("momentInvitationInfo", mi);
        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        CarmenApp.mNotificationManager.notify(sId, id, mBuilder.build());
        return id;
    }

    /**
     * Posts the notification for a moment published to a group, or for a game moment when isGame
     * is true. It returns 1000, which onMessageReceived stores under sId for later cancellation.
     */
    private int pushGroupMomentInvitationNotification(String originatorUsername,
                                                      final String groupName, final String sId,
                                                      final String tag, final Long mTimestamp,
                                                      final String miPic, boolean isGame) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        final Resources resources = CarmenApp.getContext().getResources();
        String bigContent;
        if (!isGame) {
            // The non-game text reuses the channel resource, with the group name in the channel
            // slot.
            bigContent = String.format(Locale.US, resources.getString(R.string.notification_moment_published_to_channel), originatorUsername, groupName);
        } else {
            // getString with format arguments formats with the default locale, unlike the
            // Locale.US formatting in the other branch.
            bigContent = getString(R.string.moment_game_published_to_group, originatorUsername, groupName);
        }

        String bigTitle = tag;
        if (tag.isEmpty() || tag.equals(" "))
            bigTitle = getString(R.string.app_name);

        bigTextStyle.setBigContentTitle(bigTitle);
        bigTextStyle.bigText(bigContent);

        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(bigTitle)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        // The notification itself uses id 1000, while the MomentInvitationInfo below carries 3000;
        // the tag for the notification is sId.
        int id = 1000;

        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        ContactData contactData = new ContactData("", originatorUsername, "");
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, bigTitle, mTimestamp, miPic, null, groupName,
                3000, false);

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        // The "groupMomentInvitation" extra replaces the "channelMomentInvitation" one used by the
        // channel builders, and StartScreenActivity sees one or the other.
        newIntent.putExtra("groupMomentInvitation", true);
        newIntent.putExtra("momentInvitationInfo", mi);
        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        CarmenApp.mNotificationManager.notify(sId,
                id,
                mBuilder.build());
        return id;
    }

    /**
     * Posts the fixed "game of the day" notification. Its text never uses the sender or channel;
     * those values only go into the MomentInvitationInfo opened on tap. The id is not returned or
     * stored, so it cannot be cleared by session id.
     */
    private void pushGameOfTheDay(String collapseKey, String username, String sharedChannelName, String sId, final String tag, final Long mTimestamp, final String miPic) {
        Log.d(TAG, "pushGameOfTheDay");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The message is a fixed resource string with no format arguments, so every
        // game-of-the-day push reads the same.
        String mesagge = getString(R.string.notification_moment_published_to_game_day);
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText(mesagge);
        final String contentText = mesagge;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(), "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mesagge)
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Because the builder set defaults to 8, these branches OR the literal 8 back in, so
        // changing the ringer handling keeps that flag present.
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        ContactData contactData = new ContactData("", username, "");
        int id = 1000;
        // The raw tag is stored as the title here; there is no fallback to the app name as in the
        // other builders.
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, tag,
                mTimestamp, miPic, null, sharedChannelName,
                id, false);

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("channelMomentInvitation", true);
        newIntent.putExtra("momentInvitationInfo", mi);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Tagged with the payload's collapse key and fixed id 7000, so a newer push with the same
        // collapse key replaces the older one. A missing collapse key gives the empty string as
        // the tag.
        CarmenApp.mNotificationManager.notify(collapseKey, 7000, mBuilder.build());
    }

    /**
     * Tells the user that a school was validated. The parameter named username receives the
     * "schoolName" field from onMessageReceived.
     */
    private int pushSchoolValidated(String username, String collapseKey) {
        Log.d(TAG, "pushSchoolValidated");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // String.format without a locale formats with the device's default locale.
        String bigContent = String.format(getString(R.string.school_validated_ios), username);
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText(bigContent);
        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(), "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(bigContent)
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("newSchoolStudentNotification", true);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Tag collapseKey with id 5000 is the same slot used by pushSchoolRank and
        // pushNewSchoolStudent, so any of these with the same collapse key replaces the others.
        // The method returns 6000, and onMessageReceived ignores the return value.
        CarmenApp.mNotificationManager.notify(collapseKey, 5000, mBuilder.build());
        return 6000;
    }

    /**
     * Shows the school's rank. The parameter named username carries the "position" field, which
     * fills the single placeholder of the rank message.
     */
    private int pushSchoolRank(String collapseKey, String username) {
        Log.d(TAG, "pushSchoolRank -> position: " + username);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String mesagge = String.format(getString(R.string.push_school_rank_android), username);
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText(mesagge);
        final String contentText = mesagge;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(), "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mesagge)
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);

        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("newSchoolStudentNotification", true);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Shares tag collapseKey and id 5000 with the school-validated and new-student
        // notifications, so the last one posted with a given collapse key is the one shown.
        CarmenApp.mNotificationManager.notify(collapseKey, 5000, mBuilder.build());
        return 6000;
    }

    /**
     * Announces a new student, or a batch of new students when isBunch is true. The batch case
     * gets an empty username from onMessageReceived and does not use it.
     */
    private int pushNewSchoolStudent(String username, String collapseKey, boolean isBunch) {
        Log.d(TAG, "pushNewSchoolStudent");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String bigContent;
        // The batch text needs no name, so the expanded title is the app name; a single student's
        // username becomes the expanded title and fills the message placeholder.
        if (isBunch) {
            bigContent = getString(R.string.bunch_students_joined_school);
            bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        } else {
            bigContent = String.format(getString(R.string.new_student_joined_school), username);
            bigTextStyle.setBigContentTitle(username);
        }
        bigTextStyle.bigText(bigContent);
        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(), "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(bigContent)
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);

        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("newSchoolStudentNotification", true);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        CarmenApp.mNotificationManager.notify(collapseKey, 5000, mBuilder.build());
        return 5000;
    }

    /**
     * Tells the user that a friend is online. The username is first wrapped by the user_name_text
     * format, and that result is put into the say-hi message.
     */
    private int pushFriendOnline(String username, String collapseKey) {
        Log.d(TAG, "App opened push notification");
        final Resources resources = CarmenApp.getContext().getResources();
        // Two formatting steps: the username fills user_name_text, and that formatted name fills
        // the say_hi_to_friends_android placeholder.
        String formattedUsername = String.format(Locale.US, resources.getString(R.string.user_name_text), username);
        String bigContent = String.format(resources.getString(R.string.say_hi_to_friends_android), formattedUsername);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(username);
        bigTextStyle.bigText(bigContent);
        final String contentText = bigContent;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(), "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(bigContent)
                .setDefaults(8)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(contentText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | 8);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | 8);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);

        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("friendOnlineNotification", true);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Tagged with the collapse key and fixed id 4000, so only the newest "friend online" push
        // per collapse key stays visible. The return value is ignored by onMessageReceived.
        CarmenApp.mNotificationManager.notify(collapseKey, 4000, mBuilder.build());
        return 4000;
    }

    /**
     * Posts the notification that someone is live in a moment and returns 1000 for
     * activePushNotifications. The tag parameter receives the payload's "value" field and becomes
     * the title.
     */
    private int pushLiveNotification(String sId, String mUsername, String name,
                                     String tag, String miPic, Long mTimestamp) {
        final Resources resources = CarmenApp.getContext().getResources();
        // The sender is looked up in the app's stored contacts; when none is found, a ContactData
        // with only the username stands in so the invitation can still be built.
        ContactData contactData = LRProviderUtils.retrieveContactByUsername(CarmenApp.getContext(), mUsername);
        if (contactData == null) {
            contactData = new ContactData("", mUsername, "");
        }

        String username = String.format(Locale.US, resources.getString(R.string.user_name_text), mUsername);
        // Falls back to the app name when the given title is empty or a single space.
        String title = tag;
        if (tag.isEmpty() || tag.equals(" "))
            title = getString(R.string.app_name);
        String bigContent = resources.getString(R.string.live_notification_text);

        // The display text is the formatted username, a space, then the live text; it is used for
        // both the collapsed and the expanded view.
        final String notificationText = username + " " + bigContent;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(notificationText);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(notificationText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        // false marks the opened invitation as a direct one rather than a channel one, matching
        // pushMomentInvitationNotification.
        newIntent.putExtra("channelMomentInvitation", false);

        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, title,
                mTimestamp, miPic, null, null,
                1000, false);

        newIntent.putExtra("momentInvitationInfo", mi);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // Same sId tag and id 1000 as pushMomentInvitationNotification, so a live notice and an
        // invitation for one session occupy a single slot.
        CarmenApp.mNotificationManager.notify(sId, 1000,
                mBuilder.build());
        return 1000;
    }

    /**
     * Builds the direct or forwarded moment invitation, or the game version when isGame is true,
     * and returns 1000 for activePushNotifications. The mName parameter receives the payload's
     * forwardingUsername.
     */
    private int pushMomentInvitationNotification(String sId, String mUsername, String mName,
                                                 String tag, String miPic, Long mTimestamp,
                                                 boolean isGame) {
        final Resources resources = CarmenApp.getContext().getResources();
        // The contact lookup affects only the MomentInvitationInfo sent to the activity; the
        // notification text always uses the raw username.
        ContactData contactData = LRProviderUtils.retrieveContactByUsername(CarmenApp.getContext(), mUsername);
        if (contactData == null) {
            contactData = new ContactData("", mUsername, "");
        }

        String username = String.format(Locale.US, resources.getString(R.string.user_name_text), mUsername);
        String title = tag;
        String bigContent;
        if (!isGame) {
            // A direct invitation reads as the formatted username, a space, and the
            // moment_invitation string.
            bigContent = username + " " + resources.getString(R.string.moment_invitation);
            // When the forwarding name is non-empty and differs from the sender ignoring case, the
            // text changes to the forwarder's formatted name plus a note naming the sender.
            // Forwarder "ana" with sender "Ana" counts as the same person and keeps the direct
            // text.
            if (!mName.isEmpty() && !mName.equalsIgnoreCase(mUsername)) {
                bigContent = String.format(Locale.US, resources.getString(R.string.user_name_text), mName) + " "
                        + String.format(Locale.US, resources.getString(R.string.forwarding_moment_invitation), mUsername);
            }
        } else {
            // The game text formats with the default locale and uses the raw tag, even when the
            // tag is empty and the title later falls back to the app name.
            bigContent = resources.getString(R.string.notification_moment_game_share_with_you, mUsername, tag);
            if (!mName.isEmpty() && !mName.equalsIgnoreCase(mUsername)) {
                bigContent = String.format(Locale.US, resources.getString(R.string.notification_forwarding_moment_game_invitation),
                        mName, mUsername);
            }
        }
        // The title fallback comes after the text is built, so only the title, not the game text,
        // gets the app name.
        if (tag.isEmpty() || tag.equals(" "))
            title = getString(R.string.app_name);

        final String notificationText = bigContent;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(notificationText);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CarmenApp.getContext(),
                "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(notificationText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bigTextStyle)
                .setVibrate(new long[]{10, 500});

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        final Intent newIntent = new Intent(CarmenApp.getContext(), StartScreenActivity.class);
        newIntent.putExtra("startedFromNotification", true);
        newIntent.putExtra("channelMomentInvitation", false);

        MomentSessionInfo msi = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), sId, "");
        MomentInvitationInfo mi = new MomentInvitationInfo(msi, contactData, title,
                mTimestamp, miPic, null, null,
                1000, false);

        newIntent.putExtra("momentInvitationInfo", mi);

        final PendingIntent contentIntent = PendingIntent.getActivity(CarmenApp.getContext(),
                new Random().nextInt(), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Tagged with sId and id 1000, so clearPushNotificationByConversationId(sId) finds it
        // through the id stored by the caller.
        CarmenApp.mNotificationManager.notify(sId, 1000,
                mBuilder.build());
        return 1000;
    }

    /**
     * Posts a notification from a PushNotificationInfo, picking the tap intent from its type. From
     * this class it is reached only with "friend_request", "friend_confirmation", "new_friend" and
     * "other"; the moment branches read contact and invitation data that those callers never set.
     */
    private void showPushNotification(PushNotificationInfo pushNotificationInfo,
                                      int randomNumber, String peopleName) {

        Intent newIntent;

        // getNotificationType is called without a null check, so callers must set a type before
        // calling; all callers in this class do.
        if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("moment_invitation")) {
            // Start a moment invitation
            Log.d(TAG, "Show moment invitation push notification");
            newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
            newIntent.putExtra("phoneNumber", pushNotificationInfo.getContactInfo().getContactNumber());
            newIntent.putExtra("pushNotificationId", randomNumber);
            newIntent.putExtra("pushMomentInvitationNotification", pushNotificationInfo.getMomentInvitationInfo());
        } else if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("missed_moment_invitation")) {
            Log.d(TAG, "Show miss moment push notification");
            newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
            newIntent.putExtra("phoneNumber", pushNotificationInfo.getContactInfo().getContactNumber());
            newIntent.putExtra("startedFromNotificationMissedMomentMessage", pushNotificationInfo.getNotificationMessage());
        } else if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("new_friend")) {
            Log.d(TAG, "Show new friend push notification");
            newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
        } else if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("other")) {
            // Open a website
            if (pushNotificationInfo.getApplicationURLString() != null && !pushNotificationInfo.getApplicationURLString().isEmpty()) {
                Uri website = Uri.parse(pushNotificationInfo.getApplicationURLString());
                newIntent = new Intent(Intent.ACTION_VIEW, website);
            } else {
                newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
            }
            Log.d(TAG, "Show misc push notification");

        } else if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("friend_request")) {
            newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
            newIntent.putExtra("startedFromNotification", true);
            newIntent.putExtra("friendRequestNotification", true);
            Log.d(TAG, "Show friend request notification");

        } else if (pushNotificationInfo.getNotificationType().equalsIgnoreCase("friend_confirmation")) {
            newIntent = new Intent(LRGcmListenerService.this, StartScreenActivity.class);
            newIntent.putExtra("startedFromNotification", true);
            newIntent.putExtra("friendAddedNotification", true);
            Log.d(TAG, "Show friend confirmation notification");

        } else {
            // Any type not matched above leaves the intent null, and that null is passed on to
            // PendingIntent.getActivity.
            newIntent = null;
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(pushNotificationInfo.getNotificationTitle());
        bigTextStyle.bigText(pushNotificationInfo.getNotificationMessage());
        // Unlike the moment builders, this builder sets no priority, visibility or default
        // vibration pattern; vibration is added only below.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_tallevex_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.tallevex_launcher_icon))
                .setContentTitle(pushNotificationInfo.getNotificationTitle())
                .setAutoCancel(true)
                .setContentText(pushNotificationInfo.getNotificationMessage())
                .setTicker(pushNotificationInfo.getNotificationMessage())
                .setStyle(bigTextStyle);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("notificationsSoundGlobal", true)) {
            AudioManager audioManager = (AudioManager) CarmenApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            // In normal ringer mode nothing is added for a silent PushNotificationInfo, so it
            // posts without sound or vibration defaults. Vibrate mode always adds vibration,
            // whatever the silent flag says.
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                // Mode normal:
                if (!pushNotificationInfo.isSilent()) {
                    mBuilder.setVibrate(new long[]{10, 500});
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                // Mode vibrate:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilder.setDefaults(8);
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), newIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // With a name, the notification is tagged by it, so it replaces only one with the same
        // name and id. A null name posts untagged, replacing any untagged notification with the
        // same id.
        if (peopleName != null) {
            CarmenApp.mNotificationManager.notify(peopleName, randomNumber, mBuilder.build());
        } else {
            CarmenApp.mNotificationManager.notify(randomNumber, mBuilder.build());
        }
    }

    /**
     * Wraps a generic "other" push such as a release note in a PushNotificationInfo and posts it
     * untagged. The id is drawn from 0 to 99, so two pushes usually stack and a repeated value
     * replaces the earlier one.
     */
    private void showOtherPushNotification(String notificationTitle, String notificationMessage, String applicationURLString) {
        Log.d(TAG, "Other push notification");

        final int randomNumber = new Random().nextInt(100);
        final PushNotificationInfo pushNotificationInfo = new PushNotificationInfo();

        pushNotificationInfo.setNotificationType("other");
        pushNotificationInfo.setNotificationTitle(notificationTitle);
        pushNotificationInfo.setNotificationMessage(notificationMessage);
        // The URL is set only when non-empty, which keeps showPushNotification on the start-screen
        // intent when no link was sent.
        if (applicationURLString != null && !applicationURLString.isEmpty()) {
            pushNotificationInfo.setApplicationURLString(applicationURLString);
        }
        showPushNotification(pushNotificationInfo, randomNumber, null);
    }

    /**
     * Announces a new friend using, in order, the phone's contact name for the number, the screen
     * name, "@" plus the username, or the raw number. The title and message are the
     * friend-confirmation resources.
     */
    private void showNewFriendPushNotification(String contactNumber, String mUsername, String mName) {
        final PushNotificationInfo pushNotificationInfo = new PushNotificationInfo();
        String displayName = null;
        String peopleName;

        Log.d(TAG, "New friend push notification");

        final Resources resources = getResources();
        // A contact found on the device is shown in the text, but displayName stays null in that
        // case, so the notification posts untagged with id 2000.
        final String contact = getContactName(getApplicationContext(), contactNumber);
        if (contact == null) {
            if (mName != null && !mName.isEmpty()) {
                peopleName = mName;
                displayName = mName;
            } else {
                // Starts from the number and switches to "@" plus the username when that is
                // non-empty: number "555" with username "kim" gives "@kim", and with an empty
                // username it stays "555".
                peopleName = contactNumber;
                if (mUsername != null && !mUsername.isEmpty()) {
                    peopleName = "@" + mUsername;
                }
                displayName = peopleName;
            }
        } else {
            peopleName = contact;
        }

        pushNotificationInfo.setNotificationType("new_friend");
        String notificationTitle = resources.getString(R.string.friend_confirmation_push_message_title);
        pushNotificationInfo.setNotificationTitle(notificationTitle);
        String message = resources.getString(R.string.friend_confirmation_push_message);
        message = String.format(message, peopleName);
        pushNotificationInfo.setNotificationMessage(message);
        // The fixed id 2000 is also used by friend requests; those are tagged with a name, so they
        // replace this notice only when the tag is the same.
        showPushNotification(pushNotificationInfo, 2000, displayName);
    }

    /**
     * Cancels the notification recorded for a session and removes its map entry. It is
     * synchronized on the class so two callers cannot both read and remove the same entry.
     */
    public static synchronized void clearPushNotificationByConversationId(String conversationId) {
        if (CarmenApp.activePushNotifications.containsKey(conversationId)) {
            // The stored id is unboxed; containsKey is checked first, so get finds the entry
            // unless the map holds null for that key.
            int id = CarmenApp.activePushNotifications.get(conversationId);
            CarmenApp.activePushNotifications.remove(conversationId);

            // Fetches the NotificationManager afresh instead of using
            // CarmenApp.mNotificationManager, so this static method does not depend on the
            // constructor having run.
            NotificationManager mNotificationManager = (NotificationManager) CarmenApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The moment's notification was posted under its session id as tag.
            mNotificationManager.cancel(conversationId, id);
            // Also cancels an untagged notification whose id is ten times the stored one: a stored
            // 1000 cancels id 10000.
            mNotificationManager.cancel(id * 10);
        }
    }

    /**
     * Returns the display name the device's contacts give for a phone number, or null when the
     * query yields no cursor or no matching row.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        // The number is URL-encoded before it is appended, so characters such as "+" or spaces are
        // passed to PhoneLookup as part of the number.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor == null) {
            return null;
        }

        String contactName = null;
        // Only the first matching row is read; when several contacts share the number, the
        // provider's row order decides which name is returned.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        // The cursor is closed once the name is read, so the query does not hold a cursor open
        // after the method returns.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

}
