/*
 * Signals a store failure as a KoboException that carries only a message.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.KoboException;

public class StoreException extends KoboException {
    private static final long serialVersionUID = -629599561682180112L;

    public StoreException(String msg) {
        super(msg);
    }
}
