/*
 * Broadcast receiver tied to one activity that shows FacebookHelper's generic error for that
 * activity when it receives the FacebookManager error-dialog action; any other action is ignored.
 */
package com.mirivio.samsung.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirivio.samsung.android.share.facebook.FacebookHelper;
import com.mirivio.samsung.android.share.facebook.FacebookManager;

class FacebookShareReceiver extends BroadcastReceiver
{
	final KoboActivity activity;
	FacebookShareReceiver(KoboActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
    	 if(intent.getAction().equals(FacebookManager.ACTION_ERROR_DIALOG)) {
    		 FacebookHelper.INSTANCE.showGenericError(activity);    		 
    	 }             
    }
}
