package com.mirivio.samsung.android.screens;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own TabActivity shadow hands out a TabHost of its own, outside the layout; the
 * screens' tab pages need the one their layout holds, as on a device.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
    @RealObject
    private TabActivity real;

    @Implementation
    protected TabHost getTabHost() {
        return reflector(TabActivityReflector.class, real).getTabHost();
    }

    @Implementation
    protected TabWidget getTabWidget() {
        return reflector(TabActivityReflector.class, real).getTabWidget();
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }
}
