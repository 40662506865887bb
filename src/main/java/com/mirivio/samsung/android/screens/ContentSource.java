/*
 * Gives each content source a fixed limit: 50 local, 300 remote.
 */
package com.mirivio.samsung.android.screens;

public enum ContentSource {
	FROM_LOCAL(50), FROM_REMOTE(300);
	
	private int limit;
	
	private ContentSource(int _limit) {
		limit = _limit;
	}

	public int getLimit() {
		return limit;
	}
}
