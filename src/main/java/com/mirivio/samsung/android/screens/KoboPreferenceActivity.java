/*
 * Preference-screen counterpart of KoboActivity. onCreate registers with ActivitiesManager,
 * fetches the repository and settings singletons and applies DeviceUiConfig. onResume and onPause
 * always report user activity and idleness to ActivitiesManager. D-pad keys and all trackball
 * events are consumed. It handles no wake lock, receivers or dialogs, and onContentSourceChanged
 * ignores its argument.
 */
package com.mirivio.samsung.android.screens;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.IKoboActivity;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.Settings2;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceUiConfig;

public class KoboPreferenceActivity extends PreferenceActivity implements IKoboActivity {
    protected BookStorage repository;
    protected Settings2 settings;

    @Override
    public void refreshView() {
        ActivitiesManager.instance.register(this);
    }

    @Override
    public void onContentSourceChanged(ContentSource contentSource) {

    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshView();
        repository = ContentRepository.getInstance();
        settings = SettingsImpl.getInstance();
        DeviceUiConfig.instance.applyActivityConfig(this);
    }

    /**
     * The four D-pad keys return true before PreferenceActivity's own key handling sees them; any
     * other key is handled by the platform.
     */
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
        // Unlike KoboActivity there is no opt-out hook, so every pause reports the user as idle.
        ActivitiesManager.instance.onUserIdle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivitiesManager.instance.onUserActive();
    }

    /**
     * Always returns true, so no trackball event ever reaches the platform.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }
}
