/*
 * Phone variant of the account screen: it adds the shared bottom navigation to the account layout,
 * opens the login screen for a result when sign-in is clicked, returns to the main screen to
 * reload the account, and keeps a pending confirmation dialog type across configuration changes.
 * onRetainNonConfigurationInstance hands the pending type to the next instance, which onCreate
 * restores and setupAccountLayout reopens.
 */
package com.mirivio.samsung.android.screens.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.screens.AccountPage;
import com.mirivio.samsung.android.screens.KoboActivity;
import com.mirivio.samsung.android.screens.Login;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountPagePhone extends AccountPage {

	@Override
	protected void setupAccountLayout()
	{
		super.setupAccountLayout();
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.cy);
		AppUtils.setupBottomNavigation(bottomBar, this);
		// Reopens a confirmation dialog type restored from the previous instance, so a
		// configuration change does not lose it.
		if (pendingDialogType != null)
		{
			handleConfirmation(pendingDialogType);
		}
    }
	@Override
	protected boolean shouldPassResultToSuper() {
		return true;
	}
	
	@Override
	protected int getSignedInLayoutId()
	{
		return R.layout.av;					
	}
		
	@Override
	protected View.OnClickListener getSignInListener()
	{
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signIn = new Intent(AccountPagePhone.this, Login.class);
				// REORDER_TO_FRONT brings an existing login activity forward instead of starting a
				// second one.
				signIn.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				signIn.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, AccountPagePhone.this.getClass());
				startActivityForResult(signIn, 1000);
				Logger.global.log(Level.INFO, "Login.");									
			}			
		};
	}
	
	@Override
	protected void reloadAccount()
	{
		Navigator.instance.finishToMain(this);
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Object state = this.getLastNonConfigurationInstance();
		if (state != null)
		{
			pendingDialogType = (ConfirmationDialogType)state;
		}
	}
	
	@Override
    public Object onRetainNonConfigurationInstance()
	{
        final ConfirmationDialogType state = pendingDialogType;
        return state;
	}
}
