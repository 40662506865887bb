/*
 * Shows a tree of BrowseTab categories one level at a time. reloadFrom starts a
 * PopulateBrowsePageTask that loads the tree through ContentRepository; partial results under the
 * level on screen are added as they arrive and the finished root becomes rootItem. currentItem
 * holds the level shown: rows with children descend into it, back climbs to the parent, a footer
 * intent returns to the root, and leaf rows open a DynamicTab.
 */
package com.mirivio.samsung.android.screens.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.bookmark.Navigator;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.Identifiable;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.TabListAdapter;
import com.mirivio.samsung.android.screens.TabPage;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.AppUtils;

import java.util.List;

public class Browse extends TabPage {

	protected class PopulateBrowsePageTask extends PopulateTabListTask<BrowseTab> {
		public PopulateBrowsePageTask(LoadRequest request)
		{
			super(request);
		}

		@Override
		protected BrowseTab run(Void... params)
		{
			// Reads back the LoadRequest that reloadFrom passed in, held in the task's context
			// field.
			BrowseTab result = ContentRepository.getInstance().loadTab((LoadRequest)context);
			return result;		
		}

		@Override
		protected void onLoadedBook(ContentItem2 entry) {
		}
		

		@Override
		protected void onResultReady(BrowseTab result) {
			// Added only when its parent is the level on screen, so entries from other branches
			// stay out.
			if (matchesCurrentItem(result))
			{
				getAdapter().addItem(result);	
			}
		}	
		

		@Override
		protected void onPostExecute(BrowseTab result) {
			if (result != null)
			{
				rootItem = result;
				// On first load nothing is shown yet, so the root becomes the current level before
				// its path is tracked.
				if (currentItem == null)
				{
					showItem(rootItem);
				}
				AnalyticsTracker.getInstance().trackPage(currentItem.getPath());
				onCountLoaded(result.getChildren().size());
			}
			super.onPostExecute(result);		
		}
	}
	
	protected String getBrowseTabId()
	{
		return "abcdefff-ffff-ffff-ffff-ffffffffefe0";
	}

	private BrowseTab rootItem = null;
	private BrowseTab currentItem = null;
	private TabListAdapter tabAdapter;

	/**
	 * Before any level is shown, the browse tab id plays the current level, so only top-level
	 * entries match; entries without a parent never match.
	 */
	private boolean matchesCurrentItem(BrowseTab result) {
		if (result.getParent() == null)
		{
			return false;
		}
		if (currentItem == null)
		{
			return result.getParent().getId().equals(getBrowseTabId());
		}
		return result.getParent().getId().equals(currentItem.getId());
	}
	/**
	 * Makes result the current level and refills the adapter with its direct children; null leaves
	 * everything unchanged and an empty child list leaves the list empty.
	 */
	protected void showChildren(BrowseTab result)
	{
		if (result != null)
		{
			showItem(result);
			getAdapter().clear();
			List<BrowseTab> loaded = result.getChildren();
			if (loaded != null && !loaded.isEmpty())
			{
				for (BrowseTab item : loaded)
				{
					getAdapter().addItem(item);
				}
				
			}
		}
	}

	private void showItem(BrowseTab result) {
		currentItem = result;
		String title = result.getDisplayTitle();
		if (title != null && !title.equals(""))
		{
			TextView top = (TextView)findViewById(R.id.cI);
			top.setText(title);
		}
		
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only an intent marked as coming from the footer resets the screen to the root.
		boolean showRoot = intent.getBooleanExtra(EXTRA_FROM_FOOTER, false);
		if (showRoot)
		{
			intent.removeExtra(EXTRA_FROM_FOOTER);
			if (rootItem != null)
			{
				AnalyticsTracker.getInstance().trackPage(rootItem.getPath());
			}
			showChildren(rootItem);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every returning result, whatever its codes, closes this page and opens Discover.
		finish();
		startActivity(new Intent(this, Discover.class));
	}
	
	protected String getDefaultTitle()
	{
		return getString(R.string.U);
	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		if (repository.getCurrentUser() == null && repository.getFallbackAccount() == null)
		{
			Navigator.instance.openUnavailable(this);
		}
		((AdapterView)listView).setAdapter((Adapter)getAdapter());
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.cy);
		AppUtils.setupBottomNavigation(bottomBar, this);		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    
	    // Back climbs one level while the current level has a parent; at the root, or before
	    // anything is shown, the base class handles it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && currentItem != null)
	    {
	        BrowseTab parent = currentItem.getParent();
            if (parent != null)
            {
                AnalyticsTracker.getInstance().trackPage(parent.getPath());
                showChildren(parent);
                handled = true;
            }
	    }
	    
	    if (!handled)
	        handled = super.onKeyDown(keyCode, event);
	    
	    return handled;
	}
	
	@Override
	protected TabListAdapter getAdapter()
	{
		if (tabAdapter == null)
		{
			// Built once and reused; listeners are set in getView on each call, so a recycled row
			// gets the listener for its new entry.
			tabAdapter = new TabListAdapterStoreTabs(this, false)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					Identifiable entry = (Identifiable)getItem(position);
					if (entry instanceof BrowseTab)
					{
						final BrowseTab tab = (BrowseTab)entry;
						// A tab without children opens a DynamicTab with this page's intent
						// extras; a tab with children is shown in place instead.
						if (tab.getChildren().isEmpty())
						{
							View.OnClickListener listener = createTabClickListener(tabPage, Browse.this.getIntent().getExtras(), DynamicTab.class, tab);
							row.setOnClickListener(listener);
						}
						else
						{
							row.setOnClickListener(new View.OnClickListener()
							{
	
								@Override
								public void onClick(View view) {
									AnalyticsTracker.getInstance().trackPage(tab.getPath());
									Browse.this.showChildren(tab);
									
								}
								
							});
						}
					}
					return row;
				}
			};
		}
		return tabAdapter;
	}

	@Override
	protected void reloadFrom(ContentSource contentSource) {
		
		String displayName = null;
		String serverName = null;
		// Without a server name in the extras, the browse tab id and default title are used,
		// replacing any display name that came with them.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			serverName = getIntent().getExtras().getString(DynamicTab.SERVER_NAME_KEY);		
			displayName = getIntent().getExtras().getString(DynamicTab.DISPLAY_NAME_KEY);
		}
		if (serverName == null)
		{
			serverName = getBrowseTabId();
			displayName = getDefaultTitle(); 
		}
		((TextView)findViewById(R.id.cI)).setText(displayName);
		
		getAdapter().clear();
		LoadRequest request = createTaskParams(contentSource);
		new PopulateBrowsePageTask(request).execute();
	}

	@Override
	protected boolean canLoadMore() {
		return false;
	}

	@Override
	public boolean isBusy() {
		// True whenever a non-root level is shown; before loading both are null, so the page is
		// not busy.
		return rootItem != currentItem;
	}

	@Override
	public void onContentSourceChanged(ContentSource originalSource) {
		
	}
	
	@Override
	protected String getPageTitle()
	{
		return getDefaultTitle();
	}
	
	@Override
	protected String getScreenName()
	{
		return getBrowseTabId();
	}
	
	@Override
	protected String getTrackingUrl()
	{
		return currentItem.getPath();
	}
}
