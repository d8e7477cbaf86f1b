/*
 * Round-trips one contact row through the app's content provider by way of the application's
 * content resolver. A username and phone number are inserted at the contact URI and then queried
 * back by username.
 */
package com.tallevex.carmen.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LRProviderTest {

	@Test
	public void storesAContactAndReadsItBack() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(LRProvider.LRContact.COLUMN_USERNAME, "maria");
		values.put(LRProvider.LRContact.COLUMN_PHONENUMBER, "+34600000001");
		resolver.insert(LRProvider.LRContact.CONTENT_URI, values);

		// The query selects by username through a bound argument. The try-with-resources closes
		// the cursor even when an assertion fails.
		try (Cursor cursor = resolver.query(LRProvider.LRContact.CONTENT_URI, null,
				LRProvider.LRContact.COLUMN_USERNAME + " = ?", new String[] { "maria" }, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("+34600000001", cursor.getString(cursor.getColumnIndex(LRProvider.LRContact.COLUMN_PHONENUMBER)));
		}
	}
}
