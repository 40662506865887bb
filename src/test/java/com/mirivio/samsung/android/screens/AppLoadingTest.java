/*
 * Robolectric tests for the AppLoading start screen. Each test creates its own ScreensFixture
 * before launching, and tearDown stops it. launch builds the activity and idles, launchedClass
 * reads the class the screen started next, and dialogMessage reads the latest alert. The tests
 * cover accepting and declining the EULA, the routes on first and later launches, an offline first
 * launch, and a required update.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppLoadingTest {
    private ScreensFixture fixture;

    @After
    public void tearDown() {
        fixture.stop();
    }

    private static AppLoading launch() {
        AppLoading loading = Robolectric.buildActivity(AppLoading.class).setup().get();
        ScreensFixture.idle();
        return loading;
    }

    /**
     * getNextStartedActivity consumes the intent it returns and gives null when nothing was
     * started, so this returns null in that case.
     */
    private static String launchedClass(AppLoading loading) {
        Intent next = shadowOf(loading).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static CharSequence dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage();
    }

    @Test
    public void eulaDeclineAndAccept() throws Exception {
        fixture = new ScreensFixture();
        // getInstance is called first so the singleton exists; reflection then sets its private
        // needsToSignEula field to true so the EULA screen appears.
        SettingsImpl.getInstance();
        java.lang.reflect.Field needs = SettingsImpl.class.getDeclaredField("needsToSignEula");
        needs.setAccessible(true);
        needs.set(SettingsImpl.getInstance(), true);

        AppLoading declined = launch();
        assertTrue(((TextView) declined.findViewById(R.id.cd)).getText().toString().contains("LICENCE"));
        // Declining with ca finishes the screen and leaves the flag set.
        declined.findViewById(R.id.ca).performClick();
        assertTrue(declined.isFinishing());
        assertTrue(SettingsImpl.getInstance().needsToSignEula());

        // Because declining did not clear the flag, the second launch shows the EULA again.
        AppLoading accepted = launch();
        accepted.findViewById(R.id.cf).performClick();
        ScreensFixture.idle();
        assertFalse(SettingsImpl.getInstance().needsToSignEula());
        assertEquals(Welcome.class.getName(), launchedClass(accepted));
    }

    @Test
    public void firstLaunchGoesToWelcomeThenHome() throws Exception {
        fixture = new ScreensFixture();
        assertEquals(Welcome.class.getName(), launchedClass(launch()));
        // After the first launch has gone to Welcome, a second launch goes to the home class from
        // DeviceUiConfig.
        assertEquals(DeviceUiConfig.instance.getHomeClass().getName(), launchedClass(launch()));
    }

    @Test
    public void offlineFirstLaunchStops() throws Exception {
        fixture = new ScreensFixture();
        HttpServerApi.getInstance().setSyncEnabled(false);
        AppLoading loading = launch();
        // With sync disabled, nothing is started and the no-connection dialog is shown.
        assertNull(launchedClass(loading));
        assertEquals(loading.getString(R.string.no_connection_message), dialogMessage());
    }

    @Test
    public void updateRequiredDownloadsTheUpdate() throws Exception {
        // Copies the stub catalogue with minimumVersion raised from 1.0 to 9.0, so launching shows
        // update dialog E; if the text were not found, replace would change nothing and the dialog
        // assertion would fail.
        File catalogue = File.createTempFile("catalogue", ".xml");
        Files.write(catalogue.toPath(), new String(Files.readAllBytes(new File("stubs/server/catalogue.xml").toPath()),
                StandardCharsets.UTF_8).replace("minimumVersion=\"1.0\"", "minimumVersion=\"9.0\"").getBytes(StandardCharsets.UTF_8));
        fixture = new ScreensFixture(new StoreServer(catalogue));
        AppLoading loading = launch();
        assertEquals(loading.getString(R.string.E), dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreensFixture.idle();
        Intent install = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
    }
}
