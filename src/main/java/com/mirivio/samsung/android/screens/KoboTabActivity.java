/*
 * Tab-host counterpart of KoboActivity. onCreate registers with ActivitiesManager, fetches the
 * repository and settings singletons and the local broadcast manager, and applies DeviceUiConfig.
 * Dialogs come first from FacebookManager through onCreateDialog, and a showing FbDialog gets the
 * a() call on configuration changes. contentSource holds a pending load source under the same
 * first-wins, remote-overrides rule as KoboActivity, and onRestart clears it through
 * clearPendingSource. ActivitiesManager reporting can be switched off through manageActivities,
 * and D-pad keys and all trackball events are consumed.
 */
package com.mirivio.samsung.android.screens;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.res.Configuration;
import android.os.Bundle;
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

public abstract class KoboTabActivity extends TabActivity implements IKoboActivity {
    protected BookStorage repository;
    protected Settings2 settings;
    protected LocalBroadcastManager localBroadcastManager;
    protected com.facebook.android.FbDialog activeDialog;
    protected ContentSource contentSource = null;

    @Override
    public void refreshView() {
        ActivitiesManager.instance.register(this);
    }

    /**
     * With the clearSource defined here, passing the field itself always clears it, because
     * contentSource == source holds; subclasses that override clearSource still receive the
     * pending value.
     */
    protected void clearPendingSource() {
        if (contentSource != null) {
            clearSource(contentSource);
        }
    }

    @Override
    public void onContentSourceChanged(ContentSource newSource) {
        if (contentSource == null || newSource == ContentSource.FROM_REMOTE)
            contentSource = newSource;
    }

    /**
     * FROM_REMOTE clears any pending source; any other value clears it only when it matches the
     * stored one.
     */
    protected void clearSource(ContentSource source) {
        if (contentSource != null && (source == ContentSource.FROM_REMOTE || contentSource == source)) {
            contentSource = null;
        }
    }

    /**
     * Hook consulted by onPause and onResume; returning false stops this activity from reporting
     * activity and idleness to ActivitiesManager.
     */
    protected boolean manageActivities() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a Facebook dialog that is still showing gets the a() call after the configuration
        // change.
        super.onConfigurationChanged(newConfig);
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
        DeviceUiConfig.instance.applyActivityConfig(this);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        // A non-null dialog from FacebookManager is returned as is and kept when it is an
        // FbDialog; only a null result falls back to the platform.
        Dialog dialog = FacebookManager.INSTANCE.createDialog(this, which);
        if (dialog != null) {
            if (dialog instanceof com.facebook.android.FbDialog)
                activeDialog = (com.facebook.android.FbDialog) dialog;
        }
        else
            dialog = super.onCreateDialog(which);
        return dialog;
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
        if (manageActivities()) {
            ActivitiesManager.instance.onUserIdle();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs on each restart, so a source recorded before the activity stopped never survives
        // the return.
        clearPendingSource();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manageActivities()) {
            ActivitiesManager.instance.onUserActive();
        }
    }

   @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

}
