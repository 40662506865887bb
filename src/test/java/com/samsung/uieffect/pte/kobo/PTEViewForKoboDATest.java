package com.samsung.uieffect.pte.kobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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

    private final StringBuilder calls = new StringBuilder();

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

    private static void runTurn(PTERendererDA renderer) throws InterruptedException {
        Thread.sleep(20);
        renderer.onDrawFrame(null);
    }

    @Test
    public void forwardTurnRunsOnceTheSurfaceIsThereAndAsksForTheNextPage() throws Exception {
        PTEViewForKoboDA view = view(page(), page(), page());
        assertTrue(view.doPageTurnAnimation(PageTurnDirection.FORWARD));

        PTERendererDA renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());

        runTurn(renderer);
        assertEquals(ApplicationMode.IDLE, renderer.getApplicationMode());
        assertEquals("next ended ", calls.toString());
    }

    @Test
    public void missingNextPageBlocksForwardTurnButNotBackward() throws Exception {
        PTEViewForKoboDA view = view(page(), page(), null);
        PTERendererDA renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);

        view.doPageTurnAnimation(PageTurnDirection.FORWARD);
        assertEquals(ApplicationMode.IDLE, renderer.getApplicationMode());

        view.doPageTurnAnimation(PageTurnDirection.BACKWARD);
        assertEquals(ApplicationMode.AUTO_RUN, renderer.getApplicationMode());
        runTurn(renderer);
        assertEquals("prev ended ", calls.toString());
    }
}
