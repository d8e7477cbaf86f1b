package com.tallevex.carmen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.data.UserProfileData;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.sms.UserPhoneNumberUtil;
import com.tallevex.carmen.sync.SyncUtils;
import com.tallevex.carmen.utils.Log;

/**
 * The onboarding entry. With an account stored it goes straight on to the start screen. Otherwise
 * it asks for the user's phone number, which becomes the account: the profile row (phone number,
 * account name, country) and the contacts sync account are created, and the school setup follows.
 * StateManager brings it back when the server rejects the stored account.
 */
public class PhoneNumberActivity extends TalleVexBaseActivity {
    private static final String TAG = PhoneNumberActivity.class.getSimpleName();

    private EditText phoneNumberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!CarmenApp.loadAccountName().isEmpty()) {
            startActivity(new Intent(this, StartScreenActivity.class));
            finish();
            return;
        }
        // A backend still running for a rejected account would log in with it again.
        stopService(new Intent(this, BackendService.class));

        setContentView(R.layout.phone_number_activity);
        phoneNumberInput = (EditText) findViewById(R.id.phone_number_input);
        findViewById(R.id.phone_number_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerPhoneNumber();
            }
        });
    }

    /**
     * Only an international "+" number is taken, since the country is read from it.
     */
    private void registerPhoneNumber() {
        String phoneNumber = phoneNumberInput.getText().toString().replaceAll("[\\s().-]", "");
        String countryCode = new UserPhoneNumberUtil(this).getCountryCodeFromVerifiedPhoneNumber(phoneNumber);
        if (countryCode == null) {
            phoneNumberInput.setError(getString(R.string.phone_number_invalid));
            return;
        }
        Log.d(TAG, "phone number registered, country " + countryCode);

        UserProfileData profile = new UserProfileData();
        profile.setPhoneNumber(phoneNumber);
        profile.setAccountName(phoneNumber);
        profile.setCountryCode(countryCode);
        LRProviderUtils.saveUserProfile(this, profile);
        SyncUtils.CreateSyncAccount(this, phoneNumber, null);

        startActivity(new Intent(this, ChooseSchoolActivity.class));
        finish();
    }
}
