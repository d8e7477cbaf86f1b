package com.tallevex.carmen;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A user registered on the replacement backend (stubs/server), whose phone calls its REST API as
 * the app does: a POST of JSON to the address the settings give.
 */
public class ServerUser {
	public final String phone;
	public final String username;

	/** Registers the phone number under the username, as the app's profile setup does. */
	public ServerUser(String phone, String username) throws IOException, JSONException {
		this.phone = phone;
		this.username = username;
		call("reg", new JSONObject().put("id", phone).put("phoneNumber", phone).put("uname", username).put("countryCode", "US"));
	}

	/** The reply to a call of the path under the REST path (rest2 for server.rest2.path), which must succeed. */
	public JSONObject call(String path, JSONObject body) throws IOException, JSONException {
		Config settings = ConfigFactory.load();
		String rest = path.startsWith("rest2:") ? settings.getString("server.rest2.path") : settings.getString("server.rest.path");
		HttpURLConnection connection = (HttpURLConnection) new URL(settings.getString("server.url") + rest + "/"
				+ path.replace("rest2:", "")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != 200) {
			throw new IOException(path + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
