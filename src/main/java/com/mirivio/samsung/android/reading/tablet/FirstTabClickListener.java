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
		dialog.showTab(ReadingOptionsDialog.TAB_FIRST);
	}
}
