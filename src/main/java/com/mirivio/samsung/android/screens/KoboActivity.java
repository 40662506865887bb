/*
 * Base activity that, in onCreate, registers itself with ActivitiesManager, fetches the shared
 * repository and settings singletons and the local broadcast manager, and applies DeviceUiConfig.
 * Subclasses turn features on by overriding the hook methods usesWakeLock, usesLocalReceiver,
 * shouldManageActivities and shouldPassTrackball, which the lifecycle callbacks consult. A
 * screen-bright wake lock is acquired in onResume and released in onPause, and the local receiver
 * is registered and unregistered over the same pair. contentSource records a pending load source,
 * and onRestart clears it. Arrow keys, and by default trackball events, are consumed rather than
 * passed to the platform.
 */
package com.mirivio.samsung.android.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.IKoboActivity;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.Settings2;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

public abstract class KoboActivity extends Activity implements IKoboActivity {
    /**
     * Both extra keys begin with the fully qualified class name, which keeps them apart from other
     * keys in the same Intent.
     */
    public static final String EXTRA_CALLING_ACTIVITY = KoboActivity.class.getName() + ".callingActivity";
    public static final String EXTRA_REQUEST_CODE = KoboActivity.class.getName() + ".requestCode";
    protected BookStorage repository;
    protected Settings2 settings;
    protected LocalBroadcastManager localBroadcastManager;
    protected com.facebook.android.FbDialog activeDialog;
    protected ContentSource contentSource = null;
    /**
     * Static, so one value covers every instance; when true, onResume still creates the lock but
     * never acquires it.
     */
    static boolean wakeLockDisabled;
    /**
     * Stays null whenever usesWakeLock() returns false, so every use checks for null first.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Used only when usesLocalReceiver() is true, and then registered in onResume and unregistered
     * in onPause.
     */
    private BroadcastReceiver localReceiver = new FacebookShareReceiver(this);

    /**
     * Returns null unless the subclass opts in; the lock is tagged with the runtime class name, so
     * each subclass's lock carries its own tag.
     */
    private PowerManager.WakeLock createWakeLock() {
        return usesWakeLock() ?
                ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName()) :
                null;
    }

    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);

    /**
     * One receiver object is registered under two filters, so the single unregisterReceiver call
     * in onDestroy removes both registrations.
     */
    private void registerScreenReceiver() {
        if (usesWakeLock()) {
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    /**
     * Called from onCreate, so each new instance is registered with ActivitiesManager before the
     * singletons are fetched.
     */
    @Override
    public void refreshView() {
        ActivitiesManager.instance.register(this);
    }

    /**
     * The first source recorded sticks, except that FROM_REMOTE always replaces it: with null,
     * FROM_LOCAL is stored; a second FROM_LOCAL changes nothing; FROM_REMOTE then overwrites it.
     */
    @Override
    public void onContentSourceChanged(ContentSource newSource) {
        if (contentSource == null || newSource == ContentSource.FROM_REMOTE)
            contentSource = newSource;
    }

    /**
     * FROM_REMOTE clears whatever is pending; any other value clears the field only when it
     * matches the stored source.
     */
    protected void clearContentSource(ContentSource source) {
        if (contentSource != null && (source == ContentSource.FROM_REMOTE || contentSource == source)) {
            contentSource = null;
        }
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    protected boolean shouldManageActivities() {
        return true;
    }

    protected boolean shouldPassTrackball() {
        return false;
    }

    protected boolean usesWakeLock() {
        return false;
    }

    protected boolean usesLocalReceiver() {
        return false;
    }

    /**
     * The request code is ignored: any child that returns RESULT_OK makes this activity finish
     * with RESULT_OK too, so a success unwinds the whole chain. Other result codes leave the
     * activity open.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i2 == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a Facebook dialog that is still showing gets the a() call after a configuration
        // change.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.a();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshView();
        repository = ContentRepository.getInstance();
        settings = SettingsImpl.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The lock is created here and again in onResume if it is still null at that point.
        wakeLock = createWakeLock();
        registerScreenReceiver();
        DeviceUiConfig.instance.applyActivityConfig(this);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = FacebookManager.INSTANCE.createDialog(this, which);
        if (dialog != null) {
            if (dialog instanceof com.facebook.android.FbDialog)
                activeDialog = (com.facebook.android.FbDialog) dialog;
        } else {
            dialog = super.onCreateDialog(which);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Uses the same condition as registerScreenReceiver, so unregistering happens only when
        // the receiver was registered.
        if (usesWakeLock() && screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            default:
                result = super.onKeyDown(keyCode, keyEvent);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (shouldManageActivities())
            ActivitiesManager.instance.onUserIdle();
        // The isHeld check keeps onPause from releasing a lock that was never acquired, for
        // example when wakeLockDisabled is true; an unbalanced release on the default
        // reference-counted lock throws.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        if (usesLocalReceiver())
            localBroadcastManager.unregisterReceiver(localReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (contentSource != null)
            clearContentSource(contentSource);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldManageActivities())
            ActivitiesManager.instance.onUserActive();
        if (wakeLock == null) {
            wakeLock = createWakeLock();
        }
        // Each onResume acquires once and each onPause releases once, which keeps the reference
        // count balanced.
        if (wakeLock != null && !wakeLockDisabled) {
            wakeLock.acquire();
        }
        if (usesLocalReceiver()) {
            localBroadcastManager.registerReceiver(localReceiver, FacebookManager.ERROR_DIALOG_FILTER);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean result = true;
        if (shouldPassTrackball())
            result = super.onTrackballEvent(event);
        return result;
    }
}
