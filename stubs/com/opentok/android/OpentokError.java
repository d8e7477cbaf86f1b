package com.opentok.android;

/**
 * Stand-in for the OpenTok SDK's OpentokError: an error code with its message.
 */
public class OpentokError {

    /**
     * The SDK's enum holds more codes, each with a number; this stub keeps names only.
     */
    public enum ErrorCode {
        ConnectionFailed,
        ConnectionRefused,
        ConnectionTimedOut,
        SessionConnectionTimeout,
        ConnectionDropped,
        CameraFailed,
        VideoCaptureFailed,
        VideoRenderFailed,
        SessionIllegalState,
        SessionInternalError
    }

    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
