/*
 * Adapts the days-widget view for a memo: it builds a PTERendererForMemo and replaces paging so
 * that only a backward turn animates, moving in a straight line from a start point to mTargetPos.
 * That start point is a fixed fraction of the page size and overwrites mFingerPos, so the touch
 * position is not used for the turn. Any other animation type, forward paging included, returns
 * without starting anything.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.samsung.graphics.GLSinInterpolator;
import com.samsung.graphics.GLTranslateAnimation;
import com.samsung.graphics.math.Vector2;
import com.samsung.uieffect.pte.PTERenderer;

public class PTEViewForMemo extends PTEViewForDaysWidget{
	
	private Point mBasePoint = null;
	
	/**
	 * Fractions of page width and height for the backward-turn start point, one pair per
	 * orientation.
	 */
	private float mPortraitXRatio = 0.479f;
	private float mPortraitYRatio = 0.938f;
	private float mLandscapeXRatio = 0.705f;
	private float mLandscapeYRatio = 0.850f;
	
	public PTEViewForMemo(Context context, AttributeSet attrs, boolean zOrderMediaOverlay) {
		super(context, attrs, zOrderMediaOverlay);
	}

	public PTEViewForMemo(Context context, Boolean isTranslucent, boolean zOrderMediaOverlay) {
		super(context, isTranslucent, zOrderMediaOverlay);
	}

	public PTEViewForMemo(Context context, boolean zOrderMediaOverlay) {
		super(context, zOrderMediaOverlay);
	}

	@Override
	protected PTERenderer createPTERenderer(Context context) throws Throwable {
		PTERendererForMemo renderer = new PTERendererForMemo(context, this);
		renderer.setUseGLES20(mUseGLES20);
		return renderer;
	}

	@Override
	protected void setRendererConfiguration() {

	    mRenderer.enableShadow(true);
	    mRenderer.setPageType(PTERenderer.PageType.ONE_PAGE);
	}

	@Override
	protected void runPagingAnimation(PageAnimationType type) {
		if(type == PageAnimationType.PAGE_PREV_PAGING_ANIMATION) {
            if(mBasePoint == null) {
                mBasePoint = new Point();
            }
            
            /* Start from a fixed fraction of the page size, depending on orientation. */
            Vector2 pageSize = mRenderer.getPageSize();
            int width = (int)pageSize.x;
            int height = (int)pageSize.y;
            // A page narrower than it is tall counts as portrait; e.g. 400x800 gives (191, 750),
            // because the int cast truncates 191.6 and 750.4. A square page uses the landscape
            // pair.
            if(width < height) {
                mFingerPos.set((int) (mPortraitXRatio*width), (int) (mPortraitYRatio*height));   
            }else {
                mFingerPos.set((int) (mLandscapeXRatio*width), (int) (mLandscapeYRatio*height));
            }
            
            Point sPos = new Point(mFingerPos);
            Point ePos = new Point(mTargetPos);
            int animation_rate = mPagingDuration;

            if (mInterpolator == null) {
                mInterpolator = new GLSinInterpolator(); // Default Interpolator
            }
            
            mAnimation = new GLTranslateAnimation(sPos.x, sPos.y, 0.0f,
					            ePos.x, ePos.y, 0.0f,
					            animation_rate);

            mAnimation.setInterpolator(mInterpolator);
            // Unlike the parent, this path does not call setRipUpAttach.
            mRenderer.setBackwardSwitching(false);
            mRenderer.setBindPositionEnable(true);
            mRenderer.startAnimation(mAnimation);
            
            mAnimationType = type;
        }
	}

}
