/*
 * Variant of TabletBookView with its own layout that, instead of swapping icon images, shows only
 * one of the two tab icons depending on the current tab.
 */
package com.mirivio.samsung.android.views.tablet;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.tablet.TabletMainPage;

public class TabletBookViewCompact extends TabletBookView {

    public TabletBookViewCompact(TabletMainPage page) {
        super(page);
    }

    @Override
    protected int getLayoutId() {
        // Read by the superclass constructor before this class's constructor body runs.
        return R.layout.aW;
    }

    @Override
    public void updateTabIcons(int state) {
        int tabIndex = page.getTabHost().getCurrentTab();
        // Tab index 1 shows only the grid icon; index 0 and any other index show only the list
        // icon.
        if (tabIndex == 1) {
            listTabIcon.setVisibility(GONE);
            gridTabIcon.setVisibility(VISIBLE);
        } else if (tabIndex == 0) {
            listTabIcon.setVisibility(VISIBLE);
            gridTabIcon.setVisibility(GONE);
        } else {
            listTabIcon.setVisibility(VISIBLE);
            gridTabIcon.setVisibility(GONE);
        }
    }
}
