/*
 * Sets itself as the static instance in onCreate, and the static accessors work through that
 * instance, so they cannot run before the application is created. onCreate also builds the job
 * queue, marks the online status to be sent, subscribes to the event bus and counts started and
 * resumed activities. Settings are read lazily, once. Profile writes load the provider row, change
 * it and write it back under the class lock. Preference values are single keys, and URLs are built
 * from the settings and from the scheme the server chose.
 */
package com.tallevex.carmen;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.DropdownData;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.events.CarmenAppEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.react.ProfileViewMixerModule;
import com.tallevex.carmen.react.ViewWithoutOverflowManager;
import com.tallevex.carmen.utils.config.TalleVexConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The application: the job queue, the settings, the user's stored data and the activity that is
 * in front.
 * <p>
 * Settings come from the typesafe-config file that ships with the app (application.conf); a system
 * property of the same name overrides a key. The user's identity, school and hearts are the one
 * row of the provider's user profile table, which the screens showing hearts watch; everything
 * else is kept in the default shared preferences.
 */
public class CarmenApp extends Application {
    /**
     * Compared with the fully qualified class name of the last activity in front, so it must match
     * that activity's class name exactly.
     */
    private static final String MOMENT_ACTIVITY = "com.tallevex.carmen.app.MomentActivity";
    /**
     * Bucket names that getStorageUrl places between the storage endpoint and the encoded key.
     */
    private static final String PROFILE_PICS_BUCKET = "example-profile-pics-bucket";
    private static final String GROUP_PICS_BUCKET = "groupspics";

    /**
     * Set in onCreate; the static methods dereference it, so calling them before onCreate throws a
     * NullPointerException.
     */
    private static CarmenApp instance;

    /**
     * Set by the first component that posts notifications.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Push notification ids by conversation (session) id, for cancelling them.
     */
    public static Map<String, Integer> activePushNotifications = new HashMap<>();

    /**
     * Cached from the "soundsList" preference on first read; null means it has not been read yet.
     * It is only touched inside synchronized static methods.
     */
    private static ArrayList<SoundAndAnimationData> soundsList;
    /**
     * Held in memory only and never written to preferences, so a new process starts with it empty;
     * getUnlockedSoundList merges it with the bought sounds.
     */
    private static final Set<String> benefitsSoundList = new HashSet<>();

    private JobManager jobManager;
    private Config settings;
    private TalleVexConfig config;
    /**
     * Null between one FragmentActivity's pause and the next one's resume, while lastKnownActivity
     * keeps pointing at it until it is destroyed.
     */
    private FragmentActivity currentActivity;
    private FragmentActivity lastKnownActivity;
    /**
     * Activities started minus activities stopped, counted across the whole app.
     */
    private int startedActivities;
    /**
     * One tracker per name, made on the first request in getTracker.
     */
    private final Map<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * The React Native side shows the profile screens; its native module and view manager are the app's.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the JavaScript bundle is loaded from the app rather than
            // from a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage brings the stock modules and views; the anonymous package adds
            // ProfileViewMixerModule and ViewWithoutOverflowManager to each React context.
            return Arrays.asList(new MainReactPackage(), new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    return Arrays.<NativeModule>asList(new ProfileViewMixerModule(reactContext));
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    return Arrays.<ViewManager>asList(new ViewWithoutOverflowManager());
                }
            });
        }
    };

    public enum TrackerName {
        APP_TRACKER
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Runs jobs on one to three consumer threads; loadFactor 3 sets how many waiting jobs each
        // consumer takes on before another is started, and an idle consumer above the minimum ends
        // after 120 seconds.
        jobManager = new JobManager(this, new Configuration.Builder(this)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build());

        // The first MQTT connection of this run announces the user online and refreshes the stats
        // and moments (StateManager reads and clears the flag).
        getPreferences().edit().putBoolean("sendOnlineStatus", true).apply();

        // Registering subscribes onEventMainThread, which EventBus calls on the main thread for
        // each CarmenAppEvent posted.
        EventBus.getDefault().register(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only FragmentActivity screens are tracked; resuming any other kind of activity
                // leaves both fields as they were.
                if (activity instanceof FragmentActivity) {
                    currentActivity = (FragmentActivity) activity;
                    lastKnownActivity = currentActivity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only if the paused activity is still the current one, so a late pause of
                // an older screen cannot wipe a newer one that has already resumed.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // An identity check, as with the pause, so destroying an older screen keeps a
                // newer last-known one.
                if (lastKnownActivity == activity) {
                    lastKnownActivity = null;
                }
            }
        });
    }

    public static CarmenApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * The settings, read on first use.
     */
    public static TalleVexConfig getConfig() {
        // The first call from any thread loads the settings; later calls return the same object.
        instance.loadSettings();
        return instance.config;
    }

    private static Config getSetting() {
        instance.loadSettings();
        return instance.settings;
    }

    private synchronized void loadSettings() {
        // Synchronized with a null check so ConfigFactory.load runs once; settings is assigned
        // before config, and config is the field tested, so a non-null config means both are set.
        if (config == null) {
            settings = ConfigFactory.load();
            config = new TalleVexConfig(settings);
        }
    }

    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * The analytics tracker of that name, made on first use with the "google.analytics.tracking.id"
     * setting.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            // Throws if "google.analytics.tracking.id" is missing, as typesafe Config's getString
            // does for absent paths, and nothing is cached in that case.
            tracker = GoogleAnalytics.getInstance(this).newTracker(getSetting().getString("google.analytics.tracking.id"));
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }

    /**
     * The signed-in Firebase user, or null.
     */
    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * The resumed activity, or null while none is in front.
     */
    public FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The activity last in front, until it is destroyed.
     */
    public FragmentActivity getLastKnownActivity() {
        return lastKnownActivity;
    }

    public boolean isAppOpen() {
        // True while at least one activity is started; a screen that is paused but not yet stopped
        // still counts.
        return startedActivities > 0;
    }

    /**
     * A moment runs as long as its screen is the last one in front.
     */
    public boolean isMomentOnGoing() {
        // False when no activity is known, for example after the last one has been destroyed.
        return lastKnownActivity != null && lastKnownActivity.getClass().getName().equals(MOMENT_ACTIVITY);
    }

    /**
     * Shows the hint over the top of the screen in front for a few seconds; with no screen in
     * front there is nowhere to show it.
     */
    public void showDropdownForHint(final DropdownData dropdownData) {
        // Posted to the main looper so callers on any thread can use it; the current activity is
        // read when the task runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = currentActivity;
                // A finishing activity's window is going away, so no popup is attached to it.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                LinearLayout dropdown = new LinearLayout(activity);
                dropdown.setOrientation(LinearLayout.HORIZONTAL);
                dropdown.setGravity(Gravity.CENTER_VERTICAL);
                dropdown.setBackgroundColor(Color.argb(230, 33, 33, 33));
                // 12 dp in pixels: with density 3 the padding is 36 px on every side, and the
                // image gets the same gap on its right.
                int padding = Math.round(12 * getResources().getDisplayMetrics().density);
                dropdown.setPadding(padding, padding, padding, padding);
                if (dropdownData.getImage() != null) {
                    ImageView image = new ImageView(activity);
                    image.setImageDrawable(dropdownData.getImage());
                    image.setPadding(0, 0, padding, 0);
                    dropdown.addView(image);
                }
                LinearLayout texts = new LinearLayout(activity);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(activity);
                title.setText(dropdownData.getTitle());
                title.setTextColor(Color.WHITE);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                texts.addView(title);
                TextView message = new TextView(activity);
                message.setText(dropdownData.getMessage());
                message.setTextColor(Color.WHITE);
                texts.addView(message);
                dropdown.addView(texts);

                final PopupWindow popup = new PopupWindow(dropdown, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                View anchor = activity.getWindow().getDecorView();
                // Shown full width at the top of the decor view, over whatever content the screen
                // has.
                popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
                // The dismissal is posted on the anchor view, so it runs on the main thread 3000
                // ms after the popup is shown.
                anchor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked because the popup may already have been dismissed by then.
                        if (popup.isShowing()) {
                            popup.dismiss();
                        }
                    }
                }, 3000);
            }
        });
    }

    /**
     * A friend who comes online is announced over the screen in front.
     */
    public void onEventMainThread(CarmenAppEvent event) {
        if (event.eventType == LREventType.SHOW_FRIEND_ONLINE_DROPDOWN) {
            // The cast relies on every SHOW_FRIEND_ONLINE_DROPDOWN event carrying a ContactData;
            // any other payload throws ClassCastException.
            ContactData contact = (ContactData) event.data;
            // The username fills the user_name_text format, the online string becomes the message,
            // and the null image leaves the dropdown with text only.
            showDropdownForHint(new DropdownData(String.format(getString(R.string.user_name_text), contact.getUsername()),
                    getString(R.string.online), null));
        }
    }

    /**
     * Every preference key in this class lives in the application's default shared preferences.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    // ---- the user's profile row

    private static UserProfileData loadUserProfile() {
        return LRProviderUtils.getUserProfile(instance);
    }

    /**
     * Profile writes are read-modify-write of the one row, so they go one at a time.
     */
    private interface ProfileChange {
        void apply(UserProfileData profile);
    }

    /**
     * A static synchronized method locks CarmenApp.class, the same lock that deleteAccount and the
     * other synchronized statics hold, so a change cannot interleave with another change or with a
     * delete. The whole loaded profile is written back, so two writers running at once would lose
     * one of the changes.
     */
    private static synchronized void changeUserProfile(ProfileChange change) {
        UserProfileData profile = loadUserProfile();
        change.apply(profile);
        LRProviderUtils.updateUserProfile(instance, profile);
    }

    /**
     * Reads take no lock; each one loads the row anew and may run while a change is being written.
     */
    public static String loadUsername() {
        return loadUserProfile().getUsername();
    }

    public static void saveUsername(final String username) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setUsername(username);
            }
        });
    }

    public static String loadScreenname() {
        return loadUserProfile().getScreenname();
    }

    public static void saveScreenname(final String screenname) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setScreenname(screenname);
            }
        });
    }

    public static String loadPhoneNumber() {
        return loadUserProfile().getPhoneNumber();
    }

    /**
     * The name of the app's sync account: the user's phone number.
     */
    public static String loadAccountName() {
        return loadUserProfile().getAccountName();
    }

    public static String loadCountryCode() {
        return loadUserProfile().getCountryCode();
    }

    public static String loadFacebookId() {
        return loadUserProfile().getFacebookId();
    }

    public static void saveFacebookId(final String facebookId) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setFacebookId(facebookId);
            }
        });
    }

    /**
     * The school chosen before the username exists; it is followed once the username is registered.
     */
    public static void saveSchoolData(final String schoolId, final int grade, final int letter) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setSchoolId(schoolId);
                profile.setSchoolGrade(grade);
                profile.setSchoolLetter(letter);
            }
        });
    }

    public static String loadSchoolId() {
        String schoolId = loadUserProfile().getSchoolId();
        // A missing school id comes back as "" so callers need no null check.
        return schoolId != null ? schoolId : "";
    }

    public static int loadSchoolGrade() {
        return loadUserProfile().getSchoolGrade();
    }

    public static int loadSchoolLetter() {
        return loadUserProfile().getSchoolLetter();
    }

    /**
     * The server no longer knows the account: the stored user is dropped, so registration starts
     * again. One at a time with the profile's other writes, which would otherwise write back the
     * row they read before it was dropped.
     */
    public static synchronized void deleteAccount() {
        LRProviderUtils.deleteUserProfile(instance);
    }

    public static long getUserAvailableHearts() {
        return loadUserProfile().getAvailableHearts();
    }

    public static long getUserLifetimeHearts() {
        return loadUserProfile().getHeartsCount();
    }

    public static void saveUserHeartCount(final long heartsCount) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                // Overwrites the count, unlike addUserHeartsCount, which adds to it.
                profile.setHeartsCount(heartsCount);
            }
        });
    }

    public static void saveUserHeartsBought(final long heartsBought) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setHeartsBought(heartsBought);
            }
        });
    }

    public static void saveUserHeartsSpent(final long heartsSpent) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                profile.setHeartsSpent(heartsSpent);
            }
        });
    }

    public static void addUserHeartsCount(final long hearts) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                // Adds to the stored count inside the lock, so two calls adding 2 and 3 to a count
                // of 10 end at 15.
                profile.setHeartsCount(profile.getHeartsCount() + hearts);
            }
        });
    }

    public static void addUserHeartsSpent(final int hearts) {
        changeUserProfile(new ProfileChange() {
            @Override
            public void apply(UserProfileData profile) {
                // addHeartsSpent does the adding on the loaded profile, inside the same lock.
                profile.addHeartsSpent(hearts);
            }
        });
    }

    // ---- preferences

    /**
     * The installation's id, made on first use.
     */
    public static synchronized String loadUUID() {
        // Synchronized so two first calls cannot each make and save a different id; apply updates
        // the in-memory preferences at once, so the next read sees the new id.
        String uuid = getPreferences().getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            getPreferences().edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getGcmRegistrationId() {
        return getPreferences().getString("gcmRegistrationId", "");
    }

    public static void saveGcmRegistrationId(String registrationId) {
        getPreferences().edit().putString("gcmRegistrationId", registrationId).apply();
    }

    /**
     * The video service key: the one last saved, else the "opentok.api.key" setting.
     */
    public static String loadOpentokApiKey() {
        // The setting is read even when a saved key exists, because it is the argument passed as
        // getString's default.
        return getPreferences().getString("opentokApiKey", getSetting().getString("opentok.api.key"));
    }

    public static String loadBetaOpentokApiKey() {
        return getSetting().getString("opentok.beta.api.key");
    }

    public static void saveOpentokSessionInfo(String apiKey) {
        getPreferences().edit().putString("opentokApiKey", apiKey).apply();
    }

    public static long getMomentsLastSyncTimeStamp() {
        return getPreferences().getLong("momentsLastSync", 0L);
    }

    public static void saveMomentsLastSyncTimeStamp(long timeStamp) {
        getPreferences().edit().putLong("momentsLastSync", timeStamp).apply();
    }

    public static void saveContactsLastSyncTimeStamp(long timeStamp) {
        getPreferences().edit().putLong("contactsLastSync", timeStamp).apply();
    }

    public static int getLangListVersionCode() {
        return getPreferences().getInt("langListVersionCode", 0);
    }

    public static void saveLangListVersionCode(int versionCode) {
        getPreferences().edit().putInt("langListVersionCode", versionCode).apply();
    }

    public static boolean isProUser() {
        // False until saveProUser stores a value.
        return getPreferences().getBoolean("proUser", false);
    }

    public static void saveProUser(boolean proUser) {
        getPreferences().edit().putBoolean("proUser", proUser).apply();
    }

    public void saveAllSchoolsChannelPrice(int heartsPrice) {
        getPreferences().edit().putInt("allSchoolsChannelPrice", heartsPrice).apply();
    }

    public static void setFriendRequestPendingFlag(boolean pending) {
        getPreferences().edit().putBoolean("friendRequestPending", pending).apply();
    }

    public static boolean isProfilePicAdded() {
        return getPreferences().getBoolean("profilePicAdded", false);
    }

    /**
     * Once set, the flag stays true; nothing in this class clears it.
     */
    public static void saveProfilePicAddedFlag() {
        getPreferences().edit().putBoolean("profilePicAdded", true).apply();
    }

    /**
     * (0, 0) until a preview size is saved.
     */
    public static Pair<Integer, Integer> loadCameraPreviewOptSize() {
        SharedPreferences preferences = getPreferences();
        return new Pair<>(preferences.getInt("cameraPreviewWidth", 0), preferences.getInt("cameraPreviewHeight", 0));
    }

    public static void saveCameraPreviewOptSize(Camera.Size size) {
        // A null size is ignored, leaving any earlier size saved.
        if (size != null) {
            getPreferences().edit().putInt("cameraPreviewWidth", size.width).putInt("cameraPreviewHeight", size.height).apply();
        }
    }

    /**
     * "numberAppOpen" also versions the cached profile pictures throughout the app.
     */
    public static int getAppLaunchCount() {
        return getPreferences().getInt("numberAppOpen", 0);
    }

    public static synchronized void incrementAppLaunchCount() {
        // Read and write happen under the class lock, so two increments from 4 give 6 and not 5;
        // apply makes the new value visible to the next read at once.
        getPreferences().edit().putInt("numberAppOpen", getAppLaunchCount() + 1).apply();
    }

    public static int getCoachMarkCount(String coachMarkId) {
        return getPreferences().getInt("coachMark_" + coachMarkId, 0);
    }

    public static synchronized void incrementCoachMarkCount(String coachMarkId) {
        // Each coach mark counts under its own key, "coachMark_" followed by its id.
        getPreferences().edit().putInt("coachMark_" + coachMarkId, getCoachMarkCount(coachMarkId) + 1).apply();
    }

    public static synchronized void incrementActualMomentAcc() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putInt("actualMomentAcc", preferences.getInt("actualMomentAcc", 0) + 1).apply();
    }

    // ---- sounds

    public static synchronized ArrayList<SoundAndAnimationData> getSoundsList() {
        if (soundsList == null) {
            // A missing preference parses from "[]" into an empty list. The cached list itself is
            // handed out, so callers who change it change the cache without saving it.
            soundsList = new Gson().fromJson(getPreferences().getString("soundsList", "[]"),
                    new TypeToken<ArrayList<SoundAndAnimationData>>() {}.getType());
        }
        return soundsList;
    }

    public static synchronized void setSoundsList(ArrayList<SoundAndAnimationData> sounds) {
        soundsList = sounds;
        // The cache and the stored JSON are replaced together under the lock.
        getPreferences().edit().putString("soundsList", new Gson().toJson(sounds)).apply();
    }

    public static List<String> getSoundListNames() {
        List<String> names = new ArrayList<>();
        // Names come in the stored order of the list.
        for (SoundAndAnimationData sound : getSoundsList()) {
            names.add(sound.getName());
        }
        return names;
    }

    /**
     * The sounds bought, and for the moment in progress the ones its benefits give.
     */
    public static synchronized Set<String> getUnlockedSoundList() {
        // Copied because the set getStringSet returns must not be modified, and so the benefit
        // sounds are added to the copy only.
        Set<String> unlocked = new HashSet<>(getPreferences().getStringSet("unlockedSounds", new HashSet<String>()));
        unlocked.addAll(benefitsSoundList);
        return unlocked;
    }

    public static synchronized void addUnlockedSoundItem(String productId) {
        // A new set is saved rather than the one read, because preferences may not notice a change
        // made to the instance they handed out.
        Set<String> unlocked = new HashSet<>(getPreferences().getStringSet("unlockedSounds", new HashSet<String>()));
        unlocked.add(productId);
        getPreferences().edit().putStringSet("unlockedSounds", unlocked).apply();
    }

    public static synchronized void setBenefitsSoundList(List<String> soundEffects) {
        benefitsSoundList.clear();
        // A null list just empties the benefit sounds.
        if (soundEffects != null) {
            benefitsSoundList.addAll(soundEffects);
        }
    }

    public static synchronized void clearBenefitsSoundList() {
        benefitsSoundList.clear();
    }

    // ---- device

    public static String getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package cannot be found.
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceLanguage() {
        // The lowercase language code of the default locale, such as "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getDevicePlatform() {
        return "1";
    }

    public static String getDevicePushType() {
        return "gcm";
    }

    public static int getNavBarHeight() {
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // 0.
        int id = instance.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? instance.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- addresses

    /**
     * The REST server, over TLS unless the server's config reply says it has none ("server_SSL").
     */
    private static String getServerUrl() {
        TalleVexConfig config = getConfig();
        // Defaults to true before any config reply has been saved.
        boolean secure = getPreferences().getBoolean("server_SSL", true);
        return (secure ? config.secureServerURL : config.serverUrl).toString();
    }

    public static String getLRRestRequestUrlForRequestTag(String tag) {
        // With tag "login" the URL is the server URL, then restNamespace, then "/login"; the tag
        // is not encoded.
        return getServerUrl() + getConfig().restNamespace + "/" + tag;
    }

    public static String getLRRestRequestUrlForRequestTagV2(String path) {
        return getServerUrl() + getConfig().restV2NameSpace + "/" + path;
    }

    /**
     * pathFormat holds one %s for the id, as in "users/%s/task".
     */
    public static String getLRRestRequestUrlForRequestTagV2(String id, String pathFormat) {
        // Locale.US keeps the formatting fixed, and the id is encoded, so id "a b" with
        // "users/%s/task" gives "users/a%20b/task" under the V2 namespace.
        return getLRRestRequestUrlForRequestTagV2(String.format(Locale.US, pathFormat, Uri.encode(id)));
    }

    /**
     * Pictures the app uploads (AWSUtil) are read back from the same storage.
     */
    private static String getStorageUrl(String bucket, String key) {
        // The key is URL-encoded but the bucket is not; the profile picture of user "ana" is the
        // endpoint, "/", the bucket, then "/ana_profile".
        return getSetting().getString("aws.s3.endpoint") + "/" + bucket + "/" + Uri.encode(key);
    }

    public static String getProfilePicUrl(String username) {
        return getStorageUrl(PROFILE_PICS_BUCKET, username + "_profile");
    }

    public static String getGroupPicUrl(String groupId) {
        return getStorageUrl(GROUP_PICS_BUCKET, groupId);
    }

    private static String getDomainUrl(String path) {
        // serverDomainUrl is joined to the path with "/", so each caller encodes its own names.
        return getConfig().serverDomainUrl.toString() + "/" + path;
    }

    public static String getChannelPicUrl(String channelName) {
        return getDomainUrl("channels/" + Uri.encode(channelName));
    }

    public static String getImageUrl(String imageId) {
        return getDomainUrl("images/" + Uri.encode(imageId));
    }

    public static String getSoundImageFileUrl(String soundName) {
        // The same encoded sound name gives both the .png image and the .mp3 sound.
        return getDomainUrl("sounds/" + Uri.encode(soundName) + ".png");
    }

    public static String getSoundMediaFileUrl(String soundName) {
        return getDomainUrl("sounds/" + Uri.encode(soundName) + ".mp3");
    }

    public static String getMomentShareLinkUrl(String sessionId) {
        return getDomainUrl("moment/" + Uri.encode(sessionId));
    }

    public static String getLRAppLinkUrl() {
        return getDomainUrl("app");
    }

    /**
     * The tutorial video the coach marks offer (StartScreenActivity plays it).
     */
    public static String getTutorialVideoUrl() {
        return getDomainUrl("videos/tutorial.mp4");
    }

    public static String getTalleVexConfigUrl() {
        // The remote config file sits at the domain root as "config.json".
        return getDomainUrl("config.json");
    }
}
