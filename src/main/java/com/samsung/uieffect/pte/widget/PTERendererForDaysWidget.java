/*
 * Sets up the renderer for a rip-up 2D effect with dark flip, no alpha flip and no full shadow. In
 * single-page mode it maps indexes 0–1 to slot 0, 2–3 to slot 1 and 4 to slot 2 of the bitmaps and
 * textures. In two-flip mode every index yields null or -1. The memo and mini-diary renderers run
 * this constructor first and then change the render type.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.pageflipgl.PageFlipRendererGL;
import com.samsung.uieffect.pte.PTERenderer;

public class PTERendererForDaysWidget extends PTERenderer {
	public PTERendererForDaysWidget(Context context, GLSurfaceView view) throws Exception {
		super(context, view);
		mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_RIPUP2D);
		mRenderGL.getInitParam().setUseAlphaFlip(false);
		mRenderGL.getInitParam().setUseDarkFlip(true);
		mRenderGL.getInitParam().setFullShadow(false);
	}
	
	@Override
	protected Bitmap getPageBitmapByPageIndex(int pageIndex) {
		Bitmap bitmap = null;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip() == false) {
			if(pageIndex == 1 || pageIndex == 0)
				bitmap = mPageBitmaps[0];
			else if(pageIndex == 2 || pageIndex == 3)
				bitmap = mPageBitmaps[1];
			else if(pageIndex == 4)
				bitmap = mPageBitmaps[2];
		}
		return bitmap;
	}
	
	@Override
	protected int getTextureIDByPageIndex(int pageIndex) {
		// -1 marks an index with no texture, e.g. 5.
		int textureID = -1;
		PageFlipRendererGL.InitParam initParam = mRenderGL.getInitParam();
		if(initParam.getTwoFlip() == false) {
			if(pageIndex == 1 || pageIndex == 0)
				textureID = mPageTextureIDs[0];
			else if(pageIndex == 2 || pageIndex == 3)
				textureID = mPageTextureIDs[1];
			else if(pageIndex == 4) 
				textureID = mPageTextureIDs[2];				
		}
		return textureID;
	}

}
