/*
 * Builds library load requests with a sort order and an origin filter, each marked local; the
 * filter defaults to ALL and filterMode to false.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.screens.ContentSource;

public class LibraryLoadRequest extends LoadRequest {
    public final LibrarySortOrder sort;
    public ContentOriginFilter filter;
    public boolean filterMode;

    public LibraryLoadRequest(int pages, LibrarySortOrder sort) {
        // Count is 50 items per page, so two pages ask for 100 items starting at 1, on a fixed tab
        // id.
        super(new BrowseTab("abcdefff-ffff-ffff-ffff-fffffffffffd"),
                1,
                pages * 50,
                ContentSource.FROM_LOCAL,
                true);
        this.sort = sort;
        this.filter = ContentOriginFilter.ALL;
    }

    public LibraryLoadRequest(ContentOriginFilter filter) {
        // One page of 50 items, most recently read first.
        this(1, LibrarySortOrder.BY_RECENTLY_READ);
        this.filterMode = true;
        this.filter = filter;
    }

    public LibraryLoadRequest(BrowseTab tab, int start, ContentSource contentSource,
                              LibrarySortOrder sort) {
        // Here the count comes from the source's own limit instead of a page count.
        super(tab,
                start,
                contentSource.getLimit(),
                contentSource,
                true);
        this.sort = sort;
        this.filter = ContentOriginFilter.ALL;
    }
}
