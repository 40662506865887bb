package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

/**
 * Shows third tab in the reading options dialog
 */
class ThirdTabClickListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;

	ThirdTabClickListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}

	public void onClick(final View view) {
		dialog.showTab(ReadingOptionsDialog.TAB_THIRD);
	}
}
