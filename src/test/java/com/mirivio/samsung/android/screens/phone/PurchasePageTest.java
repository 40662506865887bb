/*
 * Checks that a purchase completed on the store's checkout page ends with the book queued for
 * download and the phone home screen started. setUp switches to the phone variant, runs the
 * launcher and signs up a buyer. The test reads the checkout URL that PurchasePage loads and
 * fetches it directly with redirects turned off. It then plays the deep link in the server's
 * answer into the page's WebViewClient, as the web view would.
 */
package com.mirivio.samsung.android.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.screens.ScreensFixture;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePageTest {
    static final String PAID_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a002";
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        ScreensFixture.usePhone();
        fixture.startApp();
        fixture.signIn(2, "buyer@mail.example", "secret");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The checkout page's answer: the deep link it redirects to, or null when it shows a page. */
    public static String checkout(String url) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        get.setInstanceFollowRedirects(false);
        String location = get.getHeaderField("Location");
        get.getInputStream().close();
        return location;
    }

    @Test
    public void purchaseReportedByTheStoreQueuesTheDownload() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchasePage.class).putExtra("ContentID", PAID_BOOK);
        PurchasePage page = Robolectric.buildActivity(PurchasePage.class, intent).setup().get();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // the stand-in store takes no payment
        assertNull(checkout(url));
        fixture.server.markBought(ContentRepository.getInstance().getCurrentUser().getUserId(), PAID_BOOK);
        String deepLink = checkout(url);
        // The link's text is passed as the assertion message, so a wrong link shows up in the
        // failure.
        assertTrue(deepLink, deepLink.startsWith("kobo://ContentPurchased"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, deepLink);
        ScreensFixture.idle();
        // The download is queued off the main path, so the test waits until the state leaves
        // NOT_IN_QUEUE, giving up after about 15 seconds.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(PAID_BOOK) != DownloadStatus.NOT_IN_QUEUE);
        assertNotEquals(DownloadStatus.NOT_IN_QUEUE, DownloadManager.getInstance().getState(PAID_BOOK));
        // After handling the deep link, the page closes and starts the home screen of the current
        // variant.
        assertTrue(page.isFinishing());
        assertEquals(com.mirivio.samsung.android.device.DeviceUiConfig.instance.getHomeClass().getName(),
                ScreensFixture.nextStarted().getComponent().getClassName());
    }
}
