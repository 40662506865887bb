/*
 * Checks that Login, asked for a store page while offline and before any configuration has been
 * fetched, closes itself with a cancelled result and starts ContentUnavailablePage in its place.
 * Each test builds a fresh ScreensFixture. tearDown turns sync back on before stopping the
 * fixture, because the switch lives on the shared HttpServerApi instance and outlasts the test.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.screens.phone.AccountPagePhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
    }

    @After
    public void tearDown() {
        // HttpServerApi.getInstance() is the same object in every test, so sync switched off here
        // would stay off for the next test unless it is restored.
        HttpServerApi.getInstance().setSyncEnabled(true);
        fixture.stop();
    }

    @Test
    public void passwordPageOfflineBeforeAnyConfigurationShowsContentUnavailable() {
        // offline, and no start-up has fetched the configuration that names the store's pages
        HttpServerApi.getInstance().setSyncEnabled(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("LINK_TO_LAUNCH", 3)
                .putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, AccountPagePhone.class);
        // setup() runs create, start and resume, so by the time get() returns, Login has already
        // decided to finish and has started the next screen.
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        Intent unavailable = ScreensFixture.nextStarted();
        assertEquals(ContentUnavailablePage.class.getName(), unavailable.getComponent().getClassName());
        // The calling-activity extra given to Login must reach the unavailable page unchanged.
        assertEquals(AccountPagePhone.class, unavailable.getSerializableExtra(KoboActivity.EXTRA_CALLING_ACTIVITY));
        ContentUnavailablePage page = Robolectric.buildActivity(ContentUnavailablePage.class, unavailable).setup().get();
        // Building the page from the captured intent shows that it can open and lay itself out.
        assertNotNull(page.findViewById(R.id.cy));
    }
}
