/*
 * Drives a book-loading screen from messages posted to it: a cover-image result starts the
 * download, each EpubCacheManager stage moves the progress bar up by 20 until 100 opens the book,
 * and codes 400 to 403 show the page's error screens.
 */
package com.mirivio.samsung.android.screens;

import android.os.Handler;
import android.os.Message;

import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.EpubCacheManager;

class BookLoadingHandler extends Handler
{
	final BookLoadingPage page;
	
	BookLoadingHandler(BookLoadingPage page)
	{
		this.page = page;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		// Every message is ignored once back was pressed, so no download, open or error dialog
		// starts after that.
		if (page.backPressed)
			return;
		
		switch (msg.what) {
		case BitmapLoader.MESSAGE_LOAD_FAILED:
		{
			page.coverImage.setImageBitmap(ImageCache
					.getCoverImage(page));
			// falls through
		}
		case BitmapLoader.MESSAGE_LOAD_OK:
		{
			page.progressBar.setProgress(20);		
			page.downloadBook();
			break;
		}
		case EpubCacheManager.MSG_OPF_READY:
		{
			page.progressBar.setProgress(40);
			break;
		}
		case EpubCacheManager.MSG_NCX_READY:
		{
			page.progressBar.setProgress(60);
			break;
		}
		case EpubCacheManager.MSG_CONTENT_READY:
		{
			page.progressBar.setProgress(80);
			break;
		}
		case EpubCacheManager.MSG_PROCESSING_FINISHED:
		{
			page.progressBar.setProgress(100);
			page.openBook();
			break;
		}
		case 400:
		case 401:
		case 402: {
			page.showError();
			
			break;
		}
		case 403:
		{
			page.showLoadFailure();
			break;
		}
		default:
			break;
		}
		
	}

}
