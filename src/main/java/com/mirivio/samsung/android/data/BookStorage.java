/*
 * Declares, without implementing, the operations the app runs against its book data: looking up,
 * saving and removing volumes, tracking download status, storing highlights and bookmarks,
 * managing user accounts, reading store configuration, building reader CSS and loading cover or
 * page images. Every member is abstract, so behaviour, threading and the handling of unknown ids
 * come entirely from the implementing class. Volumes are addressed by String ids. Lists of
 * ContentItem2 go in through addBooks and saveTabContents and come out through the browse and
 * search methods, which are keyed by a LoadRequest or a RemoteContentItem. Only downloadEpub has a
 * throws clause.
 */
package com.mirivio.samsung.android.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.UserAccount;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.config.BrowseTab;
import com.mirivio.samsung.android.config.StoreConfig;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.download.DownloadTask;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.util.ContentReference;

import java.util.List;
import java.util.Set;

public interface BookStorage {

    /**
     * Interface fields are implicitly public static final, so these three ints are compile-time
     * constants shared by every implementer and caller.
     */
    int DEFAULT_PAGE_SIZE = 24;
    int MAX_PAGE_SIZE = 50;
    int SYNC_TIMEOUT = 300;

    List<ContentItem2> getBooksFromSource(LoadRequest source);
    VolumeInfo getEntry(String ruid);
    void clearContent(ContentOriginFilter origin);
    List<ContentItem2> getSideLoadedBooks();
    VolumeInfo findEntryById(String rid);
    StoreConfig getCurrentConfig();
    String getLanguageCode();
    List<ContentItem2> searchStore(RemoteContentItem item);
    void setDownloadStatus(String ruid, DownloadStatus status);
    void saveFileBytes(String id, byte[] data);
    List<String> getIdsFor(String tag);
    /**
     * Varargs, so callers may pass one status, several or none; with none the implementation
     * receives an empty array.
     */
    List<String> getIdsForTypes(DownloadStatus... statuses);
    void updateDownloadStatus(List<String> ids, DownloadStatus status);
    int countLibraryVolumes(boolean includeAllOrigins);
    void saveReadingPosition(VolumeInfo bookItem);
    void redownloadBook(VolumeInfo entry);
    BrowseTab loadTab(LoadRequest lr);
    BrowseTab requestTabContent(LoadRequest lr);
    int countHighlights(String volumeId, int chapterNumber);
    DownloadStatus getDownloadStatus(String bid);
    EPubDecryptKeysStringStorableHashmap getDecryptKeys(String bookId);
    void moveOldDownloadFolders();
    boolean isLibraryEmpty(boolean includeAllOrigins);
    void deleteAllHighlights();
    void invalidateConfiguration();
    UserAccount ensureUser();
    UserAccount loginAnonymously(String deviceId);
    Context getContext();
    void copyDatabaseToSdCard();
    boolean requestKEpub(String userId, String userKey, VolumeInfo book);
    void removeCovers(VolumeInfo entry);
    void deleteFilesNotInTabs();
    boolean isNotSignedIn();
    boolean isReady();
    void deleteOrphanHighlights();
    void saveVolume(VolumeInfo entry);
    String buildReaderCss(String fgColor, String bgColor);
    String getReaderCss();
    UserAccount restoreFallbackUser();
    UserAccount getFallbackAccount();
    void saveAccount(UserAccount book);
    List<Highlight> getHighlightsByFilter(String entryId,
            ContentDatabase.HighlightFilter type);
    void saveHighlight(Highlight entry);
    List<Highlight> getAnnotations(String entryId, int page);
    List<String> getStaleDownloadIds();
    Set<String> getImageIds();
    List<Highlight> getHighlights(String bookId, int chapterNumber);
    Highlight getHighlightById(String contentId);
    VolumeInfo getMostRecentVolume();
    void sendUnsentBookmarks();
    UserAccount getCurrentUser();
    StoreConfig getSettings();
    void markHighlightDeleted(String highlightId);
    void deleteBookmarks(String id);
    /**
     * The only method here with a throws clause; callers must handle InsufficientSpaceException,
     * whose two-number constructor puts the free and needed sizes into its message.
     */
    boolean downloadEpub(DownloadTask task) throws InsufficientSpaceException;
    boolean sendBookmark(Bookmark bookmark);
    void updateEntry(VolumeInfo entry);
    boolean isNewerRevision(VolumeInfo entry, int progress);
    void addBooks(List<ContentItem2> items);
    VolumeInfo fetchVolume(String volumeId);
    StoreConfig getUpdatedConfig();
    String getLastError();
    void clearDownloadStatus(String volumeId);
    VolumeInfo findEntryByKey(String chapterId);
    void addToLibrary(VolumeInfo entry);
    boolean removeBook(String bookId);
    boolean updateLanguage(String language);
    void removeVolumeData(String bookId);
    void updateLastRead(VolumeInfo volume);
    List<String> getSideLoadedIds();
    void clearUserAuthorization();
    /**
     * The four image loaders share one shape, a ContentReference plus a checkCache flag whose
     * effect is decided by the implementation; removeCover takes the same reference type.
     */
    Bitmap loadThumbnail(ContentReference ref, boolean checkCache);
    Bitmap loadCoverBitmap(ContentReference ref, boolean checkCache);
    Bitmap loadFullImage(ContentReference ref, boolean checkCache);
    void removeCover(ContentReference ref);
    Bitmap loadPreview(ContentReference ref, boolean checkCache);
    int saveTabContents(List<ContentItem2> itemList, LoadRequest bookSource);

    /**
     * A nested enum in an interface is implicitly static; it has exactly two values, so a switch
     * on it needs only these two cases.
     */
    public enum NotificationBarMode {
        UseNotificationBar,DoNotUseNotificationBar;
    }

    /**
     * Three fixed id strings, published as implicitly static final constants so callers can
     * recognise these ids by value.
     */
    String RESERVED_ID_ONE = "abcdefff-ffff-ffff-ffff-fffffffffffd";
    String RESERVED_ID_TWO = "abcdefff-ffff-ffff-ffff-ffffffffefe3";
    String RESERVED_ID_THREE = "abcdefff-ffff-ffff-ffff-ffffffffefe0";
}
