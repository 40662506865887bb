/*
 * Exercises the phone library screen ImReading against the fixture's server. Each test starts on
 * the phone variant with the launcher already run. It then arranges the account, the server's
 * records or the local database, builds the screen and idles the main looper. Finally it reads the
 * outcome from the grid's TabListAdapter, the started activities or the latest dialog. Signing in
 * uses link 2, which creates a new account on the server. markBought must come after it, because
 * it needs that user's id, and before the library is built, so the library's first sync sees the
 * book.
 */
package com.mirivio.samsung.android.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.model.ContentItem;
import com.mirivio.samsung.android.model.ItemType;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.reading.phone.LibraryInformationPagePhone;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class ImReadingTest {
    /**
     * A book id that the server's catalogue knows. fetchVolume uses it below, and the options-menu
     * test expects its list row to show the title it asserts.
     */
    static final String BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // usePhone must run before startApp, so that the launcher and every later screen use the
        // phone's rebuilt DeviceUiConfig.
        ScreensFixture.usePhone();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void signedOutLibraryOffersSignIn() {
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        // The library's first load finishes its work through the main looper, so the looper is
        // idled before any view is clicked.
        ScreensFixture.idle();
        library.findViewById(R.id.gv).performClick();
        assertEquals(Login.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signedInLibrarySyncsItsBooks() throws Exception {
        fixture.signIn(2, "phone@mail.example", "secret");
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), "5d0c6e2a-1b1f-4a10-9e01-00000000a003");
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        // Once the user is signed in, the view that the signed-out test clicks is no longer found
        // in the layout.
        assertNull(library.findViewById(R.id.gv));
        TabListAdapter books = StorePhoneTest.adapter(library.getGridView());
        assertNotNull(books.findItemByKey("5d0c6e2a-1b1f-4a10-9e01-00000000a003"));
    }

    /**
     * Signs up a new account, marks each given book bought for that user and builds the library
     * after the purchases, so its sync picks them up. With no arguments, the account's library is
     * empty.
     */
    private ImReading signedInLibrary(String... books) throws Exception {
        fixture.signIn(2, "phone@mail.example", "secret");
        for (String book : books) {
            fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), book);
        }
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        return library;
    }

    @Test
    public void emptyLibraryOffersTheStore() throws Exception {
        ImReading library = signedInLibrary();
        // With no books, the view is expected to lead to Discover.
        library.findViewById(R.id.dj).performClick();
        assertEquals(Discover.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void failedSyncOffersToTryAgain() throws Exception {
        fixture.signIn(2, "phone@mail.example", "secret");
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), BOOK);
        // With the server stopped, the library's sync fails, and the screen reports the failure in
        // an alert dialog whose message is checked below.
        fixture.server.stop();
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cQ),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // the server is back: trying again brings the library in
        com.mirivio.samsung.android.data.SettingsImpl.getInstance().setManualServer(fixture.server.start().getHostAndPort());
        // The positive button runs the sync again, and after idling, the bought book is in the
        // grid.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreensFixture.idle();
        assertNotNull(StorePhoneTest.adapter(library.getGridView()).findItemByKey(BOOK));
    }

    @Test
    public void optionsMenuSwitchesListAndGridAndOpensTheAccount() throws Exception {
        ImReading library = signedInLibrary(BOOK);
        TabListAdapter books = StorePhoneTest.adapter(library.getGridView());
        // The item is passed straight to onOptionsItemSelected. RoboMenuItem only needs to carry
        // the id the screen switches on.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.dJ));
        assertTrue(library.isListTabSelected());
        // Nothing lays the grid out in the test, so the row at position 0 is built by hand before
        // its title view is read.
        books.getView(0, null, new android.widget.FrameLayout(library));
        assertEquals("A Pocket Guide to Knots", ((TextView) books.getTitleView(BOOK).findViewById(R.id.aD)).getText().toString());
        // the menu offers the shelf while the list shows
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(library);
        library.onCreateOptionsMenu(menu);
        library.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.fX).isVisible());
        assertFalse(menu.findItem(R.id.dJ).isVisible());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.fX));
        assertFalse(library.isListTabSelected());
        // After the switch back, the row is built again, so the lookup finds the view of the other
        // layout.
        books.getView(0, null, new android.widget.FrameLayout(library));
        assertNotNull(books.getTitleView(BOOK).findViewById(R.id.fR));
        library.onOptionsItemSelected(new RoboMenuItem(R.id.j));
        assertEquals(AccountPagePhone.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void contextMenuReadAndInformationOpenTheBookThroughTheLoadingPage() throws Exception {
        ImReading library = signedInLibrary(BOOK);
        // waitFor gives up without failing after 300 tries of 50 ms, about 15 seconds. A download
        // that never completes shows up as a failed assertion further down rather than here.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK) == DownloadStatus.COMPLETE);
        ContextMenuBuilder menu = ScreensFixture.rowMenu(library, BOOK);
        // Drops whatever was started so far, so that nextStarted returns the intent from the menu
        // action.
        ScreensFixture.clearStartedActivities();
        menu.performIdentifierAction(R.id.gS, 0);
        // Both menu actions name their destination in EXTRA_WHERE_TO_GO, and the loading page
        // hands over to that class.
        assertEquals(LibraryInformationPagePhone.class, ScreensFixture.nextStarted().getSerializableExtra(BookLoadingPage.EXTRA_WHERE_TO_GO));
        menu.performIdentifierAction(R.id.ff, 0);
        Intent read = ScreensFixture.nextStarted();
        assertEquals(EPubViewerPhone.class, read.getSerializableExtra(BookLoadingPage.EXTRA_WHERE_TO_GO));

        // The read intent is replayed into a real BookLoadingPage. Its work does not finish within
        // setup, so the test polls for the activity it starts.
        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, read).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        ScreensFixture.waitFor(() -> org.robolectric.Shadows.shadowOf(loading).peekNextStartedActivity() != null);
        Intent reader = org.robolectric.Shadows.shadowOf(loading).getNextStartedActivity();
        assertEquals(EPubViewerPhone.class.getName(), reader.getComponent().getClassName());
        assertEquals(BOOK, reader.getStringExtra(VolumeInfo.VOLUME_ID_EXTRA));
        assertTrue(loading.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        fixture.signIn(2, "phone@mail.example", "secret");
        // One VolumeInfo serves as a template. The same object is renamed and saved 55 times, each
        // with its own id and a matching Volume-type ContentItem, so the database ends up with 55
        // rows.
        VolumeInfo volume = ContentRepository.getInstance().fetchVolume(BOOK);
        for (int i = 0; i < 55; i++) {
            volume.setId("local-" + i);
            volume.setTitle("Book " + i);
            ContentItem row = new ContentItem();
            row.setId(volume.getId());
            row.setType(ItemType.Volume);
            ContentDatabase.getInstance(RuntimeEnvironment.getApplication()).saveVolumeWithTab(volume, row);
        }
        // the server is away: the library shows what it holds, a page at a time
        fixture.server.stop();
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        TabListAdapter books = StorePhoneTest.adapter(library.getGridView());
        // The first page holds 50 of the 55 rows.
        assertEquals(50, books.getItemCount());
        // A scroll with first visible 40, 10 visible and 50 in total reaches the end of the loaded
        // rows, since 40 + 10 = 50. This should load the next page, and the remaining 5 rows bring
        // the count to 55.
        org.robolectric.Shadows.shadowOf(library.getGridView()).getOnScrollListener().onScroll(library.getGridView(), 40, 10, 50);
        ScreensFixture.idle();
        assertEquals(55, books.getItemCount());
    }

}
