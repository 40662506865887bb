/*
 * Robolectric tests of the tablet library for a signed-in reader with two books bought on the
 * fixture server. They cover syncing and listing, keeping sort and view type across launches,
 * sorting by author, options-menu items, the book loading page, context-menu deletion, row taps,
 * and reopening the last-read book from the main page. openLibrary builds TabletMainPage first and
 * attaches a new LibraryTablet to it as parent before setup; other test classes in this package
 * reuse it, the adapter helper and the book ids. Each call opens fresh activities over the same
 * fixture, so settings saved by one instance are seen by the next, which is how persistence is
 * tested.
 */
package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.InformationPage;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.DebugOptionsPage;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.TabViewType;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.views.ViewTagObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class LibraryTabletTest {
    /**
     * Package-visible so the download and share tests use the same books; a third id ending in
     * a002 appears inline in the author-sort test.
     */
    static final String BOOK_1 = "5d0c6e2a-1b1f-4a10-9e01-00000000a001", BOOK_3 = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        fixture.signIn(2, "reader@mail.example", "secret");
        // The user id is read after signIn, because each book is marked bought for that user.
        String user = ContentRepository.getInstance().getCurrentUser().getUserId();
        fixture.server.markBought(user, BOOK_1);
        fixture.server.markBought(user, BOOK_3);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The library tab as the main page's child (Robolectric does not start a tab's activity itself). */
    static LibraryTablet openLibrary() {
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        // The parent is set on the shadow before setup runs, so the library is already the main
        // page's child while it is being created.
        ActivityController<LibraryTablet> controller = Robolectric.buildActivity(LibraryTablet.class);
        shadow(controller.get()).setParent(main);
        controller.setup();
        ScreensFixture.idle();
        return controller.get();
    }

    /**
     * Shadow.extract yields Robolectric's ShadowActivity, used here to set a parent and to read
     * started activities.
     */
    static ShadowActivity shadow(android.app.Activity activity) {
        return (ShadowActivity) Shadow.extract(activity);
    }

    /**
     * Unwraps a HeaderViewListAdapter from the library's grid, the same way the phone test's
     * helper does.
     */
    static TabListAdapter adapter(LibraryTablet library) {
        ListAdapter adapter = library.getGridView().getAdapter();
        return (TabListAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    @Test
    public void librarySyncsAndLists() throws Exception {
        LibraryTablet library = openLibrary();
        TabListAdapter adapter = adapter(library);
        assertEquals("The Lighthouse Log", ((VolumeInfo) adapter.findItemByKey(BOOK_1)).getTitle());
        VolumeInfo book = (VolumeInfo) adapter.findItemByKey(BOOK_3);
        assertEquals("A Pocket Guide to Knots", book.getTitle());
        // a row's cover comes from the store, is kept, and shows once it arrives
        library.selectTab(true);
        // Every row's view is built, after switching with selectTab(true), so getTitleView(BOOK_3)
        // has a view to return.
        for (int row = 0; row < adapter.getCount(); row++) {
            adapter.getView(row, null, new android.widget.FrameLayout(library));
        }
        android.widget.ImageView cover = (android.widget.ImageView) adapter.getTitleView(BOOK_3).findViewById(R.id.ay);
        // The test takes the cover's tag becoming the image id as the sign that the cover was
        // shown, then checks the file stored under the TabOrTOC target.
        ScreensFixture.waitFor(() -> book.getImageId().equals(cover.getTag()));
        assertEquals(book.getImageId(), cover.getTag());
        assertTrue(new java.io.File(com.mirivio.samsung.android.util.BitmapLoader.INSTANCE.getStoragePath(new com.mirivio.samsung.android.util.ContentReference(
                book.getImageId(), com.mirivio.samsung.android.util.NavigationTarget.TabOrTOC))).exists());
    }

    @Test
    public void sortAndViewTypeKeptAcrossLaunches() {
        LibraryTablet library = openLibrary();
        library.onOptionsItemSelected(new RoboMenuItem(R.id.gB));
        // the list/grid switch of the library header
        library.selectTab(adapter(library).getViewType() != TabViewType.ListView);
        TabViewType switched = adapter(library).getViewType();
        ScreensFixture.idle();
        // A second library, opened after idling, must come back with BY_TITLE and the switched
        // view type, which it can only get from saved settings.
        LibraryTablet again = openLibrary();
        assertEquals(LibrarySortOrder.BY_TITLE, again.getSortType());
        assertEquals(switched, adapter(again).getViewType());
        // Selecting on the first instance still saves the choice, and a third launch reads back
        // BY_AUTHOR.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.gy));
        assertEquals(LibrarySortOrder.BY_AUTHOR, openLibrary().getSortType());
    }

    @Test
    public void sortByAuthorOrdersTheStoresBooksByTheirAuthors() {
        // A third book is bought before opening, so the sort orders three items; the expected
        // string joins each author with "; ", including after the last.
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), "5d0c6e2a-1b1f-4a10-9e01-00000000a002");
        LibraryTablet library = openLibrary();
        library.onOptionsItemSelected(new RoboMenuItem(R.id.gy));
        ScreensFixture.idle();
        TabListAdapter adapter = adapter(library);
        StringBuilder authors = new StringBuilder();
        // getItem by index follows the adapter's sorted order, which is what the joined string
        // checks.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            authors.append(((VolumeInfo) adapter.getItem(i)).getAuthor()).append("; ");
        }
        assertEquals("Jon Bell; Ida Marsh; Mara Quill; ", authors.toString());
    }

    @Test
    public void optionsMenuImportPauseAndDebug() {
        LibraryTablet library = openLibrary();
        library.onOptionsItemSelected(new RoboMenuItem(R.id.eX));
        ScreensFixture.idle();
        assertTrue(SettingsImpl.getInstance().getStopDownloads());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.bb));
        // getNextStartedActivity consumes the intent, so the later check sees only the activity
        // started by the import prompt.
        assertEquals(DebugOptionsPage.class.getName(), shadow(library).getNextStartedActivity().getComponent().getClassName());
        library.onOptionsItemSelected(new RoboMenuItem(R.id.gr));
        ScreensFixture.idle();
        // the prompt's import button
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ScreensFixture.idle();
        assertEquals(SideLoadingPageTablet.class.getName(), shadow(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingPageHandsOnALoadedBookAndReportsAFailure() throws Exception {
        LibraryTablet library = openLibrary();
        // The intent carries the book id and, as a Class extra, the page to open once the book has
        // loaded.
        Intent intent = new Intent(library, BookLoadingPage.class).putExtra(VolumeInfo.VOLUME_ID_EXTRA, BOOK_1)
                .putExtra(BookLoadingPage.EXTRA_WHERE_TO_GO, InformationPage.class);
        BookLoadingPage loaded = Robolectric.buildActivity(BookLoadingPage.class, intent).setup().get();
        ScreensFixture.waitFor(() -> shadow(loaded).peekNextStartedActivity() != null);
        Intent next = shadow(loaded).getNextStartedActivity();
        assertEquals(InformationPage.class.getName(), next.getComponent().getClassName());
        assertEquals(BOOK_1, next.getStringExtra(VolumeInfo.VOLUME_ID_EXTRA));

        // The same intent is reused with the id replaced by an unknown one; the page must show a
        // dialog and start nothing.
        intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, "no-such-book");
        BookLoadingPage failed = Robolectric.buildActivity(BookLoadingPage.class, intent).setup().get();
        ScreensFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadow(failed).getNextStartedActivity());
    }

    @Test
    public void contextMenuDeleteRemovesTheBookOnceTheServerConfirms() throws Exception {
        LibraryTablet library = openLibrary();
        ContextMenuBuilder menu = ScreensFixture.rowMenu(library, BOOK_3);
        // The row menu for a bought book offers sharing, checked here before the delete item is
        // used.
        assertTrue(menu.findItem(R.id.fH).isVisible());
        menu.performIdentifierAction(R.id.bd, 0);
        ScreensFixture.idle();
        // nothing goes before the confirmation
        assertNotNull(adapter(library).findItemByKey(BOOK_3));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreensFixture.idle();
        // After confirming, only BOOK_3 is gone; BOOK_1 stays listed.
        assertNull(adapter(library).findItemByKey(BOOK_3));
        assertNotNull(adapter(library).findItemByKey(BOOK_1));
        // the server no longer lists it: a fresh sync brings back only the other book
        TabListAdapter synced = adapter(openLibrary());
        assertNull(synced.findItemByKey(BOOK_3));
        assertNotNull(synced.findItemByKey(BOOK_1));
    }

    @Test
    public void tapOpensADownloadedBookAndPausesOrResumesADownload() throws Exception {
        LibraryTablet library = openLibrary();
        // Waits until BOOK_1 has finished downloading in the sync, so the tap opens it rather than
        // acting on a download.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK_1) == DownloadStatus.COMPLETE);
        View item = new View(library);
        ViewTagObject tag = new ViewTagObject();
        tag.volumeId = BOOK_1;
        item.setTag(tag);
        // Clearing first makes nextStarted return the activity started by this tap.
        ScreensFixture.clearStartedActivities();
        ((TabListAdapterLibrary) adapter(library)).onClick(item);
        Intent open = ScreensFixture.nextStarted();
        assertEquals(BookLoadingPage.class.getName(), open.getComponent().getClassName());
        assertEquals(BOOK_1, open.getStringExtra(VolumeInfo.VOLUME_ID_EXTRA));

        // Forcing QUEUED sets up the toggle: the first tap must pause it, and the second must
        // leave it in any state but PAUSED.
        DownloadManager.getInstance().setState(BOOK_3, DownloadStatus.QUEUED);
        // The same view and tag are reused; changing volumeId is enough to aim the next click at
        // the other book.
        tag.volumeId = BOOK_3;
        ((TabListAdapterLibrary) adapter(library)).onClick(item);
        assertEquals(DownloadStatus.PAUSED, DownloadManager.getInstance().getState(BOOK_3));
        ((TabListAdapterLibrary) adapter(library)).onClick(item);
        assertTrue(DownloadManager.getInstance().getState(BOOK_3) != DownloadStatus.PAUSED);
    }

    @Test
    public void navigationBarOpensTheBookBeingReadInTheReader() throws Exception {
        LibraryTablet library = openLibrary();
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK_1) == DownloadStatus.COMPLETE);
        VolumeInfo volume = ContentRepository.getInstance().getEntry(BOOK_1);
        // A bookmark in chapter 2's file at the halfway point is saved as the reading position,
        // and updateNavigation then lets the main page pick it up.
        com.mirivio.samsung.android.model.Bookmark position = new com.mirivio.samsung.android.model.Bookmark(BOOK_1, "OEBPS/ch2.xhtml", "point(/1/4/2:0)", 0.5);
        position.setChapterNumber(1);
        volume.setPosition(position);
        ContentRepository.getInstance().saveReadingPosition(volume);
        // The parent is the TabletMainPage that openLibrary attached.
        TabletMainPage main = (TabletMainPage) library.getParent();
        main.updateNavigation();
        ScreensFixture.clearStartedActivities();
        main.findViewById(R.id.aL).performClick();
        Intent open = ScreensFixture.nextStarted();
        // The intent names EPubViewerTablet as a serializable Class extra, and building
        // BookLoadingPage from that same intent must start that reader.
        assertEquals(com.mirivio.samsung.android.reading.tablet.EPubViewerTablet.class, open.getSerializableExtra(BookLoadingPage.EXTRA_WHERE_TO_GO));

        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, open).setup().get();
        ScreensFixture.waitFor(() -> shadow(loading).peekNextStartedActivity() != null);
        assertEquals(com.mirivio.samsung.android.reading.tablet.EPubViewerTablet.class.getName(),
                shadow(loading).getNextStartedActivity().getComponent().getClassName());
    }
}
