/*
 * Checks that a screen holding a wake lock lets go of it when the screen-off broadcast arrives. It
 * does not take the lock back on resume until the user-present broadcast has been seen. The note
 * editor is reached through Navigator.openHighlight from a plain caller activity. Robolectric only
 * records the started intent, so the test replays that intent by hand into the editor's class.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
    @Test
    public void screenOffReleasesTheWakeLockUntilTheUserIsBack() {
        // the note editor is a screen that keeps the display on
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.instance.openHighlight(caller, new Highlight("S-wake", 0, "some words"), false);
        // The editor class comes from DeviceUiConfig, so the test follows whichever class the
        // current variant uses.
        ActivityController<? extends Activity> note = Robolectric.buildActivity(
                DeviceUiConfig.instance.getAddNoteActivityClass().asSubclass(Activity.class), shadowOf(caller).getNextStartedActivity()).setup();
        KoboActivity screen = (KoboActivity) note.get();
        assertTrue(screen.wakeLock.isHeld());

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered through the main looper, and the receiver has not run until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.wakeLock.isHeld());
        // coming back to the screen before the user unlocks keeps it off
        note.pause().resume();
        assertFalse(screen.wakeLock.isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The lock comes back on the resume that follows user-present. The broadcast alone is not
        // what the assertion checks.
        note.pause().resume();
        assertTrue(screen.wakeLock.isHeld());
    }
}
