/*
 * Shares a quote from a book to the user's Facebook wall through the stream.publish dialog. An
 * instance holds the book, an ellipsized quote and a note. createArguments flattens these into a
 * Bundle so that the Bundle constructor can rebuild the action after the permission dialog.
 * perform builds the feed fields, nests them under DIALOG_PARAMS_EXTRA_KEY and hands them to
 * FacebookManager.showPublishDialog. FacebookManager keeps them as pending parameters and opens
 * the dialog with a PostToWallListener.
 */
package com.mirivio.samsung.android.share.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.util.TextFormatter;

public class PostToWallAction extends FacebookAuthenticatedAction {

	public static final String NOTE_EXTRA_KEY = "NOTE_KEY";
	public static final String HIGHLIGHTED_TEXT_EXTRA_KEY = "HIGHLIGHTED_TEXT_KEY";
	public static final String VOLUME_EXTRA_KEY = "VOLUME_KEY";
	/**
	 * This key holds the nested feed Bundle that FacebookManager.startPublishDialog passes to the
	 * stream.publish dialog.
	 */
	public static final String DIALOG_PARAMS_EXTRA_KEY = "DIALOG_PARAMS_KEY";

	private static final String TAG = PostToWallAction.class.getSimpleName();

	private String note;
	private String highlightedText;

	protected VolumeInfo volume;

	public PostToWallAction(Activity activity, Facebook session, Bundle dialogArgs) {
		this(
			activity,
			session,
			(VolumeInfo) dialogArgs.getSerializable(VOLUME_EXTRA_KEY), 
			dialogArgs.getString(HIGHLIGHTED_TEXT_EXTRA_KEY), 
			dialogArgs.getString(NOTE_EXTRA_KEY));
	}

	/** Post the specified text to the user's Facebook wall, if the user has permitted it. */
	public PostToWallAction(Activity activity, Facebook session, VolumeInfo forBook, Highlight highlightedText) {
		// The Highlight's starting text becomes the quoted text, and its single-line highlight
		// text becomes the note, which perform sends as the post's message.
		this(activity, session, forBook, highlightedText.getStartingText(), highlightedText.getHighlightTextSingleLine());
	}

	/** Post the specified text to the user's Facebook wall, if the user has permitted it. */
	public PostToWallAction(Activity activity, Facebook session, VolumeInfo forBook, String btText) {
		// With an empty note, the feed's message field is empty.
		this(activity, session, forBook, btText, "");
	}

	private PostToWallAction(Activity activity, Facebook session, VolumeInfo forBook,
		String btText, String note) {
		super(activity, session);
		this.note = note;
		// Only the quote is limited to MAX_STATUS_LENGTH (140) characters; the note is stored as
		// given.
		highlightedText = TextFormatter.INSTANCE.ellipsize(btText, FacebookManager.MAX_STATUS_LENGTH);
		this.volume = forBook;
	}

	@Override
	public int getActionId() {
		return FacebookManager.ACTION_POST_TO_WALL;
	}

	protected Bundle buildFeedParams(VolumeInfo book, String message, String description) {
		if (description == null) {
			description = "";
		}
		// The cover URL is always computed but is used only for books that are not side-loaded.
		final String picture = new ContentReference(book.getImageId(), NavigationTarget.Cover).buildUrl(ContentRepository.getInstance().getCurrentConfig());
		final String name = book.getTitle() + " " + activity.getResources().getString(R.string.id) + " " + book.getAuthor();
		final String caption = activity.getResources().getString(R.string.fc);

		Bundle finalParams = new Bundle();
		// Side-loaded books get the generic link and cover picture
		if (book.getContentOrigin() == ContentOrigin.SIDE_LOADED) {
			finalParams.putString("link", SITE_URL);
			finalParams.putString("picture", "http://images.example/Merchandising.ashx?Resource=fb_share_generic_bookcover.jpg");
		} else {
			if (TextUtils.isEmpty(book.getContentUrl())) {
				finalParams.putString("link", SITE_URL);
			} else {
				finalParams.putString("link", book.getContentUrl() + "?utm_source=facebook&utm_medium=readinglife&utm_campaign=share&utm_content=" + book.getTitle());
			}
			finalParams.putString("picture", picture);
		}
		finalParams.putString("name", name);
		finalParams.putString("caption", caption);
		finalParams.putString("message", message);
		finalParams.putString("description", description);
		return finalParams;
	}

	@Override
	public Bundle createArguments() {
		// Adds the quote, note and book to the base arguments, so a rebuilt action holds the same
		// content.
		Bundle dialogParams = super.createArguments();
		dialogParams.putString(NOTE_EXTRA_KEY, note);
		dialogParams.putString(HIGHLIGHTED_TEXT_EXTRA_KEY, highlightedText);
		dialogParams.putSerializable(VOLUME_EXTRA_KEY, volume);
		return dialogParams;
	}

	@Override
	public void perform() {
		// The quote is wrapped in double quotes to form the description. For example, the quote
		// Call me becomes "Call me". The note becomes the message.
		final Bundle finalParams = buildFeedParams(volume, note, "\"" + highlightedText + "\"");
		addTryKoboParams(finalParams);
		// The feed fields are built on the calling thread, and the dialog request is then posted
		// to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle dialogParams = createArguments();
				dialogParams.putBundle(DIALOG_PARAMS_EXTRA_KEY, finalParams);
				FacebookManager.INSTANCE.showPublishDialog(activity, dialogParams);
			}
		});
	}

	/**
	 * Handles the result of the stream.publish dialog: errors of either kind are shown on the
	 * activity, and cancellation is only logged.
	 */
	protected static class PostToWallListener implements Facebook.DialogListener {

		private Activity activity;

		/* package */PostToWallListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onError(DialogError error) {
			FacebookHelper.INSTANCE.showError(activity, error);
		}

		@Override
		public void onFacebookError(FacebookError error) {
			FacebookHelper.INSTANCE.showError(activity, error);
		}

		@Override
		public void onComplete(Bundle values) {
			// Only a result that contains post_id gets the success toast and the finish step. Any
			// other result is ignored.
			if (values.containsKey("post_id")) {
				UIHelper.INSTANCE.showToastForResource(activity, R.string.eM, Toast.LENGTH_LONG);
				FacebookHelper.INSTANCE.finishIfInteractive(activity);
			}
		}

		@Override
		public void onCancel() {
			Log.e(TAG, "Facebook Action Cancelled");
		}
	}

}
