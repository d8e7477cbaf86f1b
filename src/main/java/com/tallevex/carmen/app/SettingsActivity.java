/*
 * A settings screen that shows four notification preferences from the default SharedPreferences,
 * lets the user flip them, and links to school selection, a blocked-users panel and a privacy
 * page. onCreate draws each row from the stored values. A tap on a row calls a toggle method that
 * only commits the new value. The change listener, registered in onResume, then redraws the
 * matching row. onPause unregisters the listener and queues an UpdateSettingsJob carrying all four
 * current values. The sound toggles keep a dependency: switching global sound off also switches
 * both school sounds off, and switching either school sound on also switches global sound on.
 */
package com.tallevex.carmen.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.jobs.UpdateSettingsJob;
import com.tallevex.carmen.ui.BlockedUsersFragment;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity is its own click handler for every button and row, and its own preference listener,
 * so onClick and onSharedPreferenceChanged each dispatch on an id or a key.
 */
public class SettingsActivity extends TalleVexBaseActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tag under which the blocked-users fragment is added; both showBlockedUsersFragment and
     * dismissBlockedUsersFragment look the instance up by it.
     */
    public static final String BLOCKED_USERS_FRAGMENT = "blocked_users_fragment";
    private static final String TAG = SettingsActivity.class.getSimpleName();

    //Views
    private ImageView ownSchoolNotificationsImage;
    private ImageView  allSchoolsNotificationsImage;
    private ImageView globalNotificationsImage;

    private TextView ownSchoolNotificationsText;
    private TextView allSchoolsNotificationsText;
    private TextView globalNotificationsText;
    private TextView muteNotificationsText;

    //mute notifications switch
    private SwitchCompat muteNotificationsSwitch;
    /**
     * Set only in onResume, and only when the country is supported. onClick reads it to decide
     * whether ChooseSchoolActivity gets the NO_PREV_SCHOOL extra.
     */
    private boolean hasSchool;

    private Button addOrChangeSchoolButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity_layout);

        TextView privacyPolicyButton = findViewById(R.id.privacy_policy_button);
        Button blockedUsersButton = findViewById(R.id.blocked_users_button);
        ImageButton backButton = findViewById(R.id.back_image_button);

        privacyPolicyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        blockedUsersButton.setOnClickListener(this);

        RelativeLayout muteNotificationsRelativeLayout = findViewById(R.id.setting_mute_relativeLayout);
        RelativeLayout  globalNotificationsRelativeLayout = findViewById(R.id.setting_global_relativeLayout);
        RelativeLayout  allSchoolsNotificationsRelativeLayout = findViewById(R.id.setting_all_schools_relativeLayout);
        RelativeLayout  ownSchoolNotificationsRelativeLayout = findViewById(R.id.setting_own_school_relativeLayout);

        globalNotificationsRelativeLayout.setOnClickListener(this);
        allSchoolsNotificationsRelativeLayout.setOnClickListener(this);
        ownSchoolNotificationsRelativeLayout.setOnClickListener(this);
        muteNotificationsRelativeLayout.setOnClickListener(this);

        //Views
        ownSchoolNotificationsImage = findViewById(R.id.setting_own_school_imageView);
        allSchoolsNotificationsImage = findViewById(R.id.setting_all_schools_imageView);
        globalNotificationsImage = findViewById(R.id.setting_global_imageView);
        muteNotificationsSwitch = findViewById(R.id.setting_mute_switch);
        // The switch does not toggle itself on tap. Its checked state is set only from the stored
        // preference through setViewMuteNotifications, and the surrounding row's listener does the
        // toggling.
        muteNotificationsSwitch.setClickable(false);

        ownSchoolNotificationsText = findViewById(R.id.setting_own_school_textView);
        allSchoolsNotificationsText = findViewById(R.id.setting_all_schools_textView);
        globalNotificationsText = findViewById(R.id.setting_global_textView);
        muteNotificationsText = findViewById(R.id.setting_mute_textView);

        addOrChangeSchoolButton = findViewById(R.id.change_school_button);

        // Every read of these keys in this class uses true as the default, here and in the
        // toggles, the listener and onPause. A key that was never written therefore shows and is
        // sent as on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setViewGlobalNotificationsSound(preferences.getBoolean("notificationsSoundGlobal", true));
        setViewAllSchoolsNotificationsSound(preferences.getBoolean("notificationsSoundAllSchools", true));
        setViewOwnSchoolNotificationsSound(preferences.getBoolean("notificationsSoundOwnSchool", true));
        setViewMuteNotifications(preferences.getBoolean("notificationsEnabled", true));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so rows are redrawn from preference changes only
        // while the activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // The school button is active only when the loaded country code is in the supported list.
        String[] countryCodes = getResources().getStringArray(R.array.supported_country_codes);
        // Example: if the array holds "ES" and "MX" and the loaded code is "FR", contains fails.
        // The button then shows the not-available text and has no click handler.
        List<String> supportedCountryCodes = new ArrayList<>(Arrays.asList(countryCodes));
        String loadedCountryCode = CarmenApp.loadCountryCode();

        if (supportedCountryCodes.contains(loadedCountryCode)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A null result from parsing the stored ownSchool JSON is treated as no school chosen,
            // which selects the start-title label below.
            SchoolData ownSchoolData = new Gson().fromJson(preferences.getString("ownSchool",""), SchoolData.class);

            // Set again on each resume because the unsupported branch clears the listener. A later
            // resume in a supported country needs it restored.
            addOrChangeSchoolButton.setOnClickListener(this);

            if (ownSchoolData != null) {
                hasSchool = true;
                addOrChangeSchoolButton.setText(getString(R.string.change_school));
            } else {
                hasSchool = false;
                addOrChangeSchoolButton.setText(getString(R.string.fue_start_title));
            }
        } else {
            addOrChangeSchoolButton.setOnClickListener(null);
            addOrChangeSchoolButton.setText(getString(R.string.not_available_in_your_country_text));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // Queued on every pause, whether or not any value changed.
        CarmenApp app = CarmenApp.getInstance();

        // The constructor takes the values in the order enabled, all schools, global, own school.
        // Keep this order if the job's signature changes.
        app.getJobManager().addJob(
                new UpdateSettingsJob(
                        preferences.getBoolean("notificationsEnabled", true),
                        preferences.getBoolean("notificationsSoundAllSchools", true),
                        preferences.getBoolean("notificationsSoundGlobal", true),
                        preferences.getBoolean("notificationsSoundOwnSchool", true)
                )
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_school_button:

                // SCHOOL_CHANGE is always true here. NO_PREV_SCHOOL is added only when onResume
                // found no stored school.
                Intent intent_changeSchool = new Intent(this, ChooseSchoolActivity.class);
                intent_changeSchool.putExtra("SCHOOL_CHANGE", true);
                if (hasSchool) {
                    startActivity(intent_changeSchool);
                } else {
                    intent_changeSchool.putExtra("NO_PREV_SCHOOL", true);
                    startActivity(intent_changeSchool);
                }
                break;

            case R.id.blocked_users_button:
                showBlockedUsersFragment();
                break;

            case R.id.back_image_button:
                onBackPressed();
                break;

            case R.id.setting_mute_relativeLayout:
                toggleMuteNotifications();
                break;

            case R.id.setting_global_relativeLayout:
                toggleGlobalNotificationsSound();
                break;

            case R.id.setting_all_schools_relativeLayout:
                toggleAllSchoolsNotificationsSound();
                break;

            case R.id.setting_own_school_relativeLayout:
                toggleOwnSchoolsNotificationsSound();
                break;

            case R.id.privacy_policy_button:
                // Opens the privacy page in whichever app handles ACTION_VIEW for the parsed URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app.example/privacy.html"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the switch and its label in step with the notificationsEnabled value it receives. It
     * is called at creation and from the preference listener.
     */
    private void setViewMuteNotifications(boolean notificationsEnabled) {
        muteNotificationsSwitch.setChecked(notificationsEnabled);

        if (notificationsEnabled) {
            muteNotificationsText.setText(getString(R.string.notifications_on));
        } else {
            muteNotificationsText.setText(getString(R.string.notifications_off));
        }
    }

    /**
     * Swaps both the label and the icon between the on and off resources. The two school-sound
     * methods below follow the same pattern for their own views.
     */
    private void setViewGlobalNotificationsSound(boolean hasSound) {
        if (hasSound) {
            globalNotificationsText.setText(getString(R.string.sound_on));
            globalNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_active_black_24dp));
        } else {
            globalNotificationsText.setText(getString(R.string.sound_off));
            globalNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_off_black_24dp));
        }
    }

    @SuppressLint("ApplySharedPref")
    private void setViewAllSchoolsNotificationsSound(boolean hasSound) {
        if (hasSound) {
            allSchoolsNotificationsText.setText(getString(R.string.sound_on));
            allSchoolsNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_active_black_24dp));
        } else {
            allSchoolsNotificationsText.setText(getString(R.string.sound_off));
            allSchoolsNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_off_black_24dp));
        }
    }

    @SuppressLint("ApplySharedPref")
    private void setViewOwnSchoolNotificationsSound(boolean hasOwnSchoolNotificationsSound) {
        if (hasOwnSchoolNotificationsSound) {
            ownSchoolNotificationsText.setText(getString(R.string.sound_on));
            ownSchoolNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_active_black_24dp));
        } else {
            ownSchoolNotificationsText.setText(getString(R.string.sound_off));
            ownSchoolNotificationsImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_notifications_off_black_24dp));
        }
    }

    /**
     * Writes the opposite of the stored value with a synchronous commit and leaves the views
     * alone. For example, stored false becomes true, the listener fires with key
     * notificationsEnabled, and setViewMuteNotifications(true) checks the switch.
     */
    @SuppressLint("ApplySharedPref")
    private void toggleMuteNotifications() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean receiveNotificationsSetting = preferences.getBoolean("notificationsEnabled", true);
        if (receiveNotificationsSetting) {
            preferences.edit().putBoolean("notificationsEnabled", false).commit();
        } else {
            preferences.edit().putBoolean("notificationsEnabled", true).commit();
        }
    }

    /**
     * Turning global sound off writes three keys in three separate commits. Each commit fires the
     * listener, so all three rows redraw as off. Turning global sound on writes only the global
     * key, so school sounds that were switched off stay off.
     */
    @SuppressLint("ApplySharedPref")
    private void toggleGlobalNotificationsSound(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasGlobalSound = preferences.getBoolean("notificationsSoundGlobal", true);
        if (hasGlobalSound){
            preferences.edit().putBoolean("notificationsSoundGlobal",false).commit();
            preferences.edit().putBoolean("notificationsSoundAllSchools",false).commit();
            preferences.edit().putBoolean("notificationsSoundOwnSchool", false).commit();
        } else {
            preferences.edit().putBoolean("notificationsSoundGlobal",true).commit();
        }
    }

    /**
     * Turning all-schools sound on also forces global sound on. Example: with global off and all
     * schools off, a tap commits all schools true and then global true, and both rows redraw as
     * on. Turning it off leaves global unchanged.
     */
    @SuppressLint("ApplySharedPref")
    private void toggleAllSchoolsNotificationsSound() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasAllSchoolsSound = preferences.getBoolean("notificationsSoundAllSchools", true);
        if (hasAllSchoolsSound) {
            preferences.edit().putBoolean("notificationsSoundAllSchools",false).commit();
        } else {
            preferences.edit().putBoolean("notificationsSoundAllSchools",true).commit();
            preferences.edit().putBoolean("notificationsSoundGlobal",true).commit();
        }
    }

    /**
     * Mirrors the all-schools toggle for the own-school key. Switching it on also commits global
     * true, and switching it off touches nothing else.
     */
    @SuppressLint("ApplySharedPref")
    private void toggleOwnSchoolsNotificationsSound() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasOwnSchoolSound = preferences.getBoolean("notificationsSoundOwnSchool", true);
        if (hasOwnSchoolSound) {
            preferences.edit().putBoolean("notificationsSoundOwnSchool",false).commit();
        } else {
            preferences.edit().putBoolean("notificationsSoundOwnSchool",true).commit();
            preferences.edit().putBoolean("notificationsSoundGlobal",true).commit();
        }
    }

    /**
     * Any instance already under the tag is removed in the same transaction that adds the new one.
     * This means only one stays attached over android.R.id.content. The transaction goes on the
     * back stack, so a back press undoes it.
     */
    public void showBlockedUsersFragment() {
        Log.d(TAG, "show blocked users fragment");

        BlockedUsersFragment fragment = new BlockedUsersFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(BLOCKED_USERS_FRAGMENT);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(android.R.id.content, fragment, BLOCKED_USERS_FRAGMENT);
        fragmentTransaction.commit();
        fragmentTransaction.show(fragment);
    }

    /**
     * Removes the tagged fragment in its own transaction, then pops the back-stack entry that
     * showBlockedUsersFragment pushed.
     */
    public void dismissBlockedUsersFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log.d(TAG, "dismiss blocked users fragment");

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(BLOCKED_USERS_FRAGMENT);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(fragment);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
        fragmentManager.popBackStack();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each handled key redraws only its own row, using the same default of true. Keys not
        // listed here are ignored.
        switch (key) {
            case "notificationsEnabled":
                setViewMuteNotifications(sharedPreferences.getBoolean(key, true));
                break;
            case "notificationsSoundGlobal":
                setViewGlobalNotificationsSound(sharedPreferences.getBoolean(key, true));
                break;
            case "notificationsSoundAllSchools":
                setViewAllSchoolsNotificationsSound(sharedPreferences.getBoolean(key, true));
                break;
            case "notificationsSoundOwnSchool":
                setViewOwnSchoolNotificationsSound(sharedPreferences.getBoolean(key, true));
                break;
        }
    }
}
