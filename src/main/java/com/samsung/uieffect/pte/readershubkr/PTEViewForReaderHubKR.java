/*
 * Thin PTEViewDA subclass whose constructors pass true as an extra base flag, and whose pause and
 * resume hooks log at error level before delegating to the base view.
 */
package com.samsung.uieffect.pte.readershubkr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.peltatec.ext.PTEViewDA;

public class PTEViewForReaderHubKR extends PTEViewDA {

	public PTEViewForReaderHubKR(Context context) {
		super(context, true);
	}

	public PTEViewForReaderHubKR(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}
	
	public void onPause(){
		Log.e("onPause", "on Pause called");
		super.onPause();
	}
	public void onResume(){
		Log.e("onResume", "on Resume called");
		super.onResume();
	}
}
