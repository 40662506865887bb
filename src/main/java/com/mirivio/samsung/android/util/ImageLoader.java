/*
 * Static methods that each pass their arguments unchanged to the single shared
 * BitmapLoader.INSTANCE and return its result, so callers need no reference to the loader;
 * initialize only runs the loader's prefetchAll, and clearCache hands its forced flag straight
 * through.
 */
package com.mirivio.samsung.android.util;

import android.graphics.Bitmap;

/**
 * Static front of BitmapLoader.INSTANCE.
 */
public class ImageLoader
{
	public static void initialize()
	{
		BitmapLoader.INSTANCE.prefetchAll();
	}

	public static Bitmap decodeScaled(byte[] imageData, int targetWidth, int targetHeight, boolean isIndependentAxis)
	{
		return BitmapLoader.INSTANCE.decodeScaled(imageData, targetWidth, targetHeight, isIndependentAxis);
	}

	public static byte[] compressToPng(Bitmap bitmap)
	{
		return BitmapLoader.INSTANCE.compressToPng(bitmap);
	}

	public static String getTempPath(ContentReference contentRef)
	{
		return BitmapLoader.INSTANCE.getTempPath(contentRef);
	}

	public static String getStoragePath(ContentReference contentRef)
	{
		return BitmapLoader.INSTANCE.getStoragePath(contentRef);
	}

	public static void clearCache(boolean forced)
	{
		BitmapLoader.INSTANCE.clearCache(forced);
	}
}
