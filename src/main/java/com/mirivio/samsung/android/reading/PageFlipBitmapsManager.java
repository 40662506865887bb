package com.mirivio.samsung.android.reading;

import android.graphics.Bitmap;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.AccessState;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.SettingsImpl;

import java.util.Stack;

/**
 * A cache of page bitmaps used for page flip animations.
 */
public class PageFlipBitmapsManager {

	/**
	 * Holds page bitmaps for one chapter, indexed 0 to pageCount minus 1. A shared blank bitmap
	 * stands in for a neighbouring chapter's page.
	 */
	private static final String LOG_TAG = PageFlipBitmapsManager.class.getSimpleName();

	public static final int NO_PAGE = -2;
	
	private static final int PREVIOUS_SLOT = 0;
	private static final int CURRENT_SLOT = 1;
	private static final int NEXT_SLOT = 2;
	
	private static Bitmap blankBitmap;
	
	private int pageWidth;
	private int pageHeight;
	private Bitmap[] pageBitmaps;
	private final int pageCount;
	private final int firstPage;
	private int currentPage;
	private Stack<Integer> pendingPages;
	
	public PageFlipBitmapsManager(int pageCount, int correctCurrentPage, int pageWidth, int pageHeight) {
		firstPage = 0;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		
		pageBitmaps = new Bitmap[pageCount];
		this.pageCount = pageCount;
		setCurrentPage(correctCurrentPage);
	}
	
	public static Bitmap[] createBlankBitmaps(int width, int height) {
		// Only the current slot is filled. The previous and next slots stay null.
		Bitmap[] bitmaps = new Bitmap[3];
		bitmaps[CURRENT_SLOT] = getBlankBitmap(width, height);
		return bitmaps;
	}

    /**
     * The shared blank is built from one pixel scaled up. Its size and day or night colour are
     * fixed by the first call after a recycle, and later calls with other sizes return the same
     * bitmap.
     */
    private static Bitmap getBlankBitmap(int width, int height) {
        if (blankBitmap == null) {
            int[] colors = new int[1];
            boolean isNightMode = SettingsImpl.getInstance().isNightMode();
            int color = isNightMode ? 
                    Application.getAppContext().getResources().getColor(R.color.aa) :
                        Application.getAppContext().getResources().getColor(R.color.Z);

            colors[0] = color;
            Bitmap bitmap1 = Bitmap.createBitmap(colors, 1, 1, Bitmap.Config.RGB_565);
    		blankBitmap = Bitmap.createScaledBitmap(bitmap1, width, height, false);
        }
		return blankBitmap;
	}
	
	
	/**
	 * Out-of-range page numbers are logged and dropped.
	 */
	private void insertBitmap(Bitmap bitmap, int pageNumber) {
        if (isValidPage(pageNumber)) {
        	pageBitmaps[pageNumber] = bitmap;
        } else {
        	Log.e(LOG_TAG, "insertBitmap pageNumber out of bounds: " + pageNumber);
        }
    }

	private void recycleBlank() {
        if (blankBitmap != null) {
            blankBitmap.recycle();
            blankBitmap = null;
        }
    }

    private void recyclePage(int index) {
        if (pageBitmaps[index] != null && !pageBitmaps[index].isRecycled()) {
            pageBitmaps[index].recycle();
        }
        pageBitmaps[index] = null;
    }
    
    /**
     * Recycles every page and the shared blank, leaving all slots null.
     */
    public void recycleAll(){
        for (int i = 0; i < pageBitmaps.length; i++) {
            recycleBlank();
            recyclePage(i);
        }
    }
	
	/**
	 * Sets the current page and rebuilds the queue of pages to be loaded.
	 * 
	 * @param currentPage
	 *            The current page exactly as the user is viewing it.
	 */
	public void setCurrentPage(int currentPage) {
		
		// Pushes the current page, then the previous and next pages if they are valid and not
		// loaded. The stack therefore pops the next page first and the current page last. For page
		// 4 of 10 with nothing loaded, pops return 5, 3, 4.
		this.currentPage = currentPage;

		// Rebuild the load page queue
		pendingPages = new Stack<Integer>();

		// Ensure we want to check the requested page. Maybe it is totally invalid.
		if (isValidPage(currentPage)) {
			// Current page
			pendingPages.push(new Integer(currentPage));
			
			// isValidPage is checked first because isPageLoaded indexes the array without bounds
			// checks.
			if (isValidPage(currentPage-1) && !isPageLoaded(currentPage-1)) {
				// Page before current
				pendingPages.push(new Integer(currentPage-1));
			}
			
			if (isValidPage(currentPage+1) && !isPageLoaded(currentPage+1)) {
				// Page after current
				pendingPages.push(new Integer(currentPage+1));
			}
		}
	}
	
    public void applyPageBitmaps(int currentPage, KoboPageFlipView pfv, int currentChapter, VolumeInfo volInfo) {
        Bitmap[] bitmaps = getAdjacentBitmaps(currentPage, currentChapter, volInfo);
        pfv.setPageBitmaps(bitmaps);
        pfv.setPageContentVisible(true);
    }
	
	/**
	 * Stores a copy of the given bitmap as the source of a page so that it may be used for page flip animations.
	 * 
	 * @param bitmap the image of a page
	 * @param pageIndex
	 */
	public void storeBitmap(Bitmap bitmap, int pageIndex) {
		// Stores an immutable RGB_565 copy. If the copy fails it falls back to
		// Bitmap.createBitmap.
		Bitmap copy = bitmap.copy(Bitmap.Config.RGB_565, false);
		insertBitmap(copy == null ? Bitmap.createBitmap(bitmap) : copy, pageIndex);
	}
	
	/**
	 * Retrieves bitmaps for the given page and its siblings.
	 * 
	 * @param currentPage
	 * @param correctChapter 
	 * @param volInfo 
	 * @return An array containing:
	 *         the page before the given page at index PREVIOUS_SLOT
	 *         the given page at index CURRENT_SLOT
	 *         the page after the given page at index NEXT_SLOT
	 */
	public Bitmap[] getAdjacentBitmaps(int currentPage, int correctChapter, VolumeInfo volInfo) {
		Bitmap[] result = new Bitmap[3];
		boolean safeToRecycleBlank = true;
		
		// Don't even try the current page if it is totally invalid.
		if (isValidPage(currentPage)) {
			// Earlier page
			if (currentPage > 0) { 
			    result[PREVIOUS_SLOT] = pageBitmaps[currentPage-1];
			}
            else if (currentPage == 0) {
                // On the first page the previous slot gets the blank only if the previous chapter
                // is unlocked. Otherwise it stays null.
                AccessState availability = volInfo.getAvailability(correctChapter-1);
                if (availability == AccessState.unlocked) {
                    result[0] = getBlankBitmap(pageWidth, pageHeight);
                    // The blank was just handed out, so it must not be recycled below.
                    safeToRecycleBlank = false;
                }
            }

			// Current page
			result[CURRENT_SLOT] = pageBitmaps[currentPage];

			// Later page
			if (currentPage < pageCount - 1) {
				result[NEXT_SLOT] = pageBitmaps[currentPage+1];
			}
	            // at the last page a blank is provided if the next chapter is unlocked
			else if(currentPage == pageCount -1) {
	            AccessState availability = volInfo.getAvailability(correctChapter+1);
	            if (availability == AccessState.unlocked) {
	                result[NEXT_SLOT] = getBlankBitmap(pageWidth, pageHeight);
	                safeToRecycleBlank = false;
	            }
			}
			// recycle pages that are not adjacent to the current one
			for(int i = 0; i < currentPage - 1; i++){
			    recyclePage(i);
			}
			for(int i = currentPage + 2; i < pageBitmaps.length; i++){
			    recyclePage(i);
			}
			if(safeToRecycleBlank){
    			recycleBlank();
			}
		}
		return result;
	}
	
	/**
	 * @return whether there are pending pages that have not been loaded into the manager.
	 */
	public boolean hasPendingPages() {
		return pendingPages != null && !pendingPages.isEmpty();
	}

	/**
	 * @return whether the page is within the bounds of the document.
	 */
	public boolean isValidPage(int pageIndex) {
		return pageIndex >= firstPage && pageIndex < pageCount;
	}
	
	public Integer nextPendingPage() {
        return pendingPages != null && !pendingPages.isEmpty() ? pendingPages.pop() : null;
    }
	
	public boolean needsLoad(int pageIndex) {
		// The current page is never reported as needing a load, even when it has no bitmap.
		return pageIndex != currentPage && !isPageLoaded(pageIndex);
	}
	
	public boolean isPageLoaded(int pageIndex) {
        // The shared blank does not count as a loaded page. pageIndex must already be valid.
        return pageBitmaps[pageIndex] != null && pageBitmaps[pageIndex] != blankBitmap && !pageBitmaps[pageIndex].isRecycled();
    }
}
