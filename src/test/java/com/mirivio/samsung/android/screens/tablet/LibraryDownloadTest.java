/*
 * Robolectric tests of downloading a bought book from the tablet library, following it through
 * queueing, progress, failure, lost connection, a full disk and the options menu. Setup signs in,
 * marks one book bought on the fixture server and opens the library, then turns downloads back on.
 * Tests start downloads through the library adapter's onClick with a hand-built tagged view, or
 * drive DownloadManager and DownloadNotifier directly. They then read state back from the
 * DownloadManager singleton, the cache directories and the notification posted through the
 * NotificationManager shadow. Background work is awaited with ScreensFixture.waitFor or idle
 * before asserting.
 */
package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.download.NotificationHandler;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.views.ViewTagObject;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Book downloads from the library: queueing, progress, the notification and its receivers, connectivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class LibraryDownloadTest {
    /**
     * Taken from LibraryTabletTest so both test classes work on the same book id.
     */
    private static final String BOOK = LibraryTabletTest.BOOK_3;
    private ScreensFixture fixture;
    /**
     * Opened in setUp as the main page's child; tap and every assertion use this instance.
     */
    private LibraryTablet library;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        fixture.signIn(2, "reader@mail.example", "secret");
        // Must follow signIn, because the buyer's id is read from the signed-in user.
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), BOOK);
        // downloads stopped: the sync leaves the book paused, and nothing runs before the test taps
        SettingsImpl.getInstance().setStopDownloads(true);
        library = LibraryTabletTest.openLibrary();
        // Turned back on only after the library has opened, so the sync has already left the book
        // paused, yet taps and resumes in the tests can run.
        SettingsImpl.getInstance().setStopDownloads(false);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Passes a bare View carrying a ViewTagObject with the book's id and title to the adapter's
     * onClick, so no row layout has to be built.
     */
    private void tap() {
        View item = new View(library);
        ViewTagObject tag = new ViewTagObject();
        tag.volumeId = BOOK;
        tag.imageId = "A Pocket Guide to Knots";
        item.setTag(tag);
        ((TabListAdapterLibrary) LibraryTabletTest.adapter(library)).onClick(item);
    }

    /**
     * Reads the notification currently posted under id 10 through Robolectric's
     * NotificationManager shadow; posting again under the same id replaces it, so each call
     * returns the latest one.
     */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(10);
    }

    @Test
    public void tapQueuesADownloadThatUnzipsFetchesTheCoverAndNotifies() throws Exception {
        assertEquals(DownloadStatus.PAUSED, DownloadManager.getInstance().getState(BOOK));
        // Removing the paused entry first makes the tap queue a fresh download; the next assert
        // accepts any state except NOT_IN_QUEUE.
        DownloadManager.getInstance().remove(BOOK);
        tap();
        assertTrue(DownloadManager.getInstance().getState(BOOK) != DownloadStatus.NOT_IN_QUEUE);
        // waitFor polls while background work runs; the assert after it is what fails the test if
        // COMPLETE was not reached.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK) == DownloadStatus.COMPLETE);
        assertEquals(DownloadStatus.COMPLETE, DownloadManager.getInstance().getState(BOOK));

        // The unpacked book's directory depends on its cache level, so the level is looked up
        // before checking for a chapter file; the cover is checked at its storage path for the
        // Cover target.
        int level = EpubCacheManager.getInstance().getCacheLevelForId(BOOK);
        assertTrue(new File(EpubCacheManager.getInstance().getCacheDir(BOOK, level), "OEBPS/ch1.xhtml").exists());
        VolumeInfo volume = ContentRepository.getInstance().getEntry(BOOK);
        assertTrue(new File(BitmapLoader.INSTANCE.getStoragePath(new ContentReference(volume.getImageId(), NavigationTarget.Cover))).exists());

        Notification done = notification();
        assertEquals(library.getString(R.string.ba), done.tickerText.toString());
        // tapping the notification opens the library's home screen
        ScreensFixture.clearStartedActivities();
        done.contentIntent.send();
        ScreensFixture.idle();
        assertEquals(TabletMainPage.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void progressShowsInTheListAndTheNotification() {
        // The state is set by hand and progress is fed straight to the notifier, so no transfer
        // runs.
        DownloadManager.getInstance().setState(BOOK, DownloadStatus.ACTIVE);
        // The list bar and the notification bar take different arguments: the row must show 30 of
        // a maximum of 120, while the notification's bar must show 25.
        DownloadNotifier.getInstance().onProgress(new NotificationHandler(BOOK, "A Pocket Guide to Knots",
                BookStorage.NotificationBarMode.UseNotificationBar), 30, 120, 25);
        ScreensFixture.idle();
        TabListAdapterLibrary adapter = (TabListAdapterLibrary) LibraryTabletTest.adapter(library);
        // Rows are built with getView before getTitleView(BOOK) is read, once for the list and
        // again after switching to the shelf.
        library.selectTab(true);
        adapter.getView(0, null, new FrameLayout(library));
        ProgressBar inList = (ProgressBar) adapter.getTitleView(BOOK).findViewById(R.id.bm);
        assertEquals(View.VISIBLE, inList.getVisibility());
        assertEquals(30, inList.getProgress());
        assertEquals(120, inList.getMax());
        // and on the shelf: the cover is overlaid while the download runs
        library.selectTab(false);
        adapter.getView(0, null, new FrameLayout(library));
        View cell = adapter.getTitleView(BOOK);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.fR).getVisibility());
        assertEquals(30, ((ProgressBar) cell.findViewById(R.id.bm)).getProgress());
        // RemoteViews are applied into a throwaway FrameLayout so the notification's own progress
        // bar can be inspected.
        View shown = notification().contentView.apply(library, new FrameLayout(library));
        assertEquals(25, ((ProgressBar) shown.findViewById(R.id.m)).getProgress());
    }

    @Test
    public void aFailedDownloadNotifiesAndItsItemTellsOfTheConnection() throws Exception {
        DownloadManager.getInstance().setState(BOOK, DownloadStatus.FAILED);
        NotificationHandler job = new NotificationHandler(BOOK, "A Pocket Guide to Knots", BookStorage.NotificationBarMode.UseNotificationBar);
        // The first failure is followed by the deleteIntent, which clears the count, so the second
        // onFailed formats a count of 1 rather than 2.
        DownloadNotifier.getInstance().onFailed(job);
        // clearing the notification starts the count again
        notification().deleteIntent.send();
        ScreensFixture.idle();
        DownloadNotifier.getInstance().onFailed(job);
        Notification failed = notification();
        assertEquals(library.getString(R.string.be), failed.tickerText.toString());
        View shown = failed.contentView.apply(library, new FrameLayout(library));
        // The expected text is the resource's format string with 1 substituted.
        assertEquals(String.format(library.getString(R.string.bd), 1), ((android.widget.TextView) shown.findViewById(R.id.dt)).getText().toString());
        ScreensFixture.clearStartedActivities();
        failed.contentIntent.send();
        ScreensFixture.idle();
        assertEquals(TabletMainPage.class.getName(), ScreensFixture.nextStarted().getComponent().getClassName());

        // Tapping a FAILED book only shows an alert dialog; the state stays FAILED and nothing is
        // queued again.
        tap();
        ScreensFixture.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(DownloadStatus.FAILED, DownloadManager.getInstance().getState(BOOK));
    }

    @Test
    public void offlineTheDownloadWaitsAndResumesOnReconnect() throws Exception {
        ScreensFixture.setConnected(false);
        assertFalse(HttpServerApi.getInstance().isSyncEnabled());
        tap();
        // While offline the tapped download waits in WAITING_FOR_CONNECTION instead of failing.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK) == DownloadStatus.WAITING_FOR_CONNECTION);
        assertEquals(DownloadStatus.WAITING_FOR_CONNECTION, DownloadManager.getInstance().getState(BOOK));
        // offline, the store cannot confirm a removal: the book stays
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(library);
        View item = new View(library);
        ViewTagObject tag = new ViewTagObject();
        tag.volumeId = BOOK;
        item.setTag(tag);
        library.onCreateContextMenu(menu, item, null);
        menu.performIdentifierAction(R.id.bd, 0);
        ScreensFixture.idle();
        assertEquals(library.getString(R.string.cK), ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aS)).getText().toString());
        assertTrue(LibraryTabletTest.adapter(library).findItemByKey(BOOK) != null);

        // Reconnecting re-enables sync, and the waiting download then reaches COMPLETE without
        // another tap.
        ScreensFixture.setConnected(true);
        assertTrue(HttpServerApi.getInstance().isSyncEnabled());
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK) == DownloadStatus.COMPLETE);
        assertEquals(DownloadStatus.COMPLETE, DownloadManager.getInstance().getState(BOOK));
    }

    @Test
    public void noRoomPausesAllDownloadsAndTellsTheLibrary() throws Exception {
        // ShadowStatFs reports the epub directory as 100 blocks with 0 free and 0 available, so
        // the tapped download finds no room.
        org.robolectric.shadows.ShadowStatFs.registerStats(com.mirivio.samsung.android.Application.epubDir, 100, 0, 0);
        tap();
        // The wait ends when a dialog appears; the stop flag, the PAUSED state and the dialog text
        // are checked after it.
        ScreensFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(SettingsImpl.getInstance().getStopDownloads());
        assertEquals(DownloadStatus.PAUSED, DownloadManager.getInstance().getState(BOOK));
        assertEquals(library.getString(R.string.dY),
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void optionsMenuResumesAllPausedDownloadsAndReloadsTheLibrary() throws Exception {
        // The device's options menu is inflated and prepared first, so the visibility the activity
        // sets for the item can be checked before it is selected.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(library);
        library.getMenuInflater().inflate(com.mirivio.samsung.android.device.DeviceUiConfig.instance.getOptionsMenuRes(), menu);
        library.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.fz).isVisible());
        // Selecting it resumes the book left paused in setUp, which then downloads to COMPLETE and
        // leaves the stop flag false.
        library.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.fz));
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(BOOK) == DownloadStatus.COMPLETE);
        assertEquals(DownloadStatus.COMPLETE, DownloadManager.getInstance().getState(BOOK));
        assertFalse(SettingsImpl.getInstance().getStopDownloads());

        // a book bought elsewhere shows after a reload
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), LibraryTabletTest.BOOK_1);
        // BOOK_1 was marked bought only after the library opened, so it can only appear if this
        // reload asks the server again.
        library.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.fy));
        ScreensFixture.idle();
        assertTrue(LibraryTabletTest.adapter(library).findItemByKey(LibraryTabletTest.BOOK_1) != null);
    }
}
