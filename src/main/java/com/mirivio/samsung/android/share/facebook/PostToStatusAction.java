package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.util.TextFormatter;
import com.mirivio.samsung.android.ui.UIHelper;

/**
 * Facebook action for updating the user's status on their wall.
 */
public class PostToStatusAction extends FacebookAuthenticatedAction {

	/**
	 * Keys shared by createArguments and the Bundle constructor. They must stay in step so an
	 * action rebuilt after login keeps its message and error mode.
	 */
	public static final String MESSAGE_EXTRA_KEY = "MESSAGE_KEY";
	public static final String BROADCAST_ERRORS_EXTRA_KEY = "BROADCAST_ERROR_DIALOGS_KEY";
	private String message;
	private boolean broadcastErrorDialogs;

	public PostToStatusAction(Activity activity, Facebook session, Bundle dialogArgs) {
		this(
			activity, 
			session,
			dialogArgs.getString(MESSAGE_EXTRA_KEY),
			dialogArgs.getBoolean(BROADCAST_ERRORS_EXTRA_KEY));
	}

	/**
	 * Post the specified text to the user's Facebook wall, if the user has permitted it.
	 * @param activity Activity to display the message dialog
	 * @param session to Facebook
	 * @param message text to post to the status (ellipsized to MAX_STATUS_LENGTH characters)
	 * @param broadcastErrorDialogs true to broadcast errors, false to directly display dialogs
	 */
	public PostToStatusAction(Activity activity, Facebook session, String message,
			boolean broadcastErrorDialogs) {
		super(activity, session);
		// Every construction path passes through here, including the one rebuilt from dialog
		// arguments.
		this.message = TextFormatter.INSTANCE.ellipsize(message, FacebookManager.MAX_STATUS_LENGTH);
		this.broadcastErrorDialogs = broadcastErrorDialogs;
	}

	@Override
	public int getActionId() {
		return FacebookManager.ACTION_POST_TO_STATUS;
	}
	
	@Override
	public Bundle createArguments() {
		Bundle dialogArgs = super.createArguments();
		dialogArgs.putString(MESSAGE_EXTRA_KEY, message);
		dialogArgs.putBoolean(BROADCAST_ERRORS_EXTRA_KEY, broadcastErrorDialogs);
		return dialogArgs;
	}


	@Override
	public void perform() {

		// Shows the quoted message for confirmation. Only the positive button posts to me/feed.
		// finishIfInteractive runs right after the request call, not from the listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setTitle(R.string.ap)
		.setMessage("\"" + message + "\"")
		.setPositiveButton(R.string.dP, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);
				addTryKoboParams(parameters);

				new AsyncFacebookRunner(credentials).request("me/feed", parameters,
						"POST",
						new GenericFacebookRequestListener(activity, R.string.hz, broadcastErrorDialogs), null);
				FacebookHelper.INSTANCE.finishIfInteractive(activity);
			}
		}).setNegativeButton(R.string.aa, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		UIHelper.INSTANCE.showBuilderDialog(activity, builder);
	}
}
