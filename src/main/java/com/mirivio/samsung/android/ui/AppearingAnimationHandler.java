/*
 * Callbacks fired when a view appears or disappears, with its direction.
 */
package com.mirivio.samsung.android.ui;

public interface AppearingAnimationHandler {
	public void onAppear(boolean forward);
	
	public void onDisappear(boolean forward);
}
