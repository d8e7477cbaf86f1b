/*
 * Registers a fake SMS compose activity with the package manager and checks that the invite tab
 * shows only the invite channels an installed activity can handle. Tapping the SMS entry must then
 * start an ACTION_SENDTO intent with a non-empty sms_body extra.
 */
package com.tallevex.carmen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.tallevex.carmen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteAddUserTabFragmentTest {

	@Test
	public void onlyTheChannelsThatSomeAppTakesAreOfferedAndATapSendsTheInvitation() throws Exception {
		// An SMS app is installed; WhatsApp and Messenger are not.
		ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
		// The filter matches SENDTO on the smsto scheme in the default category, so the SMS entry
		// finds a handler while WhatsApp and Messenger do not.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("smsto");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, filter);

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		InviteAddUserTabFragment tab = InviteAddUserTabFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

		assertEquals(View.GONE, tab.getView().findViewById(R.id.invite_whatsapp_tv).getVisibility());
		assertEquals(View.GONE, tab.getView().findViewById(R.id.invite_messenger_tv).getVisibility());
		View smsButton = tab.getView().findViewById(R.id.invite_sms_tv);
		assertEquals(View.VISIBLE, smsButton.getVisibility());

		smsButton.performClick();
		// Robolectric records the started intent instead of launching it, so the invitation is
		// read back from the host's shadow.
		Intent sent = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertTrue(sent.getStringExtra("sms_body").length() > 0);
	}
}
