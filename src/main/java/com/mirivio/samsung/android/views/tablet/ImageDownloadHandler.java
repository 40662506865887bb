/*
 * Receives image-download results on a Handler and passes the cover to its TabletBookView. The
 * bitmap itself is not in the message: it is reloaded from the content repository using the image
 * id and type carried in the data bundle. Messages with any other code go to the default Handler
 * handling.
 */
package com.mirivio.samsung.android.views.tablet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.NavigationTarget;

class ImageDownloadHandler extends Handler {
    final TabletBookView owner;

    ImageDownloadHandler(TabletBookView owner) {
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Image download finished message
        if (msg.what == 23482342) {
            // The bundle keys read below must match those written by the sender.
            final Bundle data = msg.getData();
            final boolean success = data.getBoolean("DOWNLOAD_SUCCESSFUL");
            final String volumeId = data.getString("VOLUME_ID");
            // A failed download or a missing volume id leaves the cover as it is.
            if (success && volumeId != null) {
                final String imageId = data.getString("IMAGE_ID");
                final String targetName = data.getString("IMAGE_TYPE");
                // The target is rebuilt from its name so the reference matches the one the request
                // used.
                Bitmap bitmap = ContentRepository.getInstance().loadCoverBitmap( new ContentReference(imageId, NavigationTarget.fromName(targetName)), true);
                // The owner compares volumeId with its current book, so a result that arrives
                // after another book was bound is dropped.
                owner.setCoverBitmap(bitmap, volumeId);
            }
        } else {
            // Pass the buck to the parent
            super.handleMessage(msg);
        }
    }
}
