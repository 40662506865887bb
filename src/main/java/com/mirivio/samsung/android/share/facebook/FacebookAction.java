/*
 * Describes a Facebook operation that can be started through perform().
 */
package com.mirivio.samsung.android.share.facebook;

public interface FacebookAction {
    public abstract void perform();
}
