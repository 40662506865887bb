/*
 * Carries DeepLinkHandler's decision for one URL: a target URL and title, and flags for opening it
 * outside the app or deferring it.
 */
package com.mirivio.samsung.android.web;

public class UrlAction {

	/**
	 * Shared markers compared by identity. EXTERNAL gets its flag in the static block.
	 */
	static final UrlAction EXTERNAL = new UrlAction();
	static final UrlAction IGNORED = new UrlAction(null, null, false);

	static {
		EXTERNAL.external = true;
	}

	private String url;
	private String title;
	private boolean external;
	private boolean deferred;

	private UrlAction() {
	}

	UrlAction(String url, String title, boolean deferred) {
		this.url = url;
		this.title = title;
		this.deferred = deferred;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public boolean isExternal() {
		return external;
	}
}
