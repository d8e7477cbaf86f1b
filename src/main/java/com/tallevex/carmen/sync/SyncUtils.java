package com.tallevex.carmen.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.tallevex.carmen.accounts.GenericAccountService;

/**
 * Static helper methods for working with the account-based synchronisation framework.
 * <p>
 * These methods provide support for adding sync account type in the system.
 * 
 */
public class SyncUtils {

    /**
     * Create sync account in the system for the app. By default enables the sync period of one day.
     * 
     * @param context the android application context.
     * @param accountName the username associated with the account
     * @param userDataBundle the user data stored with the account
     */
    public static void CreateSyncAccount(Context context, String accountName, Bundle userDataBundle) {
        // addAccountExplicitly returns false when the account already exists. Syncability and the
        // periodic schedule are therefore set only when the account is first created.
        boolean newAccount = false;

        // Create account, if it's missing. (Either first run, or user has deleted account.)

        // the account type of the app
        final String ACCOUNT_TYPE = "com.tallevex.account";

        // TriggerContactSync builds the account with the same name and type string. Both must
        // agree to address the same account.
        Account account = GenericAccountService.GetAccount(accountName, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        newAccount = accountManager.addAccountExplicitly(account, // Account

                null, // Password
                userDataBundle); // User data

        if (newAccount) {

            // Inform the system that this account supports sync
            ContentResolver.setIsSyncable(account, "com.tallevex.carmen", 1);
            // Inform the system that this account is eligible for auto sync when the network is up
            ContentResolver.setSyncAutomatically(account, "com.tallevex.carmen", true);

            // Recommend a schedule for periodic sync to this account.
            long SYNC_FREQUENCY = 60 * 60 * 24; // one day in seconds
            // The period is in seconds: 60 * 60 * 24 = 86400. The empty Bundle means periodic
            // syncs carry no forceContactSync extra.
            ContentResolver.addPeriodicSync(account, "com.tallevex.carmen", new Bundle(),
                    SYNC_FREQUENCY);
        }

    }

    /**
     * Trigger a contacts sync.
     */
    public static void TriggerContactSync(String accountName, boolean force) {
        Bundle b = new Bundle();
        // Manual plus expedited asks the framework to run this sync now, ahead of queued syncs,
        // regardless of backoff and auto-sync settings.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // onPerformSync reads this flag and passes it on to the server request.
        b.putBoolean("forceContactSync", force);
        ContentResolver.requestSync(GenericAccountService.GetAccount(accountName, "com.tallevex.account"),
                "com.tallevex.carmen", b);
    }
}
