package com.mirivio.samsung.android.screens;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.TaskRequest;
import com.mirivio.samsung.android.device.DeviceUiConfig;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.ui.ListItemView;
import com.mirivio.samsung.android.ui.UIHelper;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.ImageDownloadService;
import com.mirivio.samsung.android.views.ViewTagObject;

import java.util.HashMap;
import java.util.Map;

public class TabListAdapterLibrary extends TabListAdapter implements View.OnClickListener {
	private static final String logTag = TabListAdapterLibrary.class.getSimpleName();

	protected Map<String, View> itemViews = new HashMap<String, View>();
	protected Handler handler;
	protected int listLayoutRes;
	protected int gridLayoutRes;
	
	public TabListAdapterLibrary(TabPage tabPage, boolean showDefaultLoadMore) {
	    super(tabPage, showDefaultLoadMore);
	    // The handler is passed with every cover request, so image results come back through it.
	    this.handler = new DownloadProgressHandler(this);
	    // Set layout files to use for list and grid layout
        this.listLayoutRes = DeviceUiConfig.instance.getListItemLayout();
        this.gridLayoutRes = DeviceUiConfig.instance.getGridItemLayout();
	}

    /**
     * Build the view for a single cell, or a placeholder when there is no item at this position
     */
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        View itemView;
        ContentItem2 item = (ContentItem2) getItem(position);
        if (item != null) {
            // Get the item view for this book
            itemView = getItemView(ItemType.Book, convertView, parent);
            // Render contents in the view
            if (viewType == TabViewType.ListView) {
                bindListItem(position, itemView, (VolumeInfo)item);
            } else if (viewType == TabViewType.GridView) {
                bindGridItem(itemView, (VolumeInfo)item);
            }
            
            // Binding the first list item shows the header's R.id.fA child when there is more than
            // one list row.
            if (viewType == TabViewType.ListView && position == 0 && listRows > 1) {
                AppUtils.setChildVisibility(headerView, R.id.fA, View.VISIBLE);
                headerView.requestLayout();                
            }
            // Cache item view in case we need to reference it later (like for updates)
            itemViews.put(item.getId(), itemView);
        } else {
            // If we don't have any more content, use an empty view as a place holder
            if (viewType == TabViewType.GridView) {
                // Use an empty layout to fill the rest of the last line
                int layoutResId = R.layout.aE;
                itemView = obtainView(convertView, R.id.fU, layoutResId, parent);
            } else {
                int layoutResId = R.layout.aj;
                itemView = obtainView(convertView, R.id.dH, layoutResId, parent);
            }
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)itemView.getLayoutParams();
        // Each cell gets an equal share of the row: a span of 4 gives a weight of 0.25. The cast
        // needs the view to carry LinearLayout params, or it throws ClassCastException.
        lp.weight = (float)(1 / (double)getSpan());
        return itemView;
    }
    
    /**
     * Return a library header view showing the current subtitle, or null if the owner is not a library page.
     */
    @Override
    public View createHeaderView(ViewGroup parent) {
        if (!(tabPage instanceof LibraryBase)) {
            return null;
        }

        footerView = DeviceUiConfig.instance.createLibraryHeader((LibraryBase)tabPage, true);
        subtitleText = (TextView)footerView.findViewById(R.id.dD);
        subtitleText.setText(currentSubtitle);
        
        return footerView;
    }
    
    /**
     * Create an item view, using the grid or list item layout.
     */
    @Override
    protected View getItemView(ItemType type, View convertView, ViewGroup parent) {
        View itemView;
        if (viewType == TabViewType.GridView) {
            itemView = obtainView(convertView, R.id.fT, gridLayoutRes, parent);
        } else {
            itemView = obtainView(convertView, R.id.aE, listLayoutRes, parent);
        }
        
        return itemView;
    }

    /**
     * In grid mode, the first row uses background level 0 and all other rows level 1.
     */
    protected void setItemBackgroundLevel(int index, View itemView) {
        if (viewType == TabViewType.GridView) {
            // Needs a background drawable on the row, since its level is set without a null check.
            itemView.getBackground().setLevel(index == 0 ? 0 : 1);
        }
    }

    /**
     * Render list view item
     */
    protected void bindListItem(int position, View itemView, VolumeInfo item) {
        if (itemView instanceof ListItemView) {
            ((ListItemView)itemView).bindListItem(position, item, this);
            // Track click events for each item so we can handle them consistently
            itemView.setOnClickListener(this);
            ((ListItemView)itemView).registerContextMenu(tabPage);
        }
    }

    /**
     * Render grid view item
     */
    protected void bindGridItem(View itemView, VolumeInfo item) {
        if (itemView instanceof ListItemView) {
            ((ListItemView)itemView).bindGridItem(item, this);
            // Track click events for each item so we can handle them consistently
            itemView.setOnClickListener(this);
            ((ListItemView)itemView).registerContextMenu(tabPage);
        }
    }

    /**
     * Queue an image request for the given content; results are posted to the handler.
     */
    public void enqueueCoverRequest(ContentReference contentRef, String bookId) {
        // Enqueue request
        TaskRequest taskRequest = new TaskRequest(contentRef, true, bookId, handler);
        ImageDownloadService.INSTANCE.requestImage(taskRequest);
    }

    /**
     * Handle download status change update by finding the item view for this book id
     * and refreshing it
     */
    @Override
    public void onStatusChanged(String bookId, DownloadStatus status) {
        // Find correct view based on bookId
        View itemView = getTitleView(bookId);
        if (itemView != null && itemView instanceof ListItemView) {
            ListItemView item = (ListItemView)itemView;
            // Make sure we got the right one
            Object tag = itemView.getTag();
            // Views in itemViews are recycled, so a cached view for this id may since show another
            // book; the tag check keeps the refresh off the wrong item.
            if (tag != null && bookId.equals(((ViewTagObject)tag).volumeId)) {
                item.refreshItem(bookId);
            }            
        }
    }
    
    /**
     * Create the library header view; its R.id.fA child is only shown when there are
     * two list rows and at least one item.
     */
    @Override
    public View createFooterView(ViewGroup parent) {
        if (!(tabPage instanceof LibraryBase)) {
            return null;
        }

        headerView = DeviceUiConfig.instance.createLibraryHeader((LibraryBase)tabPage, false);
        titleText = (TextView)headerView.findViewById(R.id.dD);
        titleText.setText(currentSubtitle);
        
        // Visibility is set in both branches, so a header built before the items change never
        // keeps an earlier state.
        if (listRows == 2 && items.size() > 0) {
            AppUtils.setChildVisibility(headerView, R.id.fA, View.VISIBLE);
        } else {
            AppUtils.setChildVisibility(headerView, R.id.fA, View.GONE);
        }

        return headerView;
    }

    /**
     * Given a book id, return the corresponding view if alive, otherwise null
     */
    @Override
    public View getTitleView(String bookId) {
        return itemViews.get(bookId);
    }

    /**
     * Count rows: items are grouped span to a row. The grid shows at least columnCount rows.
     */
    @Override
    public int getCount() {
        int itemCount = items.size();
        int span = getSpan();
        if (itemCount > 0 && span > 1) {
            // Rows are items divided by span, rounded up: 7 items with span 3 give ceil(7 / 3.0) =
            // 3 rows. With zero items or a span of 1 the item count is used as is.
            itemCount = (int) Math.ceil((double)itemCount/span);
        }
        // In grid mode the count is never below columnCount, so a short or empty library still
        // fills that many rows, padded with placeholders.
        return (viewType == TabViewType.GridView) ? Math.max(columnCount, itemCount) : itemCount;
    }

    /**
     * Build a row: a linear layout holding one item view per column of the span.
     */
    @Override
    public View getView(int position, View linearLayoutView, ViewGroup parent) {
        // Reuse or create LinearLayout view
        ViewGroup linearLayout;
        if (viewType == TabViewType.GridView) {
            int layoutRes = DeviceUiConfig.instance.getGridRowLayout();
            linearLayout = (ViewGroup)obtainView(linearLayoutView, R.id.fY, layoutRes, parent);
        } else {
            int layoutRes = DeviceUiConfig.instance.getListRowLayout();
            linearLayout = (ViewGroup)obtainView(linearLayoutView, R.id.dK, layoutRes, parent);
        }
        setItemBackgroundLevel(position, linearLayout);
        int span = getSpan();
        // Create extra items as needed
        int absolutePosition = position * span;
        for (int i = 0 ; i < span; i++) {
            // Use absolute position to search for items
            int index = absolutePosition + i;
            // Fetch an existing item view and remove it from the linear layout, if available
            View itemView = null;
            // The child at slot i is detached and handed to getItemView as the view to reuse, then
            // the returned view is inserted back at the same slot, so column order stays fixed
            // even when a new view is inflated.
            if (i < linearLayout.getChildCount()){
                // Remember this item view so we can reuse
                itemView = linearLayout.getChildAt(i);
                // Remove this item from the linear layout
                linearLayout.removeViewAt(i); 
            }
            // Get the item view for this book
            itemView = getItemView(index, itemView, linearLayout);
            // Add item view to linear layout
            linearLayout.addView(itemView, i);   
        }
        
        // Remove extra views from a previous or corner case binding where the linear
        // layout isn't the same size as it was the last time through.
        int excessChildren = linearLayout.getChildCount() - span;
        if (excessChildren > 0) {
            linearLayout.removeViews(span, excessChildren);
        }
        return linearLayout;
    }
    
    /**
     * Only show the header's R.id.fA child when there are two list rows and at least one item.
     */
    @Override
    protected void refreshList() {
        // Visibility is updated before the base class refreshes the list.
        if (listRows == 2 && items.size() > 0) {
            AppUtils.setChildVisibility(headerView, R.id.fA, View.VISIBLE);
        } else {
            AppUtils.setChildVisibility(headerView, R.id.fA, View.GONE);
        }
        super.refreshList();    
    }
    
    /**
     * Handle click events for each item here (whether it be list view or grid view)
     */
    @Override
    public void onClick(View v) {
        ViewTagObject tag = (ViewTagObject)v.getTag();
        String bookId = tag.volumeId;
        int currentCacheLevel = EpubCacheManager.getInstance().getCacheLevelForId(bookId);
        DownloadStatus state = DownloadManager.getInstance().getState(bookId);
        boolean fromLibrary = tabPage instanceof LibraryBase;
        try {
            // FAILED is checked first, then busy, then paused, so a book in one of these states is
            // never queued again or opened. Any exception in these branches shows the generic
            // error dialog.
            if (state == DownloadStatus.FAILED) {
                // Failed items notify the user
                UIHelper.INSTANCE.showNoInternetDialog(tabPage);
            } else if (state.isBusy()) {
                // Pause book while downloading
                DownloadManager.getInstance().pause(bookId);
            } else if (state.isPaused()) {
                //Resume book download
                DownloadManager.getInstance().download(bookId, tag.imageId);
            } else if (fromLibrary && currentCacheLevel < 2 && !EpubCacheManager.getInstance().isLocalId(bookId)) {
                // Queue book for download
                DownloadManager.getInstance().queueWithSettings(bookId, tag.imageId);
            } else {
                // Otherwise open the book
                tabPage.openBook(bookId, fromLibrary);
            }
        } catch (Exception e) {
            Log.e(logTag, "Error handling item click", e);
            UIHelper.INSTANCE.showGenericErrorDialog(tabPage);        
        }
    }
}
