/*
 * Gives the library tab list a different look by swapping backgrounds while keeping the base
 * adapter's behaviour. The header's title view and each item get fixed drawables.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.view.View;
import android.view.ViewGroup;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.screens.TabPage;

public class TabListAdapterLibrarySamsung extends TabListAdapterLibrary {

    public TabListAdapterLibrarySamsung(TabPage container, boolean useHeaders) {
        super(container, useHeaders);
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        View headerView = super.createHeaderView(parent);
        View titleView = headerView.findViewById(R.id.fN);
        // Only the child R.id.fN is restyled, after the base class has built the header.
        titleView.setBackgroundResource(R.drawable.eP);
        return headerView;
    }

    @Override
    protected void setItemBackgroundLevel(int level, View v) {
        // The drawable is set before the super call, so whatever the base class applies for the
        // given level acts on this new background.
        v.setBackgroundResource(R.drawable.eL);
        super.setItemBackgroundLevel(level, v);
    }
}
