/*
 * Shows the tablet layout of the side-loading page and sets the grid's column count from
 * DeviceUiConfig, both at creation and on every configuration change. When the scan finishes it
 * writes a count label. With files present, tapping the label toggles the select-all box; with
 * none, the box is hidden.
 */
package com.mirivio.samsung.android.screens.tablet;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.screens.SideLoadingPage;
import com.mirivio.samsung.android.util.AppUtils;

public class SideLoadingPageTablet extends SideLoadingPage {
    @Override
    protected int getLayoutId() {
        return R.layout.aJ;
    }

    @Override
    public void onScanFinished() {
        super.onScanFinished();

        // The count is read after super.onScanFinished() has run, so it reflects the adapter as
        // the base class left it.
        int count = getAdapter().getCount();
        if (count > 0) {
            // The count is formatted into R.string.hl; for example, 3 items gives that string with
            // 3 in its placeholder.
            countText.setText(String.format(getString(R.string.hl), count));
            countText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAllBox.performClick();
                }
            });
        } else {
            // With zero items there is nothing to select, so the box is removed from layout and
            // R.string.hd is shown instead.
            AppUtils.setVisibility(selectAllBox, View.GONE);
            countText.setText(String.format(getString(R.string.hd), count));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-applied after rotation because the column count from getMaxLines() can differ from
        // the value set in onCreate.
        this.gridView.setNumColumns(DeviceUiConfig.instance.getMaxLines());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.gridView.setNumColumns(DeviceUiConfig.instance.getMaxLines());
    }
}
