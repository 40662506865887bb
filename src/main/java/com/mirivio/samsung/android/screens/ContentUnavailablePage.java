/*
 * Shows the content-unavailable layout and, when the device UI config enables the feature, sets up
 * bottom navigation for the calling activity class; otherwise the navigation container is hidden.
 */
package com.mirivio.samsung.android.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.util.AppUtils;

import java.io.Serializable;

public class ContentUnavailablePage extends KoboActivity {

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ap);

		Class targetClass = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			Serializable o = extras.getSerializable(KoboActivity.EXTRA_CALLING_ACTIVITY); 
			// Only a Class extra is used; a missing or differently typed extra leaves targetClass
			// null, and that null is still passed to the navigation setup.
			if (o instanceof Class){
				targetClass = (Class)o;
			}
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.cy);
		if (DeviceUiConfig.instance.isFeatureEnabled()) {
			AppUtils.setupBottomNavigationFor(layout, this, targetClass);
		} else {
			layout.setVisibility(View.GONE);
		}
	}
}
