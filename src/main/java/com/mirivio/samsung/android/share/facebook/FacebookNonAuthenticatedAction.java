/*
 * Marks actions that FacebookManager runs directly, without any login check.
 */
package com.mirivio.samsung.android.share.facebook;

public abstract class FacebookNonAuthenticatedAction implements FacebookAction {
}
