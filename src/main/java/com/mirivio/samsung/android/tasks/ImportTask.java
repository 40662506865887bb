package com.mirivio.samsung.android.tasks;

import android.graphics.Bitmap;
import android.util.Log;

import com.mirivio.samsung.android.ActivitiesManager;
import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.download.DownloadManager;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.screens.ContentSource;
import com.mirivio.samsung.android.screens.ImportResult;
import com.mirivio.samsung.android.screens.LibraryBase;
import com.mirivio.samsung.android.util.AnalyticsTracker;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.FileUtils;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.util.ZipUtils;
import com.mirivio.samsung.android.util.ImageLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipException;

/** ImportTask - does a side loading immport.
 */
public class ImportTask extends BaseTask<ImportParams, ImportItem, ImportItem, ImportResult> {
    private static final String TAG = ImportTask.class.getSimpleName();
    /**
     * Captured in onPreExecute on the UI thread and passed to notifyActivities at the end of
     * run().
     */
    private ContentSource source;


    /**
     * Counts every published item, failed ones included.
     */
    private int progressCount = 0;
    /** saveCoverImages - copy and scale a bunch of images for the imported epub.
     * 
     * @param volumeInfo - the imported volume
     * @param relPath - path to the cover image file
     * @return the cover name, or null if no cover could be saved
     */
    private String saveCoverImages(VolumeInfo volumeInfo, String relPath){

        byte[] coverBytes = null;

        // everything is extracted into the epub dir, so just read the file from the epub dir.
        File coverImage = new File(relPath); 
        // The cover must resolve inside this volume's cache dir. Paths leading elsewhere, such as
        // through "..", are refused.
        String epubDir = EpubCacheManager.getInstance().getCacheDir(volumeInfo.getId(), volumeInfo.getType());
        if (!isInsideFolder(coverImage, epubDir)) {
            Log.w(TAG, "Cover image is outside of the epub dir: " + relPath);
            return null;
        }
        // read from file
        if (coverImage.exists() && coverImage.canRead()) {
            coverBytes = new byte[(int)coverImage.length()];
            
            try (FileInputStream in = new FileInputStream(coverImage)) {
                new DataInputStream(in).readFully(coverBytes);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found", e);
                coverBytes = null;
            } catch (IOException e) {
                Log.e(TAG, "IOE", e);
                coverBytes = null;
            }
        }

        // A missing or unreadable file yields no cover.
        if (coverBytes == null) {
            return null;
        }
        
        // ok, got some cover bytes. Do some imageological operations on it
        Bitmap bitmap;
        String picUrl = volumeInfo.getCoverName();
        ContentReference picPath;
        String storagePath;
        Bitmap coverImage2 = ImageCache.getCoverImage(Application.getAppContext());
        // The full cover size is saved first, then the tab size. If either decode fails the method
        // returns null, even when the first image was already saved.
        bitmap = ImageLoader.decodeScaled(coverBytes, coverImage2.getWidth(), coverImage2.getHeight(), false);
        if (bitmap != null) {
            // copy the cover into our image cache somewhere convenient.
            picPath = new ContentReference(picUrl, NavigationTarget.Cover);
            storagePath = ImageLoader.getStoragePath(picPath);
            ContentRepository.getInstance().saveFileBytes(storagePath, ImageLoader.compressToPng(bitmap));
            // Recycled right after compressing, to release the bitmap before the next decode.
            bitmap.recycle();
        } else {
            return null;
        }

        Bitmap tabImage = ImageCache.getTabImage(Application.getAppContext());
        bitmap = ImageLoader.decodeScaled(coverBytes, tabImage.getWidth(), tabImage.getHeight(), true);
        if (bitmap != null) {
            // copy the cover into our image cache somewhere convenient.
            picPath = new ContentReference(picUrl, NavigationTarget.TabOrTOC);
            storagePath = ImageLoader.getStoragePath(picPath);
            ContentRepository.getInstance().saveFileBytes(storagePath, ImageLoader.compressToPng(bitmap));
            bitmap.recycle();
        } else {
            return null;
        }
        
        return picUrl;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
     * "/a/bc" from matching the folder "/a/b".
     */
    private static boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, "Resolving cover image path failed", e);
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Unzips the source epub into the cache dir keyed by product id, creating the folder first.
     */
    private void copyEpub(ImportItem item) throws ZipException, IOException {
        EpubCacheManager ecm = EpubCacheManager.getInstance();
        String destFolder = ecm.getCacheDir(item.getProductId(), item.getVolume().getType());

        // make sure the parent folder exists
        new File(destFolder).mkdirs();

        // extract the file into the dir too.
        ZipUtils.INSTANCE.unzip(item.getPath(), destFolder);
    }

    /**
     * The publisher field carries the cover path. When it is present, both the volume and the item
     * get the saved name, or null.
     */
    private void prepareCover(ImportItem item) {
        // if we get to here the epub is in the cache; save the cover in two sizes
        String coverPath = item.getVolume().getPublisher();

        if (coverPath != null) {
            // xform the path into a reference
            coverPath = saveCoverImages(item.getVolume(), coverPath);
            item.getVolume().setPublisher(coverPath);
            item.setCoverPath(coverPath);
        }
    }

    public ImportTask(ImportParams context) {
        super(context);
    }

    @Override
    protected ImportResult run(ImportItem... items) {
        // An IOException sets SD_FULL_ERROR, which wins over any GENERAL_ERROR, in either order.
        ImportResult result = ImportResult.SUCCESS;
        for (ImportItem item : items) {
            VolumeInfo volume = item.getVolume();
            try {
                // Cancellation is checked only between items. Breaking here still runs finally, so
                // the item is published and its key removed.
                if(isCancelled())
                    break;
                // copy the epub files from the source loc to the target loc
                copyEpub(item);

                // in the import case we have no DRM keys.
                volume.setKeys((EPubDecryptKeysStringStorableHashmap) null);

                // Now load up the volume.
                volume.loadFromFile(".opf", true);
                // Reads the unzipped .opf then .ncx, so copyEpub must run first.
                volume.loadFromFile(".ncx", true);

                prepareCover(item);

                EpubCacheManager.getInstance().injectStyleHacks(volume);
                // save it to the database and the cache.
                ContentRepository.getInstance().saveVolume(volume);
                // The volume is saved before it is added to the library.
                ContentRepository.getInstance().addToLibrary(volume);


                // if specified, remove the epub
                if (context.replaceExisting) {
                    FileUtils.INSTANCE.deletePathQuietly(item.getPath());
                }
                
                // detach the volume from the item
                item.setVolume(null);

                // flush the image cache for this item. Forcing it to be reread.
                ImageCache.removeItem(item.getProductId());
                
                AnalyticsTracker.getInstance().reportSideLoaded();
                // Uses the local volume reference, since the item's volume was cleared above.
                DownloadManager.getInstance().setState(volume.getId(), DownloadStatus.COMPLETE);
                // Set only after every step succeeds, and finally relies on it.
                item.setDone(true);
            } catch (FileNotFoundException | ZipException e) {
                Log.e(TAG, "Failed importing volume: " + volume.getTitle(), e);
                // Both are IOExceptions (a missing file, a file that is no zip), so they are caught
                // first to keep them from being reported as SD full.
                if (result == ImportResult.SUCCESS) { // Don't override a SDFull with a Generic Error
                    result = ImportResult.GENERAL_ERROR;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed importing volume: " + volume.getTitle(), e);
                result = ImportResult.SD_FULL_ERROR; // SDFull will override everything else.
            } catch (Exception e) {
                Log.e(TAG, "Failed importing volume: " + volume.getTitle(), e);
                if (result == ImportResult.SUCCESS) { // Don't override a SDFull with a Generic Error
                    result = ImportResult.GENERAL_ERROR;
                }
            } finally {
                // publish the item so remove can run, even if it didn't succeed
                publishProgress(item);

                // remove the key again if the import did not complete
                if (!item.isDone()) {
                    // Runs for failed and cancelled items alike.
                    ContentRepository.getInstance().removeVolumeData(volume.getId());
                }
            }
        }

        // The image loader cache is cleared only when every item succeeded.
        if (result == ImportResult.SUCCESS) {
            // clear the image loader cache
            ImageLoader.clearCache(false);
        }

        // notify the current library - refresh
        ActivitiesManager.instance.notifyActivities(LibraryBase.class, source);
        // Runs on the background thread, before onPostExecute.
        context.progressHandler.onComplete();
        return result;
    }

    @Override
    protected void onPostExecute(ImportResult result) {
        context.page.onImportResult(result);
    }

    @Override
    protected void onProgressUpdate(ImportItem... values) {
        // Runs once per publish, and each publish carries a single item.
        super.onProgressUpdate(values);

        progressCount++;
        context.progressHandler.onProgress(progressCount);

        // tell the context we're done
        context.page.removeItems(values);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before run(), so source is set before it is used.
        source = ActivitiesManager.instance.getLibrary().getCurrentSource();
    }
}
