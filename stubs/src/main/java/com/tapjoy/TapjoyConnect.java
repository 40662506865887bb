package com.tapjoy;

import android.content.Context;

/**
 * Plain stand-in for the ad SDK's connection, which cannot be had here: it connects to nothing
 * and shows no ads.
 */
public class TapjoyConnect {
    private static TapjoyConnect instance;

    private TapjoyConnect() {
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        return instance;
    }

    @Override
    public void finalize() {
    }
}
