/*
 * A WebView that sits inside an inflated layout with a title bar, a loading overlay and a notice
 * view, and routes every navigation through DeepLinkHandler. Both client setters wrap the given
 * client in a delegating class. The wrapper can show or hide the overlay, set the title and track
 * load errors around each forwarded callback. Titles are stored per language-tagged URL when a
 * load starts and looked up again when the page starts. Deferred actions go into pendingAction and
 * are announced to the owning screen by sending MSG_HANDLE_ACTION to the supplied Handler.
 */
package com.mirivio.samsung.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.WebActivity;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.HashMap;

public class StoreWebView extends WebView {

	/**
	 * Message code sent to the owner's Handler when a deferred action is waiting in pendingAction.
	 */
	public static final int MSG_HANDLE_ACTION = 8348972;
	private static final String LOG_TAG = StoreWebView.class.getSimpleName();

	private boolean backEnabled;
	private boolean passBackWhileLoading;

	private boolean hasError;
	private TextView titleView;

	private WebActivity activity;

	/**
	 * Maps each URL as handed to super.loadUrl (after appendLanguage) to its title; this class
	 * only adds entries.
	 */
	private HashMap<String, String> titleByUrl;

	private RelativeLayout rootLayout;
	private RelativeLayout contentContainer;
	private RelativeLayout loadingLayout;
	private TextView loadingText;

	private Handler handler;
	private UrlAction pendingAction;

	public StoreWebView(WebActivity activity, Handler handler, boolean backEnabled, boolean passBackWhileLoading) {
		// The default client cancels every SSL error, so pages with certificate errors do not
		// load.
		this(activity, handler, backEnabled, passBackWhileLoading, new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
	}

	/**
	 * The client is passed to setWebViewClient, which wraps it, and a null client falls back to a
	 * plain WebViewClient. The view adds itself to contentContainer, so callers put
	 * getRootLayout() on screen rather than this view.
	 */
	public StoreWebView(WebActivity activity, Handler handler, boolean backEnabled, boolean passBackWhileLoading,  WebViewClient client) {
		super(activity);

		this.activity = activity;
		this.handler = handler;

		this.backEnabled = backEnabled;
		this.passBackWhileLoading = passBackWhileLoading;
		this.hasError = false;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		setLayoutParams(params);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootLayout = (RelativeLayout) inflater.inflate(R.layout.an, null, true);
		contentContainer = (RelativeLayout) rootLayout.findViewById(R.id.dV);
		loadingLayout = (RelativeLayout) rootLayout.findViewById(R.id.dR);
		loadingText = (TextView) loadingLayout.findViewById(R.id.dU);
		loadingText.setText(R.string.dj);

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		titleView = (TextView) rootLayout.findViewById(R.id.dP);
		titleByUrl = new HashMap<String, String>();

		getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(client);

		contentContainer.addView(this);
	}

	private String appendLanguage(String url) {
		int index = url.indexOf("?");
		if(index <= 0 || url.indexOf("wslang", index) <= 0) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			builder.appendQueryParameter("wslang", ContentRepository.getInstance().getLanguageCode());
			url = builder.build().toString();
		}

		return url;
	}

	public RelativeLayout getRootLayout() {
		return rootLayout;
	}

	public void setLoadingBackground(int color) {
		loadingLayout.setBackgroundColor(color);
	}

	public void loadUrlWithTitle(String url, String title) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// The title is keyed by the same language-tagged URL that is loaded below, so
		// onPageStarted can find it. A null title, as for plain web links from DeepLinkHandler,
		// leaves the shown title untouched.
		titleByUrl.put(appendLanguage(url), title);
		// runOnUiThread runs the overlay change at once when already on the UI thread and queues
		// it otherwise.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoading();
			}
		});

		if(Application.debugMode) {
			Log.d(LOG_TAG, "Loading URL: " + url);
		}
		
		url = appendLanguage(url);
		if(Application.debugMode) {
			Log.d(LOG_TAG, "Loading i18n URL: " + url);
		}

		super.loadUrl(url);
	}

	/**
	 * Returns true when the key is consumed. A back key goes back in history if there is history
	 * and backEnabled is set. In any other case, including other key codes, the key is consumed
	 * only while the overlay is visible and passBackWhileLoading is false.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack() && backEnabled) {
			goBack();
		}
		else {
			handled = !passBackWhileLoading && loadingLayout.getVisibility() == View.VISIBLE;
		}

		return handled;
	}

	public RelativeLayout getContentContainer() {
		return contentContainer;
	}

	public boolean isError() {
		return hasError;
	}

	public UrlAction getPendingAction() {
		return pendingAction;
	}

	public void showLoading() {
		loadingLayout.setVisibility(RelativeLayout.VISIBLE);
	}

	public void hideLoading() {
		loadingLayout.setVisibility(RelativeLayout.GONE);
	}

	public void hideNoticeView() {
		AppUtils.setChildVisibility(rootLayout, R.id.dO, View.GONE);
	}

	/**
	 * Plain loadUrl calls get an empty title, which clears the shown title when the page starts.
	 */
	@Override
	public void loadUrl(String url) {
		loadUrlWithTitle(url, "");
	}

	/**
	 * Wrapping here means clients set later by callers also get the overlay, title and deep-link
	 * handling.
	 */
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		super.setWebChromeClient(new DelegatingWebChromeClient(client));
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		super.setWebViewClient(new DelegatingWebViewClient(client));
	}

	private class DelegatingWebViewClient extends WebViewClient {

		private WebViewClient delegate;
		/**
		 * Set by onReceivedError and consumed after the page finishes; it is separate from the
		 * outer hasError that isError() reports.
		 */
		private boolean pageErrored = false;

		private DelegatingWebViewClient(WebViewClient client) {
			if(client == null) {
				delegate = new WebViewClient();
			}
			else {
				delegate = client;
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			delegate.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			delegate.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			delegate.onLoadResource(view, url);
		}

		/**
		 * hasError is cleared only by a load that finished without an error. The overlay work runs
		 * on the UI thread, where pageErrored is reset. If the activity is not active the error
		 * dialog is skipped, but the flag still resets.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if(!pageErrored) {
				hasError = false;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					setLoadingBackground(DeviceUiConfig.instance.getColor(R.color.J));

					// On error the content is hidden and the dialog with that id is shown in place
					// of the failed page.
					if(pageErrored) {
						pageErrored = false;
						if(activity.isActive()) {
							AppUtils.setVisibility(contentContainer, View.INVISIBLE);
							UIHelper.INSTANCE.showDialogById(activity, 15364758);
						}
					}
				}
			});

			delegate.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Exact string match; a URL reported differently from the one loaded gets no title
			// change.
			final String title = titleByUrl.get(url);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoading();
					if(title != null)
					{
						titleView.setText(title);
					}
				}
			});

			delegate.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The delegate is called first, then both flags are set for onPageFinished and
			// isError() to read.
			delegate.onReceivedError(view, errorCode, description, failingUrl);

			pageErrored = true;
			hasError = true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			delegate.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			delegate.onUnhandledKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return delegate.shouldOverrideKeyEvent(view, event);
		}

		/**
		 * Always returns true, so the WebView never navigates on its own; every load goes through
		 * processUrl. External actions open an ACTION_VIEW intent with the original URL, and
		 * IGNORED is matched by identity. The wrapped client can claim any other URL. If it
		 * declines, deferred actions are stored and signalled and the rest load at once through
		 * loadUrlWithTitle.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			UrlAction action = DeepLinkHandler.INSTANCE.processUrl(url, activity);

			if(action.isExternal()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			}
			else if(action != UrlAction.IGNORED) {
				if(!delegate.shouldOverrideUrlLoading(view, url)) {
					if(action.isDeferred()) {
						// A later deferred action overwrites one not yet read. The message carries
						// no data, so the receiver must call getPendingAction().
						pendingAction = action;
						handler.sendEmptyMessage(MSG_HANDLE_ACTION);
					}
					else {
						loadUrlWithTitle(action.getUrl(), action.getTitle());
					}
				}
			}

			return true;
		}
	}

	/**
	 * Forwards each overridden callback to the wrapped client; a null client falls back to a
	 * default WebChromeClient.
	 */
	private class DelegatingWebChromeClient extends WebChromeClient {

		private WebChromeClient delegate;

		private DelegatingWebChromeClient(WebChromeClient client) {
			if(client == null) {
				delegate = new WebChromeClient();
			}
			else {
				delegate = client;
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			delegate.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return delegate.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
				JsResult result) {
			return delegate.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return delegate.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return delegate.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			delegate.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			delegate.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			delegate.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			delegate.onRequestFocus(view);
		}
	}
}
