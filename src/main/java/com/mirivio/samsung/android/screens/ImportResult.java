/*
 * Import outcomes, each with a message string resource id; SUCCESS holds 0 instead.
 */
package com.mirivio.samsung.android.screens;

import com.mirivio.samsung.android.R;

public enum ImportResult {
	SUCCESS(0),
	GENERAL_ERROR(R.string.hc),
	SD_FULL_ERROR(R.string.hj);

	private int messageResId;
	private ImportResult(int resId) {
		messageResId = resId;
	}

	public int getMessageResId() {
		return messageResId;
	}
};
