/*
 * Switches a tab page between list and grid layout when its tab changes: the id "listview" selects
 * list view and any other id grid view; the choice is saved, then the adapter redraws.
 */
package com.mirivio.samsung.android.screens;

import android.widget.TabHost;

class TabSwitchListener implements TabHost.OnTabChangeListener {
	final TabPage page;
	TabSwitchListener(TabPage page)
	{
		this.page = page;
	}
	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("listview"))
		{
			page.getAdapter().setViewType(TabViewType.ListView);
			page.saveViewType(TabViewType.ListView);
		}
		else
		{
			page.getAdapter().setViewType(TabViewType.GridView);
			page.saveViewType(TabViewType.GridView);
		}			
		page.onPageSelected();
		page.getAdapter().notifyDataSetChanged();			
	}
}
