/*
 * Mirrors import progress onto the SideLoadingPage's progress dialog and dismisses it once
 * progress reaches the dialog maximum; a dismiss that throws IllegalArgumentException is only
 * logged.
 */
package com.mirivio.samsung.android.screens;

import android.util.Log;

class ImportProgressHandler extends SideLoadingPage.ProgressHandler {

	final SideLoadingPage page;
	ImportProgressHandler(SideLoadingPage page)
	{
		this.page = page;
	}

	@Override
	public void onComplete() {
		
		try
		{
			page.progressDialog.dismiss();
		} catch (IllegalArgumentException e)
		{
			Log.d(SideLoadingPage.TAG, "Unable to close the import progress dialog.", e);
		}
		
	}

	@Override
	public void onProgress(int progress) {
		page.progressDialog.setProgress(progress);
		if (progress >= page.progressDialog.getMax())
		{
			onComplete();
		}
		
	}

}
