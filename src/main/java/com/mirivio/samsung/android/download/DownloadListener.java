/*
 * Receives the id of a volume whose download state or progress changed.
 */
package com.mirivio.samsung.android.download;

public abstract interface DownloadListener
{
	public abstract void onVolumeChanged(String volumeId);
}
