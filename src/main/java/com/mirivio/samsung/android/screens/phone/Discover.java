/*
 * Phone discover screen listing the child tabs of one store-config tab. reloadFrom runs a
 * PopulateDiscoverPageTask that fetches the updated StoreConfig in the background, finds the tab
 * whose name equals getScreenName and publishes its children as progress; onResultReady adds each
 * BrowseTab it is given to the adapter, and the child count is reported when done. Paging is off,
 * and each resume records a page view.
 */
package com.mirivio.samsung.android.screens.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.List;

public class Discover extends TabPage {

	protected class PopulateDiscoverPageTask extends PopulateTabListTask<List<BrowseTab>> {
		public PopulateDiscoverPageTask()
		{
			super((new LoadRequest()));
		}

		@Override
		protected List<BrowseTab> run(Void... params)
		{
			// A null config is only logged, and a config without a matching tab also yields null,
			// so no count is reported.
			StoreConfig config = repository.getUpdatedConfig();
			if (config != null)
			{
				for (BrowseTab tab : config.getTabs())
				{
					if (tab.getName().equals(getScreenName()))
					{
						List<BrowseTab> result = tab.getChildren();
						publishProgress(result.toArray());		
						return result;
					}
				}
			}
			else
			{
				Log.e("TABS", "CONFIG IS NULL");
			}
			return null;
		}

		@Override
		protected void onLoadedBook(ContentItem2 entry) {
		}

		@Override
		protected void onResultReady(BrowseTab result) {
			getAdapter().addItem(result);	
			
		}

		@Override
		protected void onPostExecute(List<BrowseTab> result) {
			if (result != null)
			{
				onCountLoaded(result.size());
			}
			super.onPostExecute(result);
		}
	}
	
	@Override
	protected String getPageTitle()
	{
		return getString(R.string.aJ);
	}
	
	@Override
	protected String getScreenName()
	{
		return "abcdefff-ffff-ffff-ffff-ffffffffefe3";
	}
	
	@Override
	protected String getTrackingUrl()
	{
		return "/Discover";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any activity result restarts this screen with a fresh Discover instance.
		finish();
		startActivity(new Intent(this, Discover.class));
	}
	

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.cy);
		AppUtils.setupBottomNavigation(bottomBar, this);	
	}
	
	@Override
	protected boolean canLoadMore() {
		return false;
	}
	

	@Override
	protected void reloadFrom(ContentSource contentSource) {
		// The content source is ignored; each reload refetches the config.
		PopulateDiscoverPageTask task = new PopulateDiscoverPageTask();
		task.execute();		
	}

	/**
	 * Not reached from the scroll listener, which checks canLoadMore first and gets false here.
	 */
	@Override
	protected void loadNextPage() {
		
	}

	@Override
	public void onContentSourceChanged(ContentSource originalSource) {
		
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		AnalyticsTracker.getInstance().trackPage(getTrackingUrl());
	}
}
