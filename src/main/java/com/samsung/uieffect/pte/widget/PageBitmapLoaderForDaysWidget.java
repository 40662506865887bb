/*
 * Serves the days widget a sliding window of three bitmaps from mBitmapList, holding the pages
 * before, at and after mCurrentPage, which runs from 1 to mLastPage. Each successful page step
 * refills the window, and a step past either end returns false and leaves it untouched. The fill
 * synchronizes on mPageBitmapList, so initPageBitmapList has to allocate it first.
 */
package com.samsung.uieffect.pte.widget;

import android.graphics.Bitmap;

import com.samsung.uieffect.pte.PageBitmapLoadTester;

/**
 * @class Test class for receiving Page Bitmap
 *
 */

public class PageBitmapLoaderForDaysWidget extends PageBitmapLoadTester {

	private final int ONE_PAGE_BITMAP_COUNT = 3;
	private final int TWO_PAGE_BITMAP_COUNT = 3;

	public PageBitmapLoaderForDaysWidget(Bitmap[] bitmapList, PageLoadType type) {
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
			// The imgIdx bound stops at the slot count, and indices before the first or after the
			// last page store null; e.g. page 5 of 5 gives {bitmap 3, bitmap 4, null}.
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
