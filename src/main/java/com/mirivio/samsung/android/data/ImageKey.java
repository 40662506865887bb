/*
 * Key for an image request whose equality depends only on imageUrl and imageId; cacheName and
 * bitmap ride along without affecting equals or hashCode.
 */
package com.mirivio.samsung.android.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class ImageKey {
	
	public String imageUrl;
	public String cacheName;
	public Bitmap bitmap;
	public String imageId;
	public static final String IMAGE_TYPE = "imageType";

	public ImageKey(String url, String cacheName, String imageId) {
		
		this.imageUrl = url;
		this.cacheName = cacheName;
		this.imageId = imageId;
		
	}
	
	/**
	 * TextUtils.equals treats two nulls as equal, so keys with matching null fields match.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		
		if (obj instanceof ImageKey) {
			ImageKey otherRequest = (ImageKey) obj;
			if (TextUtils.equals(otherRequest.imageUrl, this.imageUrl) 
					&& TextUtils.equals(otherRequest.imageId, this.imageId)) {
				res = true;
			}
		}
		
		return res; 
	}
	
	@Override
	public int hashCode() {
		return this.imageUrl.hashCode()  + this.imageId.hashCode();
	}

}
