/*
 * Extends the basic library menu. After the base preparation it toggles two more items by sign-in
 * state, and it handles those two items only when the base handler returns false.
 */
package com.mirivio.samsung.android.screens;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;

/**
 * Library options menu handler that adds Samsung specific items.
 */
public class ExtendedLibraryOptionsMenuHandlerSamsung extends BasicLibraryOptionsMenuHandler {
	@Override
	public void prepareMenu(final LibraryBase base, Menu menu) {
		super.prepareMenu(base, menu);
		
		if (ContentRepository.getInstance().isNotSignedIn()) {
			menu.findItem(R.id.j).setVisible(false);
			menu.findItem(R.id.gx).setVisible(true);
			// Hides this item when signed out, overriding the base class, which shows it outside
			// debug mode.
			menu.findItem(R.id.bS).setVisible(false);
		}
		else {
			// Hidden when a demo user exists.
			menu.findItem(R.id.j).setVisible(Application.hasDemoUser() ? false : true);
			menu.findItem(R.id.gx).setVisible(false);
		}
	}

	@Override
	public boolean handleItemSelected(final LibraryBase base, MenuItem item) {
		// Let the base class handle it first
		if(!super.handleItemSelected(base, item)) {

			int menuItem = item.getItemId();
			switch (menuItem) {

			case R.id.gx:
			// Log in to Kobo
			WebStoreNavigator.instance.createLoginListener(base).onClick(null);
				return true;

			case R.id.j:
				((TabletMainPage)base.getParent()).selectTab(2);
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
}
