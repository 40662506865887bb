/*
 * Test helper that steps through a bitmap list forward only, wrapping from the last page back to
 * page 1. It fills a two-slot list with the current bitmap and the one after it, wrapping to index
 * 0. Backward paging always returns false.
 */
package com.samsung.uieffect.pte.upflip;

import android.graphics.Bitmap;

import com.samsung.uieffect.pte.PageBitmapLoadTester;

public class PageBitmapLoadTesterForUpFlip extends PageBitmapLoadTester {
	private final int ONE_PAGE_BITMAP_COUNT = 2;
	private final int TWO_PAGE_BITMAP_COUNT = 2;
	
	public PageBitmapLoadTesterForUpFlip(Bitmap[] pageBitmapList, PageLoadType pageLoadType) {
		super(pageBitmapList, pageLoadType);
	}
	
	public Boolean toNextPage() {
		mCurrentPage++;
		
		if (mCurrentPage > mLastPage)
			mCurrentPage = 1;		

		fillPageBitmapList();
		
		return true;
	}
	public Boolean toPrevPage() {
		return false;		
	}		
	
	/**
	 * Fill the page bitmap list from the bitmap list.	
	 */
	protected void fillPageBitmapList() {
		
		// mCurrentPage is 1-based. With mLastPage 5 and current page 5: firstPage 4, secondPage 5
		// exceeds 4 and becomes 0.
		int firstPage = mCurrentPage -1;
		int secondPage = firstPage + mPageBitmapCount -1;
		
		if (mCurrentPage > mLastPage)
			throw new RuntimeException("current page is out of range");
		
		if (secondPage > mLastPage - 1 )
			secondPage = 0;
		
		// Both slots are written under the list's lock, so code that synchronizes on it sees a
		// matched pair.
		synchronized (mPageBitmapList) 
		{
			mPageBitmapList[0] = mBitmapList[firstPage];
			mPageBitmapList[1] = mBitmapList[secondPage];						
		}		
	}
	
	protected void initPageBitmapList() {
		
		// The list is created only once, and both load types size it to two slots.
		if (mPageBitmapList == null)
		{			
			if (mPageLoadType == PageLoadType.ONE_PAGE)
			{
				mPageBitmapCount = ONE_PAGE_BITMAP_COUNT;
			}
			else
			{
				mPageBitmapCount = TWO_PAGE_BITMAP_COUNT;
			}
		
			mPageBitmapList = new Bitmap[mPageBitmapCount];
		}
		
	}
}
