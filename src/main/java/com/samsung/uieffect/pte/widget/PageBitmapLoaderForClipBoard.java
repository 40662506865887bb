/*
 * Keeps a three-bitmap window of previous, current and next page over mBitmapList, with pages
 * numbered 1 to mLastPage. toNextPage and toPrevPage move mCurrentPage by one within that range
 * and refill the window, returning false with nothing changed at either end. initPageBitmapList
 * must run before any fill, because the fill locks on mPageBitmapList.
 */
package com.samsung.uieffect.pte.widget;

import android.graphics.Bitmap;

import com.samsung.uieffect.pte.PageBitmapLoadTester;

/**
 * @class Test class for receiving Page Bitmap
 *
 */

public class PageBitmapLoaderForClipBoard extends PageBitmapLoadTester {

	private final int ONE_PAGE_BITMAP_COUNT = 3;
	private final int TWO_PAGE_BITMAP_COUNT = 3;

	public PageBitmapLoaderForClipBoard(Bitmap[] bitmapList, PageLoadType type) {
		super(bitmapList, type);
	}

	@Override
	public Boolean toNextPage() {
		if(mCurrentPage >= mLastPage) {
			return false;
		}
		++mCurrentPage;
		fillPageBitmapList();
		return true;
	}

	@Override
	public Boolean toPrevPage() {
		if(mCurrentPage <= 1) {
			return false;
		}
		--mCurrentPage;
		fillPageBitmapList();
		return true;
	}

	@Override
	protected void initPageBitmapList() {
		if(mPageBitmapList == null) {
			// Both load types give three slots.
			if(mPageLoadType == PageLoadType.ONE_PAGE) {
				mPageBitmapCount = ONE_PAGE_BITMAP_COUNT;
			}else {
				mPageBitmapCount = TWO_PAGE_BITMAP_COUNT;
			}
			mPageBitmapList = new Bitmap[mPageBitmapCount];
		}
	}

	@Override
	protected void fillPageBitmapList() {

	    int currentIndex = mCurrentPage - 1;
	    int startIndex = currentIndex - 1;
	    int endIndex = currentIndex + 1;

		int imgIdx=0;
		synchronized (mPageBitmapList) {
			// Slots whose index falls outside 0..mLastPage-1 become null; e.g. page 1 of 5 gives
			// {null, bitmap 0, bitmap 1}.
			for(int i=startIndex; i<=endIndex && imgIdx<=mPageBitmapList.length-1; ++i, ++imgIdx) {
				if(i >= 0 && i <= mLastPage-1) {
					mPageBitmapList[imgIdx] = mBitmapList[i];
				}else {
					mPageBitmapList[imgIdx] = null;
				}
			}
		}
	}
}
