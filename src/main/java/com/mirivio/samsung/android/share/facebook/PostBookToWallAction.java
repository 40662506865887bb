/*
 * Builds a wall post about a whole book rather than a quote. The post carries an empty message,
 * uses the book's description as its text, and reuses the publish-dialog flow of PostToWallAction.
 * FacebookManager rebuilds this action with the Bundle constructor when the pending action id is
 * ACTION_POST_BOOK_TO_WALL.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.mirivio.samsung.android.model.VolumeInfo;

/**
 * Facebook action for posting book information to the user's wall.
 */
public class PostBookToWallAction extends PostToWallAction {

	/**
	 * Post the specified book's information to the user's Facebook wall.
	 */
	public PostBookToWallAction(Activity activity, Facebook session, VolumeInfo forBook) {
		// The empty quote and note are never read by this class's perform.
		super(activity, session, forBook, "");
	}

	public PostBookToWallAction(Activity activity, Facebook session, Bundle dialogParams) {
		super(activity, session, dialogParams);
	}

	@Override
	public int getActionId() {
		return FacebookManager.ACTION_POST_BOOK_TO_WALL;
	}

	@Override
	public void perform() {
		// A null description becomes an empty string inside buildFeedParams.
		final Bundle finalParams = buildFeedParams(volume, "", volume.getDescription());
		addTryKoboParams(finalParams);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle dialogParams = createArguments();
				dialogParams.putBundle(DIALOG_PARAMS_EXTRA_KEY, finalParams);
				FacebookManager.INSTANCE.showPublishDialog(activity, dialogParams);
			}
		});
	}

}
