/*
 * Wraps PTEViewDA for the mini-diary, with both constructors passing true as the flag. It maps the
 * usual three-bitmap input into the six-slot layout that PTEViewDA is given, and sends the page
 * region again after each surface change.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.peltatec.ext.PTEViewDA;
import com.samsung.graphics.math.Vector2;

public class PTEViewForMiniDiaryDA extends PTEViewDA {

    private final int PAGE_BITMAP_COUNT = 6;    //Output #
    private final int PREVIOUS_PAGE_INDEX = 1;
    private final int CURRENT_PAGE_INDEX  = 2;
    private final int NEXT_PAGE_INDEX     = 3;
    /**
     * A single array is kept for every call, so the superclass receives the same instance each
     * time.
     */
    Bitmap[] mPageBitmaps = new Bitmap[PAGE_BITMAP_COUNT];

    public PTEViewForMiniDiaryDA(Context context) {
        super(context, true);
    }

    public PTEViewForMiniDiaryDA(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }

    @Override
    protected void surfaceChangedJob(SurfaceHolder holder, int format,
            int width, int height) {
        // The superclass runs first, then the region is set and a redraw requested.
        super.surfaceChangedJob(holder, format, width, height);
        mRenderer.setPageRegion(new Vector2(mPageOffset.x, mPageOffset.y), new Vector2(mPageSize.x, mPageSize.y));
        mRenderer.requestRedraw();
    }

    @Override
    public void setPageBitmaps(Bitmap[] bitmaps) {
        // Clearing first keeps slots 0, 4 and 5 null and drops the last call's bitmaps; e.g. {p,
        // c, n} becomes {null, p, c, n, null, null}. The input needs at least three entries, and
        // any extra entries are ignored.
        for(int i=0; i<mPageBitmaps.length; i++) {
            mPageBitmaps[i] = null;
        }

        mPageBitmaps[PREVIOUS_PAGE_INDEX] = bitmaps[0];
        mPageBitmaps[CURRENT_PAGE_INDEX] = bitmaps[1];
        mPageBitmaps[NEXT_PAGE_INDEX]     = bitmaps[2];

        super.setPageBitmaps(mPageBitmaps);
    }

    @Override
    public void onPause() {
        Log.e("onPause", "on Pause called");
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.e("onResume", "on Resume called");
        super.onResume();
    }

}
