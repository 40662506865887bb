/*
 * One Robolectric test opens the phone reader, saves two notes on chapter 0 and walks through the
 * note menu. The notes button asks the web view for the page's annotations, and the ids in the
 * answer fill the menu. The context menu's delete action then sends a delete script and marks the
 * note deleted in ContentRepository. ReaderFixture.cleanUp runs after the test.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteMenuTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }


    @Test
    public void notesOnThePageAreListedAndOneCanBeDeletedFromItsMenu() throws Exception {
        ReaderFixture book = new ReaderFixture();
        EPubViewerPhone viewer = book.open(null).get();
        // The page is reported ready through the fixture and idled before the notes are saved and
        // the button is tapped.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        Highlight first = note("first note");
        Highlight second = note("second note");

        viewer.findViewById(R.id.B).performClick();
        assertEquals("javascript:getAllAnnotationsOnThePage(0)", ReaderFixture.lastUrl(viewer.webView));
        // The web view's answer is fed back as the two ids separated by a space; both must show up
        // as NoteMenuItem rows.
        ReaderFixture.selection(viewer.webView).getAllAnnotationsDone(first.getId() + " " + second.getId());
        ReaderFixture.idle();
        ViewGroup items = (ViewGroup) viewer.noteMenu.findViewById(R.id.F);
        assertEquals(2, items.getChildCount());
        assertTrue(items.getChildAt(0) instanceof NoteMenuItem);
        // the note's text is no larger than the information page's author
        TextView text = (TextView) items.getChildAt(0).findViewById(R.id.cO);
        assertTrue(text.getTextSize() <= DeviceUiConfig.instance.getTitleTextSize());

        // The web view's tag under this id names the note the context menu acts on, here the first
        // one.
        viewer.webView.setTag(R.id.cK, first.getId());
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        viewer.onCreateContextMenu(menu, viewer.webView, null);
        menu.performIdentifierAction(R.id.bc, 0);
        // Delete must both send the script for that single id and mark the stored highlight as
        // deleted.
        assertEquals("javascript:deleteHighlights([\"" + first.getId() + "\"])", ReaderFixture.lastUrl(viewer.webView));
        assertTrue(ContentRepository.getInstance().getHighlightById(first.getId()).isDeleted());
    }

    private static Highlight note(String text) {
        // A note is a chapter 0 highlight flagged as an annotation and saved before the menu reads
        // it.
        Highlight highlight = new Highlight(ReaderFixture.BOOK_ID, 0, text);
        highlight.setAnnotation(true);
        ContentRepository.getInstance().saveHighlight(highlight);
        return highlight;
    }
}
