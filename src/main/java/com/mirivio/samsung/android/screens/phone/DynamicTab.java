/*
 * Phone screen for one server-defined store tab opened from Browse or Discover: intent extras give
 * its display title, server name, browse type, tab type and tracking URL. The extras shape the
 * result filter, the store-item adapter is built lazily, and the bottom navigation is set up for
 * Browse or Discover depending on tab type.
 */
package com.mirivio.samsung.android.screens.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.util.AppUtils;

public class DynamicTab extends TabPage {

	public static final String DISPLAY_NAME_KEY = "TabDisplayName";
	public static final String SERVER_NAME_KEY = "TabServerName";
	public static final String BROWSE_TYPE_KEY = "TabBrowseType";
	
	private String trackingUrl;

	@Override
	protected BrowseTab createResultFilter() {
		BrowseTab filter = super.createResultFilter();
		// Without extras the base filter is returned unchanged; a missing key reads as 0 for both
		// types.
		if (extras != null)
		{
			filter.setBrowseTabType(extras.getInt(BROWSE_TYPE_KEY));
			filter.setTabType(extras.getInt("TabType"));
		}
		return filter;
	}

	@Override
	protected TabListAdapter getAdapter() {
		if (adapter == null)
		{
			adapter = new TabListAdapterStoreItems(this, hasColumnsSetting());
		}
		return adapter;
	}

	@Override
	protected String getPageTitle() {
		return extras!=null?extras.getString(DISPLAY_NAME_KEY):null;
	}

	@Override
	protected String getScreenName() {
		return extras!=null?extras.getString(SERVER_NAME_KEY):null;
	}
	
	@Override
	protected String getTrackingUrl() {
		return trackingUrl;
	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		// Tab type 2 belongs to the Browse section, anything else to Discover
		if (extras.getInt("TabType") == 2) {
			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.cy);
			AppUtils.setupBottomNavigationFor(bottomBar, this, Browse.class);	
		} else {
			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.cy);
			AppUtils.setupBottomNavigationFor(bottomBar, this, Discover.class);
		}
		
		// Read from the intent in onCreate; getTrackingUrl returns null before that or when the
		// extra is absent.
		trackingUrl = getIntent().getStringExtra("TrackingURL");
	}

	/**
	 * An empty result only hides the footer.
	 */
	@Override
	protected void showEmptyState() {
		setFooterVisibility(View.GONE);
	}
}
