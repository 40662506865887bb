/*
 * Gives tests in other packages public access to the package-private reader fixture: storing the
 * book, cleaning up, reporting a page as ready and reading what a viewer's web view last loaded.
 */
package com.mirivio.samsung.android.reading;

import static org.robolectric.Shadows.shadowOf;

/** The reader fixture for tests of the phone and tablet packages. */
public class ReaderFixtureAccess {
    public static String storeBook() throws Exception {
        // The constructor stores the book in the entry cache; only its id is needed afterwards.
        new ReaderFixture();
        return ReaderFixture.BOOK_ID;
    }

    public static void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }

    public static void pageReady(EPubViewerBase viewer, int pageCount, int pageIndex) {
        // The place is always passed as empty.
        ReaderFixture.device(viewer.webView).pageReady(pageCount, "", pageIndex);
        ReaderFixture.idle();
    }

    public static String lastUrl(EPubViewerBase viewer) {
        return ReaderFixture.lastUrl(viewer.webView);
    }

    public static String lastData(EPubViewerBase viewer) {
        return shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data;
    }

    public static android.webkit.WebView webView(EPubViewerBase viewer) {
        return viewer.webView;
    }
}
