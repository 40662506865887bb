package com.mirivio.samsung.android.reading;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Stateless singleton; the constructor is private, so use INSTANCE.
 */
public class PageFlipHelper {

    public static PageFlipHelper INSTANCE = new PageFlipHelper();

    private PageFlipHelper() {
    }

    /**
     * Used to determine if a touch starts a page flip.
     */
    public boolean isFlipStart(MotionEvent event, Rect pageBounds) {
        // Check swipe if action down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only touches left of the page's right edge count
            if (pageBounds != null && event.getRawX() < pageBounds.right) {
                // Only ACTION_DOWN can start a flip, and null bounds never do. getRawX is in
                // screen coordinates, so pageBounds must be too.
                return true;
            }
        }

        return false;
    }
}
