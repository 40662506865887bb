/*
 * Unchecked exception thrown on fatal setup failures such as unreadable manifest meta-data or
 * assets, with constructors for a message, a cause, or both.
 */
package com.mirivio.samsung.android;

/**
 * Generic application level runtime exception
 */
public class KoboException extends RuntimeException {

    private static final long serialVersionUID = -3172227172337817271L;

    public KoboException(String detailMessage) {
        super(detailMessage);
    }

    public KoboException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public KoboException(Throwable throwable) {
        super(throwable);
    }

}
