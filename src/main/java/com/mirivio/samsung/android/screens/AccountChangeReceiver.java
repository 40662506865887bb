package com.mirivio.samsung.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the account page's social network status when a login or logout succeeds.
 */
class AccountChangeReceiver extends BroadcastReceiver
{
	final AccountPage activity;
	AccountChangeReceiver(AccountPage activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.updateFacebookStatus();
	}
}
