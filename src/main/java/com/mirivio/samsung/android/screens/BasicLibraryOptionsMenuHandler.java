package com.mirivio.samsung.android.screens;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.tasks.AsyncAction;
import com.mirivio.samsung.android.ui.UIHelper;

/**
 * Basic IOptionsMenuHandler implementation for the library page.
 */
public class BasicLibraryOptionsMenuHandler implements IOptionsMenuHandler {
	
	private static final String TAG = BasicLibraryOptionsMenuHandler.class.getSimpleName();

	/**
	 * Called each time the menu is shown, so every toggled item is set on both the online and
	 * offline paths. The debug item is set after either path.
	 */
	@Override
	public void prepareMenu(final LibraryBase base, final Menu menu) {

		// Signed out and signed in are separate menu modes. Signed out hides the local-content
		// items. Signed in shows them and checks the current sort item.
		if (ContentRepository.getInstance().isNotSignedIn()) {

			// Remove all local content options
			menu.findItem(R.id.fy).setVisible(false);
            menu.findItem(R.id.eX).setVisible(false);
			menu.findItem(R.id.fz).setVisible(false);
            // Hidden in debug mode and shown otherwise.
            menu.findItem(R.id.bS).setVisible(Application.debugMode ? false : true);

            menu.findItem(R.id.gz).setVisible(false);
            menu.findItem(R.id.gr).setVisible(false);
		} else {
			boolean hasDownloads = DownloadManager.getInstance().getActiveCount() > 0;
			boolean hasPausedDownloads = DownloadManager.getInstance().hasPaused();

			menu.findItem(R.id.bS).setVisible(false);

			// Display or hide the reload selector
			menu.findItem(R.id.fy).setVisible(true);
			// Reload stays visible, but it cannot be picked while the library is busy.
			menu.findItem(R.id.fy).setEnabled(!base.isBusy());

			// Display or hide the "Pause all downloads" option
			menu.findItem(R.id.eX).setVisible(hasDownloads);

			// Display or hide the "Resume all downloads" option
			menu.findItem(R.id.fz).setVisible(hasPausedDownloads);

            // This item appears only when the list has entries, and it is disabled while busy.
            menu.findItem(R.id.gz).setVisible(!base.isListEmpty());
            menu.findItem(R.id.gz).setEnabled(!base.isBusy());
            menu.findItem(R.id.gr).setVisible(true);

            // Any sort type other than these three leaves every sort item's check state unchanged.
            switch (base.getSortType()) {
			case BY_RECENTLY_READ:
				menu.findItem(R.id.gA).setChecked(true);
				break;

			case BY_AUTHOR:
				menu.findItem(R.id.gy).setChecked(true);
				break;

			case BY_TITLE:
				menu.findItem(R.id.gB).setChecked(true);
				break;

			default:
				break;
			}
		}
		menu.findItem(R.id.bb).setVisible(Application.debugMode);
	}

	/**
	 * Returns false only for ids not listed here, so a subclass can handle its own items after
	 * calling this.
	 */
	@Override
	public boolean handleItemSelected(final LibraryBase base, MenuItem item) {

		int menuItem = item.getItemId();
		boolean handled = true;

		switch (menuItem) {
		// Pause all downloads
		case R.id.eX:
			// Constructing the AsyncAction is all this case does. The stop-downloads setting is
			// written before pausing. An exception from either step is logged and shows a generic
			// error dialog instead of propagating.
			new AsyncAction() {

				@Override
				protected void runInBackground() {
					try {
						SettingsImpl.getInstance().setStopDownloads(true);
						DownloadManager.getInstance().pauseAll();
					} catch (Exception e) {
						Log.e(TAG, "Error pausing all downloads", e);
						UIHelper.INSTANCE.showGenericErrorDialog(base);
					}
				}
			};
			break;

		// Resume all paused downloads
		case R.id.fz:
			// Mirrors the pause case: the setting is cleared first, then all downloads are
			// resumed.
			new AsyncAction() {
				@Override
				protected void runInBackground() {
					try {
						SettingsImpl.getInstance().setStopDownloads(false);
						DownloadManager.getInstance().resumeAll();
					} catch (Exception e) {
						Log.e(TAG, "Error pausing all downloads", e);
						UIHelper.INSTANCE.showGenericErrorDialog(base);
					}
				}
			};
			break;

		case R.id.gr:
			UIHelper.INSTANCE.showPromptDialog(base);
			break;

		// Change sort order to "recently read"
		case R.id.gA:
			base.changeSortType(LibrarySortOrder.BY_RECENTLY_READ);
			break;

		// Change sort order to "by author"
		case R.id.gy:
			base.changeSortType(LibrarySortOrder.BY_AUTHOR);
			break;

		// Change sort order to "by title"
		case R.id.gB:
			base.changeSortType(LibrarySortOrder.BY_TITLE);
			break;

		// Trigger a reload of remote content
		case R.id.fy:
			base.reloadFromRemote();
			break;

		// Debug options
		case R.id.bb:
			base.startActivity(new Intent(base, DebugOptionsPage.class));
			break;

        // Unhandled so far
		default:
			handled = false;
		}
		return handled;
	}
}
