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
		dialog.showTab(ReadingOptionsDialog.TAB_SECOND);
	}
}
