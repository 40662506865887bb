package com.mirivio.samsung.android.screens.tablet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tablet library of a reader not signed in. (Its buttons ask the main page for a store page;
 * Robolectric does not start the store tab's activity, so they are not pressed here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class LibraryTabletSignedOutTest {
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void signedOutLibraryShowsTheSignInPanel() {
        LibraryTablet library = LibraryTabletTest.openLibrary();
        assertEquals(View.VISIBLE, library.findViewById(R.id.K).getVisibility());
        assertEquals(library.getString(DeviceUiConfig.instance.getHelpTextRes()), ((TextView) library.findViewById(R.id.M)).getText().toString());
        assertEquals(0, LibraryTabletTest.adapter(library).getItemCount());
    }
}
