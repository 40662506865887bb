/*
 * Checks the reader with page flipping on: once the page reports where it is, the delegate asks
 * the web view for each neighbouring page in turn before it settles, and a tap or a drag then
 * turns the page through the flip view's renderer. Each test opens the fixture's three-chapter
 * book and reports pages through the "device" JavaScript interface. It runs the main looper, then
 * reads the last URL loaded into the web view, whose first call argument is the page index the
 * reader asked for. The test plays the GL thread by calling the renderer's surface and frame
 * callbacks itself.
 */
package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.mirivio.samsung.android.reading.phone.EPubViewerPhone;
import com.peltatec.ext.PTERendererDA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageFlipSamsungDelegateTest {
    @After
    public void cleanUp() throws Exception {
        // Drops the settings and database singletons by reflection and removes the book from the
        // entry cache, so the next test does not inherit page flip or this test's database.
        ReaderFixture.cleanUp();
    }


    @Test
    public void withPageFlipOnThePageAndItsNeighboursAreCapturedAndATapTurnsThroughTheFlipView() throws Exception {
        ReaderFixture book = new ReaderFixture();
        // These settings must come after new ReaderFixture(), whose constructor resets to defaults
        // and turns page flip off, and before open so the viewer starts with them.
        SettingsImpl.getInstance().setLandscapeLayout(0);
        SettingsImpl.getInstance().setPageFlip(true);
        EPubViewerPhone viewer = book.open(null).get();
        assertTrue(viewer.pageFlipDelegate instanceof PageFlipSamsungDelegate);

        // the page reports page 2 of 3; the delegate walks the neighbours before showing it
        ReaderFixture.device(viewer.webView).pageReady(3, "", 1);
        ReaderFixture.idle();
        assertEquals("javascript:v1_goPageCallPageReady(2, '', 'kobo.undefined',0)", ReaderFixture.lastUrl(viewer.webView));
        ReaderFixture.device(viewer.webView).pageReady(3, "", 2);
        ReaderFixture.idle();
        assertEquals("javascript:v1_goPageCallPageReady(0, '', 'kobo.undefined',0)", ReaderFixture.lastUrl(viewer.webView));
        ReaderFixture.device(viewer.webView).pageReady(3, "", 0);
        ReaderFixture.idle();
        assertEquals("javascript:v1_goPageCallPageReady(1, '', 'kobo.undefined',0)", ReaderFixture.lastUrl(viewer.webView));
        ReaderFixture.device(viewer.webView).pageReady(3, "", 1);
        ReaderFixture.idle();
        // Reporting the shown page 1 again ends the round, so nothing is left flipping before the
        // tap.
        assertTrue(!viewer.pageFlipDelegate.isFlipping());

        // A tap at 90% of the width lands on the right-hand side, which is expected to turn
        // forward.
        EPubViewerBaseTest.tap(viewer, 0.9f);
        // The flip view is the first child of the R.id.bs container once the tap has started a
        // turn.
        KoboPageFlipView flipView = (KoboPageFlipView) ((ViewGroup) viewer.findViewById(R.id.bs)).getChildAt(0);
        PTERendererDA renderer = flipView.getRenderer();
        // The renderer needs a surface and a size before any frame can advance its animation.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);
        // Up to 100 frames 20 ms apart, about 2 s at most. The loop stops as soon as the mode is
        // back to IDLE, so an animation that never ends fails the assertion below rather than
        // hanging.
        for (int i = 0; i < 100 && renderer.getApplicationMode() != PTERendererDA.ApplicationMode.IDLE; i++) {
            Thread.sleep(20);
            renderer.onDrawFrame(null);
        }
        ReaderFixture.idle();
        // The forward turn from page 1 asks for page 2, now with both string arguments filled
        // instead of empty.
        assertEquals("javascript:v1_goPageCallPageReady(2, 'kobo.undefined', 'kobo.undefined',0)",
                ReaderFixture.lastUrl(viewer.webView));
    }

    @Test
    public void aDragFromTheRightPartOfThePageTurnsForwardAndFromTheLeftPartBack() throws Exception {
        ReaderFixture book = new ReaderFixture();
        SettingsImpl.getInstance().setLandscapeLayout(0);
        SettingsImpl.getInstance().setPageFlip(true);
        EPubViewerPhone viewer = book.open(null).get();
        // Runs the capture round for page 1 so the neighbours are ready before the drag.
        showPage(viewer, 1);
        // the host's part: the surface gets the view's size, then the GL thread's callbacks run
        KoboPageFlipView flipView = (KoboPageFlipView) ((ViewGroup) viewer.findViewById(R.id.bs)).getChildAt(0);
        int width = flipView.getWidth(), height = flipView.getHeight();
        // The surface gets the view's real size, so touch coordinates in view pixels match what
        // the renderer draws.
        flipView.surfaceChanged(flipView.getHolder(), PixelFormat.TRANSLUCENT, width, height);
        PTERendererDA renderer = flipView.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        int[] at = new int[2];
        flipView.getLocationOnScreen(at);
        // The touches go along the vertical middle of the flip view in screen coordinates.
        int y = at[1] + height / 2;

        // lift the right-hand corner, hold it until the page follows, drag it over to the left and
        // let go a second later (no fling)
        long t = SystemClock.uptimeMillis();
        // Goes down at 7/8 of the width, on the right-hand part of the page.
        touch(viewer, MotionEvent.ACTION_DOWN, t, 0, width * 7 / 8, y);
        // The move waits until the renderer reports manual control, so it reaches a page that is
        // already held.
        runFrames(renderer, PTERendererDA.ApplicationMode.MANUAL_CONTROL);
        touch(viewer, MotionEvent.ACTION_MOVE, t, 500, width / 8, y);
        // One second passes between the last move and the release, which keeps the speed low
        // enough that no fling is taken.
        touch(viewer, MotionEvent.ACTION_UP, t, 1500, width / 8, y);
        runFrames(renderer, PTERendererDA.ApplicationMode.IDLE);
        ReaderFixture.idle();
        // A forward turn from page 1 asks for page 2.
        assertEquals("javascript:v1_goPageCallPageReady(2, 'kobo.undefined', 'kobo.undefined',0)",
                ReaderFixture.lastUrl(viewer.webView));

        // Reports page 2 and answers its capture requests until the delegate asks for nothing new.
        showPage(viewer, 2);
        // the flip view leaves a touch left of the page bounds' right edge to the page beneath: a swipe there turns back
        t = SystemClock.uptimeMillis();
        // A quick swipe from 1/8 to 7/8 of the width, 20 ms per step, starting on the left part.
        touch(viewer, MotionEvent.ACTION_DOWN, t, 0, width / 8, y);
        touch(viewer, MotionEvent.ACTION_MOVE, t, 20, width / 2, y);
        touch(viewer, MotionEvent.ACTION_UP, t, 40, width * 7 / 8, y);
        runFrames(renderer, PTERendererDA.ApplicationMode.IDLE);
        ReaderFixture.idle();
        // The backward turn from page 2 asks for page 1.
        assertEquals("javascript:v1_goPageCallPageReady(1, 'kobo.undefined', 'kobo.undefined',0)",
                ReaderFixture.lastUrl(viewer.webView));
    }

    /** Reports the page shown, then each page the delegate asks for to capture it, until it asks for none. */
    private static void showPage(EPubViewerPhone viewer, int page) {
        // asked holds the URL from before each report, so the loop can tell whether the report
        // made the delegate load anything new.
        String asked, url;
        do {
            asked = ReaderFixture.lastUrl(viewer.webView);
            ReaderFixture.device(viewer.webView).pageReady(3, "", page);
            ReaderFixture.idle();
            url = ReaderFixture.lastUrl(viewer.webView);
            // Reads the index between '(' and the first ','. For
            // "javascript:v1_goPageCallPageReady(2, …" that gives 2, which is reported on the next
            // pass. The loop ends when a report leaves the last URL unchanged.
            page = Integer.parseInt(url.substring(url.indexOf('(') + 1, url.indexOf(',')));
        } while (!url.equals(asked));
    }

    private static void touch(EPubViewerPhone viewer, int action, long down, int ms, float x, float y) {
        // The event time is the down time plus ms, so the moves carry the timing the flip view
        // uses. Dispatching on the activity sends each event through the whole view tree.
        viewer.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, x, y, 0));
    }

    private static void runFrames(PTERendererDA renderer, PTERendererDA.ApplicationMode until) throws InterruptedException {
        // Is the same bounded loop as in the first test, up to about 2 s, stopping at the given
        // mode instead of only at IDLE.
        for (int i = 0; i < 100 && renderer.getApplicationMode() != until; i++) {
            Thread.sleep(20);
            renderer.onDrawFrame(null);
        }
    }
}
