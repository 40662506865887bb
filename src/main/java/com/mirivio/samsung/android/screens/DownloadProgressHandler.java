/*
 * Updates a library row's cover when a download-finished message arrives: the Bundle carries the
 * success flag, volume id and image details, and the row is looked up in the library adapter's
 * itemViews by volume id. Messages with any other what code go to the base Handler.
 */
package com.mirivio.samsung.android.screens;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mirivio.samsung.android.ui.ListItemView;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.NavigationTarget;

class DownloadProgressHandler extends Handler {

	final TabListAdapterLibrary library;
	DownloadProgressHandler(TabListAdapterLibrary library)
	{
		this.library = library;
	}
	@Override
	public void handleMessage(Message msg)
	{
		// Download finished message
		if (msg.what == 23482342)
		{
			Bundle bundle = msg.getData();
			boolean wasSuccess = bundle.getBoolean("DOWNLOAD_SUCCESSFUL");
			String identifier = bundle.getString("VOLUME_ID");
			if (wasSuccess && identifier != null)
			{
				String imageId = bundle.getString("IMAGE_ID");
				String type = bundle.getString("IMAGE_TYPE");
				ContentReference contentRef = new ContentReference(imageId, NavigationTarget.fromName(type));
				View listView = library.itemViews.get(identifier);
				// A volume with no row currently built, or a row of another view type, gets no
				// cover update.
				if (listView != null && listView instanceof ListItemView)
				{
					((ListItemView)listView).updateCoverImage(identifier, imageId, contentRef);
				}
			}
		}
		else
		{
			super.handleMessage(msg);
		}
	}
}
