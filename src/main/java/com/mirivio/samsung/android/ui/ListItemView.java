/*
 * Displays one volume as a list row or grid cell. Its child views are kept in holders cached on
 * the view's tag and are refreshed from download and library state. bindListItem or bindGridItem
 * must run first: they store the adapter that the other methods read, record the volume id on the
 * tag, load the cover and call refreshItem. refreshItem reads one DownloadStatus from
 * DownloadManager and passes it to updateProgress, updatePriceLabel and updateBadge.
 * updateCoverImage sets a thumbnail later, but only while the tag still holds the same volume id.
 */
package com.mirivio.samsung.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.download.DownloadJob;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.screens.TabListAdapterLibrary;
import com.mirivio.samsung.android.screens.TabViewType;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.views.ViewTagObject;
import com.mirivio.samsung.android.views.ViewTagObject.BookViewHolder;
import com.mirivio.samsung.android.views.ViewTagObject.GridViewHolder;
import com.mirivio.samsung.android.views.ViewTagObject.ViewHolder;

/**
 * Created with a content info. Used to display dynamic information about the content. As
 * the content info changes its state (for example download progress changes,
 * or the cover image is downloaded), the ListItemView can be notified to
 * update its UI components.
 */
public class ListItemView extends RelativeLayout {
    private final static String TAG = ListItemView.class.getSimpleName();
    protected TabViewType viewType;
    /**
     * Null until a bind method runs; getViewHolder, loadCoverImage, updatePriceLabel and
     * updateProgress dereference it, so they require a prior bind.
     */
    private TabListAdapterLibrary adapter;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * FAILED, QUEUED or WAITING_FOR_CONNECTION, and PAUSED each show their own string; any other
     * status, such as ACTIVE or COMPLETE, leaves hidden true, and the label is set GONE.
     */
    private void updateStatusText(TextView statusLabel, 
    		DownloadStatus status) {
		boolean hidden = true;
		
    	switch (status) {
    	case FAILED:
    		AppUtils.setVisibilityAndText(statusLabel, View.VISIBLE, Application
                .getAppContext().getString(R.string.aN));
    		hidden = false;
    		break;
    	case QUEUED:
    	case WAITING_FOR_CONNECTION:
    		AppUtils.setVisibilityAndText(statusLabel, View.VISIBLE, Application
                    .getAppContext().getString(R.string.aR));
    		hidden = false;
    		break;
    	case PAUSED:
    		AppUtils.setVisibilityAndText(statusLabel, View.VISIBLE, Application
    				.getAppContext().getString(R.string.bi));
    		hidden = false;
    		break;
    	default:
    			break;
    	}
    	
    	if (hidden) {
    		AppUtils.setVisibility(statusLabel, View.GONE);
    	}
    }
    
    /**
     * Both values must be non-null and equal; e.g. (null, null) gives false and ("v1", "v1") gives
     * true.
     */
    private boolean equalsIfPresent(String x, String y) {
    	return ( (null != x) && (null != y) && x.equals(y) );
    }
    
    /**
     * Casts whatever tag is set, so this view's tag must be either null or a ViewTagObject.
     */
    private ViewTagObject getOrCreateTag() {
        if (getTag() == null)
            setTag(new ViewTagObject());
        return (ViewTagObject) getTag();
    }

    /**
     * iconLeft is shown only for a COMPLETE download whose repository entry reports reading in
     * progress; a missing entry or any other status makes it INVISIBLE, keeping its layout space.
     */
    private void updateBadge(
    		ViewHolder bookViewHolder, 
    		DownloadStatus status, 
    		String volumeId) {
    	// Is the book downloaded?
        boolean isBookInLibrary = false; 
    	if (status == DownloadStatus.COMPLETE) {
    		VolumeInfo entry = 
                    ContentRepository.getInstance().getEntry(volumeId);
    		if (entry != null) {
    		    isBookInLibrary = entry.isInProgress();
    		}
    	}
        if (isBookInLibrary) {
        	// Reading has started. Show badge
        	AppUtils.setVisibility((View) bookViewHolder.iconLeft, View.VISIBLE);
        } else {
        	AppUtils.setVisibility((View) bookViewHolder.iconLeft, View.INVISIBLE);
        }

    }

    /**
     * The adapter's view type picks the holder, and its views are looked up with findViewById only
     * on first use; later calls return the cached holder. Both holder fields live on the same tag,
     * so a view used as both list and grid keeps both holders.
     */
    protected ViewHolder getViewHolder() {
    	ViewHolder holderView = null;

    	ViewTagObject tagEgg = (ViewTagObject) getOrCreateTag();
    	boolean isDecedentOfGridView = 
                (adapter.getViewType() == TabViewType.GridView);
    	if (isDecedentOfGridView) {
    		if (tagEgg.gridHolder == null) {
    			GridViewHolder gridHolder = new GridViewHolder();
    			tagEgg.gridHolder = gridHolder;
    			gridHolder.cover = ( (ImageView) findViewById(R.id.fQ));
    			gridHolder.statusLabel = ( (TextView) findViewById(R.id.bp));
    			gridHolder.progressBar = ( (ProgressBar) findViewById(R.id.bm));
    			gridHolder.downloadView = findViewById(R.id.bl);
    			gridHolder.infoView = findViewById(R.id.bn);
    			gridHolder.overlay = findViewById(R.id.fR);
    			gridHolder.selection = findViewById(R.id.fP);
    			gridHolder.iconLeft = (ImageView)findViewById(R.id.V);
    			gridHolder.iconRight = (ImageView)findViewById(R.id.cz);
    			gridHolder.iconCorner = (ImageView)findViewById(R.id.bT);
   			}
			holderView = tagEgg.gridHolder;
    	} else {
    		if (tagEgg.bookHolder == null) {
    			BookViewHolder bookHolder = new BookViewHolder();
    			tagEgg.bookHolder = bookHolder;
    			bookHolder.titleText = ( (TextView) findViewById(R.id.aD));
    			bookHolder.authorText = ( (TextView) findViewById(R.id.av));
    			bookHolder.priceText = ( (TextView) findViewById(R.id.aA));
    			bookHolder.cover = ( (ImageView) findViewById(R.id.ay));
    			bookHolder.statusText = ( (TextView) findViewById(R.id.aC));
    			bookHolder.statusLabel = ( (TextView) findViewById(R.id.bp));
    			bookHolder.progressBar = ( (ProgressBar) findViewById(R.id.bm));
    			bookHolder.downloadView = findViewById(R.id.bl);
    			bookHolder.infoView = findViewById(R.id.bn);
    			bookHolder.iconLeft = (ImageView)findViewById(R.id.V);
    			bookHolder.iconRight = (ImageView)findViewById(R.id.cz);
    			bookHolder.iconCorner = (ImageView)findViewById(R.id.bT);
    			bookHolder.menuView = findViewById(R.id.fA);
    			bookHolder.badge = ( (ImageView) findViewById(R.id.aB));
  			}
			holderView = tagEgg.bookHolder;
    	}
    	return holderView;
    }
    
    public void bindListItem(int position, VolumeInfo info,
    		TabListAdapterLibrary listAdapter) {
    	adapter = listAdapter;
    	setViewType(TabViewType.ListView);
        ViewTagObject tagEgg = (ViewTagObject) getOrCreateTag();
        // The cast holds only while the adapter reports a non-grid view type; otherwise
        // getViewHolder returns a GridViewHolder.
        BookViewHolder bookViewHolder = (BookViewHolder) getViewHolder();
        
        // Set the volume id and image id
    	tagEgg.volumeId = info.getId();
    	tagEgg.imageId = info.getTitle();
    	bookViewHolder.titleText.setText(info.getTitle());
        bookViewHolder.authorText.setText(info.getAuthor());
		loadCoverImage(bookViewHolder.cover, info, 
				NavigationTarget.TabOrTOC.getDisplayName());
		refreshItem(info.getId());
		updateDownloadIcons(bookViewHolder, info);
		
		// With two list rows, only even positions show the menu view, e.g. 0 and 2 show it and 1
		// and 3 hide it; any other row count hides it.
		if (adapter.getListRows() == 2) {
			if (position%2 == 0) {
	    		AppUtils.setVisibility(bookViewHolder.menuView, View.VISIBLE);
			} else {
	    		AppUtils.setVisibility(bookViewHolder.menuView, View.GONE);
			}
		} else {
    		AppUtils.setVisibility(bookViewHolder.menuView, View.GONE);
		}
    }
    
    public void registerContextMenu(Activity activity) {
    	activity.registerForContextMenu(this);
    }
    
    /**
     * The cover's tag records what it shows: the image id after a cache hit, or a placeholder
     * string after a miss. A tag equal to the volume's image id skips all work, and a non-String
     * tag is logged and treated as absent. On a miss, the placeholder bitmap is shown and the
     * adapter is asked to queue a request keyed by the volume id.
     */
    protected void loadCoverImage(
    		ImageView cover, 
    		VolumeInfo volumeInfo, 
    		String screenIdentifier) {
    	String tag = null;
    	try {
    		tag = (String)cover.getTag();
    	} catch (ClassCastException cce) {
    		Log.e(TAG, "ClassCastException in ImageView's getTag()"); 
    	}
    	// Handle the case where the cover is already loaded.
    	if ( (tag != null) 
    			&& tag.equals(volumeInfo.getImageId())) {
    		return;
    	}
		ContentReference ce = new ContentReference(volumeInfo.getImageId(),
				NavigationTarget.fromName(screenIdentifier));
		Bitmap cache = ImageCache.getCover(ce);
		if (cache == null) {
		    cover.setImageBitmap(ImageCache.getCoverImage(Application.getAppContext()));
		    cover.setTag("placeholderImageID");
		    adapter.enqueueCoverRequest(ce, volumeInfo.getId());
		} else {
			cover.setTag(volumeInfo.getImageId());
			cover.setImageBitmap(cache);
		}
    }

    /**
     * Follows the same tag and cover steps as bindListItem, but makes the selection view visible
     * and skips title, author and menu handling. The cast requires the adapter to report GridView.
     */
    public void bindGridItem(VolumeInfo info, 
    		TabListAdapterLibrary listAdapter) {
    	adapter = listAdapter;
    	setViewType(TabViewType.GridView);
    	ViewTagObject tagEgg = (ViewTagObject) getOrCreateTag();
        GridViewHolder gridViewHolder = (GridViewHolder) getViewHolder();
        
        // Set the volume id and image id
    	tagEgg.volumeId = info.getId();
    	tagEgg.imageId = info.getTitle();
        
		loadCoverImage(gridViewHolder.cover, info, 
				NavigationTarget.TabOrTOC.getDisplayName());
		gridViewHolder.selection.setVisibility(View.VISIBLE);
		refreshItem(info.getId());
		updateDownloadIcons(gridViewHolder, info);
    }
        
    public void setViewType(TabViewType viewType) {
    	this.viewType = viewType;
    }
    
    /**
     * The price is shown only when the status is idle and the repository entry exists and is
     * purchasable; otherwise INVISIBLE keeps its space. updateProgress reaches this only for list
     * view types, and ListItemStoreView overrides it.
     */
    protected void updateBookStatus(
    		BookViewHolder bookViewHolder, 
    		String volumeId,
    		DownloadStatus status) {
    	VolumeInfo info = ContentRepository.getInstance().getEntry(volumeId);
        if (status.isIdle() && info != null && info.isPurchasable()) {
        	// Show price tag
            AppUtils.setVisibilityAndText(bookViewHolder.priceText, View.VISIBLE, 
            		info.getPriceLabel(""));
        } else {
        	AppUtils.setVisibility(bookViewHolder.priceText, View.INVISIBLE);
        }
    }
    
    /**
     * Purchasable: right icon visible, corner hidden. Not purchasable: right icon hidden, corner
     * visible only if purchased; e.g. isPurchasable false and isPurchased false hide both.
     */
    protected void updateDownloadIcons(
    		ViewHolder holderView, 
    		VolumeInfo info) {
    	int rightVis = View.VISIBLE;
    	int cornerVis = View.INVISIBLE;
    	if (!info.isPurchasable()) {
    		rightVis = View.INVISIBLE;
        	if (info.isPurchased()) {
        		cornerVis = View.VISIBLE;
        	}
    	}
    	AppUtils.setVisibility((View) holderView.iconRight, rightVis);
    	AppUtils.setVisibility((View) holderView.iconCorner, cornerVis);
    }

    /**
     * List view only. A COMPLETE download with an entry shows one of three strings: not started
     * when isInProgress is false, a formatted percentage when progress is above 0, or the started
     * string at exactly 0. Any other case sets statusText GONE, and grid items are left untouched.
     */
    protected void updatePriceLabel(
            ViewHolder holder, DownloadStatus status, String volumeId) {
    	if (adapter.getViewType() == TabViewType.ListView) {
            VolumeInfo info = 
                    ContentRepository.getInstance().getEntry(volumeId);
            BookViewHolder bookViewHolder = (BookViewHolder) holder;
            if ((info != null) && (status == DownloadStatus.COMPLETE)) {
                boolean wasReading = info.isInProgress();
                String progressText = "";

                if (!wasReading) {
                    String notStartedText = 
                            Application.getAppContext().getString(
                                    R.string.cW);
                    progressText = notStartedText;
                } else {
                    double pct = info.getPosition().getBookProgress();
                    if (pct > 0.0) {
                        String percentageReadFormatted = Application
                                .getAppContext().getString(R.string.cV);
                        // The resource string is the format pattern for pct, so its placeholder
                        // has to accept a double.
                        percentageReadFormatted = String.format(
                                percentageReadFormatted, pct);
                        progressText = percentageReadFormatted;
                    } else {
                        String startedReadingText = 
                                Application.getAppContext().getString(
                                        R.string.cU);
                        progressText = startedReadingText;
                    }
                }
    			
                // Present book progress
            	AppUtils.setVisibilityAndText(bookViewHolder.statusText, View.VISIBLE, 
            			progressText);
            	
            } else {
            	AppUtils.setVisibility(bookViewHolder.statusText, View.GONE);
            }
        }
    }
    
    /**
     * Refreshes the download progress, the status labels and the badge
     * of the item for the given volume.
     */
    public void refreshItem(String volumeId) {
        // The status is read once and shared by all three steps, so progress, status text and
        // badge all reflect the same state.
        ViewHolder viewHolder = getViewHolder();
	    DownloadStatus status = 
	            DownloadManager.getInstance().getState(volumeId);
	    updateProgress(viewHolder, status, volumeId);
	    updatePriceLabel(viewHolder, status, volumeId);
	    updateBadge(viewHolder, status, volumeId);
    }
    
    /**
     * Sets the loaded cover thumbnail if this item still shows the given volume.
     */
    public void updateCoverImage(
    		String volumeId, 
    		String imageId, 
    		ContentReference ce) {
    	// Skips views whose tag is missing or of another type. Through equalsIfPresent it also
    	// skips views now showing another volume, and views whose tag has no volume id.
    	if (null == getTag()) {
    		return;
    	} else if (!(getTag() instanceof ViewTagObject)) {
    		return;
    	}
    	
        ViewTagObject tagEgg = (ViewTagObject) this.getTag();
    	if (equalsIfPresent(tagEgg.volumeId, volumeId)) {
        	// A null bitmap leaves the current cover, including a placeholder, unchanged.
        	Bitmap bitMap = ContentRepository.getInstance().
                    loadThumbnail(ce, true);
    		if (bitMap != null) {
    		    if (tagEgg.bookHolder != null && 
    			    tagEgg.bookHolder.cover != null) {
    			        tagEgg.bookHolder.cover.setImageBitmap(bitMap);
    			        // Tagging with imageId lets a later loadCoverImage skip reloading when the
    			        // ids match.
    			        tagEgg.bookHolder.cover.setTag(imageId);
    			    }
    	    	if (tagEgg.gridHolder != null && 
    				tagEgg.gridHolder.cover != null) {
					tagEgg.gridHolder.cover.setImageBitmap(bitMap);
					tagEgg.gridHolder.cover.setTag(imageId);
				}
    		}
    	}
    }
    
    /**
     * ACTIVE shows the bar with the job's current and total, or 0 of 1 when there is no job, and
     * shows the download view while hiding info. Other statuses hide the bar and download view and
     * show info only when paused. The status label is updated last for both view types.
     */
    protected void updateProgress(
    		ViewHolder holderView, 
    		DownloadStatus status, 
    		String volumeId) {
    	if (status == DownloadStatus.ACTIVE) {
    		int progress = 0;
    		int max = 1;
    		DownloadJob downloadJob = 
                    DownloadManager.getInstance().getProgress(volumeId);
    		if (downloadJob != null) {
    			progress = downloadJob.getCurrent();
    			max = downloadJob.getTotal();
    		}
    		if (holderView.progressBar != null) {
        		holderView.progressBar.setMax(max);
        		holderView.progressBar.setIndeterminate(false);
        		holderView.progressBar.setProgress(progress);
    			holderView.progressBar.setVisibility(View.VISIBLE);
    		}
			AppUtils.setVisibility(holderView.downloadView, View.VISIBLE);
			AppUtils.setVisibility(holderView.infoView, View.GONE);
    	} else {
    		AppUtils.setVisibility(holderView.progressBar, View.GONE);
    		AppUtils.setVisibility(holderView.downloadView, View.GONE);
    		if (status.isPaused()) {
    		    AppUtils.setVisibility(holderView.infoView, View.VISIBLE);
    		} else {
    		    AppUtils.setVisibility(holderView.infoView, View.GONE);
    		}
    	}
    	// The cast below is consistent with getViewHolder, which branches on the same adapter view
    	// type; grid items show the overlay for any status that is not idle.
    	if (adapter.getViewType() == TabViewType.ListView) {
    		updateBookStatus((BookViewHolder) holderView, volumeId, status);
    	} else {
    		GridViewHolder viewHolder = (GridViewHolder) holderView;
    		
	    	if (status.isIdle()) {
	    		AppUtils.setVisibility(viewHolder.overlay, View.GONE);
	    	} else {
	    		AppUtils.setVisibility(viewHolder.overlay, View.VISIBLE);
	    	}
    	}
    	updateStatusText(holderView.statusLabel, status);
    }
}
