/*
 * Robolectric tests drive the phone store's information page for a book the user does not own yet.
 * Each test starts a fresh screens fixture on the phone layout and stops it afterwards. Most tests
 * reach the page the way a user does: through the featured tab's adapter, then the loading page.
 * The tests then check the shown details and text sizes, and that the free book's button queues a
 * download. They also check that a paid book's buy button starts the purchase page and recovers
 * after a cancel, that an offline load shows an error whose button closes the page, and that
 * buying while signed out goes through the login screen first.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.BookLoadingPage;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.screens.RealTabActivityShadow;
import com.mirivio.samsung.android.screens.ScreensFixture;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.screens.phone.DynamicTab;
import com.mirivio.samsung.android.screens.phone.PurchasePage;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.views.ViewTagObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store's information page for a book the user does not have yet, reached from the phone store's list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTabActivityShadow.class)
public class InformationPageTest {
    /**
     * Volume ids of the two books the tests open: one whose button adds it to the library, and one
     * priced at $4.99.
     */
    static final String FREE_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a001", PAID_BOOK = "5d0c6e2a-1b1f-4a10-9e01-00000000a002";
    private ScreensFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ScreensFixture();
        // Phone mode is set before startApp, so it is already in effect when the app starts.
        ScreensFixture.usePhone();
        fixture.startApp();
    }

    @After
    public void tearDown() {
        // The fixture is stopped after every test, so one test's app state does not carry into the
        // next.
        fixture.stop();
    }

    /** Taps the book in the store's featured list and follows the loading page to the information page. */
    private ActivityController<InformationPage> open(String bookId) throws Exception {
        // The featured tab is built as a real DynamicTab activity and idled, so its grid adapter
        // is ready before the tap.
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), DynamicTab.class).putExtra("TabServerName", "featured");
        DynamicTab items = Robolectric.buildActivity(DynamicTab.class, tab).setup().get();
        ScreensFixture.idle();
        // The tap goes straight to the adapter's onClick with a plain view whose tag holds the
        // volume id, so no grid row has to be laid out.
        View item = new View(items);
        ViewTagObject tag = new ViewTagObject();
        tag.volumeId = bookId;
        item.setTag(tag);
        ((TabListAdapterLibrary) items.getGridView().getAdapter()).onClick(item);
        // Each following screen is built from the intent the previous one started: the loading
        // page first, then, once it is finishing, the information page it handed off to.
        BookLoadingPage loader = Robolectric.buildActivity(BookLoadingPage.class, ScreensFixture.nextStarted()).setup().get();
        ScreensFixture.waitFor(loader::isFinishing);
        ActivityController<InformationPage> page = Robolectric.buildActivity(InformationPage.class, ScreensFixture.nextStarted()).setup();
        // Idling lets the page's queued work run before callers read its views.
        ScreensFixture.idle();
        return page;
    }

    /**
     * Both helpers look the view up inside infoView and cast it to TextView, so an id that is
     * missing or not a text view fails the test at once.
     */
    private static String text(InformationPage page, int id) {
        return ((TextView) page.infoView.findViewById(id)).getText().toString();
    }

    private static float size(InformationPage page, int id) {
        return ((TextView) page.infoView.findViewById(id)).getTextSize();
    }

    @Test
    public void freeBookShowsItsDetailsAndItsButtonAddsItToTheLibrary() throws Exception {
        // The account is signed in before the page opens; the signed-out path is covered by the
        // last test.
        fixture.signIn(2, "reader@mail.example", "secret");
        InformationPage page = open(FREE_BOOK).get();
        assertEquals("The Lighthouse Log", text(page, R.id.eH));
        assertEquals(page.getString(R.string.cs, "Mara Quill"), text(page, R.id.eq));
        assertEquals("Harbour Press", text(page, R.id.eC));
        assertTrue(text(page, R.id.ev).startsWith("A keeper writes down"));
        assertEquals(page.getString(R.string.aP), text(page, R.id.es));
        // the title is the largest text; the publisher, description and button are readable and no larger than the author
        float author = size(page, R.id.eq);
        // The title must be strictly larger than the author, while the other three sizes are
        // bounded by the author from above.
        assertTrue(size(page, R.id.eH) > author);
        for (int id : new int[] {R.id.eC, R.id.ev, R.id.es}) {
            // The lower bound converts 12 scaled pixels to px: with scaledDensity 2.0, each size
            // must be at least 24 px and at most the author's size.
            assertTrue(size(page, id) >= 12 * page.getResources().getDisplayMetrics().scaledDensity && size(page, id) <= author);
        }
        // the cover and the details are the page's two tabs; a tap on the thumbnail shows the cover
        page.infoView.findViewById(R.id.er).performClick();
        // Tabs are compared by tag, so the check holds whatever index the cover tab has.
        assertEquals(InformationPage.coverTabTag, page.getTabHost().getCurrentTabTag());

        page.infoView.findViewById(R.id.es).performClick();
        // Queueing happens asynchronously, so the test waits for the state to leave NOT_IN_QUEUE
        // before asserting it.
        ScreensFixture.waitFor(() -> DownloadManager.getInstance().getState(FREE_BOOK) != DownloadStatus.NOT_IN_QUEUE);
        assertNotEquals(DownloadStatus.NOT_IN_QUEUE, DownloadManager.getInstance().getState(FREE_BOOK));
    }

    @Test
    public void paidBookBuysThroughThePurchasePageAndStaysUnpaidWithoutPayment() throws Exception {
        fixture.signIn(2, "buyer@mail.example", "secret");
        ActivityController<InformationPage> controller = open(PAID_BOOK);
        InformationPage page = controller.get();
        Button buy = (Button) page.infoView.findViewById(R.id.es);
        // The label is the buy string, a space, then the price.
        assertEquals(page.getString(R.string.V) + " $4.99", buy.getText().toString());
        buy.performClick();
        Intent purchase = ScreensFixture.nextStarted();
        assertEquals(PurchasePage.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PAID_BOOK, purchase.getStringExtra("ContentID"));
        // Once the purchase page has been started, the button must be disabled.
        assertFalse(buy.isEnabled());

        // back from the store without paying: the page comes back with the book still for sale
        controller.pause().stop().restart().start().resume();
        // After the full lifecycle cycle, a cancelled result with no data is delivered by hand;
        // the button must then be enabled again with its price label, and nothing may be queued
        // for the book.
        page.onActivityResult(457893, Activity.RESULT_CANCELED, null);
        // The button is looked up again rather than reusing the earlier reference, so the checks
        // see whatever view infoView holds after the restart.
        buy = (Button) page.infoView.findViewById(R.id.es);
        assertTrue(buy.isEnabled());
        assertEquals(page.getString(R.string.V) + " $4.99", buy.getText().toString());
        assertEquals(DownloadStatus.NOT_IN_QUEUE, DownloadManager.getInstance().getState(PAID_BOOK));
    }

    @Test
    public void aBookThatCannotBeLoadedOfflineShowsTheVolumeErrorAndItsButtonClosesThePage() throws Exception {
        // With the connection off and the page opened directly by volume id, loading fails, and
        // the latest alert dialog must carry the volume error title.
        ScreensFixture.setConnected(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationPage.class)
                .putExtra(VolumeInfo.VOLUME_ID_EXTRA, FREE_BOOK);
        InformationPage page = Robolectric.buildActivity(InformationPage.class, intent).setup().get();
        ScreensFixture.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.K), shadowOf(error).getTitle().toString());
        // Clicking the positive button and idling lets its handler run; the page must then be
        // finishing.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreensFixture.idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void signedOutBuyAsksToSignInFirstThenGoesOnToThePurchasePage() throws Exception {
        // No signIn happens here, so the account is signed out when buy is tapped.
        InformationPage page = open(PAID_BOOK).get();
        page.infoView.findViewById(R.id.es).performClick();
        ScreensFixture.idle();
        // No activity starts yet; a dialog offering a choice appears instead.
        assertNull(ScreensFixture.nextStarted());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.eJ), shadowOf(choice).getTitle().toString());
        // Picking the first item must start Login for a result, with ERROR_CODE_RETRY as the
        // request code.
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult login = ((ShadowActivity) Shadow.extract(page)).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(UIHelper.ERROR_CODE_RETRY, login.requestCode);
        // Clearing the started list makes the later nextStarted calls see only what the results
        // start.
        ScreensFixture.clearStartedActivities();

        // Login returns OK; the page goes on to the purchase only once the account is a signed-in one
        page.onActivityResult(UIHelper.ERROR_CODE_RETRY, Activity.RESULT_OK, login.intent);
        // An OK result alone starts nothing while the account is still signed out; after signIn,
        // the same result must start the purchase page for the paid book.
        assertNull(ScreensFixture.nextStarted());
        fixture.signIn(2, "late@mail.example", "secret");
        page.onActivityResult(UIHelper.ERROR_CODE_RETRY, Activity.RESULT_OK, login.intent);
        Intent purchase = ScreensFixture.nextStarted();
        assertEquals(PurchasePage.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PAID_BOOK, purchase.getStringExtra("ContentID"));
    }
}
