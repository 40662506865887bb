/*
 * Parses with ContentListHandler's logic and returns the whole root BrowseTab as its result, not
 * just its contents list.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.LoadRequest;

public class ShortCoverListHandler extends ContentListHandler implements ResultHandler<BrowseTab> {
    public ShortCoverListHandler(LoadRequest loadRequest) {
        super(loadRequest);
    }
    
    @Override
    public BrowseTab getResult() {
        return rootTab;
    }

}
