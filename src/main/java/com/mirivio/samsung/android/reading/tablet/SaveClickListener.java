package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

/**
 * Dismisses the setting screen, writes the settings back to the reading
 * settings
 */
class SaveClickListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;

	SaveClickListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(final View v) {
		// Saves before dismissing. Errors are shown by the viewer and the dialog still closes.
		this.dialog.saveSettings();
		this.dialog.dismiss();
	}
}
