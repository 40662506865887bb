package com.mirivio.samsung.android.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.util.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StoreServer;

/** Test set-up for the screens: room on the device, settings fresh, the app pointed at a stand-in store server. */
public final class ScreensFixture {
    public final StoreServer server;

    public ScreensFixture() throws Exception {
        this(new StoreServer());
    }

    public ScreensFixture(StoreServer server) throws Exception {
        // the settings singleton outlives each test's application: a fresh one reads the fresh preferences
        Field instance = SettingsImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // storage mounted, as on a device: the app's folders exist
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.createStorageDirectories();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(new File(Application.dataDir).getParentFile(), 100000, 50000, 50000);
        // background steps run at once; their results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.server = server.start();
        // the manual server is a debug-mode setting
        Application.debugMode = true;
        SettingsImpl.getInstance().setManualServer(this.server.getHostAndPort());
        SettingsImpl.getInstance().acceptEula();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    public void stop() {
        server.stop();
    }
}
