/*
 * Robolectric test for the debug options page. It runs a second StoreServer beside the fixture's
 * server, types that server's host and port into the page, and pauses the page to apply the
 * change. After the next app start, the sign-in, store and checkout pages must come from the new
 * server, and a highlight saved before the switch must still be there. Both servers are stopped
 * after the test.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.web.UrlBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // A second server, started so the test has a different host to switch to; tearDown stops
        // it.
        other = new StoreServer().start();
    }

    @After
    public void tearDown() {
        fixture.stop();
        other.stop();
    }

    @Test
    public void manualServerTakesEffectAtTheNextStartAndKeepsHighlights() throws Exception {
        // Saved before the switch so the test can check that changing the server keeps local
        // highlights.
        Highlight highlight = new Highlight("S-side-loaded", 0, "kept words");
        ContentRepository.getInstance().saveHighlight(highlight);
        ActivityController<DebugOptionsPage> controller = Robolectric.buildActivity(DebugOptionsPage.class).setup();
        DebugOptionsPage page = controller.get();
        ((EditTextPreference) page.findPreference(page.getString(R.string.eu))).setText(other.getHostAndPort());
        controller.pause();
        ScreensFixture.idle();
        assertEquals("http://" + other.getHostAndPort() + "/MobileRequest.ashx", SettingsImpl.getInstance().getHandlerUrl());
        assertEquals(0, SettingsImpl.getInstance().getCountryOverride());

        // the next start takes the store, sign-in and checkout pages from the new server
        fixture.startApp();
        Login login = Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)
                .putExtra("LINK_TO_LAUNCH", 1)).setup().get();
        // Login must load its page from the new server's /store/login.html.
        assertTrue(shadowOf(login.webView).getLastLoadedUrl().startsWith(other.getBaseUrl() + "/store/login.html"));
        assertEquals(other.getBaseUrl() + "/store/home.html", UrlBuilder.INSTANCE.getPageUrl("WebstoreHome"));
        assertEquals(other.getBaseUrl() + "/store/checkout.html", UrlBuilder.INSTANCE.getPageUrl("ContentPurchaseRequest"));
        // Looked up by the id it got when saved, after the new server has taken effect.
        assertNotNull(ContentRepository.getInstance().getHighlightById(highlight.getId()));
    }
}
