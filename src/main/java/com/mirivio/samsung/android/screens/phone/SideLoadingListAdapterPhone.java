/*
 * Phone version of the side-loading row binding. Each row's cover, badge and height are sized from
 * device dimensions, the row gets the cn background, and top padding is set so the badge sits in
 * the vertical middle of the row.
 */
package com.mirivio.samsung.android.screens.phone;

import android.view.View;
import android.view.ViewGroup;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.SideLoadingListAdapter;
import com.mirivio.samsung.android.screens.SideLoadingPage;
import com.mirivio.samsung.android.views.ViewTagObject;

public class SideLoadingListAdapterPhone extends SideLoadingListAdapter implements View.OnClickListener {

    public SideLoadingListAdapterPhone(SideLoadingPage sideLoadingPage) {
        super(sideLoadingPage);
    }

    @Override
    protected void bindHolder(View convertView, ViewTagObject.SideLoadViewHolder holder) {
        holder.cover.getLayoutParams().width = DeviceUiConfig.instance.getDimensionSize(R.dimen.bR);
        holder.cover.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bQ);
        holder.badge.getLayoutParams().width = DeviceUiConfig.instance.getDimensionSize(R.dimen.bV);
        holder.badge.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bU);
        holder.badge.setImageResource(R.drawable.co);

        convertView.setBackgroundResource(R.drawable.cn);
        convertView.getLayoutParams().height = DeviceUiConfig.instance.getDimensionSize(R.dimen.bP);

        // Top padding is half the space the badge leaves in the row, minus the cover's top margin.
        // Example: a row of 100, a badge of 40 and a margin of 10 give (100-40)/2-10 = 20. Integer
        // division drops the half when the difference is odd. The cast needs the cover's layout
        // params to be MarginLayoutParams.
        int paddingTop = (DeviceUiConfig.instance.getDimensionSize(R.dimen.bP)
                - DeviceUiConfig.instance.getDimensionSize(R.dimen.bU)) / 2
                - ((ViewGroup.MarginLayoutParams) holder.cover.getLayoutParams()).topMargin;

        int paddingRight = DeviceUiConfig.instance.getDimensionSize(R.dimen.ap);

        holder.container.setPadding(0, paddingTop, paddingRight, 0);
    }
}
