/*
 * Shows the account screen, rebuilding it on every resume as either a signed-out layout with
 * sign-in and register buttons or a subclass-chosen signed-in layout with email, version,
 * clear-data, change-password, support, logout and Facebook controls. Subclasses supply the
 * signed-in layout, the sign-in action, whether results reach the superclass, and reloadAccount,
 * which the base calls after logout, data clearing and return from the login screen. Clearing data
 * is confirmed through showConfirmDialog, whose kind is held in pendingDialogType while the dialog
 * is open. One receiver listens for Facebook login and logout broadcasts between onCreate and
 * onDestroy.
 */
package com.mirivio.samsung.android.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.WebStoreNavigator;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.share.facebook.FacebookManager;
import com.mirivio.samsung.android.ui.FacebookLoginButton;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.SessionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AccountPage extends KoboActivity {
	/**
	 * Both codes come back through onActivityResult: a relogin result also notifies remote content
	 * before reloading, a change-password result only reloads.
	 */
	protected static final int REQUEST_RELOGIN = 1000;
	protected static final int REQUEST_CHANGE_PASSWORD = 1001;
	/**
	 * The confirmation dialog currently shown, or null; kept so onPause can dismiss it.
	 */
	private AlertDialog confirmDialog = null;
	/**
	 * Set by confirmLogout or confirmClearData before their dialog opens and reset to null by the
	 * dialog's buttons or cancel.
	 */
	protected ConfirmationDialogType pendingDialogType = null;

	public enum ConfirmationDialogType {
		CLEAR_DATA, LOGOUT
	}

	/**
	 * The same receiver instance is registered under two filters in onCreate and removed once in
	 * onDestroy.
	 */
	private BroadcastReceiver closeReceiver = new AccountChangeReceiver(this);

	protected abstract boolean shouldPassResultToSuper();
	protected abstract int getSignedInLayoutId();
	protected abstract View.OnClickListener getSignInListener();

	/**
	 * Opens Login on the forgot-password page with this page's class as the caller, so the result
	 * returns as REQUEST_CHANGE_PASSWORD and the account is reloaded.
	 */
	protected View.OnClickListener createChangePasswordListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountPage.this, Login.class);
				intent.putExtra("LINK_TO_LAUNCH", WebStoreNavigator.PAGE_FORGOT_PASSWORD);
				intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, AccountPage.this.getClass());
				startActivityForResult(intent, REQUEST_CHANGE_PASSWORD);
				Logger.global.log(Level.INFO, "Change Password.");
			}
		};
	}

	/**
	 * The button doubles as sign-in: with no user or an anonymous one it runs the subclass sign-in
	 * listener, otherwise it logs out at once without confirmLogout's dialog.
	 */
	private View.OnClickListener createLogoutListener(Context appContext) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAccount current = repository.getCurrentUser();
				if (current == null || current.isAnonymous()) {
					// The sign-in listener is called with a null view here, so it must not depend
					// on its argument.
					getSignInListener().onClick(null);
				} else {
					performLogout();
				}
			}
		};
	}

	protected abstract void reloadAccount();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so the account is reloaded even when the user backs out of
		// Login.
		if (requestCode == REQUEST_RELOGIN) {
			ActivitiesManager.instance.notifyRemoteContent();
			reloadAccount();
		} else if (requestCode == REQUEST_CHANGE_PASSWORD) {
			reloadAccount();
		}
		// Subclasses decide whether KoboActivity also sees the result, after the account has
		// already been reloaded.
		if (shouldPassResultToSuper()) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LocalBroadcastManager.unregisterReceiver removes every filter of a receiver, so the
		// single call in onDestroy undoes both registrations.
		localBroadcastManager.registerReceiver(closeReceiver, FacebookManager.LOGIN_SUCCESSFUL_FILTER);
		localBroadcastManager.registerReceiver(closeReceiver, FacebookManager.LOGOUT_SUCCESSFUL_FILTER);
		// With a demo user the page closes; finish comes after registration, so onDestroy still
		// unregisters the receiver.
		if (Application.hasDemoUser()) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.j, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localBroadcastManager.unregisterReceiver(closeReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// dismiss does not fire the cancel listener, so pendingDialogType keeps its value after a
		// pause.
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here makes the screen reflect sign-in or sign-out done in another activity.
		setupAccountLayout();
	}

	/**
	 * Every exit path (confirm, negative button, cancel) resets pendingDialogType and
	 * confirmDialog; only confirm runs the action, and it runs before the reset.
	 */
	private void showConfirmDialog(final Runnable action, String message) {
		String mTitle = getResources().getString(R.string.eo);
		AlertDialog dialog = DeviceUiConfig.instance.createAlertDialog(AccountPage.this);
		dialog.setTitle(mTitle);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ie), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				action.run();
				pendingDialogType = null;
				confirmDialog = null;
				dialog.dismiss();
			}

		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dr), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				pendingDialogType = null;
				confirmDialog = null;
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingDialogType = null;
				confirmDialog = null;
			}
		});
		// Stored before showing so onPause can reach it while it is open.
		confirmDialog = dialog;
		UIHelper.INSTANCE.showDialog(this, dialog);
	}

	private void setupSupportButton() {
		Button supportButton = (Button) findViewById(R.id.fc);
		View separatorView = findViewById(R.id.fd);
		// Both views are optional in the layout; if either is missing, the support button gets no
		// click listener.
		if (supportButton == null || separatorView == null) {
			return;
		}
		// Only the separator depends on market availability; the support button keeps its layout
		// visibility.
		if (UIHelper.INSTANCE.hasMarketApp() && UIHelper.INSTANCE.isKoboApp()) {
			separatorView.setVisibility(View.VISIBLE);
		} else {
			separatorView.setVisibility(View.GONE);
		}
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(UIHelper.INSTANCE.createMarketIntent());
			}
		});
	}

	final void updateFacebookStatus() {
		com.facebook.android.Facebook session = FacebookManager.INSTANCE.createSession();
		boolean isConnected = session.a(false);
		// Layouts without the Facebook section skip the label and login button setup.
		View facebookView = findViewById(R.id.eN);
		if (facebookView != null) {
			String facebookName = session.e();
			// Label choice: not connected gives one fixed string, connected with an empty name
			// gives a fallback string, otherwise the session's name is shown.
			if (!isConnected) {
				facebookName = getString(R.string.dE);
			} else if (TextUtils.isEmpty(facebookName)) {
				facebookName = getString(R.string.by);
			}
			((TextView) facebookView.findViewById(R.id.eO)).setText(facebookName);
			((FacebookLoginButton) findViewById(R.id.cg)).setup(this, isConnected);
		}
	}

	/**
	 * Reloading right after logout lets the subclass refresh, for example by rebuilding the
	 * layout.
	 */
	private void performLogout() {
		SessionManager.getInstance().logout();
		reloadAccount();
	}

	private void confirmLogout() {
		// Set first so the kind is known while the dialog is open.
		pendingDialogType = AccountPage.ConfirmationDialogType.LOGOUT;
		showConfirmDialog(new Runnable() {
			@Override
			public void run() {
				performLogout();
			}
		}, getResources().getString(R.string.es));
	}

	private void confirmClearData() {
		pendingDialogType = ConfirmationDialogType.CLEAR_DATA;
		showConfirmDialog(new Runnable() {
			@Override
			public void run() {
				// Order of the reset: refresh the library, clear content of every origin, restore
				// default settings, notify remote content, then reload the account.
				ActivitiesManager.instance.refreshLibrary();
				repository.clearContent(ContentOriginFilter.ALL);
				settings.resetToDefaults();
				ActivitiesManager.instance.notifyRemoteContent();
				reloadAccount();
			}
		}, getResources().getString(R.string.en));
	}

	/**
	 * Protected entry point for both confirmations; a null argument throws NullPointerException at
	 * the switch.
	 */
	protected void handleConfirmation(ConfirmationDialogType confirmationDialogType) {
		switch (confirmationDialogType) {
		case LOGOUT:
			confirmLogout();
			break;
		case CLEAR_DATA:
			confirmClearData();
			break;
		default:
			break;
		}
	}

	protected void setupAccountLayout() {
		// Reads the user through ContentRepository.getInstance(), while the signed-in branch reads
		// the email through the repository field.
		UserAccount currentAccount = ContentRepository.getInstance().getCurrentUser();
		if (currentAccount == null || currentAccount.isAnonymous()) {
			setContentView(R.layout.au);
			((TextView) findViewById(R.id.cI)).setText(R.string.eC);
			((Button) findViewById(R.id.gv)).setOnClickListener(getSignInListener());
			((Button) findViewById(R.id.aK)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountPage.this, Login.class);
					// REORDER_TO_FRONT brings an existing Login instance forward instead of
					// stacking a new one; its result arrives as REQUEST_RELOGIN.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("LINK_TO_LAUNCH", WebStoreNavigator.PAGE_REGISTER);
					intent.putExtra(KoboActivity.EXTRA_CALLING_ACTIVITY, AccountPage.this.getClass());
					startActivityForResult(intent, REQUEST_RELOGIN);
				}
			});
		} else {
			setContentView(getSignedInLayoutId());
			((TextView) findViewById(R.id.eL)).setText(repository.getCurrentUser().getEmail());

			TextView tvVersion = (TextView) findViewById(R.id.eU);
			// If the label lookup throws, the text view keeps whatever the layout set.
			try {
				String version = AppUtils.getVersionLabel();
				tvVersion.setText(version);
			} catch (Exception e) {
				// The version label is optional
			}

			// Clear data always asks for confirmation first, unlike logout.
			Button clearButton = (Button) findViewById(R.id.eJ);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleConfirmation(ConfirmationDialogType.CLEAR_DATA);
				}
			});

			Button changePassword = (Button) findViewById(R.id.aj);
			if (changePassword != null) {
				changePassword.setOnClickListener(createChangePasswordListener());
			}
			setupSupportButton();

			Button logout = ((Button) findViewById(R.id.gw));
			if (currentAccount != null && !currentAccount.isAnonymous()) {
				logout.setText(getString(R.string.dm));
			} else {
				logout.setText(getString(R.string.dl));
				AppUtils.setVisibility(findViewById(R.id.eJ), View.GONE);
			}
			logout.setOnClickListener(createLogoutListener(getApplicationContext()));
			updateFacebookStatus();
		}
	}
}
