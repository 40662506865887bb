package com.mirivio.samsung.android.tasks;

import com.mirivio.samsung.android.screens.SideLoadingPage;

/** ImportParams - Class holds references.
 */
public class ImportParams {
    // Called whenever the import task makes progress
    final public SideLoadingPage.ProgressHandler progressHandler;
    /** page - the owning page.*/
    public final SideLoadingPage page;
    /** replaceExisting - true to delete the source epub after import*/
    public final boolean replaceExisting;
    
    /**
     * ImportTask calls progressHandler.onProgress once per processed item. It calls onComplete
     * once from run(), on the background thread.
     */
    public ImportParams(SideLoadingPage page, boolean replaceExisting, SideLoadingPage.ProgressHandler progressHandler) {
        this.page = page;
        this.replaceExisting = replaceExisting;
        this.progressHandler = progressHandler;
    }

}
