/*
 * Wraps the PTE page-turn effect as a single-page view that draws its child content only after
 * setPageContentVisible(true). Until then it fills the canvas with the day or night background. A
 * touch starts a flip only when PageFlipHelper accepts it for the bounds given through
 * setPageBounds.
 */
package com.mirivio.samsung.android.reading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.SettingsImpl;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PTEView;
import com.samsung.uieffect.pte.kobo.PTEViewForKoboDA;

public class KoboPageFlipView extends PTEViewForKoboDA {

    private Rect pageBounds;
    private boolean pageContentVisible = false;
    private int dayBackgroundColor;
    private int nightBackgroundColor;

    public KoboPageFlipView(Context context) {
        super(context);
        setUseDragAnimation(true);
        setUseTouchInteraction(true);
        
        setPagingDuration(500);
        setReleasePaging(200);
        setHoldPaging(100);

        enableShadow(true);
        
        setPageType(PTERenderer.PageType.ONE_PAGE);

        // Both colors are read once here, while night mode is checked again on each draw.
        Resources resources = Application.getAppContext().getResources();
        dayBackgroundColor = resources.getColor(R.color.Z);
        nightBackgroundColor = resources.getColor(R.color.aa);

        setTouchListener(new PTEView.TouchListener() {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // pageBounds is passed as it stands, so it is null until setPageBounds is called.
                return PageFlipHelper.INSTANCE.isFlipStart(event, pageBounds);
            }
        });
    }

    public void setPageBounds(Rect pageBounds) {
        this.pageBounds = pageBounds;
    }
    
    public void setPageContentVisible(boolean pageContentVisible) {
        this.pageContentVisible  = pageContentVisible;
    }
    
    public boolean isPageContentVisible() {
        return pageContentVisible;
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With content hidden the children are not drawn at all, so a half-built page never shows;
        // the current night-mode setting chooses which color fills the view.
        if (pageContentVisible) {
            super.dispatchDraw(canvas);
        } else {
            int backgroundColor = SettingsImpl.getInstance().isNightMode() ? nightBackgroundColor : dayBackgroundColor;
            canvas.drawColor(backgroundColor);
        }
    }
}
