package com.samsung.uieffect.pte.kobo;

import android.content.Context;

import com.samsung.uieffect.pte.widget.PTEViewForMiniDiaryDA;

/**
 * The reader's page-turn view: takes the previous, current and next page (three bitmaps) and
 * spreads them into the renderer's six slots through PTEViewForMiniDiaryDA.
 */
public class PTEViewForKoboDA extends PTEViewForMiniDiaryDA {

    public PTEViewForKoboDA(Context context) {
        super(context);
    }
}
