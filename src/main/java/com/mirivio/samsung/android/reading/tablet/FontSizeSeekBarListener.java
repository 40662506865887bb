/*
 * Turns the font size seek bar's position into a size value on the dialog's pending settings;
 * starting and stopping a touch need no handling.
 */
package com.mirivio.samsung.android.reading.tablet;

import android.widget.SeekBar;

class FontSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ReadingOptionsDialog dialog;
	FontSizeSeekBarListener(final ReadingOptionsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// The bar's max is the FontSize count minus one, so progress is an ordinal;
		// fontSizeFromIndex falls back to NORMAL when it is out of range.
		dialog.settingsAfter.fontSize = dialog.fontSizeFromIndex(progress);
	}
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
