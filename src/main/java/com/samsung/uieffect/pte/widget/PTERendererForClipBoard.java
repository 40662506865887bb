/*
 * Sets up the shared renderer for a flat 2D flip with alpha and dark flip, no full shadow and no
 * behind page. In single-page mode it maps renderer page indexes 0, 2 and 4 onto bitmap and
 * texture slots 0, 1 and 2. In two-flip mode every index yields null or -1.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.pageflipgl.PageFlipRendererGL;
import com.samsung.uieffect.pte.PTERenderer;

public class PTERendererForClipBoard extends PTERenderer {
	public PTERendererForClipBoard(Context context, GLSurfaceView view) throws Exception {
		super(context, view);
		mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_FLIP2D);
		mRenderGL.getInitParam().setUseAlphaFlip(true);
		mRenderGL.getInitParam().setUseDarkFlip(true);
		mRenderGL.getInitParam().setFullShadow(false);
		mRenderGL.getInitParam().setBehindPage(false);
	}
	
	@Override
	protected Bitmap getPageBitmapByPageIndex(int pageIndex) {
		Bitmap bitmap = null;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip() == false) {
			if(pageIndex == 0)
				bitmap = mPageBitmaps[0];
			else if(pageIndex == 2)
				bitmap = mPageBitmaps[1];
			else if(pageIndex == 4)
				bitmap = mPageBitmaps[2];
		}
		return bitmap;
	}
	
	@Override
	protected int getTextureIDByPageIndex(int pageIndex) {
		// Odd indexes such as 1 or 3 get -1, meaning no texture.
		int textureID = -1;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		
		if(initParam.getTwoFlip() == false){
			if(pageIndex == 0)
				textureID = mPageTextureIDs[0];
			else if(pageIndex == 2)
				textureID = mPageTextureIDs[1];
			else if(pageIndex == 4)
				textureID = mPageTextureIDs[2];
		}
		return textureID;
	}

}
