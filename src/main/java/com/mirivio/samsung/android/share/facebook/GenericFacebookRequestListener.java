/*
 * Receives the result of an asynchronous Facebook request and turns it into user feedback: a short
 * toast from messageResId when the response parses, or an error report otherwise. Every failure
 * callback ends in handleError. That method either broadcasts the error through FacebookHelper or
 * shows it on the stored activity, depending on the flag fixed at construction. PostToStatusAction
 * creates one of these for each POST to me/feed and passes its own broadcast flag.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.ui.UIHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class GenericFacebookRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = GenericFacebookRequestListener.class.getSimpleName();

	private Activity activity;
	private int messageResId;
	private boolean broadcastErrorDialogs;

	public GenericFacebookRequestListener(Activity activity, int messageResId, boolean broadcastErrorDialogs) {
		this.activity = activity;
		this.messageResId = messageResId;
		this.broadcastErrorDialogs = broadcastErrorDialogs;
	}
	
	/**
	 * A true flag sends the error out as a broadcast instead of showing a dialog on this activity.
	 * A false flag shows the error directly on the activity.
	 */
	private void handleError(Throwable error) {
		if (broadcastErrorDialogs) {
			FacebookHelper.INSTANCE.broadcastError(error);
		} else {
			FacebookHelper.INSTANCE.showError(activity, error);
		}
	}

	@Override
	public void onFacebookError(FacebookError error, Object state) {
		// Only Facebook errors are logged here. The missing-file, IO and malformed-URL callbacks
		// go straight to handleError without logging.
		Log.e(TAG, "FacebookError(" + error.getErrorCode() + "," +
			error.getErrorType() +	") doing request");
		handleError(error);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException ex, Object state) {
		handleError(ex);
	}

	@Override
	public void onIOException(IOException ex, Object state) {
		handleError(ex);
	}

	@Override
	public void onComplete(String response, Object state) {
		// The state argument is ignored by every callback here.
		if (Application.debugMode) {
			Log.d(TAG, "Facebook: Request complete:\n" + response);
		}
		// The success toast appears only after the response parses. A JSONException is logged and
		// reported. A FacebookError thrown while parsing goes to onFacebookError, so it is logged the
		// same way.
		try {
			Util.parseJson(response);
			UIHelper.INSTANCE.showToastForResource(activity, messageResId, Toast.LENGTH_SHORT);
		} catch (JSONException ex) {
			Log.e(TAG, "Error doing request", ex);
			handleError(ex);
		} catch (FacebookError ex) {
			onFacebookError(ex, state);
		}
	}

	@Override
	public void onMalformedURLException(MalformedURLException ex, Object state) {
		handleError(ex);
	}
}
