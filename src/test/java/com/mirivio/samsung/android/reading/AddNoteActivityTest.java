/*
 * Saves a highlight flagged as an annotation, then opens the library information page on its
 * annotations tab and builds the row for that highlight. The row's context menu action starts the
 * note editor, which the test builds from the started intent. It types a note, saves it and checks
 * the stored highlight text. Finally it feeds the editor's result back to the page and expects a
 * local broadcast telling the reader to refresh its highlights on resume.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.EditText;

import com.mirivio.samsung.android.R;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddNoteActivityTest {
    @After
    public void cleanUp() throws Exception {
        // ReaderFixture's state is static, so it is cleared after each test.
        ReaderFixture.cleanUp();
    }


    @Test
    public void editingANoteFromTheNotesListSavesItAndRefreshesTheReader() throws Exception {
        // The constructor sets up the book for ReaderFixture.BOOK_ID; the instance itself is not
        // needed afterwards.
        new ReaderFixture();
        Highlight note = new Highlight(ReaderFixture.BOOK_ID, 0, "the highlighted words");
        note.setAnnotation(true);
        ContentRepository.getInstance().saveHighlight(note);
        LibraryInformationPage page = LibraryInformationPageTest.open(LibraryInformationPage.ANNOTATIONS_TAB_ID);
        ListView list = LibraryInformationPageTest.list(page);
        View row = null;
        // The list can hold items that are not Highlights, so rows are picked by type and the last
        // Highlight row is kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Highlight) {
                row = list.getAdapter().getView(i, null, list);
            }
        }
        // ContextMenuBuilder lets the page fill its context menu for the row without showing it;
        // performIdentifierAction then runs the item with that id directly.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        page.onCreateContextMenu(menu, row, null);
        menu.performIdentifierAction(R.id.p, 0);
        // The started intent is used twice: to build the editor, and as the request when its
        // result is handed back to the page.
        Intent intent = shadowOf(page).getNextStartedActivity();

        // DeviceUiConfig chooses the editor class for the device; asSubclass narrows it so
        // buildActivity accepts it.
        Activity editor = Robolectric.buildActivity(DeviceUiConfig.instance.getAddNoteActivityClass()
                .asSubclass(Activity.class), intent).setup().get();
        String shown = shadowOf((WebView) editor.findViewById(R.id.u)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("the highlighted words") && shown.contains(DeviceUiConfig.instance.getSecondaryLabelText(false)));
        ((EditText) editor.findViewById(R.id.r)).setText("my note");
        editor.findViewById(R.id.s).performClick();
        assertTrue(editor.isFinishing());
        // The typed note becomes what getHighlightById returns as the highlight text.
        assertEquals("my note", ContentRepository.getInstance().getHighlightById(note.getId()).getHighlightText());

        // The receiver is anonymous, so a one-element array holds the flag it sets.
        boolean[] refreshed = new boolean[1];
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent sent) {
                refreshed[0] = sent.getBooleanExtra(EPubViewerBase.REFRESH_HIGHLIGHTS_ON_RESUME_EXTRA, false);
            }
        }, new IntentFilter(EPubViewerBase.REFRESH_HIGHLIGHTS_ACTION));
        // receiveResult hands the editor's result code and intent to the page. The broadcast is
        // delivered only once idle runs the main looper.
        shadowOf(page).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ReaderFixture.idle();
        assertTrue(refreshed[0]);
    }
}
