/*
 * KoboException subtype built from a message string alone, adding no other state.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.KoboException;

public class ReadingException extends KoboException {
    private static final long serialVersionUID = 4803070242043701161L;

    public ReadingException(String message) {
        super(message);
    }
}
