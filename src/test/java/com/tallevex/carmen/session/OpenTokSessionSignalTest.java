/*
 * Checks that a chat message sent through an OpenTok session comes back to the sender's UI
 * listener under the sender's name. The invitation carries a session token whose connection data
 * starts with the user name. The listener is a dynamic proxy that records each onMessageReceived
 * call as name and text. Sending, idling the main looper, disconnecting and idling again lets the
 * message be handled before the list is compared.
 */
package com.tallevex.carmen.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.opentok.android.Session;
import com.tallevex.carmen.backend.OpentokSessionUiListener;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.utils.MomentSessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenTokSessionSignalTest {

	@Test
	public void chatMessageComesBackToTheSendersListener() {
		// The server puts the user name first in the connection data of the user's token.
		String token = "T1==" + Base64.encodeToString("partner_id=1&sig=0:session_id=moment-1&connection_data=maria%CE%B3android"
				.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		MomentInvitationInfo invitation = new MomentInvitationInfo(new MomentSessionInfo("key", "moment-1", token),
				new ContactData("maria"), "tag", 0, "", new ArrayList<String>(), "", 0, false);
		final List<String> messages = new ArrayList<>();
		OpentokSessionUiListener listener = (OpentokSessionUiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OpentokSessionUiListener.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("onMessageReceived")) {
							messages.add(args[0] + ": " + args[1]);
						}
						// Every listener method returns null except getHandler, which hands back a
						// handler on the main looper, where the idle calls below run queued work.
						return method.getName().equals("getHandler") ? new Handler(Looper.getMainLooper()) : null;
					}
				});

		// The session is built as host, with default options from an empty anonymous subclass.
		OpenTokSession session = new OpenTokSession(RuntimeEnvironment.getApplication(), invitation, MomentRole.HOST,
				false, new Session.SessionOptions() {
				});
		session.setOpentokSessionUiListener(listener);
		session.connect();
		session.sendMessage("hola ¿qué tal?");
		shadowOf(Looper.getMainLooper()).idle();
		session.disconnect();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.singletonList("maria: hola ¿qué tal?"), messages);
	}
}
