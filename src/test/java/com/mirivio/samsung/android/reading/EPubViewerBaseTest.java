/*
 * Drives the reader activity over a book set up by ReaderFixture. A chapter reaches the WebView
 * through loadDataWithBaseURL, and ReaderFixture.pageFinished and device(...).pageReady play the
 * page script's side. pageReady takes a page count, a position string and a zero-based page index.
 * Each test then reads the last loaded chapter HTML or the last javascript: URL the viewer sent.
 * The tests cover opening and reopening, taps, flings, volume keys and the scrubber, settings and
 * orientation, the tips, font menu and library button, and a check of the page scripts against the
 * bridge classes.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.device.DeviceInfo;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EPubViewerBaseTest {
    @After
    public void cleanUp() throws Exception {
        ReaderFixture.cleanUp();
    }

    private ReaderFixture book;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new fixture; cleanUp clears its static state afterwards.
        book = new ReaderFixture();
    }

    @Test
    public void opensTheChapterAskedForWithScriptsStylesAndSetup() {
        // Chapters are counted from zero, and chapter n's file holds "Chapter text n", so extra 1
        // opens "Chapter text 1".
        Intent extras = new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1);
        EPubViewerPhone viewer = book.open(extras).get();

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(viewer.webView).getLastLoadDataWithBaseURL();
        // The base URL is the book's directory with a trailing slash, so relative links in the
        // chapter resolve inside it.
        assertEquals("file://" + book.dir.getPath() + "/", loaded.baseUrl);
        assertTrue(loaded.data.contains("Chapter text 1"));
        assertTrue(loaded.data.contains("<style id=\"androidstylehacks\""));
        assertTrue(loaded.data.contains("file:///android_asset/kobo.js"));

        // The setupChapter call is sent only after the page reports that it finished loading.
        ReaderFixture.pageFinished(viewer.webView);
        assertTrue(ReaderFixture.lastUrl(viewer.webView).startsWith("javascript:v1_setupChapter([],"));
    }

    @Test
    public void reopensAtTheSavedPosition() {
        // The saved bookmark points into ch1.html. With no chapter extra, the viewer opens that
        // chapter and passes "0.5" and "0:7" into setupChapter.
        book.volume.setPosition(new Bookmark(ReaderFixture.BOOK_ID, "ch1.html", "0:7", 0.4, 0.5, 1, "2026-01-01T00:00:00Z"));
        EPubViewerPhone viewer = book.open(null).get();

        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 1"));
        ReaderFixture.pageFinished(viewer.webView);
        assertTrue(ReaderFixture.lastUrl(viewer.webView).startsWith("javascript:v1_setupChapter([],\"0.5\",\"\",\"0:7\","));
    }

    @Test
    public void pageReadyShowsThePageAndKeepsThePosition() {
        EPubViewerPhone viewer = book.open(null).get();

        // 12 pages at zero-based index 2 show as page 3 of 12, uppercased, and the position "0:5"
        // is stored on the volume's bookmark.
        ReaderFixture.device(viewer.webView).pageReady(12, "0:5", 2);
        ReaderFixture.idle();

        assertEquals(viewer.getString(R.string.fl, " ", 3, 12).toUpperCase(),
                ((TextView) viewer.findViewById(R.id.aq)).getText().toString());
        assertEquals("0:5", book.volume.getPosition().getEpubSource());
        // The chapter number stays 0 because the book was opened without a chapter extra.
        assertEquals(0, book.volume.getPosition().getChapterNumber());
    }

    @Test
    public void tapsOnTheRightTurnPagesAndPastTheLastPageOpenTheNextChapter() {
        EPubViewerPhone viewer = book.open(null).get();
        // The chapter has 3 pages and the first one, index 0, is showing.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();

        // A tap at 90% of the width asks the script for the next page, index 1.
        tap(viewer, 0.9f);
        assertEquals("javascript:v1_goPageCallPageReady(1, 'kobo.undefined', 'kobo.undefined',0)",
                ReaderFixture.lastUrl(viewer.webView));

        // On the last page (index 2 of 3), a right tap loads the next chapter instead, going from
        // chapter 0 to chapter 1.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 2);
        ReaderFixture.idle();
        tap(viewer, 0.9f);
        ReaderFixture.idle();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 1"));
    }

    @Test
    public void turningIntoALockedChapterOfASampleOffersToBuyTheBook() {
        // With this type, the NotPurchased state and ch2.html removed, the chapter after chapter 1
        // cannot be opened.
        book.volume.setType(2);
        book.volume.setMonetization(MonetizationState.NotPurchased);
        new File(book.dir, "ch2.html").delete();
        EPubViewerPhone viewer = book.open(new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1)).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 2);
        ReaderFixture.idle();

        tap(viewer, 0.9f);
        ReaderFixture.idle();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The first item of the offer joins that string with the book's title, and chapter 1 stays
        // loaded.
        assertEquals(viewer.getString(R.string.V) + " Test Book", offer.getListView().getAdapter().getItem(0));
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 1"));
    }

    @Test
    public void flingsAndVolumeKeysTurnPagesAcrossChapterEnds() {
        EPubViewerPhone viewer = book.open(new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1)).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();

        // A fling from 20% to 80% of the width, on page 0 of chapter 1, goes back to chapter 0 and
        // asks the script to open it at its last page.
        float width = viewer.displayMetrics.widthPixels;
        long now = SystemClock.uptimeMillis();
        viewer.inputListener.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.2f, 100, 0),
                MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, width * 0.8f, 100, 0), width, 0);
        ReaderFixture.idle();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 0"));
        ReaderFixture.pageFinished(viewer.webView);
        assertTrue(ReaderFixture.lastUrl(viewer.webView).contains(",\"GO_TO_LAST_PAGE\","));
        // 4 pages at index 3 show as page 4 of 4.
        ReaderFixture.device(viewer.webView).pageReady(4, "", 3);
        ReaderFixture.idle();
        assertEquals(viewer.getString(R.string.fl, " ", 4, 4).toUpperCase(),
                ((TextView) viewer.findViewById(R.id.aq)).getText().toString());

        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Volume keys are not consumed until the setting is on. After that, volume down on the
        // last page of chapter 0 loads chapter 1.
        assertFalse(viewer.inputListener.onKey(viewer.webView, KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown));
        SettingsImpl.getInstance().setTurnPagesByVolumeButtons(true);
        assertTrue(viewer.inputListener.onKey(viewer.webView, KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown));
        ReaderFixture.idle();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 1"));
    }

    @Test
    public void scrubberJumpsInsideTheChapterTheThumbReturnsAndReleaseLoadsAnotherChapter() {
        EPubViewerPhone viewer = book.open(null).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 1);
        ReaderFixture.idle();

        // A tap at the centre makes the scrubber visible and tells the script to stop updating the
        // bookmark.
        tap(viewer, 0.5f);
        assertEquals(View.VISIBLE, viewer.scrubber.getVisibility());
        assertEquals("javascript:v1_setShouldUpdateBookmark(0)", ReaderFixture.lastUrl(viewer.webView));

        SeekBar seekBar = (SeekBar) viewer.findViewById(R.id.bB);
        // The bar spans 500 steps over the book's 3 chapters, and the page being read (index 1) is
        // in chapter 0.
        assertEquals(500, seekBar.getMax());
        viewer.inputListener.onProgressChanged(seekBar, 20, true);
        // A move to 20 of 500 falls inside chapter 0's part of the bar and jumps to page 2. The
        // click that follows returns to page 1, the page held before scrubbing.
        assertEquals("javascript:v1_goPage(2,0)", ReaderFixture.lastUrl(viewer.webView));
        viewer.findViewById(R.id.bu).performClick();
        assertEquals("javascript:v1_goPage(1,0)", ReaderFixture.lastUrl(viewer.webView));

        // 300 of 500 is past chapter 0's part of the bar, so the label names chapter 3. Releasing
        // the thumb there loads the file holding "Chapter text 2", since labels count from 1 and
        // files from 0.
        viewer.inputListener.onProgressChanged(seekBar, 300, true);
        assertEquals("CHAPTER 3", ((TextView) viewer.findViewById(R.id.ar)).getText().toString());
        seekBar.setProgress(300);
        viewer.inputListener.onStopTrackingTouch(seekBar);
        ReaderFixture.idle();
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 2"));
    }

    @Test
    public void inTheMiddleChapterTheScrubberLeftOfThePagesIsTheChapterBeforeAndRightOfThemTheChapterAfter() {
        EPubViewerPhone viewer = book.open(new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1)).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        tap(viewer, 0.5f);
        SeekBar seekBar = (SeekBar) viewer.findViewById(R.id.bB);
        assertEquals(500, seekBar.getMax());

        // chapter 2 of 3 sits in the middle of the bar: 40% is still the first chapter
        viewer.inputListener.onProgressChanged(seekBar, 200, true);
        assertEquals("CHAPTER 1", ((TextView) viewer.findViewById(R.id.ar)).getText().toString());
        viewer.inputListener.onProgressChanged(seekBar, 300, true);
        assertEquals("CHAPTER 3", ((TextView) viewer.findViewById(R.id.ar)).getText().toString());
        seekBar.setProgress(200);
        viewer.inputListener.onStopTrackingTouch(seekBar);
        ReaderFixture.idle();
        // Releasing at 200, left of the middle chapter's pages, loads chapter 0.
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 0"));
    }

    @Test
    public void settingsResultSwitchesNightModeOrReloads() {
        EPubViewerPhone viewer = book.open(null).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();

        // The intent that opened settings is reused below as the request for each settings result.
        viewer.openSettings();
        Intent settingsPage = shadowOf(viewer).getNextStartedActivity();
        SettingsImpl.getInstance().setNightMode(true);
        shadowOf(viewer).receiveResult(settingsPage, Activity.RESULT_OK,
                new Intent().putExtra("SET_NIGHT_MODE_INTENT_PARAM", true));
        // A night-mode result switches the page by script without reloading the chapter.
        assertEquals("javascript:setNightMode(true, true)", ReaderFixture.lastUrl(viewer.webView));

        String before = shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data;
        // After a font size change, a reload result must load different HTML that still shows
        // chapter 0.
        SettingsImpl.getInstance().setFontSize(SettingsImpl.getInstance().getFontSize() + 4);
        shadowOf(viewer).receiveResult(settingsPage, Activity.RESULT_OK,
                new Intent().putExtra("RELOAD_CHAPTER_INTENT_PARAM", true));
        ReaderFixture.idle();
        String after = shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(!after.equals(before) && after.contains("Chapter text 0"));
    }

    @Test
    public void nightModeAndOrientationFollowTheSettings() {
        SettingsImpl.getInstance().setNightMode(true);
        SettingsImpl.getInstance().setOrientationType(OrientationType.LANDSCAPE.getValue());
        ActivityController<EPubViewerPhone> controller = book.open(null);
        // Landscape is requested at start, and the WebView does not exist yet while the device has
        // not turned.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertEquals(null, controller.get().webView);

        // the device turns to the requested orientation and recreates the reader
        RuntimeEnvironment.setQualifiers("+land");
        EPubViewerPhone viewer = controller.recreate().get();
        ReaderFixture.idle();
        ReaderFixture.pageFinished(viewer.webView);
        // setupChapter's last arguments include true followed by the WebView's width and height.
        assertTrue(ReaderFixture.lastUrl(viewer.webView).endsWith(",true," + viewer.webView.getWidth() + ","
                + viewer.webView.getHeight() + ")"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ao).getVisibility());
    }

    @Test
    public void turningTheDeviceKeepsTheChapterAndThePlaceWithoutReadingTheFileAgain() {
        ActivityController<EPubViewerPhone> controller = book.open(new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1));
        EPubViewerPhone viewer = controller.get();
        ReaderFixture.device(viewer.webView).pageReady(3, "0:5", 1);
        ReaderFixture.idle();
        // ch1.html is deleted before the turn, so the chapter shown afterwards must come from
        // state the viewer kept rather than from the file.
        new File(book.dir, "ch1.html").delete();

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change recreates the activity, so controller.get() returns a new
        // viewer.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ReaderFixture.idle();
        EPubViewerPhone turned = controller.get();
        assertTrue(turned != viewer);
        assertTrue(shadowOf(turned.webView).getLastLoadDataWithBaseURL().data.contains("Chapter text 1"));
        ReaderFixture.pageFinished(turned.webView);
        // The kept position "0:5" is passed to the new page's setupChapter.
        assertTrue(ReaderFixture.lastUrl(turned.webView).contains(",\"0:5\","));
    }

    @Test
    public void closingTheFirstReadingTipsLetsTheNextTapTurnThePage() throws Exception {
        try {
            for (boolean phone : new boolean[] {true, false}) {
                // The test runs once with the phone variant and once with the other; finally
                // restores usePhone(false) even after a failed assertion.
                ReaderFixture.usePhone(phone);
                SettingsImpl.getInstance().setFirstTimeReading(true);
                EPubViewerBase viewer = Robolectric.buildActivity(DeviceUiConfig.instance.getViewerClass(),
                        new Intent().putExtra(VolumeInfo.VOLUME_ID_EXTRA, ReaderFixture.BOOK_ID)).setup().get();
                ReaderFixture.idle();
                ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
                ReaderFixture.idle();
                // With first-time reading set, the view with id ck is shown once the page is
                // ready; the click that follows removes it from the layout.
                assertEquals(View.VISIBLE, viewer.findViewById(R.id.ck).getVisibility());

                viewer.findViewById(R.id.cj).performClick();
                ReaderFixture.idle();
                assertEquals(null, viewer.findViewById(R.id.ck));
                // a tap on the right of the screen, as the finger gives it
                float x = viewer.displayMetrics.widthPixels * 0.9f, y = viewer.displayMetrics.heightPixels / 2f;
                long now = SystemClock.uptimeMillis();
                View window = viewer.getWindow().getDecorView();
                // The touch goes through the decor view rather than inputListener, so it must pass
                // any layers left on screen before a right tap turns the page.
                window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                assertTrue(ReaderFixture.lastUrl(viewer.webView).startsWith("javascript:v1_goPageCallPageReady(1,"));
            }
        } finally {
            ReaderFixture.usePhone(false);
        }
    }

    @Test
    public void fontMenuItemsChangeTheSizeOrFamilyAndReload() {
        EPubViewerPhone viewer = book.open(null).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();

        // This menu item sets the font size to DeviceInfo's huge size and reloads the chapter with
        // that size in points.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.cr));
        ReaderFixture.idle();
        assertEquals(DeviceInfo.instance.getFontSizeHuge(), SettingsImpl.getInstance().getFontSize());
        assertTrue(shadowOf(viewer.webView).getLastLoadDataWithBaseURL().data.contains(
                "font-size:" + DeviceInfo.instance.getFontSizeHuge() + "pt"));

        // The page is reported ready again after the reload, before the second menu item is
        // chosen.
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.cl));
        ReaderFixture.idle();
        assertEquals(FontFamily.SANS_SERIF, SettingsImpl.getInstance().getFontFamily());
    }

    @Test
    public void closingTheInformationPageOpenedFromTheReaderLetsTheReaderAnnotate() {
        // A reader opened from the information page starts with annotations off.
        EPubViewerPhone viewer = book.open(new Intent().putExtra(EPubViewerBase.CURRENT_CHAPTER_EXTRA, 1)
                .putExtra(EPubViewerBase.FROM_INFO_PAGE_EXTRA, true)).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "0:5", 1);
        ReaderFixture.idle();
        assertFalse(viewer.isAnnotationsAllowed());

        Intent info = new Intent(viewer, DeviceUiConfig.instance.getInfoPageClass())
                .putExtra(VolumeInfo.VOLUME_ID_EXTRA, ReaderFixture.BOOK_ID)
                .putExtra(LibraryInformationPage.FROM_READING_EXTRA, true);
        Robolectric.buildActivity(DeviceUiConfig.instance.getInfoPageClass(), info).setup().get().finish();
        ReaderFixture.idle();
        // They come on once an information page opened with FROM_READING_EXTRA finishes.
        assertTrue(viewer.isAnnotationsAllowed());
    }

    @Test
    public void highlightsDeletedOnTheInformationPageLeaveThePageOnReturn() {
        ActivityController<EPubViewerPhone> controller = book.open(null);
        EPubViewerPhone viewer = controller.get();
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        Highlight gone = new Highlight(ReaderFixture.BOOK_ID, 0, "text");
        Set<Highlight> shown = new HashSet<Highlight>();
        shown.add(gone);
        // The highlight is only in the reader's shown set and was never saved. When highlights are
        // refreshed against what is stored, it counts as deleted.
        viewer.readingState.setAnnotations(shown);

        // The broadcast arrives while the reader is paused, and its ON_RESUME extra delays the
        // refresh until resume.
        controller.pause();
        LocalBroadcastManager.getInstance(viewer).sendBroadcast(new Intent(EPubViewerBase.REFRESH_HIGHLIGHTS_ACTION)
                .putExtra(EPubViewerBase.REFRESH_HIGHLIGHTS_ON_RESUME_EXTRA, true));
        ReaderFixture.idle();
        controller.resume();

        assertEquals("javascript:deleteHighlights([\"" + gone.getId() + "\"])", ReaderFixture.lastUrl(viewer.webView));
    }

    @Test
    public void theLibraryButtonLeavesTheReaderThroughTheTassel() {
        EPubViewerPhone viewer = book.open(null).get();
        ReaderFixture.device(viewer.webView).pageReady(3, "0:5", 1);
        ReaderFixture.idle();

        viewer.findViewById(R.id.fr).performClick();
        ReaderFixture.idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bE).getVisibility());
        // After the click the view with id bE is shown. Only after five seconds of main-looper
        // time has the viewer finished and started the home class.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(viewer.isFinishing());
        assertEquals(DeviceUiConfig.instance.getHomeClass().getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyBridgeMethodThePageScriptsCallIsExposedToThem() throws Exception {
        // The first group holds the two reading-callback classes, and the second the reading and
        // text-selector selection callbacks.
        Class<?>[][] bridges = {{EPubViewerBase.JavaScriptReadingCallbacks.class, EPubViewerBase.JavaScriptReadingCallbacksSamsungTablet.class},
                {EPubViewerBase.JavaScriptSelectionCallbacks.class, TextSelectorActivity.SelectorJSCallbacks.class}};
        // The asset path is relative to the working directory, so the test expects to run from the
        // module directory.
        for (File script : new File("src/main/assets").listFiles((dir, name) -> name.endsWith(".js"))) {
            // The pattern finds each call such as device.name( or selection.name( in every .js
            // asset.
            java.util.regex.Matcher call = java.util.regex.Pattern.compile("\\b(device|selection)\\.(\\w+)\\(")
                    .matcher(new String(java.nio.file.Files.readAllBytes(script.toPath()), "UTF-8"));
            while (call.find()) {
                // the reader's device bridge is either class; "selection" names the reader's or the selector's
                boolean device = call.group(1).equals("device"), exposed = device;
                for (Class<?> bridge : bridges[device ? 0 : 1]) {
                    boolean here = false;
                    for (java.lang.reflect.Method method : bridge.getMethods()) {
                        // A WebView exposes a bridge method to scripts only when it is public and
                        // annotated @JavascriptInterface, so both are required here.
                        here |= method.getName().equals(call.group(2))
                                && method.isAnnotationPresent(android.webkit.JavascriptInterface.class);
                    }
                    exposed = device ? exposed && here : exposed || here;
                }
                assertTrue(script.getName() + ": " + call.group(0), exposed);
            }
        }
    }

    /**
     * Calls onSingleTapUp directly at half the screen's height; for example, 0.9 on a
     * 1000-pixel-wide screen taps at x = 900.
     */
    static void tap(EPubViewerBase viewer, float fractionOfWidth) {
        float x = viewer.displayMetrics.widthPixels * fractionOfWidth;
        float y = viewer.displayMetrics.heightPixels / 2f;
        long now = SystemClock.uptimeMillis();
        viewer.inputListener.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
