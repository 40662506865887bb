/*
 * Base class for the device singletons. It holds the facts they branch on: whether the app runs as
 * a tablet and whether the screen is long, both captured once in the constructor. It also provides
 * partner, retail and vendor checks, which compare Application's affiliate and platform-id strings
 * with the constants here on every call.
 */
package com.mirivio.samsung.android.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.mirivio.samsung.android.Application;

public abstract class DeviceProfile {

    public static final String PARTNER_PLATFORM_ID = "00000000-0000-0000-0000-000000004500";
    public static final String PARTNER_PLATFORM_ID_ALT = "00000000-0000-0000-0000-000000014500";
    public static final String PARTNER_AFFILIATE = "samsung";
    public static final String CARRIER_AFFILIATE = "SamsungBellMobility";
    protected static final String RETAIL_AFFILIATE = "foxconnBordersUS";
    protected static final String VENDOR_AFFILIATE_PREFIX = "acer";

    protected boolean isTablet;
    protected boolean isLongScreen;

    /**
     * Package-private, so only classes in this package can extend it. Runs when each subclass
     * singleton is created, so Application.getAppContext() must return a context by then; a null
     * context throws NullPointerException here.
     */
    DeviceProfile() {
        Context context = Application.getAppContext();
        Configuration config = context.getResources().getConfiguration();

        isTablet = Application.isTablet;
        // Masking with SCREENLAYOUT_LONG_YES and comparing the result to it is true only when the
        // long-screen bits equal that value.
        isLongScreen = ((config.screenLayout & Configuration.SCREENLAYOUT_LONG_YES) == Configuration.SCREENLAYOUT_LONG_YES);

        Log.d("isTabletDevice", "isTabletDevice: " + isTablet);
        Log.d("isLongDevice", "isLongDevice: " + isLongScreen);
    }

    /**
     * On phones, && stops before tabletPlatformId is read. On tablets that id must be non-null or
     * equals throws.
     */
    protected boolean isPartnerTablet() {
        return isTablet &&
                (Application.tabletPlatformId.equals(DeviceProfile.PARTNER_PLATFORM_ID) ||
                        Application.tabletPlatformId.equals(DeviceProfile.PARTNER_PLATFORM_ID_ALT));
    }

    /**
     * Exact, case-sensitive match against either affiliate name. Application.affiliate must be
     * non-null.
     */
    protected boolean isPartnerAffiliate() {
        return Application.affiliate.equals(DeviceProfile.PARTNER_AFFILIATE) ||
                Application.affiliate.equals(DeviceProfile.CARRIER_AFFILIATE);
    }

    protected boolean isRetailAffiliatePhone() {
        return Application.affiliate.equals(DeviceProfile.RETAIL_AFFILIATE) && !isTablet;
    }

    protected boolean isVendorTablet() {
        // The affiliate is lower-cased first, so any capitalization of VENDOR_AFFILIATE_PREFIX at
        // its start matches.
        return isTablet && Application.affiliate.toLowerCase().startsWith(VENDOR_AFFILIATE_PREFIX);
    }


}
