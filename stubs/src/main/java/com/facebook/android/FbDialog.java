package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain stand-in for the Facebook SDK's web dialog (the SDK cannot be had here):
 * a message with confirm and cancel buttons. Confirm runs the session's answer (see {@link Facebook});
 * cancel or back calls the listener's onCancel(). Once closed it drops itself from the activity's
 * managed dialogs, so the next request builds a new one.
 */
public abstract class FbDialog extends Dialog {

	FbDialog(final Activity activity, final int requestCode, String message, final Facebook.DialogListener listener) {
		super(activity);
		setTitle("Social network");
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setId(android.R.id.message);
		text.setText(message);
		text.setPadding(16, 16, 16, 16);
		content.addView(text);
		Button ok = new Button(activity);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				confirm();
			}
		});
		content.addView(ok);
		Button cancel = new Button(activity);
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		content.addView(cancel);
		setContentView(content);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.removeDialog(requestCode);
			}
		});
	}

	/** Answers the listener once the user confirms. */
	abstract void confirm();

	/** Fits the dialog to the screen again, after a rotation. */
	public void a() {
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
