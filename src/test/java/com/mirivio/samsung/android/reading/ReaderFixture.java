package com.mirivio.samsung.android.reading;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A side-loaded book of three chapter files in the stored entries, and a reader opened on it. */
class ReaderFixture {
    static final String BOOK_ID = "S-reader-test";

    final VolumeInfo volume = new VolumeInfo();
    final File dir;

    ReaderFixture() throws Exception {
        // background work of the reader runs at once, its results wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // settings outlive a test: start each reader from the defaults, without the page flip
        SettingsImpl.getInstance().resetToDefaults();
        SettingsImpl.getInstance().setPageFlip(false);
        SettingsImpl.getInstance().setFirstTimeReading(false);
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book");
        dir.mkdirs();
        volume.setId(BOOK_ID);
        volume.setTitle("Test Book");
        EPubDecryptKeysStringStorableHashmap keys = new EPubDecryptKeysStringStorableHashmap();
        for (int i = 0; i < 3; i++) {
            File chapter = new File(dir, "ch" + i + ".html");
            try (FileOutputStream out = new FileOutputStream(chapter)) {
                out.write(("<html><head><title>c</title></head><body><p>Chapter text " + i + "</p></body></html>").getBytes("UTF-8"));
            }
            EPubItem item = new EPubItem();
            item.setFullPath(chapter.getPath());
            item.setTitle("Chapter " + (i + 1));
            item.setChapter(true);
            item.setOpfOrder(i);
            keys.put(chapter.getPath(), item);
        }
        volume.setKeys(keys);
        ImageCache.putItem(volume);
    }

    /**
     * The settings and database singletons keep the preferences and database of the application
     * they were made in, and the entry cache keeps this book: dropping them after a test lets the
     * next test's application start clean.
     */
    static void cleanUp() throws Exception {
        for (Class<?> singleton : new Class<?>[] {SettingsImpl.class, ContentDatabase.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ImageCache.removeItem(BOOK_ID);
    }

    /** The phone variant, or back to the partner tablet the manifest ships. */
    static void usePhone(boolean phone) throws Exception {
        Application.isTablet = !phone;
        DeviceUiConfig.instance = construct(DeviceUiConfig.class);
        DeviceInfo.instance = construct(DeviceInfo.class);
    }

    private static <T> T construct(Class<T> type) throws Exception {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    ActivityController<EPubViewerPhone> open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPubViewerPhone.class);
        intent.putExtra(VolumeInfo.VOLUME_ID_EXTRA, BOOK_ID);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<EPubViewerPhone> controller = Robolectric.buildActivity(EPubViewerPhone.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Plays the page: the chapter finished loading. */
    static void pageFinished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///");
        idle();
    }

    static EPubViewerBase.JavaScriptReadingCallbacks device(WebView webView) {
        return (EPubViewerBase.JavaScriptReadingCallbacks) shadowOf(webView).getJavascriptInterface("device");
    }

    static EPubViewerBase.JavaScriptSelectionCallbacks selection(WebView webView) {
        return (EPubViewerBase.JavaScriptSelectionCallbacks) shadowOf(webView).getJavascriptInterface("selection");
    }
}
