/*
 * Recursively scans external storage in the background for .epub files, reads each file's metadata
 * into a new cached volume, and publishes one ImportItem per book to the UI thread, where
 * onProgressUpdate adds it to the adapter in SideLoadingRefs. run loads the stored side-loaded ids
 * before scanning, and readEpub uses them to mark books already imported as done. A volatile
 * cancelled flag, set by stop, ends the recursion and makes any later progress updates delete the
 * volumes' cache dirs instead of listing them. The page's onScanFinished is called from
 * onPostExecute or from stop.
 */
package com.mirivio.samsung.android.tasks;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.data.ImageCache;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.NavigationTarget;
import com.mirivio.samsung.android.util.ZipUtils;
import com.mirivio.samsung.android.util.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipException;

public class EpubScanTask extends BaseTask<SideLoadingRefs, Void,ImportItem,Void> {

    private static final String TAG = EpubScanTask.class.getSimpleName();
    /**
     * Filled at the start of run; readEpub dereferences it, so readEpub must only run after run
     * has loaded it.
     */
    private List<String> existingIds;
    private FileFilter fileFilter = new EpubFileFilter();
    /**
     * Read and written only in onProgressUpdate on the UI thread, so showProgress is called once,
     * on the first published item.
     */
    private boolean started = false;
    /**
     * Volatile because stop writes it on the calling thread while the background scan reads it.
     */
    private volatile boolean cancelled = false;

    public EpubScanTask(SideLoadingRefs refs) {
        super(refs);
    }

    /**
     * Returns the volume's cover name once a scaled PNG has been saved, or null if the zip entry
     * cannot be read or decoded; zip and IO errors are logged, not thrown.
     */
    private String extractCover(VolumeInfo volume, String epubPath, String coverPath) {
        // the file is inside of the zip in the coverpath location
        byte[] coverBytes = null;
        try {
            coverBytes = ZipUtils.INSTANCE.readEntry(epubPath, coverPath);
        } catch (ZipException e) {
            Log.e(TAG, "Finding cover image failed", e);
        } catch (IOException e) {
            Log.e(TAG, "Reading cover image failed", e);
        }
        
        String picUrl = null;
        if (coverBytes != null) {
            // ok, got some cover bytes. Do some imageological operations on it
            Bitmap bitmap;
            Bitmap tabImage = ImageCache.getTabImage(Application.getAppContext());
            // The tab image is used only for its width and height, which set the scaled size of
            // the cover.
            bitmap = ImageLoader.decodeScaled(coverBytes, tabImage.getWidth(), tabImage.getHeight(), true);
            if (bitmap != null) {
                // copy the cover into our image cache somewhere convenient.
                picUrl = volume.getCoverName();
                byte[] pngBytes = ImageLoader.compressToPng(bitmap);
                ContentRepository.getInstance().saveFileBytes(ImageLoader.getTempPath(new ContentReference(picUrl, NavigationTarget.TabOrTOC)), pngBytes);
            }
        }
        return picUrl;
    }
    
    /**
     * Depth-first walk; cancelled is checked on entry, so a stop is noticed at the next directory
     * or file.
     */
    private void scanDirectory(File dir) {
        if (cancelled) {
            return;
        }
        
        if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            return;
        }

        // listFiles returns null on an IO error; the filter keeps only directories and .epub
        // files.
        File[] files = dir.listFiles(fileFilter);
        if (files == null) {
            return;
        }
        for(File file : files){
            if (file.isFile()) {
                readEpub(file);
            } else {
                scanDirectory(file);
            }
        }
    }
    
    private class EpubFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // The extension test ignores case, so "Book.EPUB" is accepted along with "book.epub".
            return file.isDirectory() || (file.isFile() && file.getName().toLowerCase().endsWith(".epub"));
        }
    }

    private void readEpub(File epubFile) {
        if (cancelled) {
            return;            
        }
        
        // The cache volume is created before parsing, so the catch below can delete its cache dirs
        // when any step fails.
        VolumeInfo volume = EpubCacheManager.getInstance().createNewVolume();

        String epubPath = epubFile.getAbsolutePath();
        
        try {
            volume.loadFromZip(".opf", epubPath);
            
            // in the import case we have no DRM keys.
            volume.setKeys((EPubDecryptKeysStringStorableHashmap) null);
            
            // if there is a publisher field, it will be the path to the cover photo
            if (volume.getPublisher() != null) {
                // The publisher field holds the cover's path inside the zip; it is replaced by the
                // saved cover name, or by null if no cover was saved.
                String coverPath = volume.getPublisher();
                // xform publisher into url
                String picUrl = null;
                volume.setPublisher(picUrl);
                picUrl = extractCover(volume, epubPath, coverPath);
                volume.setPublisher(picUrl);
            }
            
            // ImportItem copies the publisher at construction, so the cover name must be set
            // before this line.
            ImportItem item = new ImportItem(volume, epubPath);
            
            // items whose side-loaded unique id is already stored are marked as done
            item.setDone(existingIds.contains(volume.getSideLoadedUniqueId()));

            // notify any list item which might now exist.
            publishProgress(item);
            
        } catch (Exception e){
            Log.e(TAG, "Error reading epub metadata, file: " + epubFile.getName(), e);
            EpubCacheManager.getInstance().deleteCacheDirs(volume.getId(), true);
        }
    }

    @Override
    protected Void run(Void... arg0) {
        // Loaded once per run and used to flag books already imported.
        existingIds = ContentRepository.getInstance().getSideLoadedIds();
        File externalStorage = Environment.getExternalStorageDirectory();
        scanDirectory(externalStorage);
        return null;
    }
    
    /**
     * Besides cancelling, this sets the flag the recursion checks. It calls the page's
     * onScanFinished, because onPostExecute does not run after a cancel.
     */
    public void stop() {
        // If stop follows a finished run, onScanFinished is called a second time.
        cancel(true);

        cancelled = true;
        
        context.page.onScanFinished();
    }
    
    @Override
    protected void onPostExecute(Void result) {

        context.page.onScanFinished();

    }
    
    @Override
    protected void onProgressUpdate(ImportItem... values) {
        // Items published before the cancel can still arrive here; their volumes' cache dirs are
        // deleted so that nothing unlisted stays cached.
        if (cancelled) {
            for (ImportItem item : values) {
                EpubCacheManager.getInstance().deleteCacheDirs(item.getVolume().getId(), true);            
            }
            return;
        }
        
        SideLoadingRefs refs = context;
        if (!started){
            refs.page.showProgress();
            started = true;
        }
        
        for (ImportItem item : values) {
            refs.adapter.addItem(item);
        }
    }
}
