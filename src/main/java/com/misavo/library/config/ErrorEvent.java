package com.misavo.library.config;

/**
 * An internal error: its type, which gives the tracked error code, and a message.
 */
public class ErrorEvent {

	private final ErrorType2 type;
	private final String message;

	public ErrorEvent(ErrorType2 type, String message) {
		this.type = type;
		this.message = message;
	}

	public String getCode() {
		return type.name();
	}

	public String getMessage() {
		return message;
	}
}
