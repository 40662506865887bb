/*
 * Logs the user out. It clears Facebook cookies and the saved session, tells local receivers with
 * ACTION_LOGOUT_SUCCESSFUL, and shows a toast only when there is an activity that is not
 * finishing.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.ui.UIHelper;

public class LogoutAction extends FacebookNonAuthenticatedAction {

	private Activity activity;

	LogoutAction(Activity ctx) {
		this.activity = ctx;
	}

	@Override
	public void perform() {
		// Clearing comes before the broadcast, so a receiver that restores the session finds no
		// saved token.
		FacebookManager.INSTANCE.clearSession();
		Intent intent = new Intent(FacebookManager.ACTION_LOGOUT_SUCCESSFUL);
		LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
		// logoutSilently passes null, so that path skips the toast.
		if (activity != null && !activity.isFinishing()) {
			UIHelper.INSTANCE.showToastForResource(activity, R.string.bB, Toast.LENGTH_SHORT);
		}
	}

}
