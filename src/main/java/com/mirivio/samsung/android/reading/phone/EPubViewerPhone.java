/*
 * Phone variant of the EPUB viewer. After the base class builds the header, it applies
 * dimension-based paddings to several header views. After the base reading overlay is set up, it
 * makes one overlay image open the library tab for the current volume.
 */
package com.mirivio.samsung.android.reading.phone;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.reading.EPubViewerBase;

public class EPubViewerPhone extends EPubViewerBase {

    @Override
    protected void setupHeaderLayout() {
        super.setupHeaderLayout();
        int horizontalPadding = DeviceUiConfig.instance.getDimensionSize(R.dimen.bz);
        ((RelativeLayout) findViewById(R.id.gV)).setPadding(horizontalPadding, 0, horizontalPadding, 0);
        int vp = DeviceUiConfig.instance.getDimensionSize(R.dimen.bt);
        findViewById(R.id.S).setPadding(0, vp, 0, vp);

        int b = DeviceUiConfig.instance.getDimensionSize(R.dimen.bo);
        int p = DeviceUiConfig.instance.getDimensionSize(R.dimen.bm);
        findViewById(R.id.ak).setPadding(p, b, p, b);
        View bar = findViewById(R.id.B);
        // Only this bar's bottom padding is replaced, with the same value used for the view above.
        // Its other paddings are kept.
        bar.setPadding(bar.getPaddingLeft(), bar.getPaddingTop(), bar.getPaddingRight(), b);
    }

    @Override
    protected void setupReadingOverlay(String title) {
        super.setupReadingOverlay(title);
        ImageView libraryView = (ImageView) overlayLayout.findViewById(R.id.fw);
        libraryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.instance.openLibraryTab("NOT_EXPLICITLY_SELECTED", EPubViewerPhone.this, volume.getId());
            }
        });
    }

}
