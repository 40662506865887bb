package com.mirivio.samsung.android.screens;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.reading.InformationPage;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.BackgroundTask;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.ImageRequest;
import com.mirivio.samsung.android.util.NavigationTarget;

/**
 * This page is shown to display a loading screen while a book is being loaded and offer the user a cancellation opportunity. 
 */
public class BookLoadingPage extends KoboActivity {
	/**
	 * Intent extra key for the Class of the page opened once loading ends. It is read back with
	 * getSerializableExtra.
	 */
	public static final String EXTRA_WHERE_TO_GO = BookLoadingPage.class.getName() + ".wheretogo";

	private Handler handler = new BookLoadingHandler(this);
	private String bookId;
	private String trackingUrl;
	private Class<?> nextPageClass;

	/**
	 * Set to true if the user pressed the back button; will be checked later
	 * before displaying the reading screen
	 */
	boolean backPressed;

	ImageView coverImage;
	ProgressBar progressBar;
	private ImageRequest imageLoader;

	private static final int PROGRESS_20 = 20;
	private static final int PROGRESS_40 = 40;
	private static final int PROGRESS_60 = 60;
	private static final int PROGRESS_80 = 80;
	private static final int PROGRESS_FULL = 100;
	private static final int PROGRESS_MAX = 100;

	private static final String TAG = BookLoadingPage.class.getSimpleName();

	private View rootView;

	/**
	 * Opens nextPageClass with the book id, reusing a running instance by reordering it to the
	 * front. The tracking URL is passed only when non-null. This page then finishes itself.
	 */
	final void openBook() {
		Intent i = new Intent(BookLoadingPage.this, nextPageClass);
		i.putExtra(VolumeInfo.VOLUME_ID_EXTRA, bookId);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if(trackingUrl != null)
			i.putExtra("TrackingURL", trackingUrl);
		startActivity(i);
		finish();
	}

	/**
	 * Downloads only when the volume needs it and the next page is not InformationPage. Message
	 * MSG_PROCESSING_FINISHED is sent after processVolume returns, or directly when no download happens. Any
	 * exception sends 403 instead, including a null entry from findEntryByKey.
	 */
	final void downloadBook() {
		new BackgroundTask() {
			@Override
			public void run() {
				try {
					VolumeInfo b = repository.findEntryByKey(bookId);
					if (b.needsDownload() && nextPageClass != InformationPage.class) {
						EpubCacheManager.getInstance().processVolume(b, handler);
					} 
                    handler.sendEmptyMessage(EpubCacheManager.MSG_PROCESSING_FINISHED);
				} catch (Exception e) {
					Log.e(TAG, "download failed", e);
					handler.sendEmptyMessage(403);
				}
			}

		};
	}

	/**
	 * For a non-local id, keeps the entry when it has a saved position and otherwise removes the
	 * key. The volume error is shown in every case, including a null id.
	 */
	final void showLoadFailure() {
		if(bookId != null && !EpubCacheManager.getInstance().isLocalId(bookId)) {
			VolumeInfo b = repository.getEntry(bookId);
			if(b != null && b.hasPosition())
				repository.redownloadBook(b);
			else
				repository.removeVolumeData(bookId);
		}
		UIHelper.INSTANCE.showVolumeError(this, bookId);
	}

	final void showError() {
		UIHelper.INSTANCE.showFinishDialog(this, R.string.ia, R.string.ib);
	}

	/**
	 * Reattaches the same rootView instead of inflating a new one, so the found views and the
	 * loaded cover are kept.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		rootView.requestLayout();
		setContentView(rootView);
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		rootView = View.inflate(this, R.layout.h, null);

		bookId = getIntent().getStringExtra(VolumeInfo.VOLUME_ID_EXTRA);
		String coverId = getIntent().getStringExtra(VolumeInfo.IMAGE_ID_EXTRA);
		trackingUrl = getIntent().getStringExtra("TrackingURL");

		// An empty or missing id skips all setup. nextPageClass, coverImage and progressBar stay
		// null, and no content view is set here.
		if (TextUtils.isEmpty(bookId)) {
			UIHelper.INSTANCE.showVolumeError(this, bookId);
		} else {
			nextPageClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_WHERE_TO_GO);

			coverImage = (ImageView) rootView.findViewById(R.id.dL);
			progressBar = (ProgressBar) rootView.findViewById(R.id.dM);
			progressBar.setMax(PROGRESS_MAX);

			setContentView(rootView);

			EpubCacheManager cacheMgr = EpubCacheManager.getInstance();
			// The cover is loaded in the background only when the cache level is above 1, and
			// cached covers are cleared first. Otherwise a placeholder is shown and MESSAGE_LOAD_OK is sent
			// at once.
			if(cacheMgr.getCacheLevelForId(bookId) > 1) {
				ContentReference ref = new ContentReference(coverId, NavigationTarget.Cover);

				ImageCache.clearCovers();
				imageLoader = new ImageRequest(ref, true, false, repository, handler, coverImage);
				BitmapLoader.INSTANCE.loadInBackground(imageLoader);
			}
			else {
				coverImage.setImageResource(R.drawable.cu);
				handler.sendEmptyMessage(BitmapLoader.MESSAGE_LOAD_OK);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles the cover only if it loaded and is not already recycled. The reference is
		// cleared so the recycled bitmap is not drawn again.
		if(imageLoader != null && imageLoader.getBitmap() != null && !imageLoader.getBitmap().isRecycled()) {
            Log.e( TAG, "Recycling book image!");
			imageLoader.getBitmap().recycle();
			imageLoader.setBitmap(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only records the press; default back handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
