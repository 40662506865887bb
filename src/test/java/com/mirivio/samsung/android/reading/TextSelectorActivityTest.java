/*
 * Runs the text selector activity together with the phone reader. A selection started on the
 * reader's page opens the selector, the selector's result makes the reader mark the text on its
 * page, and the page's answer saves the highlight. A note added from the selector comes back
 * through the selector's own result without being saved. The selector's page links the app's style
 * sheet when the book has none, without changing the book's menu. A selection returned during a
 * chapter load waits for the page, and a refused or empty one is reported. The JavaScript side is
 * played through the interfaces the activities register on their web views.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebView;
import android.widget.EditText;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.WebResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TextSelectorActivityTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }


    @Test
    public void selectedTextComesBackToTheReaderIsMarkedAndSaved() throws Exception {
        ReaderFixture book = new ReaderFixture();
        EPubViewerPhone viewer = book.open(null).get();
        // The page must be ready, or the reader would hold the selection back.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();

        // the page answers getSnippetForSelection with the blocks of the page
        ReaderFixture.selection(viewer.webView).startTextSelection(
                "{\"innerHTML\":\"<p>Chapter text 0</p>\",\"elementSelector\":\"0\",\"screenPixelOffset\":0,\"paths\":[\"0\"]}");
        ReaderFixture.idle();
        Intent selectorIntent = shadowOf(viewer).getNextStartedActivity();
        // The reader starts whatever selector class the device configuration names.
        assertEquals(DeviceUiConfig.instance.getTextSelectorClass().getName(), selectorIntent.getComponent().getClassName());

        Activity selector = Robolectric.buildActivity(DeviceUiConfig.instance.getTextSelectorClass(), selectorIntent).setup().get();
        WebView selectorView = (WebView) ((android.view.ViewGroup) selector.findViewById(R.id.hb)).getChildAt(0);
        // Finishing the load makes the selector call its preprocessing script with the snippet's
        // element selector "0" and offset 0.
        ReaderFixture.pageFinished(selectorView);
        assertTrue(ReaderFixture.lastUrl(selectorView).startsWith(
                "javascript:delayUntilWindowInformationIsUpdatedThenPreprocessBody(\"0\",0,"));
        TextSelectorActivity.SelectorJSCallbacks page =
                (TextSelectorActivity.SelectorJSCallbacks) shadowOf(selectorView).getJavascriptInterface("selection");
        // Start 8, length 4 and "text" match "Chapter text 0": "Chapter " takes 8 characters, so
        // characters 8 to 11 are "text".
        page.reportSelectionOffsetsAndReturn(8, 4, "text", 1);
        ShadowActivity shadowSelector = shadowOf(selector);
        assertEquals(Activity.RESULT_OK, shadowSelector.getResultCode());
        Intent result = shadowSelector.getResultIntent();
        // The snippet sent back keeps only the paths of the JSON the reader sent.
        assertEquals("{\"paths\":[\"0\"]}", result.getStringExtra(TextSelectorActivity.SNIPPET_JSON_PARAM));

        // Hands the result to the reader's onActivityResult as the platform would; the reader then
        // asks its page to mark the snippet with start 8, length 4 and the new highlight's id.
        shadowOf(viewer).receiveResult(selectorIntent, Activity.RESULT_OK, result);
        Highlight highlight = (Highlight) result.getSerializableExtra(TextSelectorActivity.HIGHLIGHT_PARAM);
        assertEquals("javascript:highlightSelectionFromSnippet({\"paths\":[\"0\"]},8,4,false,\"" + highlight.getId() + "\",0)",
                ReaderFixture.lastUrl(viewer.webView));

        // The page answers with the marked range, characters 8 to 12 of path 0, after which the
        // repository holds the highlight starting with "text".
        ReaderFixture.selection(viewer.webView).saveHighlight("{\"startElementPath\":\"0\",\"startChildOffset\":0,"
                + "\"startCharOffset\":8,\"startDependencyID\":\"\",\"endElementPath\":\"0\",\"endChildOffset\":0,"
                + "\"endCharOffset\":12,\"endDependencyID\":\"\",\"isDeleted\":false,\"chapterProgress\":0.5}");
        Highlight saved = ContentRepository.getInstance().getHighlightById(highlight.getId());
        assertNotNull(saved);
        assertEquals(8, saved.getStartCharOffset());
        assertEquals("text", saved.getStartingText());
    }

    /** Opens the selector on the first chapter of the fixture's book, with one paragraph selected. */
    private static Activity openSelector() throws Exception {
        // Builds the selector's intent directly, for book chapter 0 and one path, without going
        // through the reader.
        Intent selectorIntent = new Intent(RuntimeEnvironment.getApplication(), DeviceUiConfig.instance.getTextSelectorClass())
                .putExtra(TextSelectorActivity.TEXT_SELECTOR_CONTEXT_PARAM, new TextSelectorActivity.TextSelectorContext(
                        ReaderFixture.BOOK_ID, 0, "{\"innerHTML\":\"<p>x</p>\",\"elementSelector\":\"0\",\"screenPixelOffset\":0,\"paths\":[\"0\"]}"));
        return Robolectric.buildActivity(DeviceUiConfig.instance.getTextSelectorClass(), selectorIntent).setup().get();
    }

    @Test
    public void aNoteAddedFromTheSelectorComesBackThroughIt() throws Exception {
        // Constructing the fixture stores the book the selector loads.
        ReaderFixture book = new ReaderFixture();
        Activity selector = openSelector();
        WebView selectorView = (WebView) ((android.view.ViewGroup) selector.findViewById(R.id.hb)).getChildAt(0);
        TextSelectorActivity.SelectorJSCallbacks page =
                (TextSelectorActivity.SelectorJSCallbacks) shadowOf(selectorView).getJavascriptInterface("selection");

        // Reporting this selection is expected to start the add-note activity.
        page.reportSelectionOffsetsAndReturn(0, 1, "x", 2);
        Intent noteIntent = shadowOf(selector).getNextStartedActivity();
        Activity note = Robolectric.buildActivity(DeviceUiConfig.instance.getAddNoteActivityClass().asSubclass(Activity.class),
                noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.r)).setText("why it matters");
        note.findViewById(R.id.s).performClick();
        // Passes the note's result back to the selector as the platform would.
        shadowOf(selector).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());

        assertTrue(selector.isFinishing());
        Highlight result = (Highlight) shadowOf(selector).getResultIntent().getSerializableExtra(TextSelectorActivity.HIGHLIGHT_PARAM);
        assertTrue(result.isAnnotation());
        assertEquals("why it matters", result.getHighlightText());
        // The annotation only travels back in the selector's result; nothing is saved in the
        // repository at this point.
        assertEquals(null, ContentRepository.getInstance().getHighlightById(result.getId()));
    }

    @Test
    public void aSelectorThatBringsItsOwnStyleSheetLeavesTheBooksMenuAsItWas() throws Exception {
        ReaderFixture book = new ReaderFixture();
        Activity selector = openSelector();
        WebView selectorView = (WebView) ((android.view.ViewGroup) selector.findViewById(R.id.hb)).getChildAt(0);
        // the book's cache has no reader style sheet, so the page links the app's own
        assertTrue(shadowOf(selectorView).getLastLoadDataWithBaseURL().data.contains(WebResources.STYLE_LINKS_HTML));

        // A menu inflated from R.menu.a and updated for the fixture's volume, on the selector as
        // its context.
        Menu menu = new RoboMenu(selector);
        new MenuInflater(selector).inflate(R.menu.a, menu);
        UIHelper.INSTANCE.updateMenu(menu, book.volume);
        assertTrue(menu.findItem(R.id.U).isVisible());
        assertFalse(menu.findItem(R.id.ah).isVisible());
    }

    @Test
    public void aSelectionBackDuringALoadWaitsForThePageAndOneThePageCannotMarkIsReported() throws Exception {
        ReaderFixture book = new ReaderFixture();
        EPubViewerPhone viewer = book.open(null).get();
        // The highlight is never saved; it only travels in the result, with snippet "{}", start 2
        // and length 3.
        Highlight highlight = new Highlight(ReaderFixture.BOOK_ID, 0, "text");
        Intent result = new Intent().putExtra(TextSelectorActivity.SNIPPET_JSON_PARAM, "{}")
                .putExtra(TextSelectorActivity.START_OFFSET_PARAM, 2).putExtra(TextSelectorActivity.SELECTION_LENGTH_PARAM, 3)
                .putExtra(TextSelectorActivity.HIGHLIGHT_PARAM, highlight);

        // the chapter is still loading: the selection is kept until the page is ready
        viewer.onActivityResult(8, Activity.RESULT_OK, result);
        // Either nothing or some other call was loaded; the selection is held while the chapter
        // loads.
        assertTrue(ReaderFixture.lastUrl(viewer.webView) == null
                || !ReaderFixture.lastUrl(viewer.webView).startsWith("javascript:highlightSelectionFromSnippet"));
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        // Once the page is ready, the held selection is sent to it, and the reader counts as
        // loading until the page answers.
        assertTrue(ReaderFixture.lastUrl(viewer.webView).startsWith("javascript:highlightSelectionFromSnippet({},2,3,false,"));
        assertTrue(viewer.isLoadingChapter());

        // The page reports that it could not mark the selection: an error dialog shows, loading
        // ends and nothing is saved.
        ReaderFixture.selection(viewer.webView).saveHighlightError(true);
        ReaderFixture.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(viewer.isLoadingChapter());
        assertEquals(null, ContentRepository.getInstance().getHighlightById(highlight.getId()));

        // a selection without text is refused at once
        viewer.onActivityResult(8, Activity.RESULT_OK, result.putExtra(TextSelectorActivity.SELECTION_LENGTH_PARAM, 0));
        ReaderFixture.idle();
        assertFalse(viewer.isLoadingChapter());
        assertEquals("javascript:anyAnnotationsOnThePage()", ReaderFixture.lastUrl(viewer.webView));
    }
}
