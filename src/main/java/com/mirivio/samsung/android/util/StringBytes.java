/*
 * Converts between Base64 text and bytes with android.util.Base64.
 */
package com.mirivio.samsung.android.util;

import android.util.Base64;

/**
 * Base64 text to bytes and back.
 */
public class StringBytes
{
	public static byte[] decode(final String text)
	{
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * NO_WRAP keeps the output on one line, without the line breaks DEFAULT would add.
	 */
	public static String encodeBytes(final byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
