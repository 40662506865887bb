/*
 * Runs the tablet side-loading screen end to end under Robolectric. Before each test the fixture
 * starts the app, and the Books folder on external storage gets two well-formed EPUB archives plus
 * broken.epub, whose bytes are plain text. The single test then follows one path. The scan lists
 * only the two readable books, both preselected. Import through the prompt adds them to the
 * repository's side-loaded books and leaves the files on storage. A second scan shows both as done
 * and unselected, and opening one from the library yields the tablet EPUB viewer.
 */
package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.reading.tablet.EPubViewerTablet;
import com.mirivio.samsung.android.screens.phone.SideLoadingPagePhoneTest;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.SideLoadingListAdapter;
import com.mirivio.samsung.android.tasks.ImportItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class SideLoadingPageTabletTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        // The folder is made under external storage so the scan has files to find; mkdirs returns
        // false when the folder already exists, and that result is ignored.
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        books.mkdirs();
        // Two valid books with distinct titles, authors and identifiers, so the scan list and
        // later the library can be checked for each title.
        writeEpub(new File(books, "tides.epub"), "Tides", "Ann Shore", "urn:test:tides");
        writeEpub(new File(books, "reefs.epub"), "Reefs", "Ben Coral", "urn:test:reefs");
        // An .epub name over bytes that are not a zip: the test expects the scan to leave it out,
        // so the list holds two entries, not three.
        try (FileOutputStream broken = new FileOutputStream(new File(books, "broken.epub"))) {
            broken.write("not a zip".getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** An EPUB of two chapters, a table of contents and a cover image. */
    public static void writeEpub(File file, String title, String author, String id) throws Exception {
        // Entries are written in order, and closing the stream at the end of the try block writes
        // the zip's central directory, so the file can only be read once this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // mimetype comes first, where the EPUB container format expects it.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // title, author and id are pasted in as raw text, so they must hold no XML markup
            // characters; the manifest marks img as the cover, and the spine reads c1 then c2 with
            // the NCX as table of contents.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" "
                    + "unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\"><dc:title>" + title
                    + "</dc:title><dc:creator opf:role=\"aut\">" + author + "</dc:creator><dc:identifier id=\"id\">" + id + "</dc:identifier>"
                    + "<dc:language>en</dc:language><meta name=\"cover\" content=\"img\"/></metadata><manifest><item id=\"img\" href=\"cover.png\" media-type=\"image/png\"/><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.html\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.html\" "
                    + "media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
                    + "<docTitle><text>" + title + "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text>"
                    + "</navLabel><content src=\"c1.html\"/></navPoint><navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text>"
                    + "</navLabel><content src=\"c2.html\"/></navPoint></navMap></ncx>");
            // A blank 60 by 90 ARGB bitmap, compressed to PNG in memory, becomes cover.png; it is
            // written as raw bytes because put only takes text.
            android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(60, 90, android.graphics.Bitmap.Config.ARGB_8888);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            cover.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(png.toByteArray());
            zip.closeEntry();
            put(zip, "OEBPS/c1.html", "<html><body><p>One</p></body></html>");
            put(zip, "OEBPS/c2.html", "<html><body><p>Two</p></body></html>");
        }
    }

    /**
     * Writes one UTF-8 text entry; closeEntry ends it before the next putNextEntry.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Collects the adapter's titles in row order; each row must be an ImportItem or the cast
     * throws ClassCastException.
     */
    private static List<String> titles(SideLoadingListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((ImportItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void scanListsTheGoodFilesAndImportAddsThemToTheLibrary() throws Exception {
        fixture.signIn(2, "tablet@mail.example", "secret");
        // import is reached from the library
        TabletMainPage main = Robolectric.buildActivity(TabletMainPage.class).setup().get();
        // The library is opened as a child of the main page before the side-loading page is built
        // as a separate activity.
        ScreensFixture.openAsChild(LibraryTablet.class, null, main);
        SideLoadingPageTablet page = Robolectric.buildActivity(SideLoadingPageTablet.class).setup().get();
        // The adapter is read only after idle, so the scan results are expected to be in place by
        // then.
        ScreensFixture.idle();
        List<String> found = titles(page.getAdapter());
        // The found list is the failure message, so a wrong count shows which titles came back.
        assertEquals(found.toString(), 2, found.size());
        assertTrue(found.contains("Tides") && found.contains("Reefs"));

        // The text of gl must equal the hl format string filled with the count 2.
        assertEquals(String.format(page.getString(R.string.hl), 2), ((TextView) page.findViewById(R.id.gl)).getText().toString());
        // found books start selected; select-all clears and selects them all
        assertEquals(2, page.getAdapter().getSelectedItems().length);
        page.findViewById(R.id.gj).performClick();
        assertEquals(0, page.getAdapter().getSelectedItems().length);
        page.findViewById(R.id.gj).performClick();
        assertEquals(2, page.getAdapter().getSelectedItems().length);
        // The click on gi runs with both books selected, and after idle the latest dialog is taken
        // as the prompt.
        page.findViewById(R.id.gi).performClick();
        ScreensFixture.idle();
        // the prompt: import and keep the files
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.aT).performClick();
        // waitFor is given page::isFinishing, so the checks that follow run once the page has
        // begun to close.
        ScreensFixture.waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
        // no: the files stay on the device's storage
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Books/tides.epub").exists());

        // The repository singleton is read directly; its side-loaded titles must include both
        // books, and the list is printed on failure.
        List<String> library = new ArrayList<>();
        for (ContentItem2 book : ContentRepository.getInstance().getSideLoadedBooks()) {
            library.add(book.getTitle());
        }
        assertTrue(library.toString(), library.contains("Tides") && library.contains("Reefs"));

        // a later scan marks both as already imported
        SideLoadingPageTablet again = Robolectric.buildActivity(SideLoadingPageTablet.class).setup().get();
        ScreensFixture.idle();
        // Still two rows: imported files stay in the list, each reports isDone, and none starts
        // selected, unlike on the first scan.
        assertEquals(2, again.getAdapter().getCount());
        assertTrue(((ImportItem) again.getAdapter().getItem(0)).isDone() && ((ImportItem) again.getAdapter().getItem(1)).isDone());
        assertEquals(0, again.getAdapter().getSelectedItems().length);

        // a tap on an imported book in the library opens it in the partner tablet's reader
        LibraryTablet shelf = ScreensFixture.openAsChild(LibraryTablet.class, null, main);
        // The id comes from the first row of the first page; openFromLibrary is shared with the
        // phone test, and what it returns must be the tablet viewer.
        assertTrue(SideLoadingPagePhoneTest.openFromLibrary(LibraryTabletTest.adapter(shelf), ((ImportItem) page.getAdapter().getItem(0)).getId(), shelf) instanceof EPubViewerTablet);
    }
}
