/*
 * Robolectric tests for the phone reading-settings screen, driving its preferences through their
 * change listeners rather than the UI. The first test opens the settings page alone and checks the
 * flags in its result intent and the stored settings. The second opens the phone reader on a
 * stored book, reaches the settings page through the options menu, and hands the page's result
 * back to the reader. SettingsImpl is a shared singleton, so each test first sets the values it
 * depends on. ReaderFixtureAccess.cleanUp is called after each test.
 */
package com.mirivio.samsung.android.reading.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.preference.Preference;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.Variants;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.PageFlipDisabledDelegate;
import com.mirivio.samsung.android.reading.ReaderFixtureAccess;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.FontSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsPageTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    public void cleanUp() throws Exception {
        ReaderFixtureAccess.cleanUp();
    }


    @Test
    public void eachChangeFlagsWhatTheReaderMustRedo() {
        // Resets to defaults and then pins the three values the test goes on to change, so each
        // change moves away from a known starting value.
        SettingsImpl.getInstance().resetToDefaults();
        SettingsImpl.getInstance().setFontSize(FontSize.NORMAL.getSizeValue());
        SettingsImpl.getInstance().setPageFlip(false);
        SettingsImpl.getInstance().setLandscapeLayout(0);
        // setup() takes the activity through create, start and resume, so its preferences exist
        // before findPreference is called.
        ReadingSettingsPage page = Robolectric.buildActivity(ReadingSettingsPage.class).setup().get();

        change(page, R.string.bN, String.valueOf(FontSize.LARGEST.getSizeValue()));
        // Entry 1 of array o is the page-transition choice that turns page flip on; the assertion
        // on page flip below depends on that.
        change(page, R.string.ee, page.getResources().getStringArray(R.array.o)[1]);
        change(page, R.string.dW, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        // getBooleanExtra falls back to false, so a flag that was never put into the result intent
        // fails these assertions.
        Intent result = shadowOf(page).getResultIntent();
        assertTrue(result.getBooleanExtra(ReadingSettingsPage.RELOAD_CHAPTER_EXTRA, false));
        assertTrue(result.getBooleanExtra(ReadingSettingsPage.ORIENTATION_TYPE_EXTRA, false));
        // Page flip is checked in the stored settings rather than in the result intent.
        assertTrue(SettingsImpl.getInstance().isPageFlipEnabled());
    }

    /**
     * PreferenceActivity.findPreference is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static void change(ReadingSettingsPage page, int key, Object value) {
        Preference preference = page.findPreference(page.getString(key));
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Runs under the phone application variant: with page flip switched on in settings, the reader
     * still uses PageFlipDisabledDelegate, and the night mode and orientation chosen on the
     * settings page reach the open reader.
     */
    @Test
    @Config(application = Variants.Phone.class)
    public void elsewhereTheFlipStaysOffAndNightModeAndOrientationChosenReachTheReader() throws Exception {
        String id = ReaderFixtureAccess.storeBook();
        SettingsImpl.getInstance().setLandscapeLayout(0);
        SettingsImpl.getInstance().setPageFlip(true);
        EPubViewerPhone viewer = Robolectric.buildActivity(EPubViewerPhone.class,
                new Intent(RuntimeEnvironment.getApplication(), EPubViewerPhone.class).putExtra(VolumeInfo.VOLUME_ID_EXTRA, id)).setup().get();
        // Runs the work posted to the main looper during startup before the delegate is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.pageFlipDelegate instanceof PageFlipDisabledDelegate);
        ReaderFixtureAccess.pageReady(viewer, 3, 0);

        // Menu item fj starts the settings page; the captured intent is used both to build the
        // page and, later, to match the result delivered to the viewer.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.fj));
        Intent started = shadowOf(viewer).getNextStartedActivity();
        ReadingSettingsPage page = Robolectric.buildActivity(ReadingSettingsPage.class, started).setup().get();
        // night mode goes to the open reader at once
        change(page, R.string.dq, Boolean.TRUE);
        assertEquals("javascript:setNightMode(true, true)", ReaderFixtureAccess.lastUrl(viewer));
        // Unlike night mode, orientation does not reach the reader until the page's result is
        // delivered.
        change(page, R.string.dW, String.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
        // receiveResult hands the page's result intent to the viewer's onActivityResult, as
        // happens when the settings page closes with RESULT_OK.
        shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
    }
}
