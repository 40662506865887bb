/*
 * Carries the item count of a sync; CANCELLED and FAILED both count zero, so only a reference
 * comparison tells them apart.
 */
package com.mirivio.samsung.android.tasks;

public class SyncResult {

    public static final SyncResult CANCELLED = new SyncResult(0);
    public static final SyncResult FAILED = new SyncResult(0);

    public final int count;
    
    public SyncResult(int count) {
        this.count = count;
    }

}
