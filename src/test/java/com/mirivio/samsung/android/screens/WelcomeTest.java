/*
 * Checks where Welcome's buttons lead on the phone and tablet variants, after startApp has run the
 * launcher against the fixture's server. The tablet test calls no variant setter because the
 * fixture starts on the manifest's tablet variant, and stop() restores it after a phone test.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.phone.Discover;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Clicks the view and returns the class name of the next started activity. nextStarted removes
     * that intent from the application's queue, so successive calls each see only their own click.
     */
    private static String startedBy(int button, Welcome welcome) {
        welcome.findViewById(button).performClick();
        return ScreensFixture.nextStarted().getComponent().getClassName();
    }

    @Test
    public void phoneSignInBrowseAndLibrary() throws Exception {
        ScreensFixture.usePhone();
        fixture.startApp();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(Login.class.getName(), startedBy(R.id.hv, welcome));
        assertEquals(Discover.class.getName(), startedBy(R.id.hr, welcome));
        // The expected home class is read from DeviceUiConfig, which usePhone rebuilt, rather than
        // named outright.
        assertEquals(DeviceUiConfig.instance.getHomeClass().getName(), startedBy(R.id.hy, welcome));
    }

    @Test
    public void tabletStoreAndLibrary() throws Exception {
        fixture.startApp();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // On the tablet, both buttons are expected to open the same main page.
        assertEquals(TabletMainPage.class.getName(), startedBy(R.id.hr, welcome));
        assertEquals(TabletMainPage.class.getName(), startedBy(R.id.hy, welcome));
    }
}
