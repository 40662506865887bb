package com.a.a;

/**
 * Plain stand-in for the social network sign-in SDK's dialog error (the SDK cannot be had here).
 */
public class b extends Exception {

	public b(String message) {
		super(message);
	}
}
