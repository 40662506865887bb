/*
 * Signals a failed import as a KoboException that carries only a message.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.KoboException;

public class ImportException extends KoboException {
    private static final long serialVersionUID = 5872482557173690818L;

    public ImportException(String msg) {
        super(msg);
    }
}
