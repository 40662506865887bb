package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.SettingsImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DebugOptionsPageTest {
    private ScreensFixture fixture;
    private StoreServer other;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        other = new StoreServer().start();
    }

    @After
    public void tearDown() {
        fixture.stop();
        other.stop();
    }

    @Test
    public void manualServerTakesEffect() throws Exception {
        ActivityController<DebugOptionsPage> controller = Robolectric.buildActivity(DebugOptionsPage.class).setup();
        DebugOptionsPage page = controller.get();
        ((EditTextPreference) page.findPreference(page.getString(R.string.eu))).setText(other.getHostAndPort());
        controller.pause();
        ScreensFixture.idle();
        assertEquals("http://" + other.getHostAndPort() + "/MobileRequest.ashx", SettingsImpl.getInstance().getHandlerUrl());
        assertEquals(0, SettingsImpl.getInstance().getCountryOverride());
    }
}
