package com.mirivio.samsung.android.reading.tablet;

import android.content.DialogInterface;

/**
 * Reverts the toggled mode when the dialog is cancelled
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
	final ReadingOptionsDialog dialog;

	DialogCancelListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onCancel(final DialogInterface dialog) {
		// Cancelling, for example with the back key, reverts the live nightMode change the same
		// way the cancel button does.
		this.dialog.revertNightMode();
	}
}
