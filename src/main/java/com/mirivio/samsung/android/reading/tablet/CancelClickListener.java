package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

/**
 * Reverts night mode if changed and dismisses dialog 
 */
class CancelClickListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;

	CancelClickListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	public void onClick(View v) {
		// dismiss() does not fire the cancel listener, so the revert must be called here before
		// it.
		this.dialog.revertNightMode();
		this.dialog.dismiss();
	}
}
