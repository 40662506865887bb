/*
 * Runs the embedded store web page inside the web store tab of TabletMainPage. createRetryAction
 * is the reset path: it drops session cookies, sets clearHistoryOnLoad and loads the store home.
 * When that page finishes, ClearHistoryClient clears the WebView history and resets the flag.
 * Deferred URL events, the reload menu item, a first launch without retained state and
 * ACTION_CLEAR_HISTORY broadcasts all lead here. The last URL survives configuration changes
 * through the non-configuration instance.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.WebActivity;
import com.mirivio.samsung.android.web.StoreWebView;
import com.mirivio.samsung.android.web.UrlAction;
import com.mirivio.samsung.android.web.UrlBuilder;

public class WebStore extends WebActivity {
    public static final String ACTION_CLEAR_HISTORY = WebStore.class.getName() + ".WebStoreClearHistory";
    private static IntentFilter clearHistoryFilter = new IntentFilter(WebStore.ACTION_CLEAR_HISTORY);
    private TabletMainPage tabletMainPage;
    /**
     * Set by createRetryAction or setClearHistoryOnLoad, and read and reset by ClearHistoryClient
     * once a page has finished loading.
     */
    private boolean clearHistoryOnLoad = false;

    private BroadcastReceiver clearHistoryReceiver = new WebStoreClearReceiver(this);

    /**
     * Clearing history only after the home page has loaded keeps back navigation from returning to
     * pages from before the reset.
     */
    final void createRetryAction() {
        CookieManager.getInstance().removeSessionCookie();

        clearHistoryOnLoad = true;
        webView.setLoadingBackground(DeviceUiConfig.instance.getColor(R.color.K));
        String url = WebStoreNavigator.instance.getWebstoreHomeUrl();
        webView.loadUrl(url);
    }

    @Override
    protected void onWebEvent(UrlAction event) {
        // A deferred event switches the app to the tablet library through Navigator and puts the
        // store back on its home page.
        if (event != null && event.isDeferred()) {
            Navigator.instance.openTabletLibrary(this);
            createRetryAction();
        }
    }

    public void navigateTo(String url) {
        webView.loadUrl(url);
    }

    public void setClearHistoryOnLoad(boolean clearHistoryOnLoad) {
        this.clearHistoryOnLoad = clearHistoryOnLoad;
    }

    @Override
    protected boolean passesBackWhileLoading() {
        return true;
    }

    @Override
    protected StoreWebView createWebView() {
        // ClearHistoryClient is passed in here so the clear-on-load flag takes effect on this
        // WebView.
        return new StoreWebView(this, handler, isBackEnabled(), passesBackWhileLoading(), new ClearHistoryClient());
    }

    @Override
    public boolean isActive() {
        // Requires tabletMainPage, which is set in onCreate. The store counts as active only while
        // tab 0 is showing.
        return tabletMainPage.getTabHost().getCurrentTab() == TabletMainPage.TAB_WEBSTORE_INDEX;
    }

    public void createReloadAction() {
        // Only an errored page is reloaded, so switching tabs back to the store doesn't reload a
        // working page.
        if (this.webView.isError()) {
            this.webView.reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes this activity is always embedded in TabletMainPage; any other parent makes the
        // cast fail.
        this.tabletMainPage = (TabletMainPage) getParent();
        localBroadcastManager.registerReceiver(clearHistoryReceiver, clearHistoryFilter);
        this.webView.hideNoticeView();
        Object retainedState = getLastNonConfigurationInstance();
        // The empty string means nothing was retained. It covers a first start, a null retained
        // URL or a non-String value, and leads to the home page.
        String url = "";
        if (retainedState != null && retainedState instanceof String) {
            url = (String) retainedState;
        }
        if (url.length() > 0) {
            // A retained URL is reloaded after swapLanguage is applied.
            webView.loadUrl(UrlBuilder.INSTANCE.swapLanguage(url));
        } else {
            createRetryAction();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.k, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(clearHistoryReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the WebView, whose result is returned directly; nothing reaches the
        // base class here.
        return webView.handleBackKey(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Menu item R.id.hk resets the store; other items are handled by the base class.
        if (item.getItemId() == R.id.hk) {
            createRetryAction();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        // Returns null when there is no WebView or no URL, and onCreate then treats that as a
        // fresh start.
        return url;
    }

    private class ClearHistoryClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (clearHistoryOnLoad) {
                webView.clearHistory();
                clearHistoryOnLoad = false;
            }
        }
    }
}
