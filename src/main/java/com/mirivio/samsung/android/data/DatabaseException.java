/*
 * Signals a database failure as a KoboException, carrying a message and, through the second
 * constructor, an underlying cause.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.KoboException;

public class DatabaseException extends KoboException {
    private static final long serialVersionUID = -629599561682180112L;

    public DatabaseException(String msg) {
        super(msg);
    }

    public DatabaseException(String msg, Throwable e) {
        super(msg, e);
    }
}
