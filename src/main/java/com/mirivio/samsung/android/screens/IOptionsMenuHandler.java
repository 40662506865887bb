package com.mirivio.samsung.android.screens;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Handles the main library page options menu.
 */
public interface IOptionsMenuHandler {
	public void prepareMenu(final LibraryBase base, Menu menu);
	/**
	 * Returns true when the item was consumed. False lets the caller handle it.
	 */
	public boolean handleItemSelected(final LibraryBase base, MenuItem item);
}
