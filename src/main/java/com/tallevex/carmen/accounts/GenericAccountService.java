/*
 * Gives the Android account framework an authenticator for the app's account type. onCreate builds
 * one Authenticator and onBind hands out its binder, so a bind only works after onCreate has run.
 * The authenticator does no work for any framework request: it either returns null or throws
 * UnsupportedOperationException.
 */
package com.tallevex.carmen.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator service for the app's account type ("com.tallevex.account"), which exists only so
 * that the contacts sync adapter has an account to run for. The account has no password or token:
 * SyncUtils adds it with AccountManager.addAccountExplicitly.
 */
public class GenericAccountService extends Service {

    /**
     * Created once in onCreate and reused for every bind, so all clients reach the same
     * authenticator binder.
     */
    private Authenticator mAuthenticator;

    /**
     * Only builds an Account value from the name and type; it neither looks up nor adds anything
     * in AccountManager, so the account need not exist on the device.
     */
    public static Account GetAccount(String accountName, String accountType) {
        return new Account(accountName, accountType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onBind, which dereferences this field.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Accounts are only added by the app itself, so the framework's account operations have
     * nothing to offer.
     */
    public static class Authenticator extends AbstractAccountAuthenticator {

        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Throws instead of returning a bundle, so a request to edit properties ends in an
            // exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // Returns null with no result bundle; no account is created here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // Returns null, so no credential check is ever made for the account.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
