/*
 * Receives ACTION_GO_TO_WEBSTORE local broadcasts for TabletMainPage and opens the web store tab
 * at the page the intent describes.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class WebStoreIntentReceiver extends BroadcastReceiver {
    final TabletMainPage page;

    WebStoreIntentReceiver(TabletMainPage page) {
        this.page = page;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The URL comes from the same page-number extras that TabletMainPage's own intents use.
        String url = page.getWebStoreUrl(intent);
        // The tab is selected before the store activity is looked up under its tag.
        page.selectTab(TabletMainPage.TAB_WEBSTORE_INDEX);
        WebStore webStore =
                (WebStore) page.getLocalActivityManager().getActivity(TabletMainPage.TAB_WEBSTORE_TAG);
        webStore.navigateTo(url);
    }
}
