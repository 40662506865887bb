/*
 * Shows a fixed summary string in a styled WebView inside a preference row, and gives visual
 * feedback when a page-change callback is handed over. setPageChangeCallback marks the callback as
 * pending and reloads the text. When that load finishes, the background switches to the highlight
 * color; one second later the callback's progress dialog is dismissed and the normal color is
 * restored. The row view is created once and reused by getView.
 */
package com.mirivio.samsung.android.preferences;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.reading.phone.ReadingSettingsPageChangeCallback;
import com.mirivio.samsung.android.ui.StyledTextWebView;

public class WebViewPreference extends Preference {

	private static final int DELAY_MS = 1000;

	private ReadingSettingsPageChangeCallback pageChangeCallback;
	private boolean callbackPending = false;
	/**
	 * Created on the constructing thread, so the delayed reset runs on that thread's looper.
	 */
	private Handler handler = new Handler();

	private View rootView;
	private View backgroundView;
	private StyledTextWebView webView;
	private String summaryText;
	private int normalColor;
	private int highlightColor;

	private class PageLoadClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the first load after a callback is set flashes the background; loads from
			// onCreateView with no pending callback change nothing.
			if (callbackPending) {
				callbackPending = false;
				backgroundView.setBackgroundColor(highlightColor);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (pageChangeCallback != null) {
							pageChangeCallback.dismissProgressDialog();
							// Cleared so that each callback's dialog is dismissed once.
							pageChangeCallback = null;
						}
						backgroundView.setBackgroundColor(normalColor);
					}
				}, DELAY_MS);
			}
		}
	}

	public WebViewPreference(Context context) {
		this(context, null);
	}

	public WebViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.bc);
		summaryText = context.getString(R.string.bL);
		normalColor = context.getResources().getColor(R.color.e);
		highlightColor = context.getResources().getColor(R.color.f);
	}

	private void loadSummary() {
		webView.loadText(summaryText);
	}

	/**
	 * Needs onCreateView to have run first, since loadSummary uses webView, which is null until
	 * then.
	 */
	public void setPageChangeCallback(ReadingSettingsPageChangeCallback callback) {
		callbackPending = true;
		pageChangeCallback = callback;
		loadSummary();
	}

	@Override
	public View getView(View contentView, ViewGroup parent) {
		// Returns the cached row on every call after creation, so the WebView and its loaded text
		// are kept instead of rebuilt.
		return rootView != null ? rootView : super.getView(contentView, parent);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		rootView = super.onCreateView(parent);
		backgroundView = rootView.findViewById(R.id.Z);
		webView = (StyledTextWebView) rootView.findViewById(R.id.hl);
		webView.setWebViewClient(new PageLoadClient());
		loadSummary();
		return rootView;
	}

}
