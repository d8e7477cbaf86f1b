package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's Stream: a stream that a publisher put into a session. It carries
 * no media here.
 */
public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera
    }

    private final String name;
    private final Connection connection;

    Stream(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public String getName() {
        return name;
    }

    public Connection getConnection() {
        return connection;
    }
}
