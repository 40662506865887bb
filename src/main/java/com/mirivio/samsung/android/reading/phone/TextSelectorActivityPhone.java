/*
 * Phone version of the text selector screen. It supplies its own layout and paints the loading and
 * header views with the device background colour for the current night mode. After the base class
 * binds its buttons, it gives the quotes button an image and a close action and sets a background
 * on the R.id.cT view.
 */
package com.mirivio.samsung.android.reading.phone;

import android.view.View;
import android.widget.ImageView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.TextSelectorActivity;

public class TextSelectorActivityPhone extends TextSelectorActivity {

    @Override protected int getLayoutId() {
        return R.layout.aX;
    }

    @Override protected void applyThemeBackgrounds() {
        loadingLayout.setBackgroundColor(getResources().getColor(DeviceUiConfig.instance.getBackgroundColor(nightMode)));
        headerView.setBackgroundColor(getResources().getColor(DeviceUiConfig.instance.getBackgroundColor(nightMode)));
    }

    @Override protected void bindActionButtons() {
        // The base buttons are bound first, so the quotes button's image and listener set below
        // apply on top of them.
        super.bindActionButtons();
        ImageView quotesButton = (ImageView) findViewById(R.id.cU);
        quotesButton.setImageResource(R.drawable.cg);
        quotesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Tapping the quotes button only closes this selector.
                TextSelectorActivityPhone.this.finish();
            }
        });
        findViewById(R.id.cT).setBackgroundResource(R.drawable.cf);
    }

}
