/*
 * Provides a single-page curl view whose renderer is a PTERendererForDaysWidget with shadow
 * enabled. setPageBitmaps takes the previous, current and next bitmaps, switches paging in each
 * direction on or off by whether that neighbour exists, and hands them to the renderer.
 * surfaceChangedJob pushes the page region to the renderer before reloading bitmaps.
 * runPagingAnimation turns a page from mFingerPos to mTargetPos along an elliptical path, using
 * the mRenderer, mInterpolator and mAnimation fields it shares with the base view.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.samsung.graphics.GLEllipseAnimation;
import com.samsung.graphics.GLSinInterpolator;
import com.samsung.graphics.math.Vector2;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PTEView;

public class PTEViewForDaysWidget extends PTEView{

	public PTEViewForDaysWidget(Context context, boolean zOrderMediaOverlay) {
		super(context, zOrderMediaOverlay);
	}
	public PTEViewForDaysWidget(Context context,
            		Boolean isTranslucent, boolean zOrderMediaOverlay) {
		super(context, isTranslucent, zOrderMediaOverlay);
	}

	public PTEViewForDaysWidget(Context context, AttributeSet attrs, boolean zOrderMediaOverlay) {
	    super(context, attrs, zOrderMediaOverlay);
	}

	@Override
	protected PTERenderer createPTERenderer(Context context) throws Throwable {
		// The renderer gets this view and takes the view's GLES 2.0 flag before it is returned.
		PTERendererForDaysWidget renderer = new PTERendererForDaysWidget(context, this);
		renderer.setUseGLES20(mUseGLES20);
		return renderer;
	}

	@Override
	protected void setRendererConfiguration() {

	    mRenderer.enableShadow(true);
	    mRenderer.setPageType(PTERenderer.PageType.ONE_PAGE);
	}

	@Override
	public void setPageBitmaps(Bitmap[] bitmaps) {
	    if(mRenderer != null) {
	        // Index 0 is the previous page, 1 the current and 2 the next, with a missing neighbour
	        // passed as null; e.g. {null, cur, next} disables backward paging and enables forward
	        // paging.
	        if(bitmaps.length != 3) {
	            throw new RuntimeException("bitmap length should be three.");
	        }
	        if(bitmaps[0] != null) mEnableBackwardPaging = true;
	        else mEnableBackwardPaging = false;

	        if(bitmaps[2] != null) mEnableForwardPaging = true;
	        else mEnableForwardPaging = false;

	        if(DEBUG) Log.e(TAG, "setPageBitmaps Before");
	        mRenderer.setPageBitmaps(bitmaps);
	        // Once new bitmaps reach the renderer, any pending page request is reset to
	        // REQUEST_NOTHING.
	        if(mRequestPageType != RequestPageType.REQUEST_NOTHING) {
				mRequestPageType = RequestPageType.REQUEST_NOTHING;
			}

	        if(DEBUG) Log.e(TAG, "setPageBitmaps After");
	    }
	}

	@Override
	protected void surfaceChangedJob(SurfaceHolder holder, int format,
            								int width, int height) {

        if(DEBUG) {
            Log.i(TAG, "surfaceChanged of PTEViewForDaysWidget is called start");
        }
        // The renderer gets fresh Vector2 objects rather than mPageOffset or mPageSize themselves,
        // and the region is set before the render request and the bitmap reload.
        mRenderer.setPageRegion(new Vector2(mPageOffset.x, mPageOffset.y),
        								new Vector2(mPageSize.x, mPageSize.y));
        mRenderer.requestRender();

        updatePageBitmaps();

	    if(DEBUG) {
	        Log.i(TAG, "surfaceChanged of PTEViewForDaysWidget is called end");
	    }
	}

	@Override
	protected void runPagingAnimation(PageAnimationType type)
    {
        // Only previous and next paging are handled; any other type logs in debug builds and
        // starts nothing.
        if(type != PageAnimationType.PAGE_PREV_PAGING_ANIMATION
                && type != PageAnimationType.PAGE_NEXT_PAGING_ANIMATION) {
            if(DEBUG) {
                Log.i(TAG, "Wrong animation type is entered at RunPageAnimation");
            }
            return;
        }

        Point sPos = new Point(mFingerPos);
        Point ePos = new Point(mTargetPos);
        int animation_rate = mPagingDuration;
        GLEllipseAnimation.TrajectoryType trajectoryType = GLEllipseAnimation.TrajectoryType.ECLLIPSE_LOW;

        // The sine interpolator is created only when none is set, then reused by later animations.
        if (mInterpolator == null) {
            mInterpolator = new GLSinInterpolator();
        }
        mAnimation = new GLEllipseAnimation(sPos.x, sPos.y,
						        ePos.x, ePos.y,
						        trajectoryType, animation_rate);
        mAnimation.setInterpolator(mInterpolator);

        Boolean ripUpAttach = false;
        // A backward turn sets rip-up attach and a forward turn clears it, so each call sets the
        // flag before the animation starts.
        if (type == PageAnimationType.PAGE_PREV_PAGING_ANIMATION) {
            ripUpAttach = true;
        }

        mRenderer.setBackwardSwitching(false);
        mRenderer.setBindPositionEnable(true);
        mRenderer.setRipUpAttach(ripUpAttach);
        mRenderer.startAnimation(mAnimation);
        mAnimationType = type;
    }
}
