package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.SearchController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class WebStoreTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private static WebStore openStore() {
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        return ScreensFixture.openAsChild(WebStore.class, null, main);
    }

    private static String lastUrl(WebStore store) {
        return shadowOf(store.webView).getLastLoadedUrl();
    }

    @Test
    public void storeOpensHomeAndTheMenuResetsIt() {
        WebStore store = openStore();
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
        store.navigateTo(fixture.server.getBaseUrl() + "/store/search.html?q=knots");
        store.onOptionsItemSelected(new RoboMenuItem(R.id.hk));
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
    }

    @Test
    public void deferredDeepLinkGoesToTheLibraryTabAndResetsTheStore() {
        WebStore store = openStore();
        store.navigateTo(fixture.server.getBaseUrl() + "/store/search.html?q=knots");
        ScreensFixture.clearStartedActivities();
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, "kobo://AppLibrarySync");
        ScreensFixture.idle();
        Intent main = ScreensFixture.nextStarted();
        assertEquals(TabletMainPage.class.getName(), main.getComponent().getClassName());
        assertEquals(TabletMainPage.TAB_LIBRARY_INDEX, main.getIntExtra(TabletMainPage.EXTRA_START_TAB_INDEX, -1));
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
    }

    @Test
    public void searchGoesToTheStoreTab() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "knots");
        Robolectric.buildActivity(SearchController.class, search).setup();
        Intent forwarded = ScreensFixture.nextStarted();
        assertEquals(TabletMainPage.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("knots", forwarded.getStringExtra(SearchManager.QUERY));
        assertEquals(Intent.ACTION_SEARCH, forwarded.getAction());
        // the store tab then opens the store's search page for the query
        String url = WebStoreNavigator.instance.getSearchUrl("knots");
        assertTrue(url, url.startsWith(fixture.server.getBaseUrl() + "/store/search.html") && url.contains("knots"));
    }
}
