package com.facebook.android;

/**
 * Plain stand-in for the Facebook SDK's dialog error (the SDK cannot be had here).
 */
public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
