/*
 * Exercises the tablet web store under Robolectric against the fixture's local server. Where the
 * WebView went is read from its shadow, and links the page would follow are handed straight to the
 * app's WebView client. The tests cover several paths: the home page and its reset through the
 * menu, and a custom-scheme link that starts the main page on its library tab. They also cover
 * search forwarded to the store tab, checkout of a paid and a free book ending in a queued or
 * complete download, and sign-out resetting the store. storeTab registers a WebStore in the main
 * page's LocalActivityManager by reflection, so that later lookups of the store tab through the
 * manager find that instance.
 */
package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.SearchController;
import com.mirivio.samsung.android.screens.phone.PurchasePageTest;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class WebStoreTest {
    /**
     * Book identifiers the fixture server is expected to know; PAID_BOOK only reports a purchase
     * after markBought, while FREE_BOOK is reached through the store's own links.
     */
    static final String PAID_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a002";
    static final String FREE_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a001";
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

    /**
     * Builds a fresh main page and opens the store as its child, without registering it as the
     * store tab the way storeTab does.
     */
    private static WebStore openStore() {
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        return ScreensFixture.openAsChild(WebStore.class, null, main);
    }

    /**
     * The last URL passed to the WebView's load, taken from Robolectric's shadow, since the
     * WebView renders nothing here.
     */
    private static String lastUrl(WebStore store) {
        return shadowOf(store.webView).getLastLoadedUrl();
    }

    @Test
    public void storeOpensHomeAndTheMenuResetsIt() {
        WebStore store = openStore();
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
        // After moving to a search page, selecting menu item hk must bring the WebView back to
        // home.html.
        store.navigateTo(fixture.server.getBaseUrl() + "/store/search.html?q=knots");
        store.onOptionsItemSelected(new RoboMenuItem(R.id.hk));
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
    }

    @Test
    public void deferredDeepLinkGoesToTheLibraryTabAndResetsTheStore() {
        WebStore store = openStore();
        store.navigateTo(fixture.server.getBaseUrl() + "/store/search.html?q=knots");
        // Clearing the started-activity record first means nextStarted returns the intent caused
        // by the link, not one left from opening the store.
        ScreensFixture.clearStartedActivities();
        // The client is called as the WebView would call it for a link in the page, so the
        // custom-scheme URL reaches the app's handling instead of a load.
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, "kobo://AppLibrarySync");
        ScreensFixture.idle();
        Intent main = ScreensFixture.nextStarted();
        assertEquals(TabletMainPage.class.getName(), main.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of matching tab index 0.
        assertEquals(TabletMainPage.TAB_LIBRARY_INDEX, main.getIntExtra(TabletMainPage.EXTRA_START_TAB_INDEX, -1));
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
    }

    @Test
    public void searchGoesToTheStoreTab() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "knots");
        Robolectric.buildActivity(SearchController.class, search).setup();
        // SearchController must forward the search to TabletMainPage with the same action and
        // query.
        Intent forwarded = ScreensFixture.nextStarted();
        assertEquals(TabletMainPage.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("knots", forwarded.getStringExtra(SearchManager.QUERY));
        assertEquals(Intent.ACTION_SEARCH, forwarded.getAction());
        // the main page shows the store tab, which opens the store's search page for the query
        ActivityController<TabletMainPage> main = Robolectric.buildActivity(TabletMainPage.class).setup();
        // The store is registered as the store tab before the forwarded intent arrives, so
        // onNewIntent, delivered by newIntent, can reach it.
        WebStore store = storeTab(main.get());
        main.newIntent(forwarded);
        assertEquals(TabletMainPage.TAB_WEBSTORE_INDEX, main.get().getTabHost().getCurrentTab());
        // Only the prefix and q=knots are checked, so the order of query parameters is free.
        assertTrue(lastUrl(store), lastUrl(store).startsWith(fixture.server.getBaseUrl() + "/store/search.html?")
                && lastUrl(store).contains("q=knots"));
    }

    @Test
    public void purchaseOpensTheCheckoutInTheStoreTabAndTheReportedPurchaseQueuesTheDownload() throws Exception {
        fixture.signIn(2, "buyer@mail.example", "secret");
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        WebStore store = storeTab(main);
        // A bare Activity is passed as the caller, and the main page is still expected to switch
        // to its store tab.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceUiConfig.instance.startPurchase(caller, PAID_BOOK, "Store");
        ScreensFixture.idle();
        assertEquals(TabletMainPage.TAB_WEBSTORE_INDEX, main.getTabHost().getCurrentTab());
        String checkout = lastUrl(store);
        assertTrue(checkout, checkout.startsWith(fixture.server.getBaseUrl() + "/store/checkout.html?") && checkout.contains(PAID_BOOK));
        // the stand-in store takes no payment: the checkout reports nothing until the test marks the book bought
        assertNull(PurchasePageTest.checkout(checkout));
        // The purchase is recorded for the signed-in user's id, after which checkout must return a
        // URL for the client.
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), PAID_BOOK);
        ScreensFixture.clearStartedActivities();
        // The returned URL goes to the WebView client as if the checkout page had led to it.
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, PurchasePageTest.checkout(checkout));
        ScreensFixture.idle();
        // waitFor polls until the book leaves NOT_IN_QUEUE; any later state passes, since a
        // finished download is not required here.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PAID_BOOK) != DownloadStatus.NOT_IN_QUEUE);
        assertNotEquals(DownloadStatus.NOT_IN_QUEUE, DownloadManager.getInstance().getState(PAID_BOOK));
        assertEquals(TabletMainPage.TAB_LIBRARY_INDEX, ScreensFixture.nextStarted().getIntExtra(TabletMainPage.EXTRA_START_TAB_INDEX, -1));
    }

    @Test
    public void theStoresLinksLeadFromHomeToAFreeBookDownloadedIntoTheLibrary() throws Exception {
        fixture.signIn(2, "reader@mail.example", "secret");
        WebStore store = openStore();
        // Follows three links by their visible text, each page fetched from the server, ending on
        // the free book's checkout.
        tap(store, "Free books");
        tap(store, "The Lighthouse Log");
        tap(store, "Get it free");
        String checkout = lastUrl(store);
        assertTrue(checkout, checkout.startsWith(fixture.server.getBaseUrl() + "/store/checkout.html?") && checkout.contains("wsukey="));
        ScreensFixture.clearStartedActivities();
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, PurchasePageTest.checkout(checkout));
        ScreensFixture.idle();
        // Unlike the paid case, this waits for COMPLETE and then expects the cache level
        // LEVEL_THREE for the book.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(FREE_BOOK) == DownloadStatus.COMPLETE);
        assertEquals(DownloadStatus.COMPLETE, DownloadManager.getInstance().getState(FREE_BOOK));
        assertEquals(EpubCacheManager.LEVEL_THREE, EpubCacheManager.getInstance().getCacheLevelForId(FREE_BOOK));
        assertEquals(TabletMainPage.TAB_LIBRARY_INDEX, ScreensFixture.nextStarted().getIntExtra(TabletMainPage.EXTRA_START_TAB_INDEX, -1));
    }

    /** Taps the link named text on the store's page as the WebView would: its URL goes to the app's WebView client. */
    private static void tap(WebStore store, String text) throws Exception {
        String page;
        // The current page's HTML is fetched again from the server, because the WebView's own
        // content cannot be read.
        try (InputStream in = new URL(lastUrl(store)).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // text goes into the regex unquoted, so regex metacharacters in a link name would change
        // the match; the href must sit right before the text with no other attributes.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + text + "</a>").matcher(page);
        assertTrue(page, link.find());
        // &amp; in the attribute becomes & before resolving against the current URL, so a relative
        // href like search.html?a=1&amp;b=2 turns into an absolute URL with a real query
        // separator.
        String url = URI.create(lastUrl(store)).resolve(link.group(1).replace("&amp;", "&")).toString();
        // The next tap reads lastUrl, so each link handed to the client is expected to be loaded
        // by it.
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView, url);
        ScreensFixture.idle();
    }

    @Test
    public void signingOutOnTheAccountTabResetsTheStore() throws Exception {
        fixture.signIn(2, "leaving@mail.example", "secret");
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        WebStore store = ScreensFixture.openAsChild(WebStore.class, null, main);
        store.navigateTo(fixture.server.getBaseUrl() + "/store/search.html?q=knots");
        AccountPageTablet account = ScreensFixture.openAsChild(AccountPageTablet.class, null, main);
        assertEquals("leaving@mail.example", ((TextView) account.findViewById(R.id.eL)).getText().toString());
        // Clicking gw and then idling must leave the repository's user anonymous and the store,
        // opened under the same main page, back at home.html.
        account.findViewById(R.id.gw).performClick();
        ScreensFixture.idle();
        assertTrue(ContentRepository.getInstance().getCurrentUser().isAnonymous());
        assertTrue(lastUrl(store), lastUrl(store).contains("/store/home.html"));
    }

    /** Robolectric starts no tab's activity: the store, opened as the main page's child, is entered as its store tab. */
    @SuppressWarnings("unchecked")
    private static WebStore storeTab(TabletMainPage main) throws Exception {
        WebStore store = ScreensFixture.openAsChild(WebStore.class, null, main);
        // The nested record class is looked up by its binary name, and its (String, Intent)
        // constructor is made accessible before use.
        Class<?> recordType = Class.forName(LocalActivityManager.class.getName() + "$LocalActivityRecord");
        Constructor<?> newRecord = recordType.getDeclaredConstructor(String.class, Intent.class);
        newRecord.setAccessible(true);
        Object record = newRecord.newInstance(TabletMainPage.TAB_WEBSTORE_TAG, store.getIntent());
        // Setting the record's activity field to the already built store makes the manager hold
        // this instance, not a new one.
        Field activity = recordType.getDeclaredField("activity");
        activity.setAccessible(true);
        activity.set(record, store);
        // Putting the record into mActivities under the store tab's tag registers it; if the
        // framework's private names differ, these lookups throw NoSuchFieldException.
        Field records = LocalActivityManager.class.getDeclaredField("mActivities");
        records.setAccessible(true);
        ((Map<String, Object>) records.get(main.getLocalActivityManager())).put(TabletMainPage.TAB_WEBSTORE_TAG, record);
        return store;
    }
}
