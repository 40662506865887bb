/*
 * A SAX content handler that also yields a typed result after parsing.
 */
package com.mirivio.samsung.android.response;

import org.xml.sax.ContentHandler;

public interface ResultHandler<T> extends ContentHandler {
	public T getResult();
}
