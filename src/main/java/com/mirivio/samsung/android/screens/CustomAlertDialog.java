/*
 * Alert dialog that puts its message, title and positive and negative buttons into a custom
 * layout. The setters may run before or after onCreate. Each stores its value in a field and calls
 * an update method, which writes to a view only once that view exists. onCreate looks up the views
 * and then calls each update method, so values set earlier are applied at that point.
 */
package com.mirivio.samsung.android.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;

/**
 * Slight variant on {@link AlertDialog} that uses a custom layout.
 */
public class CustomAlertDialog extends AlertDialog {
	
	private CharSequence message;
	private TextView messageView;
	
	private CharSequence title;
	private TextView titleView;
	private View titleContainer;

	private Button positiveButton;
	private CharSequence positiveText;
	private OnClickListener positiveListener;
	
	private Button negativeButton;
	private CharSequence negativeText;
	private OnClickListener negativeListener;
	
	public CustomAlertDialog(Context context) {
		super(context);
	}
	
	private void updateMessage() {
		if (messageView != null && message != null)
			messageView.setText(message);
	}
	
	/**
	 * Picks the stored text and listener for BUTTON_POSITIVE or BUTTON_NEGATIVE; other codes map
	 * to null and do nothing here. A button with no text keeps whatever visibility the layout
	 * gives it.
	 */
	private void updateButton(final int which) {
		final Button target;
		final OnClickListener clickListener;
		final CharSequence buttonText;
		
		switch (which) {
			case BUTTON_NEGATIVE:
				target = negativeButton;
				buttonText = negativeText;
				clickListener = negativeListener;
				break;
				
			case BUTTON_POSITIVE:
				target = positiveButton;
				buttonText = positiveText;
				clickListener = positiveListener;
				break;
				
			default:
				target = null;
				buttonText = null;
				clickListener = null;
				break;
		}
		
		if (target != null && buttonText != null) {
			target.setText(buttonText);
			// The listener comes from the captured local, so it is the one stored when this update
			// ran; a later setButton call replaces it by running updateButton again.
			target.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					if (clickListener != null)
						clickListener.onClick(CustomAlertDialog.this, which);
				}
			});
			
			target.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateTitle() {
		// The title container is shown only once a title is set.
		if (titleView != null && title != null) {
			titleView.setText(title);
			if (titleContainer != null)
				titleContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m);

		DeviceUiConfig.instance.dimWindow(getWindow());
		
		findViewById(R.id.aP).setVisibility(View.VISIBLE);
		
		messageView = (TextView) findViewById(R.id.aS);
		updateMessage();
		
		titleView = (TextView) findViewById(R.id.aY);
		titleContainer = findViewById(R.id.aR);
		updateTitle();
		
		positiveButton = (Button) findViewById(R.id.aT);
		updateButton(BUTTON_POSITIVE);
		
		negativeButton = (Button) findViewById(R.id.aQ);
		updateButton(BUTTON_NEGATIVE);
	}

	@Override
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		switch (whichButton) {
			case BUTTON_NEGATIVE:
				negativeText = text;
				negativeListener = listener;
				break;
				
			case BUTTON_POSITIVE:
				positiveText = text;
				positiveListener = listener;
				break;
				
			// Other button codes fall through to AlertDialog's own handling, and the updateButton
			// call below does nothing for them.
			default:
				super.setButton(whichButton, text, listener);
				break;
		}
		
		updateButton(whichButton);
	}

	@Override
	public void setMessage(CharSequence message) {
		this.message = message;
		updateMessage();
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		updateTitle();
	}

}
