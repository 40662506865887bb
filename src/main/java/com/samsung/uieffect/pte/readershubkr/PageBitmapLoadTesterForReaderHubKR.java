/*
 * Keeps a sliding window of page bitmaps over a 1-based list of pages. Navigation methods move
 * mCurrentPage by the step size. fillPageBitmapList then copies the pages around the current page
 * into mPageBitmapList, which getBitmapList returns. The window size and step come from the load
 * type: three slots with a step of 1, or six slots with a step of 2.
 */
package com.samsung.uieffect.pte.readershubkr;

import android.graphics.Bitmap;

public class PageBitmapLoadTesterForReaderHubKR {
	
	public enum PageLoadType {
		ONE_PAGE, TWO_PAGE
	};

	private final int ONE_PAGE_BITMAP_COUNT = 3;
	private final int TWO_PAGE_BITMAP_COUNT = 6;
	
	protected PageLoadType mPageLoadType = PageLoadType.ONE_PAGE;
	protected Bitmap[] mBitmapList = null;
	protected int mCurrentPage = 0;
	protected int mLastPage = 0;
	protected int mPageBitmapCount = 0;
	protected int mPageStepCount = 0;
	protected Bitmap[] mPageBitmapList;
	
	public PageLoadType getPageLoadType() {
		return mPageLoadType;
	}
	
	public Bitmap[] getBitmapList() {
		return mPageBitmapList;
	}

	/**
	 * Sets only the window size and step, and the window array stays null, so navigation here
	 * changes only the page counters.
	 */
	public PageBitmapLoadTesterForReaderHubKR(PageLoadType type) {
		mPageLoadType = type;
		if(mPageLoadType == PageLoadType.ONE_PAGE) {
			mPageBitmapCount = ONE_PAGE_BITMAP_COUNT;
			mPageStepCount = 1;
		} else {
			mPageBitmapCount = TWO_PAGE_BITMAP_COUNT;
			mPageStepCount = 2;
		}
	}
	
	public PageBitmapLoadTesterForReaderHubKR(Bitmap[] bitmapList, PageLoadType type) {
		// On null or empty input every field keeps its default, including a step of 0 and no
		// window.
		if(bitmapList == null || bitmapList.length == 0) {
			return;
		}
		int pageCount = bitmapList.length;
		
		mPageLoadType = type;
		
		mBitmapList = new Bitmap[pageCount];
		for(int i=0; i < pageCount; i++) {
			mBitmapList[i] = bitmapList[i];
		}
		mCurrentPage = 1; // first page is 1
		mLastPage = pageCount;
		
		// The window is allocated but not filled, so getBitmapList returns only nulls until a move
		// or updatePage.
		initPageBitmapList();
		
	}
	
	public boolean toNextPage() {
		boolean result = false;
		
		// Returns false once the current page reaches or passes mLastPage; otherwise it adds the
		// step, so with a step of 2 the pages go 1, 3, 5.
		if(mCurrentPage >= mLastPage) {
			result = false;
		} else {
			mCurrentPage = mCurrentPage + mPageStepCount;
			fillPageBitmapList();
			result = true;
		}
		
		return result;
	}

	public boolean toPrevPage() {
		boolean result = true;
		
		if(mCurrentPage <= 1) {
			result = false;
		} else {
			mCurrentPage = mCurrentPage - mPageStepCount;
			fillPageBitmapList();
		}
		
		return result;
	}

	public boolean jumpPage(int pageNum) {
		boolean result = false;
		if(pageNum < 0 || pageNum > mLastPage) { // [0~mLastPage] is valid access
			result = false;
		} else {
			mCurrentPage = pageNum;
			fillPageBitmapList();
			result = true;
		}
		return result;
	}
	
	public void setPageType(PageLoadType loadType) {
		if(loadType == mPageLoadType) {
			return ;
		}
		
		mPageLoadType = loadType;
		// The old window is dropped without recycling, and initPageBitmapList allocates only when
		// the field is null, so this reset yields a window of the new size and step.
		mPageBitmapList = null;
		initPageBitmapList();
		fillPageBitmapList();
	}
	
	public void setPageStep(int stepcount)
	{
		// A changed step restarts at page 1 but neither refills nor resizes the window.
		if(mPageStepCount != stepcount)
			mCurrentPage = 1;
		
		mPageStepCount = stepcount;
	}
	
	public int getPageStep()
	{
		return mPageStepCount;
	}
	
	public Boolean updatePage() {
		Boolean result = false;
		
		fillPageBitmapList();
		
		result = true;
		
		return result;
	}
	
	protected void fillPageBitmapList() {
		// The window starts one step before the current page, in 0-based indices. In one-page mode
		// at page 1: start is -1 and end is 2, so the slots get null, page 1 and page 2. In
		// two-page mode at page 3: start is 0 and end is 7, but the loop stops at six slots, so
		// they hold pages 1 to 6.
		int currentStart = mCurrentPage-1;
		currentStart -= mPageStepCount;
		int currentEnd = currentStart + mPageStepCount + mPageBitmapCount-1;
		int imgIdx = 0;
		
		// Nothing is filled until mPageBitmapList is allocated. Slots outside pages 1..mLastPage
		// are set to null.
		if(mPageBitmapList == null) {
			return;
		}
		synchronized(mPageBitmapList) {
			
			for(int i = currentStart; i < currentEnd && imgIdx <= mPageBitmapList.length-1; ++i, ++imgIdx) {
				if(i >= 0 && i <= mLastPage-1) {
					mPageBitmapList[imgIdx] = mBitmapList[i];
				} else {
					mPageBitmapList[imgIdx] = null;
				}
			}
			
		}
		
	}
	
	protected void releasePageBitmapList() {
		
		if(mPageBitmapList != null) {
			for(int n = 0; n < mPageBitmapList.length; ++n) {
				Bitmap tempBmp = mPageBitmapList[n];
				if(tempBmp != null) {
					// These are the same Bitmap objects stored in mBitmapList.
					tempBmp.recycle();
				}
			}
		}
		mPageBitmapList = null;
		
	}	

	protected void initPageBitmapList() {
		if(mPageBitmapList == null) {
			if(mPageLoadType == PageLoadType.ONE_PAGE) {
				mPageBitmapCount = ONE_PAGE_BITMAP_COUNT;
				mPageStepCount = 1;
			} else {
				mPageBitmapCount = TWO_PAGE_BITMAP_COUNT;
				mPageStepCount = 2;
			}
			mPageBitmapList = new Bitmap[mPageBitmapCount];
		}
	}
}
