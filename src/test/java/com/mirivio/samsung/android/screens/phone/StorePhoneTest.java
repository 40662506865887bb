/*
 * Robolectric tests of the phone store screens, each building an activity and checking what the
 * fixture's server data puts into the TabListAdapter behind its grid. Setup creates the fixture,
 * switches it to phone mode and starts the app before any activity is built, and teardown stops it
 * after every test. Tab clicks go through the adapter's own getView and performClick, and started
 * activities are read back from the fixture. That lets a category test tell whether a click
 * launched a new screen or changed the current list in place.
 */
package com.mirivio.samsung.android.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class StorePhoneTest {
    /**
     * A new fixture for each test, created in setUp and stopped in tearDown.
     */
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // usePhone is called before startApp, so the app starts with the phone setting already in
        // place.
        ScreensFixture.usePhone();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * When the list hands back a HeaderViewListAdapter, the adapter it wraps is returned;
     * otherwise the adapter itself is cast, and any adapter that is not a TabListAdapter fails
     * with ClassCastException.
     */
    static TabListAdapter adapter(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        return (TabListAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    @Test
    public void discoverShowsTheConfiguredFeaturedTabs() {
        Discover discover = Robolectric.buildActivity(Discover.class).setup().get();
        ScreensFixture.idle();
        TabListAdapter tabs = adapter(discover.getGridView());
        assertEquals(2, tabs.getItemCount());
        assertNotNull(tabs.findItemByKey("featured"));
        assertNotNull(tabs.findItemByKey("free"));
    }

    @Test
    public void browseLeafOpensItsItems() {
        Browse browse = Robolectric.buildActivity(Browse.class).setup().get();
        ScreensFixture.idle();
        TabListAdapter tabs = adapter(browse.getGridView());
        BrowseTab fiction = (BrowseTab) tabs.findItemByKey("fiction");
        assertNotNull(fiction);
        // Finds the row by identity (!=), not equals, against the object looked up by key; the
        // loop only ends if that object is among the adapter's items.
        int position = 0;
        while (tabs.getItem(position) != fiction) {
            position++;
        }
        // Builds the row's view with the adapter itself and clicks it, so the adapter's click
        // handling runs without laying out the grid.
        tabs.getView(position, null, browse.getGridView()).performClick();
        Intent open = ScreensFixture.nextStarted();
        assertEquals(DynamicTab.class.getName(), open.getComponent().getClassName());
        // Building DynamicTab from the started intent hands it the same extras the click put
        // there, so it loads the tapped leaf's items.
        DynamicTab items = Robolectric.buildActivity(DynamicTab.class, open).setup().get();
        ScreensFixture.idle();
        TabListAdapter books = adapter(items.getGridView());
        assertEquals(3, books.getItemCount());
        assertEquals("Harbour Lights", ((ContentItem2) books.findItemByKey("5d0c6e2a-1b1f-4a10-9e01-00000000a002")).getTitle());
    }

    @Test
    public void browseOpensACategoryOfCategoriesInPlaceAndBackClimbsTheTree() {
        Browse browse = Robolectric.buildActivity(Browse.class).setup().get();
        ScreensFixture.idle();
        TabListAdapter tabs = adapter(browse.getGridView());
        BrowseTab sea = (BrowseTab) tabs.findItemByKey("sea");
        // Unlike the leaf test, nothing asserts that "sea" was found before this loop walks the
        // rows.
        int position = 0;
        while (tabs.getItem(position) != sea) {
            position++;
        }
        tabs.getView(position, null, browse.getGridView()).performClick();
        // The test expects nextStarted to return null here, since no activity was started: the
        // same tabs object now holds the category's 1 child, and the header text changes.
        assertNull(ScreensFixture.nextStarted());
        assertEquals(1, tabs.getItemCount());
        assertNotNull(tabs.findItemByKey("sea-stories"));
        assertEquals("By the sea", ((TextView) browse.findViewById(R.id.cI)).getText().toString());

        // A true result means Back was consumed; the list goes back to the 3 top-level tabs and
        // the activity is not finishing.
        assertTrue(browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(3, tabs.getItemCount());
        assertNotNull(tabs.findItemByKey("fiction"));
        assertFalse(browse.isFinishing());
    }

    @Test
    public void searchListsTheServersResults() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Harbour");
        // setClass points the intent at SearchPage so the built activity receives the
        // ACTION_SEARCH intent with its query extra.
        search.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SearchPage.class);
        SearchPage page = Robolectric.buildActivity(SearchPage.class, search).setup().get();
        ScreensFixture.idle();
        // The expected heading is the resource string, a space, then the query in double quotes;
        // for the query Harbour it ends in "Harbour" with the quotes.
        assertEquals(page.getString(R.string.gQ) + " \"Harbour\"", ((TextView) page.findViewById(R.id.fC)).getText().toString());
        TabListAdapter results = adapter(page.getGridView());
        assertNotNull(results.findItemByKey("5d0c6e2a-1b1f-4a10-9e01-00000000a002"));
    }
}
