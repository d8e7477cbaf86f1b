/*
 * Each request gets a thread of its own, which runs execute and posts the GraphResponse to the
 * main looper. execute builds the URL from the set address, the path, the token and each parameter
 * as a string. It sends the URL with HttpURLConnection, then wraps the JSON body, or an HTTP, I/O
 * or JSON failure, as a response.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Facebook SDK's GraphRequest: a request to the Graph API, whose address is the
 * setting (system property) facebook.graph.url. Without that setting, or without an access token,
 * the response carries an error.
 */
public class GraphRequest {

    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {

        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Sends the request on a thread of its own and reports the response on the main thread.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        String graphUrl = System.getProperty(GRAPH_URL_PROPERTY);
        if (graphUrl == null) {
            return new GraphResponse(null, new FacebookRequestError("No Graph API address is set (" + GRAPH_URL_PROPERTY + ")"));
        }
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("Not logged in"));
        }
        Uri.Builder uri = Uri.parse(graphUrl + graphPath).buildUpon()
                .appendQueryParameter("access_token", accessToken.getToken());
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            try {
                connection.setRequestMethod(httpMethod.name());
                int code = connection.getResponseCode();
                String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (code >= 400) {
                    return new GraphResponse(null, new FacebookRequestError("HTTP " + code + ": " + body));
                }
                return new GraphResponse(new JSONObject(body), null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
