/*
 * Robolectric tests for the tablet reader's options dialog. openReader opens a stored book with
 * normal font size and night mode off, and openOptions creates, prepares and shows the dialog the
 * way the viewer's settings button does, so a reader must be opened first. The tests then use the
 * dialog's controls and check the settings singleton and the URL or data the reader loaded last.
 * ReaderFixtureAccess.cleanUp is called after every test.
 */
package com.mirivio.samsung.android.reading.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.FontSize;
import com.mirivio.samsung.android.reading.ReaderFixtureAccess;
import com.mirivio.samsung.android.reading.ReadingSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingOptionsDialogTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixtureAccess.cleanUp();
    }

    /** EPubViewerTablet's id for the options dialog. */
    private static final int OPTIONS_DIALOG_ID = 33498234;

    /**
     * Fixes font size and night mode before the viewer starts, so the tests' later changes begin
     * from known values, then runs posted loading work and reports a ready page to the viewer.
     */
    private static EPubViewerTablet openReader() throws Exception {
        String id = ReaderFixtureAccess.storeBook();
        SettingsImpl.getInstance().setFontSize(FontSize.NORMAL.getSizeValue());
        SettingsImpl.getInstance().setNightMode(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPubViewerTablet.class)
                .putExtra(VolumeInfo.VOLUME_ID_EXTRA, id);
        EPubViewerTablet viewer = Robolectric.buildActivity(EPubViewerTablet.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReaderFixtureAccess.pageReady(viewer, 3, 0);
        return viewer;
    }

    /**
     * Order matters: create() builds the dialog's views, onPrepareDialog fills them from the
     * viewer's state, and only then is the dialog shown.
     */
    private static ReadingOptionsDialog openOptions(EPubViewerTablet viewer) {
        // what Activity.showDialog does for the settings button (the shadow skips the create step)
        ReadingOptionsDialog dialog = (ReadingOptionsDialog) viewer.onCreateDialog(OPTIONS_DIALOG_ID);
        dialog.create();
        viewer.onPrepareDialog(OPTIONS_DIALOG_ID, dialog);
        dialog.show();
        return dialog;
    }

    @Test
    public void nightModeShowsAtOnceAndASavedSizeReloadsTheChapter() throws Exception {
        EPubViewerTablet viewer = openReader();
        ReadingOptionsDialog dialog = openOptions(viewer);
        // the font menu names the serif and the sans-serif font
        android.widget.SpinnerAdapter fonts = ((Spinner) dialog.findViewById(R.id.cv)).getAdapter();
        // Joins the first two adapter items so one assertion checks both of the names and their
        // order.
        assertEquals("Serif, Sans Serif", fonts.getItem(0) + ", " + fonts.getItem(1));
        dialog.findViewById(R.id.ee).performClick();
        // Night mode is applied by the javascript URL as soon as ee is clicked, before ep is
        // clicked.
        assertEquals("javascript:setNightMode(true, true)", ReaderFixtureAccess.lastUrl(viewer));

        // The reload is detected by a change in the last loaded data, not by a URL.
        String before = ReaderFixtureAccess.lastData(viewer);
        ((SeekBar) dialog.findViewById(R.id.co)).setProgress(FontSize.LARGEST.ordinal());
        dialog.findViewById(R.id.ep).performClick();
        // Lets work posted by the ep click finish before the stored size and reader data are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FontSize.LARGEST.getSizeValue(), SettingsImpl.getInstance().getFontSize());
        assertNotEquals(before, ReaderFixtureAccess.lastData(viewer));
    }

    @Test
    public void pageFlipChosenIsSavedAndStartsCapturingAndTheSecondViewModeTurnsItOff() throws Exception {
        EPubViewerTablet viewer = openReader();
        // the first view mode, where the flip can be had
        SettingsImpl.getInstance().setLandscapeLayout(0);
        ReadingOptionsDialog dialog = openOptions(viewer);
        ((Spinner) dialog.findViewById(R.id.eV)).setSelection(ReadingSettings.PAGE_TRANSITION_FLIP);
        // Spinner selection callbacks arrive through the main looper, so it is idled before ep is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.ep).performClick();
        // the flip view rises a moment after the page is captured
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(SettingsImpl.getInstance().isPageFlipEnabled());
        // the flip walks to the neighbour page to capture it
        assertEquals("javascript:v1_goPageCallPageReady(1, '', 'kobo.undefined',0)", ReaderFixtureAccess.lastUrl(viewer));

        // Reports a ready page again after the flip's page walk so the dialog can be reopened on a
        // loaded page.
        ReaderFixtureAccess.pageReady(viewer, 3, 0);
        dialog = openOptions(viewer);
        ((Spinner) dialog.findViewById(R.id.dv)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.ep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsImpl.getInstance().getLandscapeLayout());
        assertFalse(SettingsImpl.getInstance().isPageFlipEnabled());
    }
}
