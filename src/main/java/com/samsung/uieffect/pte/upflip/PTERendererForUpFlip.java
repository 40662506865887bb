/*
 * Sets up the shared page-flip renderer for an upward 2D flip with dark flip on, and maps renderer
 * page indexes onto two bitmap and texture slots. Indexes 2 and 3 use slot 0 and index 4 uses slot
 * 1; in two-flip mode index 5 also uses slot 1, and every other index gets null or -1. In two-flip
 * mode the UV step shows one half of the bitmap per page. Shutdown releases the base renderer
 * first, then recycles the drawing bitmap.
 */
package com.samsung.uieffect.pte.upflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.pageflipgl.PageFlipRendererGL;
import com.samsung.uieffect.pte.PTERenderer;

import javax.microedition.khronos.opengles.GL10;

public class PTERendererForUpFlip extends PTERenderer {
	/**
	 * Two matches the slots 0 and 1 that the index lookups below read.
	 */
	protected int PAGE_TEXTURE_COUNT = 2;
	public PTERendererForUpFlip(Context context, GLSurfaceView view) throws Exception {
		super(context, view);
		mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_FLIPUP2D);
		mRenderGL.getInitParam().setUseDarkFlip(true);
	}
	@Override
	protected Bitmap getPageBitmapByPageIndex(int pageIndex) {
		Bitmap bitmap = null;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip()){
			if(pageIndex == 2 || pageIndex == 3)
				bitmap = mPageBitmaps[0];
			else if(pageIndex == 4 || pageIndex == 5){
				bitmap = mPageBitmaps[1];
			} 
		}
		else{
			if(pageIndex == 2 || pageIndex == 3)
				bitmap = mPageBitmaps[0];
			else if(pageIndex == 4){
				bitmap = mPageBitmaps[1];
			} 	
		}
		return bitmap;
	}
	@Override
	protected int getTextureIDByPageIndex(int pageIndex) {
		// -1 is the result for any index the mapping does not cover, e.g. 0, 1, or 5 in
		// single-page mode.
		int textureID = -1;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip()){
			if(pageIndex == 2 || pageIndex == 3)
				textureID = mPageTextureIDs[0];
			else if(pageIndex == 4 || pageIndex == 5){
				textureID = mPageTextureIDs[1];
			} 
		}
		else{
			if(pageIndex == 2 || pageIndex == 3)
				textureID = mPageTextureIDs[0];
			else if(pageIndex == 4){
				textureID = mPageTextureIDs[1];
			} 	
		}
		return textureID;
	}
	@Override
	protected void updateTextureUV(GL10 gl, PageTextureInfo pageTextureInfo, int pageIndex)
	{
		// Disabled page info is left untouched, base UV setup included.
		if (pageTextureInfo.mIsEnable) {
			super.updateTextureUV(gl, pageTextureInfo, pageIndex);
			boolean isSmallWidth = (mViewWidth > pageTextureInfo.mBitmapWidth) ? true : false;
			boolean isSmallHeight = (mViewHeight > pageTextureInfo.mBitmapHeight) ? true : false;
			PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
			Boolean towPage=initParam.getTwoFlip();
			if(towPage==true){
				// Two-page mode: each page uses one half of the shared bitmap
				if (pageIndex == 2 || pageIndex == 4) {
				    // Left half: U starts at 0 and spans half the width, so an mU of 1.0 becomes
				    // 0.5.
				    pageTextureInfo.mOffsetU = 0.0f;
					pageTextureInfo.mU = pageTextureInfo.mU/2.0f;
				}  else if (pageIndex == 3||pageIndex == 5) {
					// Right half: U starts at 0.5 with the same halved span, and the horizontal
					// shift is mirrored.
					pageTextureInfo.mShiftU = pageTextureInfo.mShiftU*-1.0f;
					pageTextureInfo.mOffsetU = 0.5f;
					pageTextureInfo.mU = pageTextureInfo.mU/2.0f;	
				}
			} 
			if(pageTextureInfo.mShiftU != 0.0f || pageTextureInfo.mShiftV != 0.0f||isSmallWidth||isSmallHeight){
			}       
		}
	}
	
	public void start() {
		super.start();
	}

	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
	}	
	@Override
	public void shutdown() {
		super.shutdown();
		// Clearing the fields after recycling makes a second shutdown skip this block rather than
		// recycle again.
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
			mCanvas = null;  
			mPaint = null;
		}
	} 
	
}
