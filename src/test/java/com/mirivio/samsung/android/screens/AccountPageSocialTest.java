/*
 * Each test starts the app and signs in a store account through ScreensFixture, then opens the
 * phone account page and presses its social button cg, answering the dialogs shown with the
 * platform's standard button ids. The status text eO and the latest toast are compared with string
 * resources, while FacebookManager.INSTANCE is checked as shared sign-in state. The fixture is
 * stopped after every test.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.screens.phone.AccountPagePhone;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in to and out of the social network with the account page's button. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageSocialTest {
    private ScreensFixture fixture;

    /**
     * The store account is signed in before each test, so the tests cover only the social sign-in.
     */
    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        fixture.startApp();
        fixture.signIn(2, "reader@mail.example", "secret");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void signInAndOutAndThePageFollows() {
        AccountPagePhone page = Robolectric.buildActivity(AccountPagePhone.class).setup().get();
        TextView status = page.findViewById(R.id.eO);
        assertEquals(page.getString(R.string.dE), status.getText().toString());

        page.findViewById(R.id.cg).performClick();
        // Idling after each click lets posted work run and dialogs appear before the next lookup.
        ScreensFixture.idle();
        // android.R.id.button1 is the dialog's positive button, which confirms the sign-in.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ScreensFixture.idle();
        assertTrue(FacebookManager.INSTANCE.isLoggedIn());
        assertEquals("Reader", status.getText().toString());
        assertEquals(page.getString(R.string.bA), ShadowToast.getTextOfLatestToast());

        // A second press of the same button signs out and restores the signed-out status text dE.
        page.findViewById(R.id.cg).performClick();
        ScreensFixture.idle();
        assertFalse(FacebookManager.INSTANCE.isLoggedIn());
        assertEquals(page.getString(R.string.dE), status.getText().toString());
        assertEquals(page.getString(R.string.bB), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrOfflineSignInLeavesThePageSignedOut() {
        AccountPagePhone page = Robolectric.buildActivity(AccountPagePhone.class).setup().get();
        page.findViewById(R.id.cg).performClick();
        ScreensFixture.idle();
        // android.R.id.button2 is the negative button; cancelling leaves FacebookManager signed
        // out and the status unchanged.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        ScreensFixture.idle();
        assertFalse(FacebookManager.INSTANCE.isLoggedIn());
        assertEquals(page.getString(R.string.dE), ((TextView) page.findViewById(R.id.eO)).getText().toString());

        // With sync disabled, pressing cg shows a dialog whose message aS is string dN instead of
        // signing in.
        HttpServerApi.getInstance().setSyncEnabled(false);
        page.findViewById(R.id.cg).performClick();
        ScreensFixture.idle();
        assertEquals(page.getString(R.string.dN),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aS)).getText().toString());
    }
}
