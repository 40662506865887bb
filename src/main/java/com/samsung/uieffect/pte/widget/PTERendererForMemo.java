/*
 * Runs the days-widget setup and then, with the fold flag fixed at true, switches to a back-fold
 * render with dark flip, full shadow and mirroring. Its mapping narrows to two slots: in
 * single-page mode indexes 2–3 go to slot 0 and 4 to slot 1, and every other case yields null or
 * -1.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.pageflipgl.PageFlipRendererGL;

public class PTERendererForMemo extends PTERendererForDaysWidget {
	public PTERendererForMemo(Context context, GLSurfaceView view) throws Exception {
		super(context, view);
		// With the flag fixed at true, the back-fold settings are the ones that apply.
		boolean isFoldType = true; 
		if(isFoldType) {
			mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_BACKFOLD);
			mRenderGL.getInitParam().setUseDarkFlip(true);
			mRenderGL.getInitParam().setFullShadow(true);
			mRenderGL.getInitParam().setUseMirror(true);
		}
		else
		{
			mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_FLIP2D);
			mRenderGL.getInitParam().setUseDarkFlip(true);
			mRenderGL.getInitParam().setFullShadow(false);
		}
	}
	
	@Override
	protected Bitmap getPageBitmapByPageIndex(int pageIndex) {
		Bitmap bitmap = null;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip() == false) {
			if(pageIndex == 2 || pageIndex == 3)
				bitmap = mPageBitmaps[0];
			else if(pageIndex == 4)
				bitmap = mPageBitmaps[1];
		}
		return bitmap;
	}
	
	@Override
	protected int getTextureIDByPageIndex(int pageIndex) {
		// Indexes 0 and 1, which the days-widget renderer maps, return -1 here.
		int textureID = -1;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip() == false) {
			if(pageIndex == 2 || pageIndex == 3)
				textureID = mPageTextureIDs[0];
			else if(pageIndex == 4) 
				textureID = mPageTextureIDs[1];				
		}
		return textureID;
	}
}
