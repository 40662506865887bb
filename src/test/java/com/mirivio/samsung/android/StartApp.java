package com.mirivio.samsung.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;

import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.screens.AppLoading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StoreServer;

/**
 * The start: Robolectric hosts the app. Starts the stand-in store server on 127.0.0.1, turns on
 * debug mode and points the manual-server setting at the server, launches the launcher activity,
 * accepts the EULA as a user would where it is shown, lets start-up run until it leaves AppLoading, and prints the activity and screen it reached.
 * Not a test (its name keeps it out of the test run); run it with the README's start command.
 * -Dvariant=phone|tablet|partner chooses the variant (partner, the shipped manifest, by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.Host.class)
public class StartApp {
    private static final long START_UP_MILLIS = 60000;

    public static class Host extends Application {
        @Override
        public void onCreate() {
            Variants.apply(this, System.getProperty("variant", "partner"));
            Variants.metaData(this).putBoolean("debug", true);
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        StoreServer server = new StoreServer().start();
        try {
            SettingsImpl.getInstance().setManualServer(server.getHostAndPort());
            // The device: Robolectric reports no free space unless told the storage's size.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
            System.out.println("Store server: " + server.getBaseUrl() + ", variant: "
                    + System.getProperty("variant", "partner"));
            ActivityController<AppLoading> launcher = Robolectric.buildActivity(AppLoading.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            android.view.View agree = launcher.get().findViewById(R.id.cf);
            if (agree != null) {
                System.out.println("EULA shown: " + describe(launcher.get()) + "; accepting it");
                agree.performClick();
            }
            Intent next = null;
            long end = System.currentTimeMillis() + START_UP_MILLIS;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(launcher.get()).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(100);
                }
            }
            if (next == null) {
                System.out.println("Start-up stayed on AppLoading: " + describe(launcher.get()));
                return;
            }
            System.out.println("Start-up left AppLoading for " + next.getComponent().getClassName());
            Activity reached = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Reached: " + describe(reached));
        } finally {
            server.stop();
        }
    }

    private static String describe(Activity activity) {
        String title = activity.getTitle() == null ? "" : " \"" + activity.getTitle() + "\"";
        android.view.View content = activity.findViewById(android.R.id.content);
        return activity.getClass().getName() + title + ", content "
                + (content == null ? "none" : describeViews(content, 0));
    }

    private static String describeViews(android.view.View view, int depth) {
        StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            String text = ((android.widget.TextView) view).getText().toString();
            out.append("[").append(text.length() > 40 ? text.substring(0, 40) + "..." : text).append("]");
        }
        if (view instanceof android.view.ViewGroup && depth < 6) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            out.append("(");
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                    out.append(i > 0 ? " " : "").append(describeViews(group.getChildAt(i), depth + 1));
                }
            }
            out.append(")");
        }
        return out.toString();
    }
}
