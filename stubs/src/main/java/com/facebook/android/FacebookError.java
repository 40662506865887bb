package com.facebook.android;

/**
 * Plain stand-in for the Facebook SDK's service error (the SDK cannot be had
 * here): an error answer with its message, type and code.
 */
public class FacebookError extends RuntimeException {

	private final String type;
	private final int code;

	public FacebookError(String message, String type, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	/** The error code. */
	public int getErrorCode() {
		return code;
	}

	/** The error type. */
	public String getErrorType() {
		return type;
	}
}
