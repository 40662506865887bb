/*
 * Runs the phone library and reader against the store server of ScreensFixture. Before each test a
 * signed-in user has a protected book marked as bought and the library downloads it. The tests
 * open the book through the loading page, leave it at a place and check where it reopens.
 * leaveOnPage reports a page, waits for an unsent bookmark in the database and closes the reader;
 * open goes through BookLoadingPage and takes the reader intent it starts; openedAt waits for the
 * chapter data and the first URL and checks both. The cases are a second install on the same
 * account, reopening from the library row's menu, and a place left offline weighed against a later
 * one from the store.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.phone.ImReading;
import com.mirivio.samsung.android.util.AppUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The reader on a protected book bought from the stand-in store, downloaded and opened from the phone's library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class ReaderStoreTest {
    /**
     * The store's id for the protected book, used for the purchase, the download and every open.
     */
    private static final String PROTECTED = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";
    private ScreensFixture store;
    private ImReading library;

    @After
    public void cleanUp() throws Exception {
        // Stops the server first, then removes the book and resets the shared singletons, so the
        // next test's app starts clean.
        store.stop();
        ImageCache.removeItem(PROTECTED);
        ReaderFixture.cleanUp();
    }

    /** The library syncs the bought book and downloads it. */
    @Before
    public void boughtAndDownloadedByTheLibrary() throws Exception {
        store = new ScreensFixture();
        // Switches to the phone variant before the app starts.
        ScreensFixture.usePhone();
        store.startApp();
        store.signIn(2, "reader@mail.example", "secret");
        SettingsImpl.getInstance().setPageFlip(false);
        store.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), PROTECTED);
        library = Robolectric.buildActivity(ImReading.class).setup().get();
        // waitFor polls until the download manager reports the book as complete.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PROTECTED) == DownloadStatus.COMPLETE);
    }

    @Test
    public void aProtectedChapterIsDecryptedAndThePositionLeftInTheReaderOpensOnASecondDevice() throws Exception {
        // Clearing the started activities makes nextStarted return the loading page that openBook
        // launches.
        ScreensFixture.clearStartedActivities();
        library.openBook(PROTECTED, true);

        // Opens chapter 1, whose decrypted text must contain the chapter name.
        ActivityController<EPubViewerPhone> reader = open(ScreensFixture.nextStarted(), 1);
        EPubViewerPhone viewer = reader.get();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("The Clove Hitch"));
        // the reader left: the position went to the store
        ContentDatabase database = leaveOnPage(reader, "kobo.1.3", 2);
        assertEquals(null, database.getUnsentBookmarks());

        // a second device: a new app data folder, signed in to the same account, opens the book there
        newDevice();
        store.signIn(1, "reader@mail.example", "secret");
        download();
        // A null intent builds the loading-page intent as the library does, and -1 asks for the
        // saved chapter, so the place must come from the store.
        openedAtThePlaceLeft(open(null, -1).get());
    }

    @Test
    public void readFromTheLibraryRowsMenuOpensAtTheSavedPlace() throws Exception {
        leaveOnPage(open(null, 1), "kobo.1.3", 2);
        openedAtThePlaceLeft(readFromTheRowsMenu());
    }

    @Test
    public void readFromTheRowsMenuKeepsAPlaceLeftOfflineUnlessTheStoreHasANewerOne() throws Exception {
        // Replaces the fixture's run-at-once executor with null, so the bookmark is waited for
        // below instead of being assumed sent at once.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ContentDatabase database = leaveOnPage(open(null, 1), "kobo.1.3", 2);
        ScreensFixture.waitFor(() -> database.getUnsentBookmarks() == null);
        // Keeps the anchor of the chapter the store now holds, for the later bookmark.
        String chapter = ContentRepository.getInstance().getEntry(PROTECTED).getPosition().getAnchor();
        ScreensFixture.setConnected(false);
        // Leaving chapter 0 at page 1 while disconnected stores a place that cannot be sent yet.
        leaveOnPage(open(null, 0), "kobo.1.2", 1);
        ScreensFixture.setConnected(true);
        // Back online, the reader reopens at the place left offline, since the store has nothing
        // newer.
        openedAt(readFromTheRowsMenu(), "The Bowline", "kobo.1.2");

        // a second device, signed in to the same account, left the book later at another place
        ContentRepository.getInstance().sendBookmark(new Bookmark(PROTECTED, chapter, "kobo.1.4", 0, 0, 1,
                AppUtils.formatUtcMillis(AppUtils.currentUtcMillis() + 60000)));
        openedAt(readFromTheRowsMenu(), "The Clove Hitch", "kobo.1.4");
    }

    private EPubViewerPhone readFromTheRowsMenu() throws Exception {
        // The row menu is taken before clearing the started activities, so the loading page is the
        // next one recorded.
        ContextMenuBuilder menu = ScreensFixture.rowMenu(library, PROTECTED);
        ScreensFixture.clearStartedActivities();
        menu.performIdentifierAction(R.id.ff, 0);
        return open(ScreensFixture.nextStarted(), -1).get();
    }

    private static void openedAtThePlaceLeft(EPubViewerPhone viewer) throws Exception {
        openedAt(viewer, "The Clove Hitch", "kobo.1.3");
    }

    private static void openedAt(EPubViewerPhone viewer, String chapter, String place) throws Exception {
        // Waits for the chapter data, plays the page finishing, then waits for the reader's first
        // call to the page.
        ScreensFixture.waitFor(() -> shadowOf(viewer.webView).getLastLoadDataWithBaseURL() != null);
        ReaderFixture.pageFinished(viewer.webView);
        ScreensFixture.waitFor(() -> ReaderFixture.lastUrl(viewer.webView) != null);
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains(chapter));
        // The place appears in the call as a quoted argument between commas.
        assertTrue(ReaderFixture.lastUrl(viewer.webView).contains(",\"" + place + "\","));
    }

    /** A page (from 0) of 4 of the open chapter at a place, then back: the reader leaves. */
    private static ContentDatabase leaveOnPage(ActivityController<EPubViewerPhone> reader, String place, int page) throws Exception {
        // Reports page `page` of 4 at `place`; waiting for an unsent bookmark makes sure it is
        // stored before the reader leaves.
        ReaderFixture.device(reader.get().webView).pageReady(4, place, page);
        ContentDatabase database = ContentDatabase.getInstance(reader.get());
        ScreensFixture.waitFor(() -> database.getUnsentBookmarks() != null);
        reader.get().onBackPressed();
        // Runs the rest of the lifecycle and the looper after back, so the reader's leaving work
        // is done before the database is checked.
        reader.pause().stop().destroy();
        ReaderFixture.idle();
        return database;
    }

    /** The app's data folder, database and preferences as on a new install; the store keeps its state. */
    private void newDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Content is cleared through the old repository before the singletons are dropped, and the
        // repository is then built again for the same application.
        ContentRepository.getInstance().clearContent(ContentOriginFilter.ALL);
        ReaderFixture.cleanUp();
        ImageCache.setCachedAccount(null);
        ContentRepository.init(app, HttpServerApi.getInstance());
        // Each shared preferences file name without ".xml" is its preferences name; commit clears
        // them at once.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        // Settings point at the test server again, with the EULA accepted and page flip off,
        // before the app starts.
        SettingsImpl.getInstance().setManualServer(store.server.getHostAndPort());
        SettingsImpl.getInstance().acceptEula();
        SettingsImpl.getInstance().setPageFlip(false);
        store.startApp();
    }

    private static void download() throws Exception {
        // Queues the book again on the new install and waits until it is complete.
        DownloadManager.getInstance().enqueue(PROTECTED, "Protected");
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PROTECTED) == DownloadStatus.COMPLETE);
    }

    /** Through the loading page (the library's intent, or one as the library builds it); then the reader at a chapter (-1: the saved one). */
    private static ActivityController<EPubViewerPhone> open(Intent intent, int chapter) throws Exception {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), BookLoadingPage.class)
                    .putExtra(VolumeInfo.VOLUME_ID_EXTRA, PROTECTED).putExtra(BookLoadingPage.EXTRA_WHERE_TO_GO, EPubViewerPhone.class);
        }
        final Intent loadingPage = intent;
        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, loadingPage).setup().get();
        ScreensFixture.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        // The chapter goes on the reader intent the loading page started, where -1 means the saved
        // chapter.
        Intent reader = shadowOf(loading).getNextStartedActivity().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, chapter);
        ActivityController<EPubViewerPhone> viewer = Robolectric.buildActivity(EPubViewerPhone.class, reader).setup();
        // Runs the looper so the reader's queued start-up work is done before returning.
        ReaderFixture.idle();
        return viewer;
    }
}
