/*
 * Exception carrying a message that describes a failure while parsing an EPub.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.KoboException;

public class EPubParsingException extends KoboException {
	private static final long serialVersionUID = 1L;

	public EPubParsingException(String detailMessage) {
		super(detailMessage);
	}
}
