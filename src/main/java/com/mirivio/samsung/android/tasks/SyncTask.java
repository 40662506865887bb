package com.mirivio.samsung.android.tasks;

import android.util.Log;

import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.model.VolumeInfo.EpubSlot;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.LibraryLoadRequest;
import com.mirivio.samsung.android.data.LoadRequest;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.util.EpubCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** SyncTask - does a background task which will look in the cloud for new books.
 */
public class SyncTask extends BaseTask<SyncParams, Void, Object, SyncResult> {

    private static final String TAG = SyncTask.class.getSimpleName();
    /**
     * Set when run() starts and cleared in onPostExecute or onCancelled.
     */
    private boolean running = false;
    private LoadRequest request;
    
    private boolean progressShown;
    /**
     * Number of items requested per page from the remote source.
     */
    private static final int PAGE_SIZE = 300;
    
    public SyncTask(SyncParams context) {
        super(context);
    }
    
    /** applyChanges - iterate over the updates and additions
     * marking them up for download
     * @param updates
     * @param additions
     */
    private void applyChanges(ArrayList<ContentItem2> updates, ArrayList<ContentItem2> additions) {
        // Updates go through enqueue and additions through queueWithSettings, so the two lists
        // take different download paths.
        for (ContentItem2 item : updates) {
            DownloadManager.getInstance().enqueue(item.getId(), item.getTitle());
        }
        for (ContentItem2 item : additions) {
            DownloadManager.getInstance().queueWithSettings(item.getId(), item.getTitle());
        }
    }
    
    /**
     * Sorts one cloud item into the lists. It goes into downloads if it is new, newer or changed,
     * and into additions if its id is not in the library map. Otherwise it goes into updates when
     * hasChanged holds. Items that are not a VolumeInfo are ignored.
     */
    private void processItem(HashMap<String,ContentItem2> library, ContentItem2 item, 
            ArrayList<ContentItem2> downloads, ArrayList<ContentItem2> updates, ArrayList<ContentItem2> additions) {
        if (item instanceof VolumeInfo) {
            VolumeInfo cloud = (VolumeInfo) item;
            VolumeInfo local = (VolumeInfo) library.get(item.getId());
            
            // mark needs for download
            if (needsDownload(cloud, local)) {
                cloud.mergeFrom(local);
                // add to download later
                downloads.add(cloud);
            }
            if (local == null) {
                additions.add(cloud);
            } else if (hasChanged(cloud, local)) {
                updates.add(cloud);
            }
        }
    }
    
    /**
     * True when the cloud copy now needs download while the local one does not, or when the epub
     * slot at the current cache level differs. A missing slot on either side counts as unchanged.
     */
    private boolean hasChanged(VolumeInfo cloud, VolumeInfo local) {

        if (cloud.needsDownload() && !local.needsDownload()) {
            Log.i(TAG, "Now has valid epubs so download volume volume: " + local);
            return true;
        }

        int cacheLevel = EpubCacheManager.getInstance().getVolumeLevel(cloud);
        EpubSlot localEpub = local.getSlot(cacheLevel);
        EpubSlot cloudEpub = cloud.getSlot(cacheLevel);
        
        // if the epub at the current cache level has changed, we should consider redownloading it.
        if (cloudEpub != null && localEpub != null && cloudEpub.differsFrom(localEpub)) {
            Log.i(TAG, "EPubData has changed so redownload volume: " + local);
            return true;
        }
        
        return false;
    }

    /**
     * A missing local entry or a newer cloud timestamp forces a download. Equal or older
     * timestamps fall back to hasChanged.
     */
    private boolean needsDownload(VolumeInfo cloud, VolumeInfo local) {
        if (local == null) {
            return true;
        }
        
        // check the date stamps
        if (cloud.getLastModified() > local.getLastModified()) {
            return true;
        }
        
        return hasChanged(cloud, local);
    }
    
    /** fetchCloudLibraryMap - get a map from storage which represents the clouds previous idea of what
     * constitutes "my library"
     * @return map of item id to item
     */
    private HashMap<String,ContentItem2> fetchCloudLibraryMap() {
        HashMap<String,ContentItem2> library = new HashMap<String,ContentItem2>();
        
        // items stored as being in the cloud library
        LibraryLoadRequest sourceCopy = new LibraryLoadRequest(ContentOriginFilter.IN_CLOUD_LIBRARY);
        
        List<ContentItem2> currentCloudContent = ContentRepository.getInstance().getBooksFromSource(sourceCopy);
        
        // A null result is treated as an empty library and null items are skipped. With duplicate
        // ids, the later item wins.
        if (currentCloudContent != null) {
            for (ContentItem2 item : currentCloudContent) {
                if (item != null) {
                    library.put(item.getId(), item);
                }
            }
        }

        return library;
    }
    
    @Override
    protected SyncResult run(Void... params) {
        running = true;
        int count = 0;
        int totalResults = 0;
        long start = System.currentTimeMillis();
        try {
            HashMap<String,ContentItem2> library = fetchCloudLibraryMap();
            int page = 1;
            boolean hasMore = true;
            List<ContentItem2> contents;
            ArrayList<ContentItem2> uber = new ArrayList<ContentItem2>();
            ArrayList<ContentItem2> downloads = new ArrayList<ContentItem2>();
            ArrayList<ContentItem2> additions = new ArrayList<ContentItem2>();
            ArrayList<ContentItem2> updates = new ArrayList<ContentItem2>();
            // The loop ends on cancellation, when the server total is reached, or on an empty
            // page.
            while (!isCancelled() && hasMore) {
                // fetch items from the cloud repository
                BrowseTab cloudTab = new BrowseTab("abcdefff-ffff-ffff-ffff-fffffffffffd");

                BrowseTab cloudResult;

                // if we're executing a partial sync, the first page request reports back to this task
                if (!context.fullSync && page == 1) {
                    request = new LoadRequest(cloudTab, page, PAGE_SIZE, ContentSource.FROM_REMOTE, true);
                    // onProgressUpdate shows the tab host once and adds any ContentItem2 it
                    // receives to the library.
                    request.future = this;
                } else {
                    request = new LoadRequest(cloudTab, page, PAGE_SIZE, ContentSource.FROM_REMOTE, false);
                }

                cloudResult = ContentRepository.getInstance().requestTabContent(request);
                
                // A null page aborts the whole sync with FAILED, and nothing collected from
                // earlier pages is stored.
                if (cloudResult == null) {
                    return SyncResult.FAILED;
                }

                totalResults = cloudResult.getTotalResults();
                contents = cloudResult.getContents();

                // no more results, finish with what has been collected
                if (totalResults == 0 || contents == null || contents.size() == 0) {
                    // Breaking rather than returning still stores and applies what earlier pages
                    // collected.
                    break;
                }

                // only do the prep work if it's a full sync or past page 1
                if (context.fullSync || page != 1) {
                    // determine those which have changed or have never been downloaded, assemble them into the
                    // different categories.
                    for (ContentItem2 item : contents) {
                        // On a partial sync, page 1 items skip this sorting but are still counted
                        // and kept in uber.
                        processItem(library, item, downloads, updates, additions);
                    }
                }

                uber.addAll(contents);
                count += contents.size();
                page++;
                
                // With a total of 650, count goes 300, 600, 650, so a third page is fetched and
                // then the loop stops.
                hasMore = count < totalResults;
            }
            
            // Cancellation between pages discards every list, and no books are added.
            if (isCancelled()) {
                return SyncResult.CANCELLED;
            }
            
            // add the books needing download into the local database
            ContentRepository.getInstance().addBooks(downloads);
            
            // One request covers every collected item, with the page size set to uber.size().
            LoadRequest request = new LoadRequest(new BrowseTab("abcdefff-ffff-ffff-ffff-fffffffffffd"), 1, uber.size(),
                    ContentSource.FROM_REMOTE, true);
            // on a full sync save the books to the library tab and count them
            if (context.fullSync) {
                // totalResults is replaced here, so the returned count comes from the repository,
                // not from the server total.
                totalResults = ContentRepository.getInstance().saveTabContents(uber, request);
            } else {
                // otherwise use the count of library books in the repository
                totalResults = ContentRepository.getInstance().countLibraryVolumes(true);
            }
            
            // fire off a download request if needed
            applyChanges(updates, additions);
            
            Log.i(TAG, "total time: " + (System.currentTimeMillis() - start) + " items processed: " + count);
            return new SyncResult(totalResults);
            
        } catch (Exception e) {
            Log.e(TAG, "Sync Failed", e);
            // Every exception from any step ends as FAILED, so BaseTask's rethrow is never reached
            // from here.
            return SyncResult.FAILED;
        }
    }

    @Override
    protected void onPostExecute(SyncResult result) {
        running = false;
        // The library receives a FAILED, CANCELLED or counted result.
        context.library.onSourceChanged(result);
    }
    
    public boolean isRunning() {
        return running;
    }

    public boolean isFullSync() {
        return context.fullSync;
    }

    @Override
    protected void onCancelled() {
        running = false;
        // AsyncTask calls this instead of onPostExecute after a cancel, so the library still gets
        // one callback.
        context.library.onSourceChanged(SyncResult.CANCELLED);
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        if (isCancelled()) {
            return;
        }

        // The tab host is shown once, on the first progress update.
        if (!progressShown) {
            context.library.showTabHost();
            progressShown = true;
        }
        
        // params may be an array of anything, filter only ContentItem2
        for (Object param : params) {
            if (param instanceof ContentItem2) {
                context.library.addEntry((ContentItem2) param, true);
            }
        }
    }
}
