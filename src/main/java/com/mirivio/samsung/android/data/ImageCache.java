/*
 * Holds static caches shared across the process: VolumeInfo items by id, cover bitmaps by content,
 * the three built-in placeholder images, a few strings, and one cached UserAccount. The static
 * initializer builds the maps before any method runs, and reset swaps in new empty ones. The
 * account is not dropped by reset, because initCaches never touches it. Each map is an LruCache
 * created with its size constant, then wrapped by Collections.synchronizedMap so single calls from
 * several threads are serialized. Placeholder images load from raw resources on first request and
 * are reused afterwards.
 */
package com.mirivio.samsung.android.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.util.Log;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.util.BitmapLoader;
import com.mirivio.samsung.android.util.ContentReference;
import com.mirivio.samsung.android.util.LruCache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class ImageCache {
    /**
     * Capacity passed to the item LruCache; the other size constants play the same part for their
     * maps.
     */
    private static final int ITEM_CACHE_SIZE = 50;
    private static final int COVER_CACHE_SIZE = 50;
    /**
     * Three slots, one for each key used by getTocImage, getCoverImage and getTabImage.
     */
    private static final int DEFAULT_CACHE_SIZE = 3;
    private static final int STRING_CACHE_SIZE = 2;
    private static final String TAB_NAME = "tab";
    private static final String TOC_NAME = "table of contents";
    private static final String COVER_NAME = "cover";

    private static final String TAG = ImageCache.class.getSimpleName();
    private static Map<String, VolumeInfo> itemCache;
    private static Map<String, Bitmap> coverCache;
    private static Map<String, Bitmap> defaultImages;
    private static Map<String, String> stringCache;

    /**
     * Not cleared by reset().
     */
    private static UserAccount account;

    static {
        initCaches();
    }

    public static VolumeInfo getItem(String id) {
        return itemCache.get(id);
    }

    /**
     * A null item is ignored; otherwise it is stored under its own id, replacing any earlier entry
     * with that id.
     */
    public static void putItem(VolumeInfo item) {
        if (item != null) {
            itemCache.put(item.getId(), item);
        }
    }

    public static VolumeInfo removeItem(String id) {
        return itemCache.remove(id);
    }

    /**
     * Returns null when nothing is cached under this content's key.
     */
    public static Bitmap getCover(ContentReference content) {
        return coverCache.get(coverKey(content));
    }

    public static void removeCover(ContentReference content) {
        coverCache.remove(coverKey(content));
    }

    public static void putCover(ContentReference content, Bitmap cover) {
        coverCache.put(coverKey(content), cover);
    }

    public static void clearCovers() {
        Log.d(TAG, "Dumping all images in cache");
        coverCache.clear();
    }

    public static Bitmap getTocImage(Context context) {
        return loadDefaultImage(context, R.drawable.aO, TOC_NAME);
    }

    public static Bitmap getCoverImage(Context context) {
        return loadDefaultImage(context, R.drawable.aM, COVER_NAME);
    }

    public static Bitmap getTabImage(Context context) {
        return loadDefaultImage(context, R.drawable.aN, TAB_NAME);
    }

    public static void setCachedAccount(UserAccount account) {
        ImageCache.account = account;
    }

    public static UserAccount getCachedAccount() {
        return account;
    }

    public static void putString(String key, String value) {
        stringCache.put(key, value);
    }

    public static String getString(String key) {
        return stringCache.get(key);
    }

    private static Bitmap loadDefaultImage(Context context, int id, final String key) {
        // A cached image is returned without touching resources.
        Bitmap bmp = defaultImages.get(key);
        if (bmp == null) {
            AssetFileDescriptor fd = null;
            InputStream inputStream = null;
            try {
                fd = context.getResources().openRawResourceFd(id);
                inputStream = context.getResources().openRawResource(id);
                // The descriptor is opened only to learn the resource length, which sizes the
                // buffer that readFully must fill completely.
                byte[] bytes = new byte[(int) fd.getLength()];
                new DataInputStream(inputStream).readFully(bytes);
                bmp = BitmapLoader.INSTANCE.decodeSmall(bytes);
                // Cached only after decoding succeeds, so a failed read leaves the slot empty and
                // the next call tries again.
                defaultImages.put(key, bmp);
            } catch (IOException e) {
                // On this path the method returns null.
                Log.e(TAG, "Default " + key + " image couldn't be loaded");
            } finally {
                // Each resource is closed in its own try, so a failure closing one still lets the
                // other close.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "", e1);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
        return bmp;
    }

    public static void reset() {
        initCaches();
    }

    private static void initCaches() {
        itemCache = new LruCache<String, VolumeInfo>(ITEM_CACHE_SIZE);
        coverCache = new LruCache<String, Bitmap>(COVER_CACHE_SIZE);
        defaultImages = new LruCache<String, Bitmap>(DEFAULT_CACHE_SIZE);
        stringCache = new LruCache<String, String>(STRING_CACHE_SIZE);

        // Wrapping after construction means every later call goes through the synchronized view;
        // the unwrapped LruCache references are not kept.
        itemCache = Collections.synchronizedMap(itemCache);
        coverCache = Collections.synchronizedMap(coverCache);
        defaultImages = Collections.synchronizedMap(defaultImages);
        stringCache = Collections.synchronizedMap(stringCache);
    }

    /**
     * Concatenates the content id and the type's display name with no separator, so the same id
     * under two types gets two cover entries.
     */
    private static String coverKey(ContentReference content) {
        return content.getContentId() + content.getType().getDisplayName();
    }
}
