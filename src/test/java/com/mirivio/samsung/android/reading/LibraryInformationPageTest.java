/*
 * Robolectric tests check the library information page of an owned book, opened by volume id on a
 * chosen tab, and how its chapter and highlight rows lead into the reader. A new ReaderFixture is
 * made before each test and ReaderFixture.cleanUp runs after it. Highlights are saved to
 * ContentRepository before the page opens, so the highlights tab can list them. Three helpers are
 * shared: open builds the device's info page class and idles, list finds the ListView in the
 * current tab, and row maps a chapter number to an adapter position past the header views.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.ChapterId;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.reading.phone.LibraryInformationPagePhone;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryInformationPageTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }

    private ReaderFixture book;

    @Before
    public void setUp() throws Exception {
        book = new ReaderFixture();
    }

    @Test
    public void contentsListTheChaptersAndARowOpensTheReaderThere() {
        LibraryInformationPage page = open(LibraryInformationPage.CHAPTERS_TAB_ID);
        ListAdapter rows = list(page).getAdapter();
        // Header views are subtracted, so a three-chapter book gives 3 however many headers the
        // list adds.
        assertEquals(3, rows.getCount() - list(page).getHeaderViewsCount());

        // row adds the header count, so this is the second chapter row, and the reader must start
        // at chapter 1.
        row(page, 1).performClick();
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(DeviceUiConfig.instance.getViewerClass().getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, -1));
        // The started intent must also carry FROM_INFO_PAGE_EXTRA set to true.
        assertTrue(reader.getBooleanExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, false));
    }

    @Test
    public void aHighlightRowOpensTheReaderAtTheHighlight() {
        Highlight highlight = new Highlight(ReaderFixture.BOOK_ID, 2, "marked words");
        // A progress of 0.25 within chapter 2 lets the test follow the exact value into the
        // reader's extras and then into its script call.
        highlight.setChapterProgress(0.25);
        ContentRepository.getInstance().saveHighlight(highlight);

        LibraryInformationPage page = open(LibraryInformationPage.HIGHLIGHTS_TAB_ID);
        ListAdapter rows = list(page).getAdapter();
        // The loop keeps the last Highlight position; with one saved highlight that is its row,
        // and -1 remains only if none is listed.
        int position = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Highlight) {
                position = i;
            }
        }
        rows.getView(position, null, list(page)).performClick();

        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(2, reader.getIntExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, -1));
        // A delta of 0.0 demands the exact double stored on the highlight.
        assertEquals(0.25, reader.getDoubleExtra(EPubViewerBase.CHAPTER_PROGRESS_EXTRA, -1), 0.0);
        assertEquals(highlight.getId(), reader.getStringExtra("HighlightID"));

        // The reader is built from the started intent and idled, so it loads chapter 2 into its
        // web view before the checks.
        EPubViewerBase viewer = Robolectric.buildActivity(DeviceUiConfig.instance.getViewerClass(), reader).setup().get();
        ReaderFixture.idle();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 2"));
        ReaderFixture.pageFinished(viewer.webView);
        // After pageFinished, the last URL must contain the progress 0.25 and the highlight id as
        // adjacent quoted arguments.
        assertTrue(ReaderFixture.lastUrl(viewer.webView).contains(",\"0.25\",\"" + highlight.getId() + "\","));
    }

    @Test
    public void aHighlightRowAndItsChapterHeaderAreShownInTextSizesNoLargerThanTheInformationPagesAuthor() {
        // One highlight in chapter 1 yields one chapter header row and one highlight row, which is
        // why exactly two rows are checked.
        ContentRepository.getInstance().saveHighlight(new Highlight(ReaderFixture.BOOK_ID, 1, "marked words"));

        LibraryInformationPage page = open(LibraryInformationPage.HIGHLIGHTS_TAB_ID);
        ListAdapter rows = list(page).getAdapter();
        int checked = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof ChapterId || item instanceof Highlight) {
                View row = rows.getView(i, null, list(page));
                TextView text = (TextView) row.findViewById(item instanceof ChapterId ? R.id.as : R.id.cO);
                // Each row's text must be no larger than the device config's title size; the
                // layout id is chosen by the row's item type.
                assertTrue(text.getTextSize() <= DeviceUiConfig.instance.getTitleTextSize());
                checked++;
            }
        }
        assertEquals(2, checked);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aChapterHeaderReusedFromTheTopRowLosesTheTopRowsPadding() {
        // Highlights in chapters 0 and 2 give two chapter headers; the loop records the first as
        // the top row and the second as a later one.
        ContentRepository.getInstance().saveHighlight(new Highlight(ReaderFixture.BOOK_ID, 0, "first words"));
        ContentRepository.getInstance().saveHighlight(new Highlight(ReaderFixture.BOOK_ID, 2, "later words"));

        LibraryInformationPage page = open(LibraryInformationPage.HIGHLIGHTS_TAB_ID);
        ListView list = list(page);
        ListAdapter rows = list.getAdapter();
        int first = -1, later = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof ChapterId) {
                if (first < 0) {
                    first = i;
                } else {
                    later = i;
                }
            }
        }
        // The later header's padding, taken from a fresh view, is the reference; rebinding the
        // later position onto the top header's view must give the same top padding.
        int laterPadding = rows.getView(later, null, list).getPaddingTop();
        View top = rows.getView(first, null, list);
        assertEquals(laterPadding, rows.getView(later, top, list).getPaddingTop());
    }

    @Test
    public void onThePhoneTheContentsButtonOpensTheChapterListAndARowTheReaderThere() throws Exception {
        // Phone mode is on for this test only, and the finally block switches it back even when an
        // assert fails.
        ReaderFixture.usePhone(true);
        try {
            ActivityController<? extends EPubViewerBase> controller = book.open(null);
            EPubViewerBase viewer = controller.get();
            // On the phone, this view must be absent from the reader.
            assertEquals(null, viewer.findViewById(R.id.fo));
            viewer.findViewById(R.id.fw).performClick();
            Intent info = shadowOf(viewer).getNextStartedActivity();
            assertEquals(LibraryInformationPagePhone.class.getName(), info.getComponent().getClassName());

            LibraryInformationPage page = Robolectric.buildActivity(LibraryInformationPagePhone.class, info).setup().get();
            ReaderFixture.idle();
            // The page opened from the reader's button starts on the chapters tab without the test
            // setting a tab extra.
            assertEquals(LibraryInformationPage.CHAPTERS_TAB_ID, page.getTabHost().getCurrentTabTag());
            assertEquals(3, list(page).getAdapter().getCount() - list(page).getHeaderViewsCount());

            // the running reader is brought forward with the row's chapter: it starts afresh there
            row(page, 2).performClick();
            // The page's started intent is delivered to the running reader as a new intent. The
            // reader must finish and start a fresh phone reader, which is built from its started
            // intent and must load chapter 2's text.
            controller.newIntent(shadowOf(page).getNextStartedActivity());
            assertTrue(viewer.isFinishing());
            EPubViewerBase reopened = Robolectric.buildActivity(EPubViewerPhone.class,
                    shadowOf(viewer).getNextStartedActivity()).setup().get();
            ReaderFixture.idle();
            assertTrue(shadowOf(reopened.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 2"));
        } finally {
            ReaderFixture.usePhone(false);
        }
    }

    static LibraryInformationPage open(String tab) {
        // The page class comes from DeviceUiConfig, so the same helper serves every layout; the
        // tab extra picks the starting tab by its id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceUiConfig.instance.getInfoPageClass())
                .putExtra(VolumeInfo.VOLUME_ID_EXTRA, ReaderFixture.BOOK_ID)
                .putExtra(LibraryInformationPage.SELECTED_TAB_INDEX_KEY, tab);
        LibraryInformationPage page = (LibraryInformationPage) Robolectric.buildActivity(
                DeviceUiConfig.instance.getInfoPageClass(), intent).setup().get();
        ReaderFixture.idle();
        return page;
    }

    static ListView list(LibraryInformationPage page) {
        // The list is looked up in the current tab's view, so it belongs to whichever tab the page
        // shows.
        return (ListView) page.getTabHost().getCurrentView().findViewById(R.id.dI);
    }

    private static View row(LibraryInformationPage page, int chapter) {
        ListView list = list(page);
        // Positions are offset by the header count, so chapter 0 is the first row after the
        // headers.
        return list.getAdapter().getView(chapter + list.getHeaderViewsCount(), null, list);
    }
}
