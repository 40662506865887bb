/*
 * Decodes image bytes into bitmaps, loads covers in the background and prefetches previews.
 * Decoding runs a bounds-only pass to read the size, then a full or subsampled pass. Background
 * tasks call the storage, cache and content repository off the UI thread, then report through the
 * request's handler and ImageViews. Temp and storage paths share one naming scheme under the image
 * directory.
 */
package com.mirivio.samsung.android.util;

import com.mirivio.samsung.android.data.BookStorage;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.HttpServerApi;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.data.SettingsImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BitmapLoader {
	
	public static final String PLACEHOLDER_IMAGE_ID = "placeholderImageID";

	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;

	public static final int MESSAGE_LOAD_OK = 4423;
	public static final int MESSAGE_LOAD_FAILED = -23452;

	public static final long ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Area limit for decodeSmall: 1024 * 512 = 524,288, so a 700 x 700 image (490,000) decodes but
	 * an 800 x 700 one (560,000) does not.
	 */
	private static final int MAX_DECODE_PIXELS = 1024 * 512;

	private final static String TAG = BitmapLoader.class.getSimpleName();
	public static final String TEMP_DIR = Application.imageDir + "temp" + File.separator;

	public static final BitmapLoader INSTANCE = new BitmapLoader();

	private BitmapLoader() {
	}

	/**
	 * Returns null on null data or on any decode failure; an OutOfMemoryError only requests a GC
	 * and is not retried. In bounds-only mode the size arrives in options even though the result
	 * is null.
	 */
	private Bitmap decodeWithOptions(byte[] imageData, Options options) {
		Bitmap bitmap = null;
		try {
			if (imageData != null) {
				bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,
						options);
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of memory, trying GC...", e);
			System.gc();
		} catch (Exception e) {
			Log.e(TAG, "Error decoding bitmap", e);
		}

		return bitmap;
	}

	/**
	 * Images whose area reaches MAX_DECODE_PIXELS return null, so callers must expect null for
	 * large images as well as for bad data.
	 */
	public Bitmap decodeSmall(byte[] imageData) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		decodeWithOptions(imageData, options);
		final int areaSquared = options.outHeight * options.outWidth;
		if (areaSquared < MAX_DECODE_PIXELS) {
			return decodeWithOptions(imageData, null);
		} else {
			return null;
		}
	}

	/**
	 * Subsamples by a power of two, then scales with a matrix. Example: 1000 x 800 into 200 x 200
	 * gives min(5, 4) = 4, reduced to 2, so 500 x 400 is decoded; scaleX is 0.4, the height 400 *
	 * 0.4 = 160 fits, and the result is 200 x 160, or 200 x 200 with isIndependentAxis.
	 */
	public Bitmap decodeScaled(byte[] imageData, int targetWidth, int targetHeight, boolean isIndependentAxis) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeWithOptions(imageData, options);
		final int width = options.outWidth;
		final int height = options.outHeight;

		options.inJustDecodeBounds = false;
		
		// calculate a sample size convenient for decoding
		if (width > targetWidth && height > targetHeight) {
			// both axes are out of range, pick the smaller factor
			options.inSampleSize = Math.min(width / targetWidth, height / targetHeight);
		} else if (width > targetWidth) {
			// resample for scaling on width
			options.inSampleSize = width / targetWidth;
		} else if (height > targetHeight) {
			// resample for scaling on height
			options.inSampleSize = height / targetHeight;
		}
		
		// pick the largest power of 2 below the sample size
        int inSampleSize = 1;
        // Strictly less than: a factor of 4 gives 2, 5 gives 4, and factors up to 2 keep 1; the
        // matrix does the remaining scaling.
        while (inSampleSize * 2 < options.inSampleSize) {
            inSampleSize *= 2;
        }
		options.inSampleSize = inSampleSize;
		
		final Bitmap sampledBitmap = decodeWithOptions(imageData, options);
		
		if (sampledBitmap != null) {
			
			final int sampledWidth = sampledBitmap.getWidth();
			final int sampledHeight = sampledBitmap.getHeight();
			
			float scaleX = (float)targetWidth / sampledWidth;
			float scaleY;
			if (isIndependentAxis) {
				scaleY = (float)targetHeight / sampledHeight;
			} else {
				// Keeps the aspect ratio: if fitting by width overflows the height, fit by height
				// instead.
				if (sampledHeight * scaleX > targetHeight) {
					scaleY = scaleX = (float)targetHeight / sampledHeight;
				} else {
					scaleY = scaleX;
				}
			}
			
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(scaleX, scaleY);
			return Bitmap.createBitmap(sampledBitmap, 0, 0, sampledWidth, sampledHeight, scaleMatrix, true);	
		} else {
			return null;
		}
	}
	
	public String getTempPath(ContentReference contentRef) {
		return TEMP_DIR + contentRef.getContentId() + "." + contentRef.getType().getDisplayName();
	}

	public void loadInBackground(ImageRequest request) {
		new BitmapTask().execute(request);
	}

	/**
	 * The request is kept in a field because onPostExecute receives only the bitmap.
	 */
	private class BitmapTask extends AsyncTask<ImageRequest, Integer, Bitmap> {

		private ImageRequest request;

		@Override
		protected Bitmap doInBackground(ImageRequest... requests) {
			request = requests[0];
			Bitmap bitmap = null;

			BookStorage imageSpec = request.getImageSpec();
			bitmap = imageSpec.loadCoverBitmap(request.getImageRef(), request.isFullSize());

			if (bitmap == null) {
				return null;
			}
			// Download-only requests also go into the cover cache; the bitmap is still shown on
			// the targets.
			if (request.isDownloadOnly()) {
				ImageCache.putCover(request.getImageRef(), bitmap);
			}

			request.setBitmap(bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				request.getHandler().sendEmptyMessage(MESSAGE_LOAD_FAILED);
			} else {
				request.getHandler().sendEmptyMessage(MESSAGE_LOAD_OK);
				ImageView[] targets = request.getTargets();
				for (ImageView target : targets) {
					target.setImageBitmap(bitmap);
				}
			}
		}

	}

	public void prefetchAll() {
		new PrefetchTask().execute();
	}

	private class PrefetchTask extends AsyncTask<Void, Void, Void> {
		
		private long startedAt;
		private long lastRefreshedAt;
		
		public PrefetchTask() {
			startedAt = AppUtils.currentUtcMillis();
			lastRefreshedAt = SettingsImpl.getInstance().getImagesLastRefreshed();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Ids in the image set get their preview loaded and the rest have their cover removed;
			// a null set counts as empty, so every listed id is removed.
			Set<String> mapped = ContentRepository.getInstance().getImageIds();
			
			List<String> contentsIds = ContentRepository.getInstance().getIdsFor(NavigationTarget.TabOrTOC.getDisplayName());
			List<String> coverIds = ContentRepository.getInstance().getIdsFor(NavigationTarget.Cover.getDisplayName());
			
			if (mapped == null) {
				mapped = new HashSet<String>();
			} 
			if (contentsIds != null) {
				for (String id : contentsIds) {
					if (mapped.contains(id))
						ContentRepository.getInstance().loadPreview(new ContentReference(id, NavigationTarget.TabOrTOC), true);
					else
						ContentRepository.getInstance().removeCover(new ContentReference(id, NavigationTarget.TabOrTOC));
				}
			}
			if (coverIds != null) {
				for (String id : coverIds) {
					if (mapped.contains(id))
						ContentRepository.getInstance().loadPreview(new ContentReference(id, NavigationTarget.Cover), true);
					else
						ContentRepository.getInstance().removeCover(new ContentReference(id, NavigationTarget.Cover));
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			long imageRefreshInterval = SettingsImpl.getInstance().getImageRefreshInterval();
			if (((startedAt - lastRefreshedAt) >= imageRefreshInterval) && 
				HttpServerApi.getInstance().isSyncEnabled()) {
				SettingsImpl.getInstance().setImagesLastRefreshed(startedAt);
				if (lastRefreshedAt == 0 || startedAt < lastRefreshedAt) {
					cancel(true);
				}
			} else {
				cancel(true);
			}
		}

	}
	
	/**
	 * Forced clearing renames the folder and deletes it in the background; otherwise it is deleted
	 * recursively right away.
	 */
	public void clearCache(boolean forced) {
		if (forced) {
			FileUtils.INSTANCE.deleteFile(new File(TEMP_DIR));
		} else {
			FileUtils.INSTANCE.deletePath(TEMP_DIR);
		}
	}

	public byte[] compressToPng(Bitmap bitmap) {
		ByteArrayOutputStream outBmpData = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.PNG, 100, outBmpData);
		return outBmpData.toByteArray();
	}

	/**
	 * Same naming as getTempPath, but directly in the image directory.
	 */
	public String getStoragePath(ContentReference contentRef) {
		return Application.imageDir + contentRef.getContentId() + "." + contentRef.getType().getDisplayName();
	}

}
