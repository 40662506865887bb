package com.mirivio.samsung.android;

import android.os.Bundle;

import org.robolectric.Shadows;

/**
 * Test hosts for the app's variants. The shipped manifest is the partner tablet; each host here
 * changes the manifest meta-data that Application.onCreate reads, then starts the app as usual.
 * Use one with {@code @Config(application = Variants.Phone.class)}.
 */
public final class Variants {
    private Variants() {
    }

    static Bundle metaData(android.app.Application app) {
        return Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Applies a variant by name: "phone", "tablet" or "partner" (the manifest as shipped). */
    static void apply(android.app.Application app, String variant) {
        Bundle meta = metaData(app);
        if ("phone".equals(variant) || "tablet".equals(variant)) {
            meta.putBoolean("isTablet", "tablet".equals(variant));
            meta.putString("affiliate", "example");
            meta.putString("tabletPlatformType", "00000000-0000-0000-0000-000000004000");
        } else if (!"partner".equals(variant)) {
            throw new IllegalArgumentException("Unknown variant: " + variant);
        }
    }

    public static class Phone extends Application {
        @Override
        public void onCreate() {
            apply(this, "phone");
            super.onCreate();
        }
    }
}
