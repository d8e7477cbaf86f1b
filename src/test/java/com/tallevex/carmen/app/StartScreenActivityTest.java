/*
 * Tests the start screen's backend binding, its login, and the heart shop, against the fake
 * backend of AppHarness. The launcher screen finds the stored account and forwards to the start
 * screen, whose state manager must be the very one of the bound backend service. Shop events
 * posted on the default EventBus are gathered by ShopEvents, registered before and unregistered
 * after each test. Purchases are checked to end without reaching the server when the store is
 * unpaid or the signature cannot be verified, and the shop opened from the profile is checked for
 * the user's hearts and hidden offers.
 */
package com.tallevex.carmen.app;

import com.tallevex.carmen.AppHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.backend.BackendService;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ShopFragmentEvent;
import com.tallevex.carmen.iap.utils.SkuDetails;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

	/**
	 * EventBus delivers each ShopFragmentEvent to the public onEvent method, and only its event
	 * type is kept; the copy-on-write list lets the test read while events are added.
	 */
	public static class ShopEvents {
		final List<LREventType> events = new CopyOnWriteArrayList<>();

		public void onEvent(ShopFragmentEvent event) {
			events.add(event.eventType);
		}
	}

	private AppHarness harness;
	private final ShopEvents shop = new ShopEvents();

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		AppHarness.storeAccount("+12025550100");
		EventBus.getDefault().register(shop);
	}

	@After
	public void tearDown() {
		// Unregistering keeps this instance from getting events of later tests.
		EventBus.getDefault().unregister(shop);
		harness.stop();
	}

	/** The launcher finds the stored account and opens the start screen, which binds the backend. */
	private StartScreenActivity start() throws InterruptedException {
		PhoneNumberActivity launcher = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(StartScreenActivity.class.getName(), next.getComponent().getClassName());
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();
		// Waits until the activity has a state manager, since the tests use it right after.
		AppHarness.runMainUntil(() -> activity.getmStateManager() != null);
		return activity;
	}

	@Test
	public void theAppStartsTheBackendAndLogsInWithTheStoredAccount() throws Exception {
		BackendService backend = harness.serveBackendAndBilling(null);
		StartScreenActivity activity = start();

		// The same object, not an equal one: the activity works with the state manager of the
		// service the harness runs.
		assertSame(((BackendService.BackendServiceBinder) backend.onBind(null)).getStateManager(),
				activity.getmStateManager());
		String login = harness.awaitRequest("POST /secure/rest/v1/auth");
		// The login body carries the stored number without its leading plus.
		assertTrue(login, login.contains("\"phoneNumber\":\"12025550100\""));
	}

	private static SkuDetails hearts() {
		// SkuDetails is read back from a parcel holding its JSON; the data position has to be
		// rewound to 0 before reading.
		Parcel parcel = Parcel.obtain();
		parcel.writeString("{\"productId\":\"tallevex.hearts5000\",\"title\":\"5000 hearts\",\"price\":\"0.99\"}");
		parcel.setDataPosition(0);
		return SkuDetails.CREATOR.createFromParcel(parcel);
	}

	/** Taps the offer until the helper takes it (it ignores taps while its inventory query runs). */
	private void buy(StartScreenActivity activity) throws InterruptedException {
		SkuDetails offer = hearts();
		AppHarness.runMainUntil(() -> {
			// Returning true ends the loop: either a shop event came or a buy intent sender was
			// started; otherwise the offer is tapped again.
			if (!shop.events.isEmpty() || shadowOf(activity).getLastIntentSenderRequest() != null) {
				return true;
			}
			activity.onPurchaseHeartsTapped(offer);
			return false;
		});
	}

	@Test
	public void nothingIsBoughtFromTheUnpaidBillingService() throws Exception {
		harness.serveBackendAndBilling(null);
		StartScreenActivity activity = start();
		// Hearts before buying, to compare after.
		long hearts = CarmenApp.getUserAvailableHearts();

		buy(activity);

		// The unpaid store ends the purchase with PURCHASE_END, the hearts stay as they were, and
		// no request ever goes to /shop/buy/.
		assertEquals(LREventType.PURCHASE_END, shop.events.get(0));
		assertEquals(hearts, CarmenApp.getUserAvailableHearts());
		for (String request : harness.requests) {
			assertTrue(request, !request.contains("/shop/buy/"));
		}
	}

	/** A billing service that sells, for this test only: the purchase it reports is signed with no key of the app's. */
	private static class Selling extends InAppBillingService.Unpaid {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			// Response code 0 and an immutable pending intent are enough for the helper to start
			// the purchase flow.
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	@Test
	public void aPaidPurchaseWhoseSignatureTheAppCannotVerifyIsRefused() throws Exception {
		IInAppBillingService selling = new Selling();
		harness.serveBackendAndBilling(selling.asBinder());
		StartScreenActivity activity = start();
		buy(activity);
		// The purchase flow was started and no shop event has been posted yet.
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		assertTrue(shop.events.isEmpty());

		// A purchase result as the store would give it, with a Base64 signature that no key of the
		// app verifies.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"tallevex.hearts5000\",\"packageName\":\"com.tallevex.carmen\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(12345, Activity.RESULT_OK, paid);

		// a purchase taken would go on to the server (BuyHeartsJob) instead of ending here
		assertEquals(LREventType.PURCHASE_END, shop.events.get(0));
	}

	@Test
	public void theShopFromTheProfileShowsTheUsersHeartsAndNoOfferOfTheUnpaidStore() throws Exception {
		// 1200 hearts with 500 spent leaves 700 available, the number waited for here and shown in
		// the shop.
		harness.replies.put("/updateaccount", "{\"heartsCount\":1200,\"heartsSpentCount\":500}");
		harness.serveBackendAndBilling(null);
		StartScreenActivity home = start();
		AppHarness.runMainUntil(() -> CarmenApp.getUserAvailableHearts() == 700);
		AppHarness.openProfile(home);

		home.findViewById(2131297655).performClick();
		AppHarness.runMainUntil(() -> {
			// Each pass moves the main looper clock 100 ms ahead, so work posted with a delay gets
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TextView hearts = home.findViewById(R.id.hearts_available);
			return hearts != null && hearts.getText().toString().equals("700");
		});
		RecyclerView offers = home.findViewById(R.id.shop_hearts_list);
		// With the unpaid store every offer row keeps its item layout GONE.
		for (int i = 0; i < offers.getChildCount(); i++) {
			assertEquals(View.GONE, offers.getChildAt(i).findViewById(R.id.item_layout).getVisibility());
		}

		home.findViewById(R.id.back_from_shop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The back button removes the shop fragment, found by its tag.
		assertNull(home.getSupportFragmentManager().findFragmentByTag(StartScreenActivity.SHOP_FRAGMENT));
	}
}
