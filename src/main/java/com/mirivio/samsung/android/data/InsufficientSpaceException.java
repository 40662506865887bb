/*
 * Exception for running out of storage space, built from two sizes or from a ready message.
 */
package com.mirivio.samsung.android.data;

public class InsufficientSpaceException extends ImportException {

    private static final long serialVersionUID = -7697255067856085494L;

    /**
     * For (100, 250) the message is INSUFFICIENT SPACE! Free space:100 length: 250.
     */
    public InsufficientSpaceException(long spaceAvailable, long spaceNeeded) {
        super("INSUFFICIENT SPACE! Free space:" + spaceAvailable + " length: " + spaceNeeded);
    }

    public InsufficientSpaceException(String msg) {
        super(msg);
    }

}
