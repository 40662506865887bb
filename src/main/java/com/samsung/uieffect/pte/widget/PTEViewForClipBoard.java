/*
 * PTEView for a clipboard that creates the clipboard renderer in single-page mode with shadows on.
 * It takes three bitmaps as previous, current and next, and enables each paging direction only
 * when that neighbour is present. On a surface change it applies the view's page offset and size,
 * requests a render and reloads the bitmaps. Page turns follow a low elliptical path with a sine
 * interpolator, and a previous-page turn turns on rip-up attach.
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

public class PTEViewForClipBoard extends PTEView {

	public PTEViewForClipBoard(Context context, boolean useGLES20) {
		super(context, useGLES20);
	}

	public PTEViewForClipBoard(Context context, Boolean translucent,
			boolean useGLES20) {
		super(context, translucent, useGLES20);
	}

	public PTEViewForClipBoard(Context context, AttributeSet attrs,
			boolean useGLES20) {
		super(context, attrs, useGLES20);
	}

	@Override
	protected PTERenderer createPTERenderer(Context context) throws Throwable {
		PTERendererForClipBoard vRenderer;		
		vRenderer = new PTERendererForClipBoard(context ,this);
		vRenderer.setUseGLES20(mUseGLES20);
		return vRenderer;
	}
	
	@Override
	protected void setRendererConfiguration() {
		mRenderer.enableShadow(true);
		mRenderer.setPageType(PageType.ONE_PAGE);
	}	
	@Override
	public void setPageBitmaps(Bitmap[] page) {
		if (mRenderer != null )
		{
			// Three matches slots 0, 1 and 2, which the clipboard renderer maps from indexes 0, 2
			// and 4.
			if (page.length != 3)
			{
				throw new RuntimeException("bitmap length should be three.");
			}

			// For {null, current, next}, backward paging is off and forward paging is on.
			if(page[0] != null)
				mEnableBackwardPaging = true;
			else
				mEnableBackwardPaging = false;
			if(page[2] != null)
				mEnableForwardPaging = true;
			else
				mEnableForwardPaging = false;	
			
			if(DEBUG)
				Log.e(TAG, "setPageBitmaps Before");
			
			mRenderer.setPageBitmaps(page);
			
			if(mRequestPageType != RequestPageType.REQUEST_NOTHING)
				mRequestPageType = RequestPageType.REQUEST_NOTHING;
			
			if(DEBUG)
				Log.e(TAG, "setPageBitmaps After");			
		}
	}
	@Override
	protected void surfaceChangedJob(SurfaceHolder holder, int format, int w, int h) {
		if(DEBUG)
			Log.i(TAG, "surfaceChanged of PTEViewForDaysWidget is called start");
		
		// The offset and size are copied into new vectors before they go to the renderer.
		mRenderer.setPageRegion(new Vector2(mPageOffset.x, mPageOffset.y), new Vector2(mPageSize.x, mPageSize.y));   
			
		mRenderer.requestRender();
		
		updatePageBitmaps();
		
		if(DEBUG)
			Log.i(TAG, "surfaceChanged of PTEViewForDaysWidget is called end");	
	}

	@Override
	protected void runPagingAnimation(PageAnimationType type) {
		if ((type != PageAnimationType.PAGE_PREV_PAGING_ANIMATION) && (type != PageAnimationType.PAGE_NEXT_PAGING_ANIMATION))
		{
			if(DEBUG)
				Log.i(TAG, "Wrong animation type is entered at RunPageAnimation"); 
		}
		else {
			Point sPos = new Point(mFingerPos);
			Point ePos = new Point(mTargetPos);
			int animation_rate = mPagingDuration;
			GLEllipseAnimation.TrajectoryType trajectoryType = GLEllipseAnimation.TrajectoryType.ECLLIPSE_LOW;
			// The interpolator is created once and reused by later animations.
			if(mInterpolator == null)
				mInterpolator = new GLSinInterpolator();
			
			mAnimation =  new GLEllipseAnimation(sPos.x,sPos.y,ePos.x,ePos.y,trajectoryType,animation_rate);
			mAnimation.setInterpolator(mInterpolator);
			
			// True only for a previous-page turn; it drives the rip-up attach setting below.
			Boolean isBackward = false; 
			if(type == PageAnimationType.PAGE_PREV_PAGING_ANIMATION){
				isBackward = true;
			}
			
			// Finger position, binding and switching flags are set before startAnimation, so the
			// animation begins with them in place.
			mRenderer.setFingerPos(new Vector2(mFingerPos.x, mFingerPos.y));				
			mRenderer.setBindPositionEnable(true);
			// Backward switching stays off for both directions; only rip-up attach changes with
			// direction.
			mRenderer.setBackwardSwitching(false);
			mRenderer.setRipUpAttach(isBackward);
			mRenderer.startAnimation(mAnimation);
			mAnimationType = type;
		}		
	}
	

}
