/*
 * Parses a content list with ContentListHandler's logic, starting from a new BrowseTab as both
 * root and current tab, and returns that root tab's ContentItem2 list.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.model.ContentItem2;

import java.util.List;

public class ContentListHandler2 extends ContentListHandler implements ResultHandler<List<ContentItem2>> {
    
    public ContentListHandler2(LoadRequest loadRequest) {
        super(loadRequest);
        rootTab = new BrowseTab();
        currentTab = rootTab;
    }
    
    @Override
    public List<ContentItem2> getResult() {
        return rootTab.getContents();
    }
}
