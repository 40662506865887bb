package com.mirivio.samsung.android.model;

/**
 * Result of checking whether a given book can be accessed.
 */
public enum AccessState {
	doesNotExist,
	unlocked,
	needsPurhcase,
	freeButNeedsDownload,
}
