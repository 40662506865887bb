package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

/**
 * Shows second tab in the reading options dialog
 */
class SecondTabClickListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;
	SecondTabClickListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	public void onClick(final View view) {
		// 1 must stay equal to the private TAB_SECOND in ReadingOptionsDialog.
		dialog.showTab(1);
	}
}
