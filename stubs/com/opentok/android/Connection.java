package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's Connection (the SDK runs only as Android native code): one
 * participant's connection to a session, with the data its token carries.
 */
public class Connection {

    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
