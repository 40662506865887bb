/*
 * Handles the ACTION_CLEAR_HISTORY local broadcast for a WebStore. It clears the WebView history
 * at once and then resets the store through createRetryAction.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WebStoreClearReceiver extends BroadcastReceiver {
    final WebStore store;

    WebStoreClearReceiver(WebStore store) {
        this.store = store;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // History is cleared right away, and createRetryAction also arranges a second clear once
        // the home page has loaded.
        store.webView.clearHistory();
        store.createRetryAction();
    }
}
