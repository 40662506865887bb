/*
 * A Robolectric test of sharing a book from the tablet library's row context menu, where the first
 * share also asks the reader to sign in. Setup signs in to the store and marks two books bought.
 * The share helper opens a row's menu through the fixture, performs the share item and returns the
 * newest dialog. The test confirms the first dialog and expects a different one naming the book,
 * then confirms that and checks the toast. Finally it shares the second book to check that its
 * dialog names that book and not the first.
 */
package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a book to the social network from the library's context menu, signing in on the way. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class LibraryTabletShareTest {
    /**
     * A new fixture for each test, stopped in tearDown.
     */
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        fixture.signIn(2, "reader@mail.example", "secret");
        String user = ContentRepository.getInstance().getCurrentUser().getUserId();
        fixture.server.markBought(user, LibraryTabletTest.BOOK_1);
        fixture.server.markBought(user, LibraryTabletTest.BOOK_3);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Returns whatever dialog was shown last after the menu action, so callers assert on its text
     * to make sure it belongs to this share.
     */
    private static Dialog share(LibraryTablet library, String bookId) {
        ContextMenuBuilder menu = ScreensFixture.rowMenu(library, bookId);
        menu.performIdentifierAction(R.id.fH, 0);
        ScreensFixture.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void bookPostedAfterSigningInAndTheNextBookGetsItsOwnDialog() {
        LibraryTablet library = LibraryTabletTest.openLibrary();
        Dialog signIn = share(library, LibraryTabletTest.BOOK_1);
        // android.R.id.button1 is the dialog's positive button; after it is clicked, assertNotSame
        // shows that a new dialog came up rather than the same one being reused.
        signIn.findViewById(android.R.id.button1).performClick();
        ScreensFixture.idle();
        Dialog publish = ShadowDialog.getLatestDialog();
        assertNotSame(signIn, publish);
        assertTrue(message(publish).contains("The Lighthouse Log"));
        publish.findViewById(android.R.id.button1).performClick();
        ScreensFixture.idle();
        assertEquals(library.getString(R.string.eM), ShadowToast.getTextOfLatestToast());

        // The second share must show its own title, so text left over from the first book would
        // fail here.
        assertTrue(message(share(library, LibraryTabletTest.BOOK_3)).contains("A Pocket Guide to Knots"));
    }
}
