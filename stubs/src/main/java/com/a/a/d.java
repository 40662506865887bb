package com.a.a;

/**
 * Plain stand-in for the social network sign-in SDK's service error (the SDK cannot be had
 * here): an error answer with its message, type and code.
 */
public class d extends RuntimeException {

	private final String type;
	private final int code;

	public d(String message, String type, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	/** The error code. */
	public int a() {
		return code;
	}

	/** The error type. */
	public String b() {
		return type;
	}
}
