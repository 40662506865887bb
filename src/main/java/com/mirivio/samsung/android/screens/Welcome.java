/*
 * Start screen that shows the device's welcome layout with a colored title, two buttons and
 * optional bottom navigation. One button uses a listener from the device config, the other opens
 * the main intent, and a home icon, when the layout has one, opens the home class. Creating the
 * screen calls cancelAll on the download notifier, and coming back to it while a non-anonymous
 * user is signed in forwards to the home screen and closes it.
 */
package com.mirivio.samsung.android.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadNotifier;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.TextColorizer;

public class Welcome extends KoboActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DeviceUiConfig.instance.getWelcomeLayout());
		TextColorizer.INSTANCE.setColoredText(this, R.id.hn, DeviceUiConfig.instance.getTitleRes(), R.color.aE ,
                getResources().getString(DeviceUiConfig.instance.getSubtitleRes()));
		View button = findViewById(R.id.hv);
		button.setOnClickListener(DeviceUiConfig.instance.createClickListener(this));
		button = findViewById(R.id.hr);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(DeviceUiConfig.instance.createMainIntent(Welcome.this));
			}
		});
		LinearLayout bottomLayout = ((LinearLayout) findViewById(R.id.cy));
		if (DeviceUiConfig.instance.isFeatureEnabled()) {
			AppUtils.setupBottomNavigation(bottomLayout, this);
		} else {
			bottomLayout.setVisibility(View.GONE);
		}

		ImageView homeButton = (ImageView) findViewById(R.id.hy);
		if (homeButton != null) {
			homeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Welcome.this, DeviceUiConfig.instance.getHomeClass()));
				}
			});
		}

		DownloadNotifier.getInstance().cancelAll();
	}

	/**
	 * onRestart runs only when returning from another activity, so a sign-in finished elsewhere
	 * goes straight home, and finish removes this screen from the back stack.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		UserAccount account = repository.getCurrentUser();
		if (account != null && !account.isAnonymous()) {
			startActivity(new Intent(Welcome.this, DeviceUiConfig.instance.getHomeClass()));
			finish();
		}		
	}
	
	
}
