/*
 * Keeps the library page's tab indicator icons in step with the selection by passing the host's
 * current tag to updateTabIndicators on every tab change.
 */
package com.mirivio.samsung.android.reading;

import android.widget.TabHost;

class LibraryTabListener implements TabHost.OnTabChangeListener {
    final LibraryInformationPage page;

    LibraryTabListener(LibraryInformationPage libraryInformationPage) {
        this.page = libraryInformationPage;

    }

    @Override
    public void onTabChanged(String tabId) {
        String currentTab = page.getTabHost().getCurrentTabTag();
        page.updateTabIndicators(currentTab);
    }
}
