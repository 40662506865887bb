/*
 * ImageButton that, after setup has run, toggles a session through FacebookManager on each click.
 * setup stores the activity that the click listener uses. It also swaps the background and image
 * according to size, and sets right padding only for the large variant.
 */
package com.mirivio.samsung.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

public class FacebookLoginButton extends ImageButton {

	/**
	 * Null until setup runs; the listener that reads it is also attached only in setup.
	 */
	private Activity activity;
	
    public FacebookLoginButton(Context context) {
        super(context);
    }

    public FacebookLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    // Removes background, assigns image and adjusts padding to look good
    public void setup(Activity activity, boolean isLarge) {
    	this.activity = activity;
    	
    	// Change background and image
    	setBackgroundResource(0);
    	setImageResource(isLarge ? R.drawable.bn : R.drawable.bk);
    	
		// Set padding - left, top, right, bottom
    	int paddingRight = isLarge? DeviceUiConfig.instance.getDimensionSize(R.dimen.M) : 0;
		// Left, top and bottom padding are set to zero, so any padding set in XML is dropped.
		setPadding(0, 0, paddingRight, 0);

		// Refresh the drawable state after the padding change
		drawableStateChanged();

		setOnClickListener(new LoginClickListener());
    }
    
    private final class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A true result from createSession().a(false) leads to logout, otherwise to login;
			// both use the activity from setup.
			if (FacebookManager.INSTANCE.createSession().a(false)) {
				// Logout
				FacebookManager.INSTANCE.logout(activity);
			} else {
				// Login
				FacebookManager.INSTANCE.login(activity);
			}
		}
	}
    
    
}
