/*
 * Drives the page-flip view under Robolectric without a GL thread. Each test builds a view through
 * one helper, then calls the renderer's surface and frame callbacks itself on the test thread, in
 * the order a GLSurfaceView would. It then checks the renderer's application mode and the order of
 * callbacks in a shared log.
 */
package com.samsung.uieffect.pte.kobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.peltatec.ext.PTERendererDA;
import com.peltatec.ext.PTERendererDA.ApplicationMode;
import com.samsung.graphics.GLAnimation;
import com.samsung.uieffect.pte.PTERenderer.PageTurnDirection;
import com.samsung.uieffect.pte.PTERenderer.PageType;
import com.samsung.uieffect.pte.PageBitmapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reader's page-flip view over the engine: three page bitmaps in, a page turn requested,
 * then the GL thread's calls (surface created and changed, frames) made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PTEViewForKoboDATest {

    /**
     * The listeners append to this log in the order they fire. JUnit makes a fresh instance for
     * each test, so every test starts with an empty log.
     */
    private final StringBuilder calls = new StringBuilder();

    /**
     * The bitmaps are previous, current and next, in that order. Null stands for a missing page,
     * as the second test passes for the next one.
     */
    private PTEViewForKoboDA view(Bitmap prev, Bitmap cur, Bitmap next) {
        PTEViewForKoboDA view = new PTEViewForKoboDA(RuntimeEnvironment.getApplication());
        // as the reader's KoboPageFlipView sets it up, with a short turn
        view.setPageType(PageType.ONE_PAGE);
        view.enableShadow(true);
        view.setPagingDuration(1);
        view.setPageBitmapLoader(new PageBitmapLoader() {
            public Boolean toNextPage() { calls.append("next "); return true; }
            public Boolean toPrevPage() { calls.append("prev "); return true; }
            public Boolean updatePage() { return true; }
        });
        view.setAnimationListener(new GLAnimation.AnimationListener() {
            public void animationStarted() { }
            public void animationEnded() { calls.append("ended "); }
            public void firstRenderingFinished() { }
        });
        view.setPageBitmaps(new Bitmap[] {prev, cur, next});
        return view;
    }

    private static Bitmap page() {
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    /**
     * Waits well past the one-unit turn duration set in the helper, then draws one frame; the
     * tests expect that single frame to finish the turn.
     */
    private static void runTurn(PTERendererDA renderer) throws InterruptedException {
        Thread.sleep(20);
        renderer.onDrawFrame(null);
    }

    @Test
    public void forwardTurnRunsOnceTheSurfaceIsThereAndAsksForTheNextPage() throws Exception {
        PTEViewForKoboDA view = view(page(), page(), page());
        // The turn is accepted before any surface exists, and it only runs once the surface
        // callbacks below arrive.
        assertTrue(view.doPageTurnAnimation(PageTurnDirection.FORWARD));

        PTERendererDA renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());

        runTurn(renderer);
        assertEquals(ApplicationMode.IDLE, renderer.getApplicationMode());
        // The loader moves to the next page before the end listener fires.
        assertEquals("next ended ", calls.toString());
    }

    @Test
    public void missingNextPageBlocksForwardTurnButNotBackward() throws Exception {
        PTEViewForKoboDA view = view(page(), page(), null);
        PTERendererDA renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);

        // With no next bitmap, nothing starts, and the log below shows the loader was never asked
        // for the next page.
        view.doPageTurnAnimation(PageTurnDirection.FORWARD);
        assertEquals(ApplicationMode.IDLE, renderer.getApplicationMode());

        view.doPageTurnAnimation(PageTurnDirection.BACKWARD);
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());
        runTurn(renderer);
        assertEquals("prev ended ", calls.toString());
    }

    @Test
    public void pageLetGoDuringTheHoldFallsBackOverTheWholeReleaseTime() throws Exception {
        PTEViewForKoboDA view = view(page(), page(), page());
        view.setUseDragAnimation(true);
        view.setHoldPaging(1000);
        view.setReleasePaging(200);
        // the whole view is the page, as the view's surfaceChanged sets it
        view.setPageRegion(0f, 0f, 600f, 800f);
        PTERendererDA renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);

        // finger down at the right edge starts the hold, and is lifted before the hold is over
        long t = SystemClock.uptimeMillis();
        // At x = 590 on a 600-wide page, the touch is 10 px from the right edge.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 590f, 400f, 0));
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());
        // 300 ms is under the 1000 ms hold, so the lift comes while the hold is still running.
        Thread.sleep(300);
        view.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 590f, 400f, 0));

        // the 200 ms fall-back starts from the lift, not from the touch
        renderer.onDrawFrame(null);
        // By now 300 ms have passed since the touch, which is more than the 200 ms release, yet
        // the turn is still running.
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());
        // 250 ms after the lift exceeds the 200 ms release, so the next frame ends the fall-back.
        Thread.sleep(250);
        renderer.onDrawFrame(null);
        assertEquals(ApplicationMode.IDLE, renderer.getApplicationMode());
    }
}
