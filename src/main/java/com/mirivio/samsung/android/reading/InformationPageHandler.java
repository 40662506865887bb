/*
 * Turns messages posted to the page's handler into page updates. Login and bookmark results reload
 * the page content, and cover-bitmap results act only while the cover tab is shown. Messages with
 * any other what value are ignored.
 */
package com.mirivio.samsung.android.reading;

import android.os.Handler;
import android.os.Message;

import com.mirivio.samsung.android.bookmark.BookmarkHelper;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.BitmapLoader;

class InformationPageHandler extends Handler {
    final InformationPage page;

    InformationPageHandler(InformationPage informationPage) {
        this.page = informationPage;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UIHelper.MESSAGE_LOGIN_NOT_STARTED:
            case BookmarkHelper.MSG_SUCCESS:
            case BookmarkHelper.MSG_FAILURE:
                page.refreshContent();
                break;

            // If the cover image fails to load while the cover tab is current, the page switches
            // to the table-of-contents tab.
            case BitmapLoader.MESSAGE_LOAD_FAILED:
                if (page.getCurrentTab().equals(InformationPage.coverTabTag))
                    page.getTabHost().setCurrentTabByTag(InformationPage.tocTabTag);
                break;

            // A cover that loads starts the page's slide-out animation, but only if the cover tab
            // is still current.
            case BitmapLoader.MESSAGE_LOAD_OK:
                if (page.getCurrentTab().equals(InformationPage.coverTabTag))
                    page.coverView.startAnimation(page.slideOutAnimation);
                break;
        }
    }
}
