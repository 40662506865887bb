/*
 * Supplies the tablet layout for the text selector and picks header and loading backgrounds by the
 * inherited nightMode flag.
 */
package com.mirivio.samsung.android.reading.tablet;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.reading.TextSelectorActivity;

public class TextSelectorActivityTablet extends TextSelectorActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.aY;
	}

	@Override
	protected void applyThemeBackgrounds() {
		// Both views always get the same drawable, switched as a pair between the night and day
		// resources.
		if (nightMode) {
			headerView.setBackgroundResource(R.drawable.aQ);
			loadingLayout.setBackgroundResource(R.drawable.aQ);
		} else {
			headerView.setBackgroundResource(R.drawable.aP);
			loadingLayout.setBackgroundResource(R.drawable.aP);
		}
	}

}
