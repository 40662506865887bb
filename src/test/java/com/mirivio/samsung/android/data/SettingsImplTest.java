/*
 * Checks how SettingsImpl picks the store URL. A server name selects its handler URL. A manual
 * server is stored under SETTINGS_MANUAL_SERVER in the preferences named partnerDirName, but is
 * used only in debug mode, over http and https. An empty manual server with an unknown name falls
 * back to the default host.
 */
package com.mirivio.samsung.android.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mirivio.samsung.android.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsImplTest {

    @After
    public void tearDown() {
        // debugMode is static, so it is reset here or it would reach other tests.
        Application.debugMode = false;
    }

    @Test
    public void settingsPersistAndServerUrlFollowsManualServer() {
        Settings2 settings = SettingsImpl.getInstance();
        settings.setServerName("Staging");
        assertEquals("http://staging.store.example/MobileRequest.ashx", settings.getHandlerUrl());

        settings.setManualServer("127.0.0.1:8080");
        assertEquals("127.0.0.1:8080", RuntimeEnvironment.getApplication()
                .getSharedPreferences(Application.partnerDirName, Context.MODE_PRIVATE)
                .getString("SETTINGS_MANUAL_SERVER", null));
        // A manual server counts only in debug mode.
        assertEquals("http://staging.store.example/MobileRequest.ashx", settings.getHandlerUrl());
        Application.debugMode = true;
        assertEquals("http://127.0.0.1:8080/MobileRequest.ashx", settings.getHandlerUrl());
        // The secure URL uses the same host and port with https.
        assertEquals("https://127.0.0.1:8080/MobileRequest.ashx", settings.getSecureUrl());

        settings.setManualServer("");
        settings.setServerName("No such server");
        // An empty manual server with an unknown server name falls back to the default store host.
        assertEquals("http://store.example/MobileRequest.ashx", settings.getHandlerUrl());
    }
}
