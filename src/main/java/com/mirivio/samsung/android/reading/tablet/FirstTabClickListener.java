package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

/**
 * Shows first tab in the reading options dialog
 */
class FirstTabClickListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;

	FirstTabClickListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(final View view) {
		// 0 must stay equal to the private TAB_FIRST in ReadingOptionsDialog.
		dialog.showTab(0);
	}
}
