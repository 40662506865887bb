package com.mirivio.samsung.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        ReaderFixture.cleanUp();
    }


    @Test
    public void withPageFlipOnThePageAndItsNeighboursAreCapturedAndATapTurnsThroughTheFlipView() throws Exception {
        ReaderFixture book = new ReaderFixture();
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
        assertTrue(!viewer.pageFlipDelegate.isFlipping());

        EPubViewerBaseTest.tap(viewer, 0.9f);
        KoboPageFlipView flipView = (KoboPageFlipView) ((ViewGroup) viewer.findViewById(R.id.bs)).getChildAt(0);
        PTERendererDA renderer = flipView.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 600, 800);
        for (int i = 0; i < 100 && renderer.getApplicationMode() != PTERendererDA.ApplicationMode.IDLE; i++) {
            Thread.sleep(20);
            renderer.onDrawFrame(null);
        }
        ReaderFixture.idle();
        assertEquals("javascript:v1_goPageCallPageReady(2, 'kobo.undefined', 'kobo.undefined',0)",
                ReaderFixture.lastUrl(viewer.webView));
    }
}
