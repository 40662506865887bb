/*
 * Tests PTEView's corner picking and fling handling on a 600 by 900 view whose loader logs next
 * and prev calls. The helper sets the layout, the page region, a paging duration of 1 and four
 * copies of one 8 by 8 bitmap. After a fling, the test draws two frames 20 ms apart and idles the
 * main looper, so the turn can end and report to the loader.
 */
package com.samsung.uieffect.pte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PTEView's corner and direction rules, resting on the renderer's page corners and mirroring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PTEViewTest {

    /**
     * The loader's calls are appended here in order; JUnit makes a new instance for each test, so
     * the log starts empty.
     */
    private final StringBuilder calls = new StringBuilder();

    private PTEView view() {
        PTEView view = new PTEView(RuntimeEnvironment.getApplication(), true);
        view.layout(0, 0, 600, 900);
        view.setPageRegion(new Point(0, 0), new Point(600, 900));
        // A duration of 1 is meant to let a turn end between the two frames drawn 20 ms apart.
        view.setPagingDuration(1);
        view.setPageBitmapLoader(new PageBitmapLoader() {
            public Boolean toNextPage() { calls.append("next "); return true; }
            public Boolean toPrevPage() { calls.append("prev "); return true; }
            public Boolean updatePage() { return true; }
        });
        Bitmap page = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.setPageBitmaps(new Bitmap[] {page, page, page, page});
        return view;
    }

    @Test
    public void touchPointPicksPageCornerByHalfAndThird() {
        PTEView view = view();
        // The point (500, 100) is in the right half and top third, giving the top-right corner
        // (600, 0); the point (100, 800) is in the left half and bottom third, giving (0, 900).
        assertEquals(new Point(600, 0), view.getBasePosition(new Point(500, 100)));
        assertEquals(new Point(0, 900), view.getBasePosition(new Point(100, 800)));
        // middle third: the corner's x at half the height
        assertEquals(new Point(600, 450), view.getBasePosition(new Point(500, 450)));
    }

    @Test
    public void flingDirectionChoosesTurnAndItsEndAsksTheLoader() throws Exception {
        PTEView view = view();
        // A positive x velocity of 800 must start backward paging, and -800 below must start
        // forward paging.
        view.onFling(null, null, 800f, 0f);
        assertEquals("BackwardPaging", view.getPTEState().toString());

        view.getRenderer().onDrawFrame(null);
        Thread.sleep(20);
        view.getRenderer().onDrawFrame(null);
        // Idling the main looper runs work posted when the turn ended, after which prev must have
        // been called exactly once and the state must be idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prev ", calls.toString());
        assertEquals("IdlePaging", view.getPTEState().toString());

        view.onFling(null, null, -800f, 0f);
        assertEquals("ForwardPaging", view.getPTEState().toString());
    }
}
