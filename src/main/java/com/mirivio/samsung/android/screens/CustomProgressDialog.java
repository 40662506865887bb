/*
 * Progress dialog using the same custom layout as the alert variant, but revealing its progress
 * section with a bar, a percent label and a count label. As in the alert dialog, the setters store
 * their values and update views only after onCreate has found them. onCreate copies the current
 * max and progress into the bar before filling in the labels.
 */
package com.mirivio.samsung.android.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;

/**
 * Slight variant on {@link ProgressDialog} that uses a custom layout.
 */
public class CustomProgressDialog extends ProgressDialog {
	
	private static String PERCENT_FORMAT = "%d%%";
	private static String PROGRESS_FORMAT = "%d/%d";
	
	private CharSequence message;
	private TextView messageView;
	
	private CharSequence title;
	private TextView titleView;
	private View titleContainer;
	
	private TextView percentView;
	private TextView countView;
	
	private ProgressBar progressBar;
	
	public CustomProgressDialog(Context context) {
		super(context);
	}

	private void updateMessage() {
		if (messageView != null && message != null)
			messageView.setText(message);
	}
	
	private void updateTitle() {
		if (titleView != null && title != null) {
			titleView.setText(title);
			if (titleContainer != null)
				titleContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateProgressText() {
		int percent = 0;
		if (percentView != null) {
			// Percent stays 0 when max is 0 or less, which avoids dividing by zero. For example,
			// progress 3 of max 8 shows 37%, because the cast truncates 37.5.
			if (getMax() > 0)
				percent = (int)(100.0 * getProgress() / getMax());
			percentView.setText(String.format(PERCENT_FORMAT, percent));
		}
		
		// The count label shows progress over max, for example 3/8.
		if (countView != null)
			countView.setText(String.format(PROGRESS_FORMAT, getProgress(), getMax()));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m);

		DeviceUiConfig.instance.dimWindow(getWindow());
		
		findViewById(R.id.aU).setVisibility(View.VISIBLE);
		
		messageView = (TextView) findViewById(R.id.aS);
		updateMessage();
		
		titleView = (TextView) findViewById(R.id.aY);
		titleContainer = findViewById(R.id.aR);
		updateTitle();
		
		progressBar = (ProgressBar) findViewById(R.id.aV);
		progressBar.setMax(getMax());
		progressBar.setProgress(getProgress());
		
		percentView = (TextView) findViewById(R.id.aX);
		countView = (TextView) findViewById(R.id.aW);
		updateProgressText();
	}
	
	/**
	 * Keeps the superclass value, which getMax and getProgress read back, in step with the custom
	 * bar, then refreshes both labels.
	 */
	@Override public void setMax(int max) {
		super.setMax(max);
		if (progressBar != null)
			progressBar.setMax(max);
		updateProgressText();
	}

	@Override public void setMessage(CharSequence message) {
		this.message = message;
		updateMessage();
	}

	/**
	 * Same pattern as setMax, applied to the progress value.
	 */
	@Override public void setProgress(int value) {
		super.setProgress(value);
		if (progressBar != null)
			progressBar.setProgress(value);
		updateProgressText();
	}

	@Override public void setTitle(CharSequence title) {
		this.title = title;
		updateTitle();
	}

}
