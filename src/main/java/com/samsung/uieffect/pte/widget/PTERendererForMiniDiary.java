/*
 * Runs the days-widget setup, then switches to a back-fold render with full and behind shadow,
 * mirroring and the back-page shader, keeping that renderer's three-slot mapping. Setting the page
 * direction also tells the GL renderer whether the page moves forward.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.samsung.graphics.pageflipgl.PageFlipRendererGL;

public class PTERendererForMiniDiary extends PTERendererForDaysWidget {
	public PTERendererForMiniDiary(Context context, GLSurfaceView view) throws Exception {
		super(context, view);
		boolean isFoldType = true; 
		if(isFoldType) {
			mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_BACKFOLD);
			mRenderGL.getInitParam().setUseDarkFlip(true);
			mRenderGL.getInitParam().setFullShadow(true);
			mRenderGL.getInitParam().setBehindShadow(true);
			mRenderGL.getInitParam().setUseMirror(true);
			mRenderGL.getInitParam().setUseBackPageShader(true);
		}
		else
		{
			mRenderGL.setRenderType(PageFlipRendererGL.RENDER_TYPE.RT_FLIP2D);
		}
	}

	public void setPageDirection(PageTurnDirection pageDirection) {
		super.setPageDirection(pageDirection);
		// Any direction other than FORWARD sets forward page to false.
		if(pageDirection == PageTurnDirection.FORWARD)
			mRenderGL.setForwardPage(true);
		else
			mRenderGL.setForwardPage(false);
	}	
}
