/*
 * Holds the inputs of one sync: whether it is a full sync, the library load request, and the
 * library screen that receives the results.
 */
package com.mirivio.samsung.android.tasks;

import com.mirivio.samsung.android.data.LibraryLoadRequest;
import com.mirivio.samsung.android.screens.LibraryBase;

public class SyncParams {
    public final boolean fullSync;

    public final LibraryLoadRequest source;
    public final LibraryBase library;
    
    public SyncParams(LibraryLoadRequest source, LibraryBase library, boolean fullSync) {
        this.source = source;
        this.library = library;
        this.fullSync = fullSync;
    }

}
