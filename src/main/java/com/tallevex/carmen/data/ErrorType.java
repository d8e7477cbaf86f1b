/*
 * Enumerates error categories covering connectivity, authentication, server calls, OpenTok
 * sessions, ads, and camera or video failures.
 */
package com.tallevex.carmen.data;

public enum  ErrorType {
    INTERNET_CONNECTION,
    AUTHENTICATION,
    SERVER_CALL,
    UNKNOWN,
    SERVER_CONNECTION,
    OPENTOK_CONNECTION,
    ERROR,
    OPENTOK_ERROR,
    AD_ERROR,
    CONNECTION_DROPPED,
    CAMERA_FAILED,
    VIDEO_CAPTURE_FAILED,
    VIDEO_RENDER_FAILED,
    SESSION_ILLEGAL_STATE,
    SESSION_INTERNAL_ERROR
}
