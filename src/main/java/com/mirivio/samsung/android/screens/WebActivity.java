/*
 * Base activity whose content is a StoreWebView built in onCreate from the subclass's back
 * settings and a shared message handler. For the retry dialog id it shows a confirm dialog that
 * either reloads the page or opens the device settings; both choices first make the content
 * container visible again and clear the view.
 */
package com.mirivio.samsung.android.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.web.StoreWebView;
import com.mirivio.samsung.android.web.UrlAction;

public abstract class WebActivity extends KoboActivity {

	/**
	 * Created in the constructor so it exists before onCreate passes it into the web view.
	 */
	protected final Handler handler;

	public StoreWebView webView;

	public static final int RETRY_DIALOG_ID = 15364758;

	public WebActivity() {
		handler = new WebMessageHandler(this);
	}

	public boolean isActive() {
		return !isFinishing();
	}

	protected void onWebEvent(UrlAction urlAction) {
	}

	protected boolean isBackEnabled() {
		return true;
	}


	/**
	 * Restores the hidden content container, clears the stale page and reloads the current one.
	 */
	private Runnable createReloadAction(){
		return new Runnable() {
			@Override
			public void run() {
				AppUtils.setVisibility(webView.getContentContainer(), View.VISIBLE);
				webView.clearView();
				webView.reload();
			}
		};
	}

	protected boolean passesBackWhileLoading(){
		return false;
	}

	protected StoreWebView createWebView() {
		return new StoreWebView(this, handler, isBackEnabled(),passesBackWhileLoading());
	}

	private Runnable createRetryAction(){
   		return new Runnable() {
   			@Override
   			public void run() {
   				AppUtils.setVisibility(webView.getContentContainer(), View.VISIBLE);
   				webView.clearView();
   				DeviceUiConfig.instance.openSettings(WebActivity.this);
   			}
   		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = createWebView();
		setContentView(webView.getRootLayout());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	       Dialog dialog=null;

			switch (id){
			case RETRY_DIALOG_ID:
				dialog = UIHelper.INSTANCE.showConfirmDialog(this,createReloadAction(),createRetryAction());
				break;
			default:
				dialog = super.onCreateDialog(id);
			}
			return dialog;
	}

}
