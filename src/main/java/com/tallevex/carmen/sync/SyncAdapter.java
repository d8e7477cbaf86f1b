/*
 * Runs the contacts sync for an account: it reads the phone's address book, normalizes each number
 * to an international form, and sends the numbers that are not yet in the local contacts table to
 * the server. The Volley response listener marks returned contacts online, adds server-only
 * contacts, and hands the map to updateLocalContacts, which computes inserts, updates and deletes
 * against the local table. onPerformSync runs on the sync thread and blocks on the shared static
 * lock. A response or error listener, the background batch thread, or the no-change branch of the
 * merge releases it with notify. Progress and results are announced to the UI through EventBus
 * events.
 */
package com.tallevex.carmen.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.GroupsAndContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.rest.ContactEntity;
import com.tallevex.carmen.rest.SyncContactsRequest;
import com.tallevex.carmen.rest.SyncContactsRequestEntity;
import com.tallevex.carmen.rest.SyncContactsResponseEntity;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Sync adapter that sends the address book contacts to the server and merges the returned
 * contacts into the local contacts table.
 */

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Log tag built from the class name; it is public, so other classes can log under the same
     * tag.
     */
    public static final String TAG = SyncAdapter.class.getSimpleName();

    // Define a variable to contain a content resolver instance.
    private final ContentResolver mContentResolver;

    /**
     * This lock is static, so it is shared by every adapter instance. onPerformSync blocks on it
     * until a request listener, the batch thread or the no-change branch of updateLocalContacts
     * calls notify.
     */
    private static final Object syncRequestLock = new Object();

    /**
     * Context kept for the Volley singleton and the default shared preferences. Both are reached
     * through its application context.
     */
    private final Context mContext;

    /**
     * autoInitialize is passed straight to the framework base class. The content resolver is taken
     * once here and reused by every query and batch in this adapter.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();
        AccountManager.get(context);
    }

    /**
     * The whole sync happens inside this call. The framework treats the sync as finished when it
     * returns, so it must not return until the merge has been applied or a failure has released
     * the lock.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // -- collect the local contacts and send them to the server to get
        // the tallevex contacts. The response is handled inside listener interface.

        Log.i(TAG, "Beginning network synchronization");
        // Any exception from reading the address book or building the request ends the sync with
        // databaseError set. The wait is never reached in that case.
        try {
            // get the contacts from android phone adress book
            Map<String, ContactData> updatedNetworkContacts = getNewContactsFromAddressBook();

            // TriggerContactSync puts this flag in the extras. Periodic syncs registered with an
            // empty Bundle do not carry it, so for them it defaults to false.
            boolean forceContactSync = extras.getBoolean("forceContactSync", false);
            // until we don't get a response to the request it should wait
            // Then wait for syncRequestLock ...
            synchronized (syncRequestLock) {
                // The request is enqueued while this thread already holds the lock. A listener
                // that finishes quickly still has to take the lock before it can call notify, and
                // it only gets it once wait() has released it, so the notify cannot be lost before
                // the wait starts.
                requestSyncContacts(account.name, updatedNetworkContacts, forceContactSync, syncResult);
                // Blocks without a timeout until one of the notify calls in the listeners, the
                // batch thread or the no-change branch of updateLocalContacts runs.
                syncRequestLock.wait();
            }
        } catch (InterruptedException e) {
            // Reached when the waiting sync thread is interrupted. It is recorded on syncResult
            // the same way as a database failure.
            Log.e(TAG, "Error RPC: " + e.toString());
            syncResult.databaseError = true;
        } catch (Exception e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
        }
        Log.i(TAG, "Network synchronization complete");
    }

    @Override
    public void onSecurityException(Account account, Bundle extras, String authority,
            SyncResult syncResult) {
        super.onSecurityException(account, extras, authority, syncResult);
    }

    /**
     * Cancels the request that is currently in flight, if any, before handing over to the
     * framework's own cancellation.
     */
    @Override
    public void onSyncCanceled() {
        if (syncContactsRequest != null) {
            syncContactsRequest.cancel();
        }
        super.onSyncCanceled();
    }

    /**
     * Holds the most recent request built by requestSyncContacts, so that onSyncCanceled can
     * cancel it. It stays null until the first sync sends a request.
     */
    private SyncContactsRequest syncContactsRequest = null;

    /**
     * Returns address-book entries keyed by normalized number. Numbers already stored in the local
     * contacts table, the user's own number, and numbers that fail the global-number check are all
     * left out. If two address-book rows normalize to the same number, the later row replaces the
     * earlier one in the result.
     */
    private Map<String, ContactData> getNewContactsFromAddressBook() {
        String localCountryCode;
        String localPhoneNumber;
        Map<String, ContactData> updatedContacts = new HashMap<String, ContactData>();

        // Both the user's own number and the country code are read once, before the loops. The
        // country code is the default used to fill in numbers that have no international prefix.
        localPhoneNumber = CarmenApp.loadPhoneNumber();

        Map<String, ContactData> dbContacts = new HashMap<String, ContactData>();

        localCountryCode = CarmenApp.loadCountryCode();

        // Passing null for the projection and selection reads every column of every row in the
        // app's contacts table.
        Cursor tallevexContactsCursor = mContentResolver.query(LRProvider.LRContact.CONTENT_URI,
                null, null, null, null);

        // Phone data rows from the system contacts provider. A person with several numbers yields
        // several rows.
        Cursor localContactsCursor = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        try {

        // Indexes existing local rows by their stored phonenumber column, so each address-book
        // number can be checked with one map lookup.
        if (tallevexContactsCursor != null && tallevexContactsCursor.moveToFirst()) {
            String address = "";

            do {
                int nameColumn = tallevexContactsCursor
                        .getColumnIndex("phonenumber");
                address = tallevexContactsCursor.getString(nameColumn);
                ContactData contact = ContactData.fromCursor(tallevexContactsCursor);
                dbContacts.put(address, contact);
            } while (tallevexContactsCursor.moveToNext());
        }
        // The cursor is closed as soon as it is no longer needed. The finally block checks
        // isClosed, so it does not close it a second time.
        if (tallevexContactsCursor != null && !tallevexContactsCursor.isClosed()) {
            tallevexContactsCursor.close();
        }

        // collect the address book numbers that are not yet in the local contacts table,
        // keyed by the normalized phone number.
        if (localContactsCursor != null && localContactsCursor.moveToFirst()) {
            do {
                String name = localContactsCursor.getString(localContactsCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = localContactsCursor.getString(localContactsCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // replace a leading international '00' prefix with '+'
                phone = phone.replaceAll("\\s+", "");
                // Worked example: "00 31 6-12345678" loses its whitespace and becomes
                // "00316-12345678". stripSeparators then removes the dash, giving "0031612345678",
                // and the replaceFirst on the next line turns the leading 00 into "+31612345678".
                phone = PhoneNumberUtils.stripSeparators(phone);
                phone = phone.replaceFirst("^[0]{2}", "+");

                // Entries that fail the platform's global-number check are skipped entirely and
                // never reach the server.
                if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {

                    // Must run after the 00-to-plus step. Otherwise a number that starts with 00
                    // would be treated as a national number with a leading 0.
                    phone = fillInDefaultCountryCode(phone, localCountryCode);

                    // Compared after normalization, so the user's own number is matched in its
                    // international form, ignoring case.
                    if (!phone.equalsIgnoreCase(localPhoneNumber)) {
                        // Only numbers that have no local row yet are sent as new. Their status
                        // starts OFFLINE until the server response says otherwise.
                        if (!dbContacts.containsKey(phone)) {
                            ContactData contact = new ContactData(name, phone,
                                    ContactAvailability.OFFLINE);
                            updatedContacts.put(phone, contact);
                        }
                    }
                }
            } while (localContactsCursor.moveToNext());
        }

        } finally {
        // Closes each cursor even if a loop above throws. Cursors that were already closed are
        // left alone.
        if (tallevexContactsCursor != null && !tallevexContactsCursor.isClosed()) {
            tallevexContactsCursor.close();
        }
        if (localContactsCursor != null && !localContactsCursor.isClosed()) {
            localContactsCursor.close();
        }
        }
        return updatedContacts;
    }

    /**
     * Turns a national number into international form using the calling code of the given region.
     * Example with region "NL" (calling code 31): "0612345678" drops its leading 0 to give
     * "+31612345678"; "612345678" is prefixed to give "+31612345678"; "+441234" is returned
     * unchanged.
     */
    private String fillInDefaultCountryCode(String phone, String localCountryCode) {
        String defaultRegionCodeForPhoneNumber = localCountryCode;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        final int countryCode = phoneUtil.getCountryCodeForRegion(defaultRegionCodeForPhoneNumber);
        final String countryCodeString = Integer.toString(countryCode);

        if (phone.startsWith("0")) {
            return "+" + countryCodeString + phone.substring(1);
        } else if (!phone.startsWith("+")) {
            return "+" + countryCodeString + phone;
        }

        return phone;
    }

    /**
     * Only the map's keys, which are the phone numbers, go into the request body. The listeners
     * capture the same map and change it in place before merging it.
     */
    private void requestSyncContacts(String userId,
            final Map<String, ContactData> updatedNetworkContacts, final boolean forceContactSync,
            final SyncResult syncResult) {
        Log.d(TAG, "requestSyncContacts");

        syncContactsRequest = new SyncContactsRequest(CarmenApp.getLRRestRequestUrlForRequestTag(
                "contacts"), new SyncContactsRequestEntity(userId,
                updatedNetworkContacts.keySet(), forceContactSync),
                new Response.Listener<SyncContactsResponseEntity>() {
                    @Override
                    public void onResponse(SyncContactsResponseEntity entity) {
                        Log.d(TAG, "SyncContacts response:" + entity);
                        Collection<ContactEntity> contacts = entity.getContacts();
                        if (contacts != null) {
                            // Every outgoing contact is reset to OFFLINE first. After the loop
                            // below, only numbers the server returned end up ONLINE.
                            for (ContactData item : updatedNetworkContacts.values()) {
                                item.setStatus(ContactAvailability.OFFLINE);
                            }

                            // The server's id is used as the phone number key. A returned id that
                            // is not in the map becomes a new ONLINE contact that carries only the
                            // server fields. An id already in the map has its username, Facebook
                            // id and screen name replaced by the server's values.
                            for (ContactEntity item : contacts) {
                                if (updatedNetworkContacts.get(item.getId()) == null) {
                                    Log.d(TAG,
                                            "tallevex friend added by username - "
                                                    + item.getUsername());
                                    ContactData contact = new ContactData();
                                    contact.setPhoneNumber(item.getId());
                                    contact.setUsername(item.getUsername());
                                    contact.setFacebookId(item.getFbId());
                                    contact.setScreenName(item.getScreenName());
                                    contact.setStatus(ContactAvailability.ONLINE);
                                    updatedNetworkContacts.put(item.getId(), contact);
                                } else {
                                    updatedNetworkContacts.get(item.getId())
                                            .setStatus(ContactAvailability.ONLINE);
                                    updatedNetworkContacts.get(item.getId())
                                            .setUsername(item.getUsername());
                                    updatedNetworkContacts.get(item.getId())
                                            .setFacebookId(item.getFbId());
                                    updatedNetworkContacts.get(item.getId())
                                            .setScreenName(item.getScreenName());
                                }
                            }
                            Log.d(TAG, "SyncContacts response done");

                            // On success, the lock is released later by updateLocalContacts,
                            // either from its batch thread or its no-change branch. This catch
                            // releases it itself so the sync thread is not left waiting.
                            try {
                                // Failures while merging are logged, marked on syncResult and
                                // release the sync thread.
                                updateLocalContacts(updatedNetworkContacts, syncResult);
                            } catch (Exception e) {
                                Log.e(TAG, "Error on sync response: " + e.toString());
                                syncResult.databaseError = true;
                                synchronized (syncRequestLock) {
                                    syncRequestLock.notify();
                                }
                            }
                        } else {
                            // A response with no contact list merges nothing and just lets
                            // onPerformSync finish.
                            synchronized (syncRequestLock) {
                                syncRequestLock.notify();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The lock is released only inside this check. The status code and body
                        // are logged when the error carries a network response.
                        if (error != null) {
                            if (error.networkResponse != null
                                    && error.networkResponse.data != null) {
                                final int small = error.networkResponse.statusCode;
                                final String res = new String(error.networkResponse.data,
                                        Charset.forName("UTF-8"));
                                Log.e(TAG, "SyncContacts return error (" + small + ") " + res);
                            }

                            Log.d(TAG, "SyncResult error");
                            EventBus.getDefault().post(
                                    new ContactsFragmentEvent(LREventType.CONTACTS_SYNC_FAILED,
                                            null));
                            EventBus.getDefault().post(
                                    new StartScreenActivityEvent(LREventType.CONTACTS_SYNC_FAILED,
                                            null));
                            EventBus.getDefault().post(
                                    new GroupsAndContactsFragmentEvent(
                                            LREventType.CONTACTS_SYNC_FAILED, null));
                            // Recorded as an I/O error in the sync statistics rather than a
                            // database error. The three failure events are posted before the
                            // waiting sync thread is released.
                            syncResult.stats.numIoExceptions++;
                            synchronized (syncRequestLock) {
                                syncRequestLock.notify();
                            }
                        }
                    }
                });
        // Start events are posted before the request is queued, so the screens see STARTED before
        // any FINISHED or FAILED for this sync.
        EventBus.getDefault()
                .post(new StartScreenActivityEvent(LREventType.CONTACTS_SYNC_STARTED, null));
        EventBus.getDefault().post(
                new GroupsAndContactsFragmentEvent(LREventType.CONTACTS_SYNC_STARTED, null));
        // Requests under the "sync_contacts" tag on the shared Volley singleton are cleared before
        // the new request is added.
        VolleySingleton.getInstance(mContext.getApplicationContext()).clearRequestQueue(
                "sync_contacts");
        VolleySingleton.getInstance(mContext.getApplicationContext()).addToRequestQueue(
                syncContactsRequest);
    }

    /**
     * Merges the incoming contacts into the local table as one batch of deletes, updates and
     * inserts. It returns true when a batch was started on a background thread and false when
     * nothing changed. In both cases the lock is released later or before returning, so callers
     * must not notify again after a normal return.
     */
    public boolean updateLocalContacts(final Map<String, ContactData> updatedNetworkContacts,
            final SyncResult syncResult) throws OperationApplicationException, RemoteException, Exception {

        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // A copy taken before the loop removes matched numbers from updatedNetworkContacts, so the
        // username checks below still see every incoming contact.
        final HashMap<String, ContactData> map = new HashMap<String, ContactData>();
        // Usernames that already have one local row with a phone number. Later rows that carry the
        // same username are deleted.
        final HashSet<String> exists = new HashSet<String>();
        map.putAll(updatedNetworkContacts);

        Log.i(TAG, "Fetching local entries for merge");

        Cursor c = mContentResolver.query(LRProvider.LRContact.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
            if (c.getCount() > 0) {
                Log.i(TAG, "Found " + c.getCount()
                        + " local entries. Computing merge solution...");
                // Remove contact from incoming map and check for need to update
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Counts each local row that is examined, whatever happens to it.
                    syncResult.stats.numEntries++;
                    long contactId = c.getLong(c
                            .getColumnIndex("_id"));

                    String contactNumber = c.getString(c
                            .getColumnIndex("phonenumber"));
                    String contactName = c.getString(c
                            .getColumnIndex("name"));
                    String contactUsername = c.getString(c
                            .getColumnIndex("username"));
                    String contactFbId = c.getString(c
                            .getColumnIndex("facebookId"));
                    String contactScreenName = c.getString(c
                            .getColumnIndex("screenName"));
                    int contactStatus = c.getInt(c
                            .getColumnIndex("status"));

                    // The check uses ContactData equality against an instance built from the
                    // username alone. A local row with no phone number whose username matches an
                    // incoming contact is deleted.
                    if (map.containsValue(new ContactData(contactUsername))
                            && contactNumber == null) {
                        operationList.add(ContentProviderOperation.newDelete(LRProvider.LRContact.CONTENT_URI)
                                .withSelection("_id=?",
                                        new String[] {
                                            String.valueOf(contactId)
                                        })
                                .build());
                    } else if (map
                            .containsValue(new ContactData(contactUsername))
                            && contactNumber != null) {
                        // keep the first entry for a username and delete later duplicates
                        if (!(exists.contains(contactUsername))) {
                            exists.add(contactUsername);
                        } else {
                            operationList.add(ContentProviderOperation.newDelete(LRProvider.LRContact.CONTENT_URI)
                                    .withSelection("_id=?",
                                            new String[] {
                                                String.valueOf(contactId)
                                            })
                                    .build());
                        }
                    }

                    // Rows are matched to incoming contacts by phone number. Rows with no match
                    // are left as they are.
                    ContactData networkContact = updatedNetworkContacts.get(contactNumber);

                    if (networkContact != null) {
                        // Check to see if the entry needs to be updated
                        updatedNetworkContacts.remove(contactNumber);
                        Uri existingUri = LRProvider.LRContact.CONTENT_URI.buildUpon()
                                .appendPath(Long.toString(contactId)).build();

                        // A null incoming status counts as a match, so it never triggers an update
                        // on its own. The stored status is the enum ordinal, so changing the order
                        // of ContactAvailability changes what existing rows mean.
                        if (((networkContact.getName().equals(contactName)))
                                && (((networkContact.getStatus() == null) || (networkContact
                                        .getStatus().ordinal() == contactStatus)))
                                && (networkContact.getUsername().equals(contactUsername))
                                && (networkContact.getFacebookId().equals(contactFbId))
                                && networkContact.getScreenName().equals(contactScreenName)) {
                            Log.i(TAG, "No action: " + existingUri);
                        } else {
                            Log.i(TAG, "Scheduling update: " + existingUri);
                            // Every synced field is overwritten, and onLineStatus is reset to 0,
                            // on each scheduled update.
                            operationList.add(ContentProviderOperation.newUpdate(existingUri)
                                    .withValue("name",
                                            networkContact.getName())
                                    .withValue("status",
                                            networkContact.getStatus().ordinal())
                                    .withValue("username",
                                            networkContact.getUsername())
                                    .withValue("facebookId",
                                            networkContact.getFacebookId())
                                    .withValue("screenName",
                                            networkContact.getScreenName())
                                    .withValue("onLineStatus", 0)
                                    .build());
                            syncResult.stats.numUpdates++;
                        }
                    }
                    c.moveToNext();
                }
            }
            } finally {
            if (!c.isClosed()) {
                c.close();
            }
            }
        }

        // Add new items
        for (ContactData networkContact : updatedNetworkContacts.values()) {
            // A null number is stored as an empty string before the insert is built.
            if (networkContact.getPhoneNumber() == null) {
                networkContact.setPhoneNumber("");
            }
            Log.i(TAG, "Scheduling insert: id = " + (networkContact).getPhoneNumber());
            operationList.add(ContentProviderOperation
                    .newInsert(LRProvider.LRContact.CONTENT_URI)
                    .withValue("phonenumber",
                            networkContact.getPhoneNumber())
                    .withValue("name", networkContact.getName())
                    .withValue("status",
                            networkContact.getStatus().ordinal())
                    .withValue("username", networkContact.getUsername())
                    .withValue("facebookId",
                            networkContact.getFacebookId())
                    .withValue("screenName",
                            networkContact.getScreenName()).withValue("onLineStatus", 0).build());
            syncResult.stats.numInserts++;
        }
        // All operations go into a single applyBatch call on the app's authority, the same
        // authority SyncUtils registers for sync.
        if (!operationList.isEmpty()) {

            // Apply changed for them in DB
            Log.i(TAG, "Merge solution ready. Applying batch update");

            // The batch runs on a new thread and this method returns true at once. The sync thread
            // stays blocked until the notify at the end of run().
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        mContentResolver.applyBatch("com.tallevex.carmen",
                                operationList);
                        // Passing false for syncToNetwork means this local change does not trigger
                        // another upload sync.
                        mContentResolver.notifyChange(LRProvider.LRContact.CONTENT_URI, // URI
                                                                                       // where
                                                                                       // data
                                                                                       // was
                                                                                       // modified
                                null, // No local observer
                                false); // IMPORTANT: Do not sync to network

                        // The setup flag is set only after the batch has applied without an
                        // exception. commit writes it synchronously.
                        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                                .edit()
                                .putBoolean("setup_complete", true)
                                .commit();
                        // Posted as a sticky event with true, so a contacts screen that subscribes
                        // later still receives it. The no-change branch posts false.
                        EventBus.getDefault().postSticky(
                                new ContactsFragmentEvent(LREventType.CONTACTS_SYNC_FINISHED, true));
                        EventBus.getDefault().post(
                                new StartScreenActivityEvent(LREventType.CONTACTS_SYNC_FINISHED,
                                        null));
                        EventBus.getDefault().post(
                                new GroupsAndContactsFragmentEvent(
                                        LREventType.CONTACTS_SYNC_FINISHED, null));
                        // The last-sync timestamp is saved only on success. The failure paths
                        // below skip it and the events.
                        CarmenApp.saveContactsLastSyncTimeStamp(System.currentTimeMillis());
                        EventBus.getDefault().post(
                                new StateManagerEvent(
                                        LREventType.MQTT_LIVERINGERS_STATUS_SUBSCRIBE, null));

                    } catch (RemoteException e) {
                        // Failures are recorded on syncResult; the lock is still released after
                        // the catches.
                        syncResult.databaseError = true;
                        Log.d("Sync Adapter",
                                "########################################################### Error!!");
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        syncResult.databaseError = true;
                        Log.d("Sync Adapter",
                                "########################################################### Error!!");
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        syncResult.databaseError = true;
                        e.printStackTrace();
                    }
                    // Reached after success or any of the caught exceptions, so onPerformSync can
                    // return.
                    synchronized (syncRequestLock) {
                        syncRequestLock.notify();
                    }
                }
            }).start();
            return true;
        } else {
            // No updates
            Log.i(TAG, "No Actions needed.");
            // Nothing to apply: setup is still marked complete and the FINISHED events go out as
            // on success, on the calling thread.
            PreferenceManager
                    .getDefaultSharedPreferences(mContext.getApplicationContext())
                    .edit()
                    .putBoolean("setup_complete", true)
                    .commit();
            EventBus.getDefault().postSticky(
                    new ContactsFragmentEvent(LREventType.CONTACTS_SYNC_FINISHED, false));
            EventBus.getDefault().post(
                    new StartScreenActivityEvent(LREventType.CONTACTS_SYNC_FINISHED, null));
            EventBus.getDefault().post(
                    new GroupsAndContactsFragmentEvent(LREventType.CONTACTS_SYNC_FINISHED, null));
            CarmenApp.saveContactsLastSyncTimeStamp(System.currentTimeMillis());
            // Released before the last event is posted. The sync thread may resume while that
            // event is still being delivered.
            synchronized (syncRequestLock) {
                syncRequestLock.notify();
            }
            EventBus.getDefault().post(
                    new StateManagerEvent(LREventType.MQTT_LIVERINGERS_STATUS_SUBSCRIBE, null));
            // False tells the caller that no batch was started.
            return false;
        }

    }

}
