/*
 * Reuses ListItemView's binding and refresh flow, but fills the badge with a star rating. It shows
 * the price whenever the download is idle and hides the badge while a download is not idle. Its
 * empty updatePriceLabel means the reading-progress status text is not written for these items.
 */
package com.mirivio.samsung.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.views.ViewTagObject.BookViewHolder;
import com.mirivio.samsung.android.views.ViewTagObject.ViewHolder;

public class ListItemStoreView extends ListItemView {

    public ListItemStoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
        
    /**
     * Called from updateProgress, so the badge follows every refresh: idle shows it, any other
     * status sets it GONE.
     */
    private void updateCoverVisibility(BookViewHolder bookViewHolder, DownloadStatus status) {
    	if(status.isIdle()) {
    		AppUtils.setVisibility((View) bookViewHolder.badge, View.VISIBLE);
    	} else {
    		AppUtils.setVisibility((View) bookViewHolder.badge, View.GONE);
    	}
    }
    
    @Override
    public void bindListItem(int position, VolumeInfo info,
    		TabListAdapterLibrary listAdapter) {
    	super.bindListItem(position, info, listAdapter);
    	BookViewHolder viewHolder = (BookViewHolder) getViewHolder();
    	// Runs after the base bind has created the book holder and refreshed it; the price text is
    	// then filled with the label whether or not the volume is purchasable.
    	AppUtils.setStarRating(viewHolder.badge, info.getAverageRating());
    	if (viewHolder.priceText != null) {
    		viewHolder.priceText.setText(info.getPriceLabel(""));
    	}
    }

    @Override
    protected void updateBookStatus(BookViewHolder bookViewHolder,
    		String volumeId, DownloadStatus status) {
        // Unlike the base version, visibility depends only on the idle status, with no repository
        // lookup.
        if (status.isIdle()) {
        	AppUtils.setVisibility(bookViewHolder.priceText, View.VISIBLE);
        } else {
        	AppUtils.setVisibility(bookViewHolder.priceText, View.INVISIBLE);
        }
    }
    
    @Override
    protected void updateProgress(
    		ViewHolder holder, 
    		DownloadStatus status, 
    		String volumeId) {
    	super.updateProgress(holder, status, volumeId);
    	// The check is needed because grid items get a GridViewHolder from getViewHolder.
    	if (holder instanceof BookViewHolder) {
    		updateCoverVisibility((BookViewHolder) holder, status);
    	}
    }
    
    /**
     * Left empty, so the base version's reading-progress text is not applied here.
     */
    @Override
    protected void updatePriceLabel(ViewHolder holder,
            DownloadStatus status, String volumeId) {
    }
}
