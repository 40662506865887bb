/*
 * Copies the font family picked in the dialog's font spinner into the dialog's pending settings,
 * so nothing is stored until the dialog saves.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.view.View;
import android.widget.AdapterView;

import com.mirivio.samsung.android.reading.FontFamily;

class FontFamilySpinnerListener implements AdapterView.OnItemSelectedListener {
	final ReadingOptionsDialog dialog;

	FontFamilySpinnerListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// loadSettings selects this spinner by FontFamily ordinal, and here the position is
		// converted back with fromOrdinal, so a position is treated as an ordinal.
		dialog.settingsAfter.fontFamily = FontFamily.fromOrdinal(position);
		// Once a choice is made, a later state restore no longer reopens this popup.
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;
	}
	public void onNothingSelected(final AdapterView<?> parent) {
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;
	}
}
