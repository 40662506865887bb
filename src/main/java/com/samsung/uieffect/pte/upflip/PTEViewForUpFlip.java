/*
 * PTEView that creates the up-flip renderer and accepts exactly two page bitmaps with only forward
 * paging. Page turns animate in a straight line from the finger to the target point. On a surface
 * change it picks one- or two-page layout from the orientation and limits the page to a centred
 * half-size region.
 */
package com.samsung.uieffect.pte.upflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.samsung.graphics.GLTranslateAnimation;
import com.samsung.graphics.math.Vector2;
import com.samsung.uieffect.pte.PTERenderer;
import com.samsung.uieffect.pte.PTEView;

public class PTEViewForUpFlip extends PTEView {

	public PTEViewForUpFlip(Context context, boolean useGLES20) {
		super(context, useGLES20);
	}

	public PTEViewForUpFlip(Context context, AttributeSet attrs,
			boolean useGLES20) {
		super(context, attrs, useGLES20);
	}

	@Override
	protected PTERenderer createPTERenderer(Context context) throws Throwable {
		PTERendererForUpFlip vRenderer;		
		// The view itself is passed as the GLSurfaceView the renderer draws into.
		vRenderer = new PTERendererForUpFlip(context ,this);
		vRenderer.setUseGLES20(mUseGLES20);
		return vRenderer;
	}
	
	protected void setRendererConfiguration() {
		mRenderer.enableShadow(true);
	}
	
	@Override
	public void setPageBitmaps(Bitmap[] page) {
		if (mRenderer != null )
		{
			// Two matches the two slots the up-flip renderer maps page indexes onto.
			if (page.length != 2)
			{
				throw new RuntimeException("bitmap length should be two.");
			}
			
			// Paging is forward only here, whatever the bitmaps hold.
			mEnableForwardPaging = true;
			mEnableBackwardPaging = false;
			
			if(DEBUG)
				Log.e(TAG, "setPageBitmaps Before");
			
			mRenderer.setPageBitmaps(page);
			
			// A pending page request is cleared once new bitmaps reach the renderer.
			if(mRequestPageType != RequestPageType.REQUEST_NOTHING)
				mRequestPageType = RequestPageType.REQUEST_NOTHING;
			
			if(DEBUG)
				Log.e(TAG, "setPageBitmaps After");
		}
	}
	@Override
	protected void runPagingAnimation(PageAnimationType type) {
		int animation_rate = mPagingDuration;
		
		// Any other type is only logged, and no animation starts.
		if ((type != PageAnimationType.PAGE_PREV_PAGING_ANIMATION) && (type != PageAnimationType.PAGE_NEXT_PAGING_ANIMATION))
		{
			if(DEBUG)
				Log.i(TAG, "Wrong animation type is entered at RunPageAnimation"); 
		}
		else {
			
			Point sPos = new Point(mFingerPos);
			Point ePos = new Point(mTargetPos);
			
			// Z stays 0 at both ends, and the duration is mPagingDuration.
			mAnimation = new GLTranslateAnimation(sPos.x, sPos.y, 0.0f,ePos.x, ePos.y, 0.0f,animation_rate);			
			mRenderer.setBindPositionEnable(true);
			mRenderer.startAnimation(mAnimation);
			mAnimationType = type;
			
		}		
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if(DEBUG)
			Log.i(TAG, "surfaceChanged of PTEViewForDigitalFrame is called start");
		
		PageType pageType = PageType.ONE_PAGE;
		
		// Landscape gives two pages; square or portrait keeps one.
		if (w > h )
			pageType = PageType.TWO_PAGE;
		
		// For an 800x480 surface: offset (200,120) and size (400,240), a region of half the width
		// and height centred on the surface.
		Vector2 offset = new Vector2(w * 0.25f, h * 0.25f);
		Vector2 size = new Vector2(w * 0.5f, h * 0.5f);		

		// Page type and bitmaps are updated before the base handler runs; the region is applied
		// after it.
		mRenderer.setPageType(pageType);	
		updatePageBitmaps();
		
		super.surfaceChanged(holder, format, w, h);
		mRenderer.setPageRegion(offset, size);
		
		if(DEBUG)
			Log.i(TAG, "surfaceChanged of PTEViewForDigitalFrame is called end");
	}
}
