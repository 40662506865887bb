/*
 * Gives the mini-diary the days-widget view behaviour except for its renderer: createPTERenderer
 * builds a PTERendererForMiniDiary bound to this view and copies the view's GLES 2.0 setting into
 * it. Bitmap handling, surface changes and paging animations come from PTEViewForDaysWidget.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.samsung.uieffect.pte.PTERenderer;

public class PTEViewForMiniDiary extends PTEViewForDaysWidget{

	public PTEViewForMiniDiary(Context context, boolean zOrderMediaOverlay) {
		super(context, zOrderMediaOverlay);
	}
	public PTEViewForMiniDiary(Context context,
            		Boolean isTranslucent, boolean zOrderMediaOverlay) {
		super(context, isTranslucent, zOrderMediaOverlay);
	}
	
	public PTEViewForMiniDiary(Context context, AttributeSet attrs, boolean zOrderMediaOverlay) {
		super(context, attrs, zOrderMediaOverlay);
	}
	
	@Override
	protected PTERenderer createPTERenderer(Context context) throws Throwable {
		PTERendererForMiniDiary renderer = new PTERendererForMiniDiary(context, this);
		renderer.setUseGLES20(mUseGLES20);
		return renderer;
	}

}
