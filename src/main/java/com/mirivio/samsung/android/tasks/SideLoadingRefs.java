package com.mirivio.samsung.android.tasks;

import com.mirivio.samsung.android.screens.SideLoadingListAdapter;
import com.mirivio.samsung.android.screens.SideLoadingPage;

/** SideLoadingRefs - a struct for later stages of scanning
 */
public class SideLoadingRefs {
    /** adapter - where the views go*/
    public final SideLoadingListAdapter adapter;
    /** page - the parent page*/
    public final SideLoadingPage page;


    /**
     * Holds the page and adapter that EpubScanTask updates on the UI thread in onProgressUpdate.
     */
    public SideLoadingRefs(SideLoadingPage page, SideLoadingListAdapter adapter) {
        this.page = page;
        this.adapter = adapter;
    }
}
