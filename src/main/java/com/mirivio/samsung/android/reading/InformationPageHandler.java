package com.mirivio.samsung.android.reading;

import android.os.Handler;
import android.os.Message;

class InformationPageHandler extends Handler {
    final InformationPage page;

    InformationPageHandler(InformationPage informationPage) {
        this.page = informationPage;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // These three codes only refresh the page.
            case 903:
            case 1111:
            case 1112:
                page.refreshContent();
                break;

            // Switches from the cover to the table of contents. Does nothing on other tabs.
            case -23452:
                if (page.getCurrentTab().equals(InformationPage.coverTabTag))
                    page.getTabHost().setCurrentTabByTag(InformationPage.tocTabTag);
                break;

            // Slides the cover out only while the cover tab shows.
            case 4423:
                if (page.getCurrentTab().equals(InformationPage.coverTabTag))
                    page.coverView.startAnimation(((InformationPage) page).slideOutAnimation);
                break;
        }
    }
}
