/*
 * Hosts three tab activities (web store, library and account) under a TabHost, with a navigation
 * bar from DeviceUiConfig inserted above them. Incoming intents, search requests and local
 * ACTION_GO_TO_WEBSTORE broadcasts all choose a tab. For the web store they also compute a URL and
 * hand it to the embedded WebStore activity. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. navigationBar exists only after setupTabs, so every delegate method
 * needs onCreate to have run first.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.KoboTabActivity;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.views.tablet.TabletBookView;

public class TabletMainPage extends KoboTabActivity {
    //Indexes must match order of creation in setupTabs()
    public static final int TAB_WEBSTORE_INDEX = 0;
    public static final int TAB_LIBRARY_INDEX = 1;
    public static final int TAB_ACCOUNT_INDEX = 2;

    public static final String TAB_LIBRARY_TAG = "library";
    public static final String TAB_WEBSTORE_TAG = "webstore";
    public static final String TAB_ACCOUNT_TAG = "account";
    public static final String TAB_CURRENTLY_READING_TAG = "currentlyReading";

    public static final String EXTRA_WEBSTORE_PAGE = "WebStorePage";
    public static final String EXTRA_CONTENT_ID = "ContentID";
    /**
     * Optional int extra giving the tab to open; handleIntent falls back to the library tab when
     * it is absent.
     */
    public static final String EXTRA_START_TAB_INDEX = TabletMainPage.class.getName() + ".startTabIndex";

    /**
     * The action string is built from the WebStore class name, although TabletMainPage registers
     * the receiver.
     */
    public static final String ACTION_GO_TO_WEBSTORE = WebStore.class.getName() + ".GoToWebStorePage";
    private static IntentFilter goToWebStoreFilter = new IntentFilter(TabletMainPage.ACTION_GO_TO_WEBSTORE);

    private TabletBookView navigationBar;
    /**
     * Holds this page so it can call getWebStoreUrl and selectTab when a broadcast arrives.
     */
    private BroadcastReceiver goToWebStoreReceiver = new WebStoreIntentReceiver(this);

    /**
     * Chooses the tab and an optional URL from the intent. A search action always wins: its query
     * becomes a store search URL on tab 0, whatever the extra says. Otherwise the URL is built
     * only when the requested tab is the web store.
     */
    private void handleIntent(Intent intent) {
        int defaultIndex = TAB_LIBRARY_INDEX;
        int startIndex = intent.getIntExtra(TabletMainPage.EXTRA_START_TAB_INDEX, defaultIndex);

        String url = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            url = WebStoreNavigator.instance.getSearchUrl(query);
            startIndex = TAB_WEBSTORE_INDEX; // send user to webstore tab
        } else if (startIndex == TAB_WEBSTORE_INDEX) {
            url = getWebStoreUrl(intent);
        }
        selectTab(startIndex);

        // If no activity is registered under the web store tag, getActivity returns null and the
        // URL is dropped without error.
        if (url != null) {
            WebStore webStore = (WebStore)getLocalActivityManager().getActivity(TAB_WEBSTORE_TAG);
            if (webStore != null) {
                webStore.navigateTo(url);
            }
        }
    }

    /**
     * Package-private so WebStoreIntentReceiver can reuse it. Page indexes 4 and 5 are special;
     * any other value, including the default 0 when the extra is missing, goes to getPageUrl. For
     * example, page 2 returns getPageUrl(2).
     */
    String getWebStoreUrl(Intent intent) {
        String url;
        int pageIndex = intent.getIntExtra(TabletMainPage.EXTRA_WEBSTORE_PAGE, 0);
        if (pageIndex == 4) {
            // page 4 points at a single content item
            String contentId = intent.getStringExtra(TabletMainPage.EXTRA_CONTENT_ID);
            url = WebStoreNavigator.instance.getPurchaseUrl(contentId);
        } else if (pageIndex == 5) {
            url = WebStoreNavigator.instance.getWebstoreHomeUrl();
        } else {
            url = WebStoreNavigator.instance.getPageUrl(pageIndex);
        }
        return url;
    }

    /**
     * Builds the whole screen. It inflates the layout, places the navigation bar inside the
     * R.id.gU container and adds tabs with empty indicators, because the bar draws the tab icons.
     * Adding them in the order web store, library, account makes their positions 0, 1 and 2,
     * matching the index constants.
     */
    private void setupTabs() {
        setContentView(R.layout.aU);
        ViewGroup parent = (ViewGroup)findViewById(R.id.gU);
        navigationBar = DeviceUiConfig.instance.createMainPageView(this);
        parent.addView(navigationBar);

        TabHost tabHost = getTabHost();

        Intent libraryIntent = new Intent(this, LibraryTablet.class);
        TabHost.TabSpec libraryspec = tabHost.newTabSpec(TAB_LIBRARY_TAG).setIndicator("").setContent(libraryIntent);

        Intent webStoreIntent = new Intent(this, WebStore.class);
        TabHost.TabSpec webStoreSpec = tabHost.newTabSpec(TAB_WEBSTORE_TAG).setIndicator("").setContent(webStoreIntent);

        Intent accountIntent = new Intent(this, AccountPageTablet.class);
        TabHost.TabSpec accountSpec = tabHost.newTabSpec(TAB_ACCOUNT_TAG).setIndicator("").setContent(accountIntent);

        tabHost.addTab(webStoreSpec);  // Must match tab indexes above.
        tabHost.addTab(libraryspec);
        tabHost.addTab(accountSpec);

        // On each tab switch, the soft keyboard is hidden and the bar's icons are redrawn for the
        // current orientation. Entering the web store asks it to reload when its page is in an
        // error state.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getTabHost().getApplicationWindowToken(), 0);
                navigationBar.updateTabIcons(UIHelper.INSTANCE.getOrientation());

                if (tabId.equals(TAB_WEBSTORE_TAG)) {
                    WebStore activity = (WebStore) getLocalActivityManager().getActivity(TAB_WEBSTORE_TAG);
                    activity.createReloadAction();
                }
            }
        });

        navigationBar.updateTabIcons(UIHelper.INSTANCE.getOrientation());
    }

    /**
     * These public methods only forward to navigationBar, so callers such as child activities can
     * drive the bar without holding it.
     */
    public void resetNavigation() {
        navigationBar.clear();
    }

    public void selectTab(int index) {
        getTabHost().setCurrentTab(index);
    }

    public void setPendingCommand(VolumeInfo detail) {
        navigationBar.bind(detail);
    }

    public void setNavigationVisible(boolean visible) {
        navigationBar.setDetailVisible(visible);
    }

    public void updateNavigation() {
        navigationBar.refresh();
    }

    @Override
    protected boolean manageActivities() {return false; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The bar gets the new orientation directly from the config rather than from UIHelper.
        navigationBar.updateTabIcons(newConfig.orientation);
        Activity libraryActivity = getLocalActivityManager().getActivity(TAB_LIBRARY_TAG);
        if (libraryActivity != null) {
            // The library activity is forwarded the change explicitly, and only if it has already
            // been created.
            libraryActivity.onConfigurationChanged(newConfig);
        }
        navigationBar.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before setupTabs and handleIntent, so go-to-store broadcasts are received for
        // the whole life of the activity until onDestroy.
        localBroadcastManager.registerReceiver(goToWebStoreReceiver, goToWebStoreFilter);
        setupTabs();

        // The intent is handled only on a fresh start. After recreation the TabHost and its
        // activities restore their own state, and re-running the intent would navigate again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(goToWebStoreReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on any other tab returns to the library tab.
        if (keyCode == KeyEvent.KEYCODE_BACK && getTabHost().getCurrentTab() != TAB_LIBRARY_INDEX) {
            selectTab(TAB_LIBRARY_INDEX);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true consumes the back press, so the activity stays open while the user moves
        // back to the library.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity can be reused by later intents, so each new one goes through the same tab
        // and URL selection as the first.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        // The bar is refreshed before the base onResume runs.
        navigationBar.refresh();
        super.onResume();
    }
}
