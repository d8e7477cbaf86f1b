package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OpenTok SDK's Session (the SDK runs only as Android native code, and its video
 * service is not rebuilt here). All Sessions of one session id in this process make up one
 * session: each connect, published stream and signal reaches the others in it (a signal reaches
 * its sender too) through the callbacks below, on the main thread. No audio or video flows.
 *
 * A connection's data is the connection_data that the server put into the token, an OpenTok token
 * being "T1==" followed by the Base64 of "partner_id=…&sig=…:session_id=…&…&connection_data=…"
 * (URL-encoded). Any other token gives a connection without data.
 */
public class Session {

    public static abstract class SessionOptions {
    }

    public interface StreamPropertiesListener {

        void onStreamHasAudioChanged(Session session, Stream stream, boolean audio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean video);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    private static final String TOKEN_PREFIX = "T1==";
    private static final String CONNECTION_DATA = "connection_data=";

    /**
     * The connected Sessions of this process by session id; used on the main thread only.
     */
    private static final Map<String, List<Session>> SESSIONS = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private Connection connection;

    public Session(Context context, String apiKey, String sessionId, SessionOptions sessionOptions) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void connect(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    return;
                }
                if (token == null || token.isEmpty()) {
                    onError(new OpentokError(OpentokError.ErrorCode.ConnectionFailed, "No token"));
                    return;
                }
                List<Session> others = new ArrayList<>(members());
                connection = new Connection(UUID.randomUUID().toString(), connectionData(token));
                members().add(Session.this);
                onConnected();
                for (Session other : others) {
                    other.onConnectionCreated(connection);
                    onConnectionCreated(other.connection);
                    for (PublisherKit publisher : other.publishers) {
                        onStreamReceived(publisher.stream);
                    }
                }
            }
        });
    }

    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                while (!publishers.isEmpty()) {
                    dropStream(publishers.remove(0));
                }
                List<Session> others = members();
                others.remove(Session.this);
                if (others.isEmpty()) {
                    SESSIONS.remove(sessionId);
                }
                for (Session other : new ArrayList<>(others)) {
                    other.onConnectionDestroyed(connection);
                }
                connection = null;
                onDisconnected();
            }
        });
    }

    /**
     * Puts the publisher's stream into the session.
     */
    public void publish(final PublisherKit publisher) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    onError(new OpentokError(OpentokError.ErrorCode.SessionIllegalState, "Not connected"));
                    return;
                }
                if (publishers.contains(publisher)) {
                    return;
                }
                publisher.stream = new Stream(publisher.getName(), connection);
                publishers.add(publisher);
                if (publisher.getPublisherListener() != null) {
                    publisher.getPublisherListener().onStreamCreated(publisher, publisher.stream);
                }
                for (Session other : new ArrayList<>(members())) {
                    if (other != Session.this) {
                        other.onStreamReceived(publisher.stream);
                    }
                }
            }
        });
    }

    public void unpublish(final PublisherKit publisher) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (publishers.remove(publisher)) {
                    dropStream(publisher);
                }
            }
        });
    }

    /**
     * No media flows, so subscribing to a stream receives nothing.
     */
    public void subscribe(SubscriberKit subscriber) {
    }

    public void unsubscribe(SubscriberKit subscriber) {
    }

    public void sendSignal(String type, String data) {
        signal(type, data, null);
    }

    public void sendSignal(String type, String data, boolean retryAfterReconnect) {
        signal(type, data, null);
    }

    public void sendSignal(String type, String data, Connection connection) {
        signal(type, data, connection);
    }

    public void sendSignal(String type, String data, Connection connection, boolean retryAfterReconnect) {
        signal(type, data, connection);
    }

    /**
     * There is no video to pause or resume.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected void onError(OpentokError error) {
    }

    protected void onStreamReceived(Stream stream) {
    }

    protected void onStreamDropped(Stream stream) {
    }

    protected void onConnectionCreated(Connection connection) {
    }

    protected void onConnectionDestroyed(Connection connection) {
    }

    protected void onSignalReceived(String type, String data, Connection connection) {
    }

    /**
     * Delivers the signal to every connected Session of this session id, or only to the one whose
     * connection is the target. A Session that is not connected sends nothing.
     */
    private void signal(final String type, final String data, final Connection target) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                for (Session session : new ArrayList<>(members())) {
                    if (target == null || target.getConnectionId().equals(session.connection.getConnectionId())) {
                        session.onSignalReceived(type, data, connection);
                    }
                }
            }
        });
    }

    private void dropStream(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publisher.stream = null;
        if (publisher.getPublisherListener() != null) {
            publisher.getPublisherListener().onStreamDestroyed(publisher, stream);
        }
        for (Session other : new ArrayList<>(members())) {
            if (other != this) {
                other.onStreamDropped(stream);
            }
        }
    }

    /**
     * The list of the connected Sessions of this session id.
     */
    private List<Session> members() {
        List<Session> sessions = SESSIONS.get(sessionId);
        if (sessions == null) {
            sessions = new ArrayList<>();
            SESSIONS.put(sessionId, sessions);
        }
        return sessions;
    }

    private static String connectionData(String token) {
        if (!token.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        try {
            String decoded = new String(Base64.decode(token.substring(TOKEN_PREFIX.length()), Base64.DEFAULT),
                    StandardCharsets.UTF_8);
            for (String pair : decoded.substring(decoded.indexOf(':') + 1).split("&")) {
                if (pair.startsWith(CONNECTION_DATA)) {
                    return URLDecoder.decode(pair.substring(CONNECTION_DATA.length()), "UTF-8");
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }
}
