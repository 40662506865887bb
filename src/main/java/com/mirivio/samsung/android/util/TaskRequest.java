package com.mirivio.samsung.android.util;

import android.os.Handler;

import com.mirivio.samsung.android.model.MainThreadHandler;

/**
 * When the handler passed in is null, the field stays null and getHandler() returns null.
 */
public class TaskRequest {
	private ContentReference request;
	private boolean enabled;
	private String key;
	private Handler handler;
	
	public TaskRequest(ContentReference request, boolean enabled, String key, Handler handler) {
		super();
		this.request = request;
		this.enabled= enabled;
		this.key = key;
		//TODO wrap the handler to ensure that it is not null.
		if (handler == null) {
			MainThreadHandler mainThreadHandler = MainThreadHandler.instance;
		} else {
			this.handler = handler;
		}
	}

	/**
	 * @return the request
	 */
	public ContentReference getRequest() {
		return request;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	
}
