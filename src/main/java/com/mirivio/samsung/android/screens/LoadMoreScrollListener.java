package com.mirivio.samsung.android.screens;

import android.widget.AbsListView;

class LoadMoreScrollListener implements AbsListView.OnScrollListener
{
	final TabPage page;
	LoadMoreScrollListener(TabPage page)
	{
		this.page = page;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Items below the last visible one: 30 total, first 20, 8 visible leaves 2, which triggers
		// a load.
		int secondToLast = totalItemCount - (firstVisibleItem + visibleItemCount);
		// Fetch the next page when fewer than five items remain below the visible ones
		if (secondToLast < 5 && visibleItemCount > 0)
		{
			// These checks stop repeated scroll callbacks from starting a second load while one
			// runs or when nothing is left.
			if (!page.isLoading() && page.canLoadMore())
			{
				page.loadNextPage();
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
