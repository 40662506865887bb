/*
 * Answers device-dependent questions for the rest of the app through one shared instance: which
 * screen a search intent opens, which key codes count as navigation keys, SDK checks, font sizes,
 * density-based viewport settings and system bar colors. Most answers branch on the tablet flag
 * and the affiliate checks inherited from DeviceProfile. The live SDK level and display density
 * are read on each call. The instance is built when the class is first used, so the application
 * context must already be available then.
 */
package com.mirivio.samsung.android.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.phone.SearchPage;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;

public class DeviceInfo extends DeviceProfile {

    private static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * Created during class initialization. The DeviceProfile constructor reads
     * Application.getAppContext() and Application.isTablet at that moment, so both must be ready
     * before any code first touches DeviceInfo. Later changes to Application.isTablet are not
     * seen.
     */
    public static DeviceInfo instance = new DeviceInfo();

    private static final int FLAG_HARDWARE_ACCELERATED = 0x1000000;
    private static final int KEYCODE_FORWARD_DELETE = 112;
    private static final int MENU_ITEM_15 = 15;
    private static final int MENU_ITEM_11 = 11;
    private static final int MENU_ITEM_9 = 9;
    private static final int OPTION_4 = 4;
    private static final int OPTION_3 = 3;
    private static final int OPTION_2 = 2;
    private static final int OPTION_1 = 1;
    private static final int OPTION_0 = 0;
    private static final int SYSTEM_BAR_COLOR = 0xff05141c;

    private DeviceInfo() {
    }

    /**
     * Changes the target of the given intent in place and returns that same object. Tablets land
     * on TabletMainPage and phones on SearchPage. Extras already on the intent are kept.
     */
    public Intent toSearchIntent(Intent intent, Context context) {
        if(isTablet) {
            intent.setClass(context, TabletMainPage.class);
        } else {
            intent.setClass(context, SearchPage.class);
        }

        return intent;
    }

    public void setHardwareAcceleration(Window window, boolean enable) {
        boolean isSupported = instance.isHoneycombOrLater();

        // Below SDK 11 the window is left untouched. Any Throwable from the window call is logged
        // and swallowed, so callers never see a failure.
        try {
            if(isSupported) {
                if(enable) {
                    window.setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
                } else {
                    window.clearFlags(FLAG_HARDWARE_ACCELERATED);
                }
            }
        } catch(Throwable e) {
            Log.e(TAG, "Setting hardware acceleration failed.");
        }
    }

    /**
     * Menu, Home and Search are navigation keys on every device. Partner-affiliate builds also
     * treat key code 112 as one, so 112 returns true there and false elsewhere.
     */
    public boolean isNavigationKey(int keyCode) {
        boolean isNavigationKey = (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME ||
                keyCode == KeyEvent.KEYCODE_SEARCH);

        if(isPartnerAffiliate()) {
            return isNavigationKey || (keyCode == KEYCODE_FORWARD_DELETE);
        }

        return isNavigationKey;
    }

    /*
       Device informations
     */

    public String getDeviceType() {
        return "Mobile";
    }

    public String getOsName() {
        return "Android";
    }

    /**
     * Returns the platform id from Application for phones as well as tablets.
     */
    public String getDeviceId() {
        return Application.tabletPlatformId;
    }

    /*
        SDK infos
     */

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public boolean isHoneycombOrLater() {
        return getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    public String getWebViewVersion() {
        return isTablet ? "2.0" : "1.5";
    }

    public boolean isPartnerTabletDevice() {
        return isPartnerTablet();
    }

    public boolean isPartnerAffiliateDevice() {
        return isPartnerAffiliate();
    }

    public boolean isNotPartnerAffiliate() {
        return !isPartnerAffiliate();
    }

    /*
        UI
     */

    private int getIntArrayValue(int position) {
        // Reads the given position of an integer array resource on each call. The array needs at
        // least five entries because the font-size getters ask for positions 0 through 4; fewer
        // entries throw ArrayIndexOutOfBoundsException.
        return Application.getAppContext().getResources().getIntArray(R.array.f)[position];
    }

    public int getFontSizeSmall() {
        // Tablets and low-density screens take the size from the resource array. Other phones use
        // fixed sizes that step by 2, from 10 here up to 18 in getFontSizeHuge. The four getters
        // below follow the same rule with the next array position.
        return (isTablet || isLowDensity()) ? getIntArrayValue(OPTION_0) : 10;
    }

    public int getFontSizeMedium() {
        return (isTablet || isLowDensity()) ? getIntArrayValue(OPTION_1) : 12;
    }

    public int getFontSizeLarge() {
        return (isTablet || isLowDensity()) ? getIntArrayValue(OPTION_2) : 14;
    }

    public int getFontSizeXLarge() {
        return (isTablet || isLowDensity()) ? getIntArrayValue(OPTION_3) : 16;
    }

    public int getFontSizeHuge() {
        return (isTablet || isLowDensity()) ? getIntArrayValue(OPTION_4) : 18;
    }

    public int getScreenType() {
        return isTablet ? 1 : 0;
    }

    /*
        Density
     */

    public boolean isLowDensity() {
        // Density is re-read from the app resources on each call, so unlike isTablet it is not
        // captured once.
        final DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();
        return metrics.densityDpi == DisplayMetrics.DENSITY_LOW;
    }

    public boolean isLowDensityDisplay() {
        return isLowDensity();
    }

    public int getViewportFlagValue() {
        return isLowDensity() ? 8 : 0;
    }

    public String getViewportMetaTag() {
        return isLowDensity() ? "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />" : "";
    }

    public boolean isPartnerAffiliatePhone() {
        return isPartnerAffiliate() && !isTablet;
    }

    public int getStatusBarColor() {
        int sdkVersion = getSdkVersion();

        // Black only on SDKs before 11, except that SDK 9 and 10 partner-affiliate phones get
        // white. Example: on SDK 10 a partner phone makes the inner test false, so it gets white;
        // a partner tablet on SDK 10 gets black; any device on SDK 11 or later gets white.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB &&
                (sdkVersion < Build.VERSION_CODES.GINGERBREAD || !isPartnerAffiliate() || isTablet)) {
            return Color.BLACK;

        } else {
            return Color.WHITE;
        }
    }

    public int getNavigationBarColor() {
        // From SDK 15 on, partner affiliates get the SYSTEM_BAR_COLOR constant and all other
        // devices get black. Earlier SDKs get transparent.
        if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return isPartnerAffiliate() ? SYSTEM_BAR_COLOR : Color.BLACK;
        }

        return Color.TRANSPARENT;
    }

}
