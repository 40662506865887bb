/*
 * Carries one list fetch: a fixed start, count and source, plus a ProgressTask that can be
 * attached after construction.
 */
package com.mirivio.samsung.android.data;

import com.mirivio.samsung.android.tasks.ProgressTask;
import com.mirivio.samsung.android.screens.ContentSource;

public class ListRequest {
    public final int start;
    public final int count;
    public final ContentSource source;
    public ProgressTask<Object> future;

    public ListRequest(int start, int count, ContentSource source) {
        this.start = start;
        this.count = count;
        this.source = source;
    }
}
