/*
 * Handles the view mode spinner, whose position becomes the pending landscape layout, and keeps
 * the page transition spinner in step with it.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.view.View;
import android.widget.AdapterView;

class ViewModeSpinnerListener implements AdapterView.OnItemSelectedListener {
	final ReadingOptionsDialog dialog;

	ViewModeSpinnerListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Position 1 saves the transition position and forces 0; any other restores it. With
		// transition 2 selected, choosing 1 saves 2 and shows 0, and choosing 0 again shows 2.
		if (position == 1) {
			dialog.pageTransitionIndex = dialog.pageTransitionSpinner.getSelectedItemPosition();
			dialog.pageTransitionSpinner.setSelection(0);
		} else {
			dialog.pageTransitionSpinner.setSelection(dialog.pageTransitionIndex);
		}
		dialog.settingsAfter.landscapeLayout = position;
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;
	}
	public void onNothingSelected(final AdapterView<?> parent) {
		dialog.displayedSpinnerId = ReadingOptionsDialog.NO_SPINNER;
	}
}
