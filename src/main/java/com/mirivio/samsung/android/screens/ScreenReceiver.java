package com.mirivio.samsung.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by KoboActivity when it uses a wake lock: the screen turning off releases the held
 * lock and disables it for every screen; the user unlocking the device enables it again, and the
 * activity's onResume acquires it.
 */
class ScreenReceiver extends BroadcastReceiver {
    private final KoboActivity activity;

    ScreenReceiver(KoboActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            KoboActivity.wakeLockDisabled = true;
            if (activity.wakeLock != null && activity.wakeLock.isHeld())
                activity.wakeLock.release();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            KoboActivity.wakeLockDisabled = false;
        }
    }
}
