/*
 * Tests the phone screen that imports books found under the device's Books folder: the scan, the
 * menu's select toggle, the import prompt, and what a finished or failed import leaves on storage
 * and in the library. setUp writes two EPUB archives, one in a subfolder with an upper-case
 * extension, plus a book under a .zip name that the scan must skip. answerImport drives the prompt
 * and returns either null when the page closes or the error dialog's text. openFromLibrary follows
 * a library tap through BookLoadingPage into the reader and is also called from other tests.
 */
package com.mirivio.samsung.android.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubViewerBase;
import com.mirivio.samsung.android.reading.ReaderFixtureAccess;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.tablet.SideLoadingPageTabletTest;
import com.mirivio.samsung.android.tasks.ImportItem;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.FileUtils;
import com.mirivio.samsung.android.util.ImageLoader;
import com.mirivio.samsung.android.util.NavigationTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class SideLoadingPagePhoneTest {
    private ScreensFixture fixture;
    /**
     * Both files are rewritten or checked for existence after an import, so they are kept as
     * fields.
     */
    private File tides;
    private File reefs;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        ScreensFixture.usePhone();
        fixture.startApp();
        // import is reached from the library
        Robolectric.buildActivity(ImReading.class).setup();
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        books.mkdirs();
        // Only the File object is made here; writeEpub below creates the archive.
        tides = new File(books, "tides.epub");
        // the scan looks into folders and takes the extension in any case, and nothing else
        reefs = new File(books, "sea/REEFS.EPUB");
        reefs.getParentFile().mkdirs();
        // A valid book under a .zip name, which the scan must leave out.
        SideLoadingPageTabletTest.writeEpub(new File(books, "sea/notes.zip"), "Notes", "Nobody", "urn:test:notes");
        // the database outlives a test: ids of its own keep these books new to it
        SideLoadingPageTabletTest.writeEpub(tides, "Tides", "Ann Shore", "urn:test:tides:" + System.nanoTime());
        SideLoadingPageTabletTest.writeEpub(reefs, "Reefs", "Ben Coral", "urn:test:reefs:" + System.nanoTime());
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Builds the page, and idling lets the scan's results reach the screen. The fixture's executor
     * already ran the background steps inline.
     */
    private static SideLoadingPagePhone scan() {
        SideLoadingPagePhone page = Robolectric.buildActivity(SideLoadingPagePhone.class).setup().get();
        ScreensFixture.idle();
        return page;
    }

    /**
     * A fresh menu is prepared on each call, so the item's title reflects the current selection.
     */
    private static CharSequence menuTitle(SideLoadingPagePhone page) {
        Menu menu = new RoboMenu(page);
        page.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.gs).getTitle();
    }

    /** Answers the import prompt; the result is the message of the error dialog, or null once the page closes. */
    private static String answerImport(SideLoadingPagePhone page, int button) throws Exception {
        page.findViewById(R.id.gi).performClick();
        ScreensFixture.idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(button).performClick();
        // Neither the prompt itself nor a ProgressDialog shown during the import counts as the
        // outcome. The wait ends when the page finishes or any other dialog appears, or after
        // about 15 seconds.
        ScreensFixture.waitFor(() -> page.isFinishing() || ShadowAlertDialog.getLatestDialog() != prompt
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        // A closed page means the import succeeded and gives null. Otherwise the latest dialog's
        // message text is returned.
        return page.isFinishing() ? null : ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuSelectsOrClearsAllAndYesImportsWithChaptersContentsAndCoverThenRemovesTheFiles() throws Exception {
        SideLoadingPagePhone page = scan();
        // The count is 2 and not 3, because the .zip book is skipped.
        assertEquals(2, page.getAdapter().getCount());
        ImportItem first = (ImportItem) page.getAdapter().getItem(0);
        // The scan order is not fixed, so either book may come first.
        assertTrue(first.getVolumeId().equals("Ann Shore") || first.getVolumeId().equals("Ben Coral"));
        assertTrue(first.getCoverPath() != null);
        // The header is the page's format string filled with the number of books found, 2.
        assertEquals(String.format(page.getString(R.string.hd), 2), ((TextView) page.findViewById(R.id.gl)).getText().toString());

        // all found books start selected: the menu offers to clear them, then to select them again
        assertEquals(page.getString(R.string.hb), menuTitle(page).toString());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.gs));
        assertEquals(0, page.getAdapter().getSelectedItems().length);
        assertEquals(page.getString(R.string.hm), menuTitle(page).toString());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.gs));
        assertEquals(2, page.getAdapter().getSelectedItems().length);

        // The negative button is the answer that goes ahead here. A null result means the page
        // closed after importing.
        assertEquals(null, answerImport(page, AlertDialog.BUTTON_NEGATIVE));
        // yes: the imported files leave the device's storage
        assertFalse(tides.exists() || reefs.exists());

        List<ContentItem2> library = ContentRepository.getInstance().getSideLoadedBooks();
        // The test takes the last side-loaded entry and expects it to be one of the two books just
        // imported.
        VolumeInfo book = ContentRepository.getInstance().getEntry(library.get(library.size() - 1).getId());
        assertTrue(book.getTitle().equals("Tides") || book.getTitle().equals("Reefs"));
        List<String> contents = new ArrayList<>();
        for (EPubItem chapter : book.getKeys().getSortedKeys()) {
            contents.add(chapter.getTitle());
        }
        // The sorted chapter keys must list the two chapter titles in reading order.
        assertEquals("[One, Two]", contents.toString());
        // The cover must exist as a file at the image loader's storage path for the book's cover
        // name.
        assertTrue(new File(ImageLoader.getStoragePath(new ContentReference(book.getCoverName(), NavigationTarget.Cover))).isFile());
    }

    @Test
    public void anImportedChapterHasItsBodyWrappedInTheBookColumns() throws Exception {
        SideLoadingPagePhone page = scan();
        // The id is read from the scan's first item, so that book can be looked up after the page
        // has closed.
        String id = ((ImportItem) page.getAdapter().getItem(0)).getId();
        assertEquals(null, answerImport(page, AlertDialog.BUTTON_NEGATIVE));
        VolumeInfo book = ContentRepository.getInstance().getEntry(id);
        String chapter = new String(java.nio.file.Files.readAllBytes(
                new File(book.getKeys().getSortedKeys().get(0).getFullPath()).toPath()), "UTF-8");
        // The stored chapter must have its original body content placed between the cache
        // manager's open and close tags. trim drops surrounding whitespace.
        assertEquals("<html><body>" + EpubCacheManager.BOOK_OPEN_TAGS + "<p>One</p>" + EpubCacheManager.BOOK_CLOSE_TAGS
                + "</body></html>", chapter.trim());
    }

    @Test
    public void aBookWhoseCoverImageIsMissingFromTheArchiveIsListedWithoutACover() throws Exception {
        // the package names a cover image that the archive does not hold
        File full = new File(tides.getParentFile(), "lagoon.tmp");
        // The complete book is written to a .tmp name first and then copied entry by entry into
        // lagoon.epub.
        SideLoadingPageTabletTest.writeEpub(full, "Lagoon", "Cy Reed", "urn:test:lagoon:" + System.nanoTime());
        File lagoon = new File(tides.getParentFile(), "lagoon.epub");
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(full);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(lagoon))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                // Every entry except the cover image is copied with its name unchanged, so the
                // package still points at a file that is no longer there.
                if (!entry.getName().equals("OEBPS/cover.png")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.getInputStream(entry).readAllBytes());
                    out.closeEntry();
                }
            }
        }
        full.delete();

        SideLoadingPagePhone page = scan();
        // Three books are listed, so the missing cover does not drop the new book from the scan.
        assertEquals(3, page.getAdapter().getCount());
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            ImportItem item = (ImportItem) page.getAdapter().getItem(i);
            if (item.getPath().equals(lagoon.getPath())) {
                assertEquals(null, item.getCoverPath());
            }
        }
    }

    @Test
    public void filesBrokenAfterTheScanAreReportedAndStayPending() throws Exception {
        // The count before the scan, used to show that failed imports add nothing.
        int books = ContentRepository.getInstance().getSideLoadedBooks().size();
        SideLoadingPagePhone page = scan();
        // The files are broken only after the scan, so the page still lists them. tides stops
        // being a zip at all, and reefs becomes a zip holding only a mimetype entry.
        try (FileOutputStream out = new FileOutputStream(tides)) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(reefs))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes("UTF-8"));
            zip.closeEntry();
        }

        // neither is reported as a full storage
        assertEquals(page.getString(R.string.hc), answerImport(page, AlertDialog.BUTTON_NEGATIVE));
        // A failed import leaves both files on storage.
        assertTrue(tides.exists() && reefs.exists());
        // A failed import also leaves the selection as it was, with both books still selected.
        assertEquals(2, page.getAdapter().getSelectedItems().length);
        assertEquals(books, ContentRepository.getInstance().getSideLoadedBooks().size());

        // a book that cannot be written to storage is reported as no space, whatever else failed
        SideLoadingPageTabletTest.writeEpub(reefs, "Reefs", "Ben Coral", "urn:test:reefs");
        for (ImportItem item : page.getAdapter().getSelectedItems()) {
            if (item.getPath().equals(reefs.getPath())) {
                // A plain file is created where this book's unpacked folder would go, so writing
                // the book out to storage fails. createNewFile returning true confirms that the
                // file is in place.
                File unpacked = new File(EpubCacheManager.getInstance().getCacheDir(item.getProductId(), item.getVolume().getType()));
                FileUtils.INSTANCE.deletePathQuietly(unpacked.getPath());
                unpacked.getParentFile().mkdirs();
                assertTrue(unpacked.createNewFile());
            }
        }
        // Even with tides still broken, the message is now the storage one rather than the one
        // shown above, and the library count is unchanged.
        assertEquals(page.getString(R.string.hj), answerImport(page, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(books, ContentRepository.getInstance().getSideLoadedBooks().size());
    }

    @Test
    public void anImportedBookTappedInTheLibraryOpensInTheReader() throws Exception {
        // Signing in first gives the library built below an account to show.
        fixture.signIn(2, "phone@mail.example", "secret");
        SideLoadingPagePhone page = scan();
        String id = ((ImportItem) page.getAdapter().getItem(0)).getId();
        assertEquals(null, answerImport(page, AlertDialog.BUTTON_NEGATIVE));
        ImReading library = Robolectric.buildActivity(ImReading.class).setup().get();
        ScreensFixture.idle();
        assertTrue(openFromLibrary(StorePhoneTest.adapter(library.getGridView()), id, library) instanceof EPubViewerPhone);
    }

    /** Taps the book's row, with background tasks on their own threads as on a device, and follows the loading page to the reader: it shows the first chapter. */
    public static EPubViewerBase openFromLibrary(TabListAdapter books, String id, Activity library) throws Exception {
        // Every row's view is built first, so getTitleView can find the tapped book's row.
        for (int i = 0; i < books.getCount(); i++) {
            books.getView(i, null, new FrameLayout(library));
        }
        // Passing null restores Robolectric's own executor, so background tasks from here on run
        // on threads of their own instead of inline. The next fixture sets the inline executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        books.getTitleView(id).performClick();
        BookLoadingPage loading = Robolectric.buildActivity(BookLoadingPage.class, ScreensFixture.nextStarted()).setup().get();
        // The loading page finishes once it has started the reader. waitFor idles the main looper
        // while its threads work.
        ScreensFixture.waitFor(loading::isFinishing);
        Intent read = shadowOf(loading).getNextStartedActivity();
        // The reader class is taken from the intent, so whichever reader the variant picks is
        // built, and the caller checks its type.
        EPubViewerBase reader = Robolectric.buildActivity(Class.forName(read.getComponent().getClassName()).asSubclass(EPubViewerBase.class), read).setup().get();
        // The chapter reaches the reader's web view through loadDataWithBaseURL, so a non-null
        // last load shows that the first chapter has been shown.
        ScreensFixture.waitFor(() -> shadowOf(ReaderFixtureAccess.webView(reader)).getLastLoadDataWithBaseURL() != null);
        assertTrue(ReaderFixtureAccess.lastData(reader).contains("<p>One</p>"));
        return reader;
    }
}
