/*
 * Checks ReadingSettings.needsReload, which compares two snapshots of the reading settings. Night
 * mode and orientation ask for no reload. The landscape view mode asks for one only under
 * landscape qualifiers, and page flip only once the phone variant is on. A font family change asks
 * for one.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.mirivio.samsung.android.data.Settings2;
import com.mirivio.samsung.android.data.SettingsImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {
    @After
    public void cleanUp() throws Exception {
        // Returns to the tablet variant, since the test switched to the phone one, before the
        // singletons are dropped.
        ReaderFixture.usePhone(false);
        ReaderFixture.cleanUp();
    }

    /** The rule both settings screens follow to tell the reader to lay the chapter out again. */
    @Test
    public void onlyChangesOfTheLayoutAskForAReload() throws Exception {
        Settings2 settings = SettingsImpl.getInstance();
        settings.resetToDefaults();
        settings.setPageFlip(false);
        settings.setLandscapeLayout(0);
        ReadingSettings before = settings.getReadingSettings();

        settings.setNightMode(!before.nightMode);
        settings.setOrientationType(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // before is a snapshot, so these changes only show in the new settings it is compared
        // with.
        assertFalse(before.needsReload(settings.getReadingSettings()));

        // the view mode counts in landscape only
        settings.setLandscapeLayout(1);
        assertFalse(before.needsReload(settings.getReadingSettings()));
        // Adds the landscape qualifier to the running configuration; the same view-mode change now
        // asks for a reload.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(before.needsReload(settings.getReadingSettings()));
        settings.setLandscapeLayout(0);

        // the page flip counts on the partner phone only
        settings.setPageFlip(true);
        assertFalse(before.needsReload(settings.getReadingSettings()));
        // Rebuilds the device singletons as the phone; the page-flip change already set now
        // counts.
        ReaderFixture.usePhone(true);
        assertTrue(before.needsReload(settings.getReadingSettings()));
        settings.setPageFlip(false);

        settings.setFontFamily(before.fontFamily == FontFamily.SANS_SERIF ? FontFamily.values()[0] : FontFamily.SANS_SERIF);
        assertTrue(before.needsReload(settings.getReadingSettings()));
    }
}
