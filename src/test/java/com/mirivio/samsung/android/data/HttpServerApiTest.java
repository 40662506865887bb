/*
 * Runs one StoreServer for the whole class. Before each test it sets free space on the epub
 * directory, points the app at the server in debug mode, logs in anonymously and fetches the
 * server's config. signIn registers a new account through the store's web form and hands the
 * redirect to DeepLinkHandler, the same path the web view takes. The tests cover library changes
 * from bookmarks, stored reading positions and resumed downloads, with and without a known size.
 * They also cover a failed download, decrypting a protected book, a paid book before and after
 * purchase, and cover images.
 */
package com.mirivio.samsung.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.download.DownloadTask;
import com.mirivio.samsung.android.download.NotificationHandler;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.web.DeepLinkHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StoreServer;

/** Each store request the app makes, through its own repository and HttpServerApi, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpServerApiTest {
    /**
     * Passed as the BrowseTab id that library() loads.
     */
    private static final String LIBRARY = "abcdefff-ffff-ffff-ffff-fffffffffffd";
    /**
     * Three book ids the server holds. FREE downloads without purchase, PAID_PROTECTED stays
     * unbought until markBought, and FREE_PROTECTED is read through decryption.
     */
    private static final String FREE = "5d0c6e2a-1b1f-4a10-9e01-00000000a001";
    private static final String PAID_PROTECTED = "5d0c6e2a-1b1f-4a10-9e01-00000000a002";
    private static final String FREE_PROTECTED = "5d0c6e2a-1b1f-4a10-9e01-00000000a003";

    /**
     * The server is static and outlives each test, so accounts and library entries made by one
     * test remain on it for the next.
     */
    private static StoreServer server;
    private ContentRepository repository;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StoreServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Robolectric's StatFs shadow reports blocks and free blocks for the epub directory, so
        // code that checks the free space finds room.
        ShadowStatFs.registerStats(Application.epubDir, 100000, 50000, 50000);
        Application.debugMode = true;
        SettingsImpl.getInstance().setManualServer(server.getHostAndPort());
        HttpServerApi.getInstance().setSyncEnabled(true);
        repository = ContentRepository.getInstance();
        // Each test starts with an anonymous session and a fetched config; signIn, where a test
        // calls it, replaces the anonymous user.
        repository.loginAnonymously(repository.getLastError());
        repository.getUpdatedConfig();
    }

    /** Creates an account on the store's page and follows its answer into the app, as the web view does. */
    private UserAccount signIn() throws Exception {
        // The register page URL carries a pwsdid query parameter, which the form post sends back.
        String page = WebStoreNavigator.instance.getPageUrl(WebStoreNavigator.PAGE_REGISTER);
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; that
        // Location is what the app receives as a deep link.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            // A random email makes each sign-in create a new account, even though the server and
            // its accounts persist across tests.
            out.write(("pwsdid=" + URLEncoder.encode(Uri.parse(page).getQueryParameter("pwsdid"), "UTF-8")
                    + "&email=" + UUID.randomUUID() + "%40example.com&password=secret").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        // processUrl with the redirect target signs the app in, after which getCurrentUser must no
        // longer be anonymous.
        DeepLinkHandler.INSTANCE.processUrl(form.getHeaderField("Location"), null);
        UserAccount user = repository.getCurrentUser();
        assertFalse(user.isAnonymous());
        return user;
    }

    private static NotificationHandler notifications() {
        // The notification bar is turned off for these download tasks.
        return new NotificationHandler("t", "s", BookStorage.NotificationBarMode.DoNotUseNotificationBar);
    }

    private List<String> ids(List<ContentItem2> items) {
        List<String> ids = new ArrayList<String>();
        for (ContentItem2 item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    private List<String> library() {
        // The server's library tab is reduced to book ids, so the tests check membership by id.
        return ids(repository.requestTabContent(new LoadRequest(new BrowseTab(LIBRARY), 1, 300, ContentSource.FROM_REMOTE, false)).getContents());
    }

    @Test
    public void bookmarkRequestAddsToAndRemovesFromLibrary() throws Exception {
        signIn();
        // A bookmark with only a book id is enough to put the book in the signed-in user's
        // library.
        assertTrue(repository.sendBookmark(new Bookmark(FREE)));
        assertTrue(library().contains(FREE));
        assertTrue(repository.removeBook(FREE));
        assertFalse(library().contains(FREE));
    }

    @Test
    public void readingPositionIsKeptByTheStore() throws Exception {
        signIn();
        repository.sendBookmark(new Bookmark(FREE));
        // The second bookmark carries an anchor and a place. fetchVolume must then return that
        // anchor from the server, not from local state.
        assertTrue(repository.sendBookmark(new Bookmark(FREE, "OEBPS/ch2.xhtml", "point(/1/4/2:0)", 0.5)));
        VolumeInfo volume = repository.fetchVolume(FREE);
        assertTrue(volume.hasPosition());
        assertEquals("OEBPS/ch2.xhtml", volume.getPosition().getAnchor());
    }

    @Test
    public void bookDownloadResumesWhereThePartialFileEnds() throws Exception {
        VolumeInfo volume = repository.fetchVolume(FREE);
        resumeAfterTheFirst100Bytes(volume, volume.getFullSlot());
    }

    @Test
    public void bookDownloadResumesWhenTheSizeIsUnknown() throws Exception {
        VolumeInfo volume = repository.fetchVolume(FREE);
        // The new slot copies only the type and location, so the download runs with no size known.
        VolumeInfo.EpubSlot unsized = new VolumeInfo.EpubSlot(volume.getFullSlot().getType());
        unsized.setLocation(volume.getFullSlot().getLocation());
        resumeAfterTheFirst100Bytes(volume, unsized);
    }

    private void resumeAfterTheFirst100Bytes(VolumeInfo volume, VolumeInfo.EpubSlot slot) throws Exception {
        byte[] whole;
        try (InputStream in = new URL(slot.getLocation()).openStream()) {
            // The whole book is read straight from the slot's URL so that the resumed file can be
            // compared byte for byte.
            whole = in.readAllBytes();
        }
        File file = File.createTempFile("book", ".epub");
        // The file holds the first 100 bytes, and setProgress(100) marks them as done.
        // saveDownload must fetch only what follows and append it, so 100 bytes plus the rest
        // equal whole.
        Files.write(file.toPath(), Arrays.copyOf(whole, 100));
        DownloadTask task = new DownloadTask(volume, slot, notifications());
        task.setProgress(100);
        HttpServerApi.getInstance().saveDownload(task, file);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void bookTheStoreNoLongerHasFailsTheDownloadAndWritesNothing() throws Exception {
        VolumeInfo volume = repository.fetchVolume(FREE);
        VolumeInfo.EpubSlot gone = new VolumeInfo.EpubSlot(volume.getFullSlot().getType());
        // Swapping the book id in the location makes the server answer with an error page instead
        // of the book.
        gone.setLocation(volume.getFullSlot().getLocation().replace(FREE, "no-such-book"));
        File file = File.createTempFile("book", ".epub");
        try {
            HttpServerApi.getInstance().saveDownload(new DownloadTask(volume, gone, notifications()), file);
            fail("the store's error page was taken as the book");
        } catch (DatabaseException expected) {
        }
        // The failure must leave the file empty, with none of the error page written into it.
        assertEquals(0, file.length());
    }

    @Test
    public void protectedBookDecryptsWithTheKeyWrappedForThisDevice() throws Exception {
        signIn();
        repository.sendBookmark(new Bookmark(FREE_PROTECTED));
        VolumeInfo volume = repository.fetchVolume(FREE_PROTECTED);
        assertTrue(repository.downloadEpub(new DownloadTask(volume, volume.getFullSlot(), notifications())));
        // The chapter is found by its path inside the book's cache directory; the 3 is passed to
        // getCacheDir as given.
        String chapter = EpubCacheManager.getInstance().getCacheDir(FREE_PROTECTED, 3) + "OEBPS/ch1.xhtml";
        byte[] plain = EpubCacheManager.getInstance().readDecryptedFile(chapter, volume.getTocTitle(chapter));
        // The test passes only if the decrypted bytes are readable text containing the chapter's
        // words.
        assertTrue(new String(plain, StandardCharsets.UTF_8).contains("The Bowline"));
    }

    @Test
    public void paidBookStaysUnpaidUntilBought() throws Exception {
        UserAccount user = signIn();
        // The checkout page answers 200 but buys nothing; the book stays unbought until
        // markBought.
        HttpURLConnection checkout = (HttpURLConnection) new URL(
                WebStoreNavigator.instance.getPurchaseUrl(PAID_PROTECTED)).openConnection();
        checkout.setInstanceFollowRedirects(false);
        assertEquals(200, checkout.getResponseCode());
        repository.sendBookmark(new Bookmark(PAID_PROTECTED));
        // Bookmarking a paid book that has not been bought leaves it out of the library.
        assertFalse(library().contains(PAID_PROTECTED));
        VolumeInfo volume = repository.fetchVolume(PAID_PROTECTED);
        assertEquals(MonetizationState.NotPurchased, volume.getMonetization());
        // Before purchase only the sample slot has a download location.
        assertTrue(volume.getSampleSlot().hasLocation());
        assertFalse(volume.getFullSlot().hasLocation());

        // markBought records the purchase on the server for this user, and the next library load
        // and fetch must reflect it.
        server.markBought(user.getUserId(), PAID_PROTECTED);
        assertTrue(library().contains(PAID_PROTECTED));
        volume = repository.fetchVolume(PAID_PROTECTED);
        assertEquals(MonetizationState.Purchased, volume.getMonetization());
        assertTrue(volume.getFullSlot().hasLocation());
    }

    @Test
    public void coverImageLoads() {
        // The served cover is 240 pixels wide; an unknown id yields null rather than an exception.
        assertEquals(240, repository.loadCoverBitmap(new ContentReference(FREE, NavigationTarget.Cover), false).getWidth());
        assertNull(repository.loadCoverBitmap(new ContentReference("no-such-book", NavigationTarget.Cover), false));
    }
}
