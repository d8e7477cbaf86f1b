/*
 * Posts a SHOW_FRIEND_ONLINE_DROPDOWN event for a contact on the default EventBus and expects a
 * popup showing the contact's handle and an "Online" label. It also expects the app to report the
 * built activity as current. The activity is built before the event is posted, and the main looper
 * is idled before the popup is read.
 */
package com.tallevex.carmen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.events.CarmenAppEvent;
import com.tallevex.carmen.events.LREventType;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarmenAppTest {

	@Test
	public void aFriendComingOnlineIsAnnouncedOverTheScreenInFront() {
		// setup() takes the activity through create, start and resume before the event is posted,
		// so it is in front when the event is handled.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ContactData friend = new ContactData();
		friend.setUsername("ana");

		// as StateManager posts it when a friend's presence turns ONLINE
		EventBus.getDefault().post(new CarmenAppEvent(LREventType.SHOW_FRIEND_ONLINE_DROPDOWN, friend));
		// Runs the work queued on the main thread, so the popup exists before the latest popup
		// window is fetched.
		shadowOf(Looper.getMainLooper()).idle();

		PopupWindow dropdown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's first child is expected to be a group holding the name label first and the
		// status label second.
		ViewGroup texts = (ViewGroup) ((ViewGroup) dropdown.getContentView()).getChildAt(0);
		// The username gains an "@" prefix: "ana" is shown as "@ana".
		assertEquals("@ana", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("Online", ((TextView) texts.getChildAt(1)).getText().toString());
		assertEquals(activity, CarmenApp.getInstance().getCurrentActivity());
	}
}
