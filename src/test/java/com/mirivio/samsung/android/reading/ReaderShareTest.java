/*
 * Exercises sharing from the reader with sync on and a saved social-network session. From a
 * highlight's share menu, one test posts through a publish dialog and another posts a status after
 * a confirm dialog. A third checks that an empty status refused from the text selector shows its
 * error dialog on the reader underneath. setUp opens the fixture book and reports page 0 of 3
 * ready before each test, and results are read from the latest dialog and toast.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the reader, signed in to the social network: a highlight to the wall, a status, and a refused post. */
@RunWith(RobolectricTestRunner.class)
public class ReaderShareTest {
    private EPubViewerPhone viewer;

    @Before
    public void setUp() throws Exception {
        // Sync and the session token are saved before the reader opens, so the share actions find
        // a signed-in session.
        HttpServerApi.getInstance().setSyncEnabled(true);
        com.facebook.android.Facebook session = new com.facebook.android.Facebook("app");
        session.setAccessToken("token");
        FacebookManager.INSTANCE.saveSession(session);
        viewer = new ReaderFixture().open(null).get();
        // The page must be reported ready, or the reader would still be loading its chapter.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
    }

    /** The highlight's share menu, as its "share" item opens it. */
    private ContextMenuBuilder shareMenu() {
        Highlight highlight = new Highlight(ReaderFixture.BOOK_ID, 0, "marked words");
        // The highlight is saved first, so the share actions can find it again by the id stored in
        // the tag.
        ContentRepository.getInstance().saveHighlight(highlight);
        viewer.webView.setTag(R.id.cK, highlight.getId());
        viewer.webView.setTag(R.id.fM, true);
        // Builds the menu through the platform's internal ContextMenuBuilder, filled by
        // onCreateContextMenu as on a long press on the web view, with no menu info.
        ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
        viewer.onCreateContextMenu(menu, viewer.webView, null);
        return menu;
    }

    @Test
    public void highlightPostedThroughThePublishDialog() {
        // The publish dialog's message quotes the highlight's text.
        shareMenu().performIdentifierAction(R.id.fJ, 0);
        ReaderFixture.idle();
        Dialog publish = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) publish.findViewById(android.R.id.message)).getText().toString().contains("\"marked words\""));
        // button1 is the dialog's positive button; posting is expected to end with the eM toast.
        publish.findViewById(android.R.id.button1).performClick();
        ReaderFixture.idle();
        assertEquals(viewer.getString(R.string.eM), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPostedAfterConfirmation() {
        // The status path first asks for confirmation with exactly the quoted text as the message.
        shareMenu().performIdentifierAction(R.id.fK, 0);
        ReaderFixture.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("\"marked words\"", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderFixture.idle();
        assertEquals(viewer.getString(R.string.hz), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStatusFromTheSelectorReachesTheReader() {
        // Starting a selection makes the reader launch the selector, which the test then builds
        // from the captured intent.
        ReaderFixture.selection(viewer.webView).startTextSelection(
                "{\"innerHTML\":\"<p>Chapter text 0</p>\",\"elementSelector\":\"0\",\"screenPixelOffset\":0,\"paths\":[\"0\"]}");
        ReaderFixture.idle();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        Activity selector = Robolectric.buildActivity(DeviceUiConfig.instance.getTextSelectorClass(), intent).setup().get();
        WebView selectorView = (WebView) ((android.view.ViewGroup) selector.findViewById(R.id.hb)).getChildAt(0);
        TextSelectorActivity.SelectorJSCallbacks page =
                (TextSelectorActivity.SelectorJSCallbacks) shadowOf(selectorView).getJavascriptInterface("selection");
        // nothing selected: the service refuses an empty post
        page.reportSelectionOffsetsAndReturn(0, 0, "", 4);
        ReaderFixture.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderFixture.idle();
        // The refusal finishes the selector, and the error must then show over the reader.
        assertTrue(selector.isFinishing());
        // the reader under the finished selector shows the error
        Dialog error = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the viewer, so it is unwrapped before comparing.
        assertEquals(viewer, ((android.content.ContextWrapper) error.getContext()).getBaseContext());
        // The message view aS holds the bs string.
        assertEquals(viewer.getString(R.string.bs), ((TextView) error.findViewById(R.id.aS)).getText().toString());
    }
}
