package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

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
import com.mirivio.samsung.android.screens.ScreensFixture;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The reader on a protected book downloaded from the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStoreTest {
    private static final String PROTECTED = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";
    private ScreensFixture store;

    @After
    public void cleanUp() throws Exception {
        store.stop();
        ImageCache.removeItem(PROTECTED);
        ReaderFixture.cleanUp();
    }

    @Test
    public void aProtectedChapterIsDecryptedAndThePositionLeftInTheReaderOpensOnASecondDevice() throws Exception {
        store = new ScreensFixture();
        ScreensFixture.usePhone();
        store.startApp();
        store.signIn(2, "reader@mail.example", "secret");
        SettingsImpl.getInstance().setPageFlip(false);
        ContentRepository.getInstance().sendBookmark(new Bookmark(PROTECTED));
        download();

        ActivityController<EPubViewerPhone> reader = open(1);
        EPubViewerPhone viewer = reader.get();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("The Clove Hitch"));
        // page 3 of 4 of chapter 2, then back: the reader leaves and the position goes to the store
        ReaderFixture.device(viewer.webView).pageReady(4, "kobo.1.3", 2);
        ContentDatabase database = ContentDatabase.getInstance(viewer);
        ScreensFixture.waitFor(() -> database.getUnsentBookmarks() != null);
        viewer.onBackPressed();
        reader.pause().stop().destroy();
        ReaderFixture.idle();
        assertEquals(null, database.getUnsentBookmarks());

        // a second device: a new app data folder, signed in to the same account, opens the book there
        newDevice();
        store.signIn(1, "reader@mail.example", "secret");
        download();
        viewer = open(-1).get();
        ReaderFixture.pageFinished(viewer.webView);
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("The Clove Hitch"));
        assertTrue(ReaderFixture.lastUrl(viewer.webView).contains(",\"kobo.1.3\","));
    }

    /** The app's data folder, database and preferences as on a new install; the store keeps its state. */
    private void newDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentRepository.getInstance().saveItemRecord(ContentOriginFilter.ALL);
        ReaderFixture.cleanUp();
        ImageCache.setListener(null);
        ContentRepository.init(app, HttpServerApi.getInstance());
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        SettingsImpl.getInstance().setManualServer(store.server.getHostAndPort());
        SettingsImpl.getInstance().acceptEula();
        SettingsImpl.getInstance().setPageFlip(false);
        store.startApp();
    }

    private static void download() throws Exception {
        DownloadManager.getInstance().enqueue(PROTECTED, "Protected");
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PROTECTED) == DownloadStatus.COMPLETE);
    }

    /** Through the loading page, as the library opens a book; then the reader at a chapter (-1: the saved one). */
    private static ActivityController<EPubViewerPhone> open(int chapter) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookLoadingPage.class)
                .putExtra(VolumeInfo.VOLUME_ID_EXTRA, PROTECTED).putExtra(BookLoadingPage.EXTRA_WHERE_TO_GO, EPubViewerPhone.class);
        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, intent).setup().get();
        ScreensFixture.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent reader = shadowOf(loading).getNextStartedActivity().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, chapter);
        ActivityController<EPubViewerPhone> viewer = Robolectric.buildActivity(EPubViewerPhone.class, reader).setup();
        ReaderFixture.idle();
        return viewer;
    }
}
