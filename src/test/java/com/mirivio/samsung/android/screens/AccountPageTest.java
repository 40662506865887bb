/*
 * Robolectric tests for the phone account page, each starting the app through ScreensFixture and
 * stopping it afterwards. signedInAccountPage signs in, checks the stored current user, and
 * returns an account page that shows the email, and each test builds on it. The tests cover a
 * later second sign-in, signing out, clearing data after a confirmation dialog, and the links to
 * the password page and the market.
 */
package com.mirivio.samsung.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.screens.phone.AccountPagePhone;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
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

    /**
     * Checks both halves of a sign-in: the Login activity finishes and ContentRepository's current
     * user is no longer anonymous and has the email. The returned page must also show that email
     * in eL.
     */
    private AccountPagePhone signedInAccountPage() throws Exception {
        Login login = fixture.signIn(2, "reader@mail.example", "secret");
        assertTrue(login.isFinishing());
        UserAccount account = ContentRepository.getInstance().getCurrentUser();
        assertFalse(account.isAnonymous());
        assertEquals("reader@mail.example", account.getEmail());
        AccountPagePhone page = Robolectric.buildActivity(AccountPagePhone.class).setup().get();
        assertEquals("reader@mail.example", ((TextView) page.findViewById(R.id.eL)).getText().toString());
        return page;
    }

    @Test
    public void signInThroughTheStoreFormSavesAndShowsTheAccount() throws Exception {
        signedInAccountPage();
        // a later sign-in with the same account through the sign-in form
        fixture.signIn(1, "reader@mail.example", "secret");
        assertEquals("reader@mail.example", ContentRepository.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void signOut() throws Exception {
        AccountPagePhone page = signedInAccountPage();
        // Signing out makes the current user anonymous and finishes the page; a fresh page then
        // shows the signed-out view gv.
        page.findViewById(R.id.gw).performClick();
        ScreensFixture.idle();
        assertTrue(ContentRepository.getInstance().getCurrentUser().isAnonymous());
        assertTrue(page.isFinishing());
        AccountPagePhone signedOut = Robolectric.buildActivity(AccountPagePhone.class).setup().get();
        assertNotNull(signedOut.findViewById(R.id.gv));
    }

    @Test
    public void clearDataAfterConfirmation() throws Exception {
        AccountPagePhone page = signedInAccountPage();
        // Sets list view first, so that resetting to grid view is evidence that the data was
        // cleared.
        SettingsImpl.getInstance().setViewType(TabViewType.toIndex(TabViewType.ListView));
        page.findViewById(R.id.eJ).performClick();
        ScreensFixture.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation dialog shows string en in aS, and aT confirms it.
        assertEquals(page.getString(R.string.en), ((TextView) confirm.findViewById(R.id.aS)).getText().toString());
        confirm.findViewById(R.id.aT).performClick();
        ScreensFixture.idle();
        assertTrue(page.isFinishing());
        assertEquals(TabViewType.toIndex(TabViewType.GridView), SettingsImpl.getInstance().getViewType());
    }

    @Test
    public void changePasswordOpensTheStoresPasswordPageAndSupportTheMarket() throws Exception {
        AccountPagePhone page = signedInAccountPage();
        // Clears the activities started during sign-in so nextStarted returns the one started by
        // the aj click.
        ScreensFixture.clearStartedActivities();
        page.findViewById(R.id.aj).performClick();
        Intent change = ScreensFixture.nextStarted();
        assertEquals(Login.class.getName(), change.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, change).setup().get();
        String url = shadowOf(login.webView).getLastLoadedUrl();
        // The URL must point at the fixture's own server and carry a query string; the URL is the
        // assertion message when it fails.
        assertTrue(url, url.startsWith(fixture.server.getBaseUrl() + "/store/password.html?"));
        // A real HTTP GET against the fixture's server checks that the password page exists and
        // answers 200.
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, get.getResponseCode());
        get.disconnect();

        // The support button fc opens the market through an ACTION_VIEW intent with the market
        // scheme.
        page.findViewById(R.id.fc).performClick();
        Intent support = ScreensFixture.nextStarted();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("market", support.getData().getScheme());
    }
}
