/*
 * Holds what one image request needs: the content reference, the target views, the full-size and
 * download-only flags, a BookStorage spec, and the Handler for replies. A null handler is replaced
 * by MainThreadHandler.instance, so replies default to the main thread. The bitmap starts null and
 * is filled in later through setBitmap.
 */
package com.mirivio.samsung.android.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.model.MainThreadHandler;

public class ImageRequest {
    private ContentReference imageRef;
    private ImageView[] targets;
    private Bitmap bitmap;
    private boolean fullSize;
    public boolean isFullSize() {
		return fullSize;
	}


	private boolean downloadOnly;
    private Handler handler;
    private BookStorage imageSpec;
    
    /**
     * targets is varargs, so a caller that passes no views gets an empty array rather than null.
     */
    public ImageRequest(ContentReference imageRef, boolean fullSize, boolean downloadOnly, BookStorage imageSpec, Handler h, ImageView... targets) {
    	this.imageRef = imageRef;
    	this.targets = targets;
    	this.downloadOnly = downloadOnly;
    	this.fullSize = fullSize;
    	this.imageSpec = imageSpec;
    	if (h == null) {
    		h = MainThreadHandler.instance;
    	}
    	this.handler = h;
    }
    public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
    
	public ContentReference getImageRef() {
		return imageRef;
	}

	public ImageView[] getTargets() {
		return targets;
	}


	
	public boolean isDownloadOnly() {
		return downloadOnly;
	}
	
	public BookStorage getImageSpec() {
		return imageSpec;
	}
	
	public Handler getHandler() {
		return handler;
	}

}
