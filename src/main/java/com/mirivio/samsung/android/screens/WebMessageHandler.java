/*
 * For its web-event code, and only if the activity's web view exists, hands the view's pending
 * UrlAction to onWebEvent; anything else reaches the base Handler.
 */
package com.mirivio.samsung.android.screens;

import android.os.Handler;
import android.os.Message;

import com.mirivio.samsung.android.web.UrlAction;

class WebMessageHandler extends Handler
{
	final WebActivity activity;
	WebMessageHandler(WebActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void handleMessage(Message msg)
	{
		if(msg.what == 8348972 && activity.webView != null) {
			UrlAction action = activity.webView.getPendingAction();
			activity.onWebEvent(action);
		}
		else
		{
			super.handleMessage(msg);
		}
	}
}
