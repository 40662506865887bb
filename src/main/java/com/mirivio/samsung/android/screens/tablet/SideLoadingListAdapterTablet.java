/*
 * Tablet version of the side-loading row binding. It sizes the cover and badge from device
 * dimensions, hides the row icon, uses the cp badge, and sets the row height. It pads the
 * container so the badge sits in the vertical middle of the row. Unlike the phone version it sets
 * no row background and takes right padding from aJ.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.view.View;
import android.view.ViewGroup;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.SideLoadingListAdapter;
import com.mirivio.samsung.android.screens.SideLoadingPage;
import com.mirivio.samsung.android.views.ViewTagObject;

public class SideLoadingListAdapterTablet extends SideLoadingListAdapter
                implements View.OnClickListener {

    public SideLoadingListAdapterTablet(SideLoadingPage sideLoadingPage) {
        super(sideLoadingPage);
    }

    @Override
    protected void bindHolder(View convertView, ViewTagObject.SideLoadViewHolder holder) {
        holder.cover.getLayoutParams().width = DeviceUiConfig.instance.getDimensionSize(R.dimen.bR);
        holder.cover.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bQ);
        holder.icon.setVisibility(View.GONE);
        holder.badge.getLayoutParams().width = DeviceUiConfig.instance.getDimensionSize(R.dimen.bV);
        holder.badge.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bU);
        holder.badge.setImageResource(R.drawable.cp);
        convertView.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bP);

        // Half the space the badge leaves in the row, minus the cover's top margin: a row of 120,
        // a badge of 50 and a margin of 5 give (120-50)/2-5 = 30. Odd differences lose the half in
        // integer division. The cast needs MarginLayoutParams on the cover.
        int paddingTop = (DeviceUiConfig.instance.getDimensionSize(R.dimen.bP)
                - DeviceUiConfig.instance.getDimensionSize(R.dimen.bU)) / 2
                - ((ViewGroup.MarginLayoutParams) holder.cover.getLayoutParams()).topMargin;

        int paddingRight = DeviceUiConfig.instance.getDimensionSize(R.dimen.aJ);

        holder.container.setPadding(0, paddingTop, paddingRight,0);
    }
}
