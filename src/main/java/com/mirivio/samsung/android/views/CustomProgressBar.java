/*
 * Draws a two-part bar by inflating a layout into itself and splitting space between a filled
 * child and an empty child through their linear-layout weights.
 */
package com.mirivio.samsung.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;

public class CustomProgressBar extends RelativeLayout {

    private View fillView;
    private View emptyView;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflater comes from the application-wide context, not the constructor's context;
        // inflating with this as root attaches the children directly.
        LayoutInflater inflater = (LayoutInflater) Application.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.n, this);

        // These lookups only work after the inflate above.
        fillView = findViewById(R.id.aZ);
        emptyView = findViewById(R.id.ba);
    }

    public void setProgress(double value) {
        // The two weights always sum to 100; for example 0.25 gives fill 25 and empty 75.
        float fill = (float) (100.0 * value);

        LinearLayout.LayoutParams fillParams = (LinearLayout.LayoutParams)fillView.getLayoutParams();
        LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams)emptyView.getLayoutParams();

        fillParams.weight = fill;
        emptyParams.weight = 100.0f - fill;
        // Re-applying the params makes the weight change take effect.
        fillView.setLayoutParams(fillParams);
        emptyView.setLayoutParams(emptyParams);
    }
}
