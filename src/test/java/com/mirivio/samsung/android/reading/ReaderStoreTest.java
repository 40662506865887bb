package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.phone.ImReading;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reader on a protected book bought from the stand-in store, downloaded and opened from the phone's library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class ReaderStoreTest {
    private static final String PROTECTED = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";
    private ScreensFixture store;
    private ImReading library;

    @After
    public void cleanUp() throws Exception {
        store.stop();
        ImageCache.removeItem(PROTECTED);
        ReaderFixture.cleanUp();
    }

    @Test
    public void aProtectedChapterIsDecryptedAndItsPositionGoesToTheStoreAndReopens() throws Exception {
        store = new ScreensFixture();
        ScreensFixture.usePhone();
        store.startApp();
        store.signIn(2, "reader@mail.example", "secret");
        SettingsImpl.getInstance().setPageFlip(false);
        ContentRepository repository = ContentRepository.getInstance();
        // the library syncs the bought book and downloads it
        store.server.markBought(repository.getLatestBook().getUserId(), PROTECTED);
        library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PROTECTED) == DownloadStatus.COMPLETE);

        EPubViewerPhone viewer = open(1);
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("The Clove Hitch"));
        ReaderFixture.device(viewer.webView).pageReady(4, "kobo.1.3", 2);
        ReaderFixture.idle();
        viewer.finish();
        ReaderFixture.idle();

        // the position waits unsent until the app sends the unsent ones (at start-up when an
        // update is required); the store confirms it; the reader reopens there
        ContentDatabase database = ContentDatabase.getInstance(viewer);
        assertEquals(PROTECTED, database.getUnsentBookmarks().get(0).getContentId());
        repository.markEntry();
        assertEquals(null, database.getUnsentBookmarks());
        viewer = open(-1);
        ReaderFixture.pageFinished(viewer.webView);
        assertTrue(ReaderFixture.lastUrl(viewer.webView).contains(",\"kobo.1.3\","));
    }

    /** Through the loading page, as a tap in the library opens a book; then the reader at a chapter (-1: the saved one). */
    private EPubViewerPhone open(int chapter) throws Exception {
        library.openBook(PROTECTED, true);
        Intent intent = ScreensFixture.nextStarted();
        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, intent).setup().get();
        ScreensFixture.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent reader = shadowOf(loading).getNextStartedActivity().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, chapter);
        EPubViewerPhone viewer = Robolectric.buildActivity(EPubViewerPhone.class, reader).setup().get();
        ReaderFixture.idle();
        return viewer;
    }
}
