/*
 * Stores the page transition spinner's chosen position on the dialog's pending settings and clears
 * the remembered open spinner.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.view.View;
import android.widget.AdapterView;

class PageTransitionSpinnerListener implements AdapterView.OnItemSelectedListener {
	final ReadingOptionsDialog dialog;

	PageTransitionSpinnerListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The raw position is kept as the value; loadSettings selects the spinner by that same
		// number, so positions and stored values match one to one.
		dialog.settingsAfter.pageTransition = position;
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;
	}
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;

	}
}
