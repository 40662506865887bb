/*
 * Passes a volume's download-state change to the tab page, running the refresh through
 * runOnUiThread so views change only on the UI thread.
 */
package com.mirivio.samsung.android.screens;

import com.mirivio.samsung.android.download.DownloadListener;

class TabPageUpdateListener implements DownloadListener {

	final TabPage page;
	TabPageUpdateListener(TabPage page)
	{
		this.page  =page;
	}
	@Override
	public void onVolumeChanged(final String volumeId) {
		page.runOnUiThread(new Runnable() {
			public void run()
			{
				page.refreshDownloadState(volumeId);
			}
			
		});
		
	}
}
