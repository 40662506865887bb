/*
 * Page-turn view that passes three-entry bitmap arrays to its renderer and logs pause and resume
 * before delegating to the base view.
 */
package com.samsung.uieffect.pte.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.peltatec.ext.PTEViewDA;

public class PTEViewForDaysWidgetDA extends PTEViewDA {

	public PTEViewForDaysWidgetDA(Context context, AttributeSet attrs,
			boolean isGL20Mode) {
		super(context, attrs, isGL20Mode);
	}

	@Override
	public void setPageBitmaps(Bitmap[] bitmaps) {
			// With no renderer the call is ignored entirely; with one, any length other than three
			// throws before the renderer sees the array.
			if (mRenderer!= null) {

				if(bitmaps.length != 3) {
					throw new RuntimeException("bitmap length should be three.");
				}
				
				// Left Page
				if(bitmaps[0] != null) {
					// do nothing
				}
				
				// Right Page
				if(bitmaps[2] != null) {
					// do nothing
				}
				
				mRenderer.setPageBitmaps(bitmaps);
				
			}

		}

	@Override
	public void onPause() {
		// Logged at error level, so it shows even when lower log levels are filtered out.
		Log.e("onPause", "on Pause called");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.e("onResume", "on Resume called");
		super.onResume();
	}

}
