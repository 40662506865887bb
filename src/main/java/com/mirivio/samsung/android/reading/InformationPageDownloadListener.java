/*
 * Refreshes an information page when a download event concerns its book and that book's download
 * is not ACTIVE. The refresh always goes through runOnUiThread rather than being called directly.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.download.DownloadListener;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;

class InformationPageDownloadListener implements DownloadListener {
    final InformationPage page;

    InformationPageDownloadListener(InformationPage i) {
        page = i;
    }

    @Override
    public void onVolumeChanged(String volumeId) {
        // Events for other volumes are ignored, and so are events that arrive while this book is
        // still downloading.
        if (volumeId.equals(page.bookId) && DownloadManager.getInstance().getState(page.bookId) != DownloadStatus.ACTIVE) {
            page.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    page.refreshContent();
                }

            });
        }
    }
}
