package com.tallevex.carmen.app;

import android.util.Base64;

import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another phone in a moment's video session, seen through the video service: it connects with its
 * user's token, can go live, sends signals as the app does (Base64 of the text) and records the
 * signals (decoded) and streams it gets.
 */
public class Phone extends Session {
	public final List<String> signals = new CopyOnWriteArrayList<>();
	final List<String> streams = new CopyOnWriteArrayList<>();
	/** The users connected with it, by name. */
	public final Map<String, Connection> others = new ConcurrentHashMap<>();

	/** A video token as the server gives it: the user name leads the connection data. */
	public static String token(String sessionId, String username) {
		return "T1==" + Base64.encodeToString(("partner_id=1&sig=0:session_id=" + sessionId
				+ "&connection_data=" + username + "%CE%B3android").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public Phone(String sessionId, String username, boolean live) {
		super(RuntimeEnvironment.getApplication(), "key", sessionId, new SessionOptions() {
		});
		connect(token(sessionId, username));
		if (live) {
			publish(new Publisher(RuntimeEnvironment.getApplication(), username, Publisher.CameraCaptureResolution.LOW,
					Publisher.CameraCaptureFrameRate.FPS_15));
		}
	}

	public void signal(String type, String text) {
		sendSignal(type, Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
	}

	public void signalTo(String username, String type, String text) {
		sendSignal(type, Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), others.get(username));
	}

	@Override
	protected void onConnectionCreated(Connection connection) {
		others.put(connection.getData().split("\u03b3")[0], connection);
	}

	@Override
	protected void onConnectionDestroyed(Connection connection) {
		others.remove(connection.getData().split("\u03b3")[0]);
	}

	@Override
	protected void onStreamReceived(Stream stream) {
		streams.add(stream.getName());
	}

	@Override
	protected void onStreamDropped(Stream stream) {
		streams.remove(stream.getName());
	}

	@Override
	protected void onSignalReceived(String type, String data, Connection connection) {
		signals.add(type + " " + (data == null ? "" : new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8)));
	}
}
