/*
 * Stores an ended moment, opens the home screen the way the launcher does, and checks that the
 * moment detail fragment shows that moment's tag, host and hearts, and goes away when closed. The
 * launcher activity is built only to get the intent it starts, which then builds the
 * StartScreenActivity. Setup stores an account and serves the backend and billing replies.
 */
package com.tallevex.carmen.ui;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;

import com.tallevex.carmen.app.PhoneNumberActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.provider.LRProviderMomentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentDetailFragmentTest {

	private AppHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		harness.serveBackendAndBilling(null);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void aFinishedMomentOpensWithItsDetailsAndClosesAgain() throws Exception {
		MomentData moment = new MomentData();
		moment.setSessionId("moment-7");
		moment.setMomentTag("science fair");
		moment.setHostUsername("ana");
		// The timestamp is one hour, 3600000 ms, before now.
		moment.setTimeStamp(System.currentTimeMillis() - 3600000L);
		moment.setHeartsCount("42");
		moment.setMomentStatus(MomentStatus.ENDED);
		moment.setMomentRole(MomentRole.PARTICIPANT);
		LRProviderMomentUtils.upsertMoment(CarmenApp.getContext(), moment);

		// With an account stored, PhoneNumberActivity starts the next screen right away. That
		// intent is used to build the home screen.
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();

		activity.showMomentDetailFragment("moment-7");
		// The fragment is added by a transaction, so pending transactions are run before it is
		// looked up by tag.
		activity.getSupportFragmentManager().executePendingTransactions();
		MomentDetailFragment detail = (MomentDetailFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(StartScreenActivity.MOMENT_DETAIL_FRAGMENT);
		assertEquals("science fair", ((TextView) detail.getView().findViewById(R.id.moment_detail_tag_tv)).getText().toString());
		// The host username is shown with an @ prefix, and the hearts string 42 is shown as
		// stored.
		assertEquals("@ana", ((TextView) detail.getView().findViewById(R.id.moment_detail_host_tv)).getText().toString());
		assertEquals("42", ((TextView) detail.getView().findViewById(R.id.moment_detail_hearts_tv)).getText().toString());

		detail.getView().findViewById(R.id.moment_detail_close_tv).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		// After the close tap and the pending transactions, no fragment is left under the detail
		// tag.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(StartScreenActivity.MOMENT_DETAIL_FRAGMENT));
	}
}
