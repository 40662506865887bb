/*
 * Describes one content load as a start position, item count and source, plus an optional tab,
 * local flag and ProgressTask set after construction.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.tasks.ProgressTask;
import com.mirivio.samsung.android.screens.ContentSource;

public class LoadRequest {
    public final int start;
    public final int count;
    public final ContentSource source;
    public ProgressTask<Object> future;
    public BrowseTab tab;
    public boolean local;

    /**
     * The default is remote source, start 1 and 24 items. tab stays null and local stays false.
     */
    public LoadRequest() {
        this(1, 24, ContentSource.FROM_REMOTE);
    }

    protected LoadRequest(int start, int count, ContentSource source) {
        this.start = start;
        this.count = count;
        this.source = source;
    }

    public LoadRequest(BrowseTab tab, int start, int count, ContentSource source, boolean local) {
        this(start, count, source);
        this.tab = tab;
        this.local = local;
    }

    public boolean isCancelled() {
        // With no future attached the request never counts as cancelled; otherwise the future's
        // state decides.
        return (null != future ? future.isCancelled() : false);
    }
}
