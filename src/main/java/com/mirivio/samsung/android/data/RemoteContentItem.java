package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.screens.ContentSource;

public class RemoteContentItem extends LoadRequest {
	public final String url;
	
	public RemoteContentItem(String url, int reference, int width) {
		super(reference, width, ContentSource.FROM_REMOTE);
		this.url = url;
	}
}
