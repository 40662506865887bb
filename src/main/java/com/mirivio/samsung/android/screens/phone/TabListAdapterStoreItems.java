/*
 * Reuses the library list adapter for store items and changes only the row layout. The layout is
 * set after the superclass constructor, so it replaces whatever that constructor set.
 */
package com.mirivio.samsung.android.screens.phone;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.screens.TabPage;

public class TabListAdapterStoreItems extends TabListAdapterLibrary {
    public TabListAdapterStoreItems(TabPage tabPage,
            boolean hasColumnsSettings) {
        super(tabPage, hasColumnsSettings);
        listLayoutRes = R.layout.al;
    }
}
