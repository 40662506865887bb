package com.mirivio.samsung.android.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.views.ViewTagObject;
import com.android.internal.view.menu.ContextMenuBuilder;

import android.app.Activity;
import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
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
        // so is the account the repository keeps in memory, and the screens the app keeps track of
        ImageCache.setCachedAccount(null);
        ActivitiesManager.instance = construct(ActivitiesManager.class);
        // storage mounted, as on a device: the app's folders exist
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppUtils.createStorageDirectories();
        if (System.getProperty("screens.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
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

    /** Runs the launcher once: anonymous sign-in and configuration from the server. */
    public void startApp() {
        Robolectric.buildActivity(AppLoading.class).setup();
        idle();
        clearStartedActivities();
    }

    /** Runs the main looper until the condition holds: work on the app's own background threads ends at its own pace. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's network on or off, as the connectivity broadcast tells the app. */
    public static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ScreensFixture.idle();
    }

    /** The next activity the app started, from any screen. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void clearStartedActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Posts the server's create-account (link 2) or sign-in (link 1) form from Login's page and plays the deep link it answers. */
    public Login signIn(int link, String email, String password) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("LINK_TO_LAUNCH", link);
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        String page = shadowOf(login.webView).getLastLoadedUrl();
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
        String deepLink = post.getHeaderField("Location");
        post.disconnect();
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, deepLink);
        idle();
        clearStartedActivities();
        return login;
    }

    /** The phone variant (the manifest ships the partner tablet). */
    public static void usePhone() {
        setVariant(false);
    }

    private static void setVariant(boolean tablet) {
        Application.isTablet = tablet;
        try {
            DeviceUiConfig.instance = construct(DeviceUiConfig.class);
            DeviceInfo.instance = construct(DeviceInfo.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T construct(Class<T> type) throws Exception {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Opens a TabActivity screen as a tab of the given parent (Robolectric does not start a tab's activity itself). */
    public static <T extends Activity> T openAsChild(Class<T> screen, Intent intent, Activity parent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        ((ShadowActivity) Shadow.extract(controller.get())).setParent(parent);
        controller.setup();
        idle();
        return controller.get();
    }

    public void stop() {
        // downloads still running would report into the next test
        try {
            waitFor(() -> DownloadManager.getInstance().getActiveCount() == 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        DownloadManager.getInstance().stopAll();
        // messages still queued for this test's screens are handled under this test's variant
        idle();
        server.stop();
        // back to the manifest's variant for the next test
        if (!Application.isTablet) {
            setVariant(true);
        }
    }

    /** The context menu of the library's row for a book, as a long press builds it. */
    public static ContextMenuBuilder rowMenu(Activity library, String id) {
        View row = new View(library);
        ViewTagObject tag = new ViewTagObject();
        tag.volumeId = id;
        row.setTag(tag);
        ContextMenuBuilder menu = new ContextMenuBuilder(library);
        library.onCreateContextMenu(menu, row, null);
        return menu;
    }
}
