package com.mirivio.samsung.android.reading.tablet;

import android.view.View;

class TwoPageToggleListener implements View.OnClickListener {
	final ReadingOptionsDialog dialog;

	TwoPageToggleListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onClick(final View v) {
		// Flips nightMode and applies it to the viewer right away, before any save. The cancel
		// paths undo it through revertNightMode.
		dialog.settingsAfter.nightMode = !dialog.settingsAfter.nightMode;
		dialog.viewer.setNightMode(dialog.settingsAfter.nightMode);
	}
}
