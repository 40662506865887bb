/*
 * Load request for a range of items at a remote URL, tagged with the remote content source.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.screens.ContentSource;

public class RemoteContentItem extends LoadRequest {
	public final String url;
	
	public RemoteContentItem(String url, int start, int count) {
		super(start, count, ContentSource.FROM_REMOTE);
		this.url = url;
	}
}
