/*
 * Stores library volumes, reading positions, tab membership, EPub item records, download states
 * and highlights in one SQLite database behind a process-wide singleton. Most public reads and
 * writes wrap their work in a QueryTask and hand it to a QueryRunner. The runner opens the shared
 * helper, runs the task against the database field, then closes the task's cursor and drops the
 * open count. A static count guarded by a lock keeps the helper open while any runner is active.
 * Row readers turn cursor columns into model objects and ContentValues builders go the other way,
 * with multi-table changes grouped in transactions. Schema upgrades drop obsolete tables and then
 * hand off to SqlSchema.
 */
package com.mirivio.samsung.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.download.DownloadStatus;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.ContentItem;
import com.mirivio.samsung.android.model.ContentItem2;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.model.ContentOriginFilter;
import com.mirivio.samsung.android.model.EPubItem;
import com.mirivio.samsung.android.model.Highlight;
import com.mirivio.samsung.android.model.ItemType;
import com.mirivio.samsung.android.model.LibrarySortOrder;
import com.mirivio.samsung.android.model.VolumeInfo;
import com.mirivio.samsung.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class ContentDatabase {
    public static final int DATABASE_VERSION_79 = 79;
    public static final int DATABASE_VERSION_84 = 84;
    public static final int DATABASE_VERSION_85 = 85;
    public static final int DATABASE_VERSION_86 = 86;
    public static final int DATABASE_VERSION_89 = 89;
    public static final int DATABASE_VERSION_90 = 90;
    public static final int DATABASE_VERSION_91 = 91;

    /**
     * Passed to OpenHelper as the schema version; opening a file whose stored version is lower
     * triggers onUpgrade and so migrateDatabase, while a new file goes through onCreate.
     */
    public static final int DATABASE_VERSION = 92;

    public static final int CURRENT_DATABASE_VERSION = DATABASE_VERSION;
    public static final String SORT_ASC = "ASC";
    public static final String SORT_DESC = "DESC";
    /**
     * Sentinel chapter value: queryHighlights drops its chapter condition when given it, and
     * getMostRecentVolume rejects rows whose ChapterNumber equals it.
     */
    public static final int NO_CHAPTER_NUMBER = -1;
    public static final String VOLUMES_TABLE = "Volumes";
    public static final String TAB_CONTENT_TABLE = "Tab_Content";
    public static final String BOOKMARKS_TABLE = "Bookmarks";
    public static final String DOWNLOAD_STATUS_TABLE = "DownloadStatus";
    public static final String EPUB_ITEMS_TABLE = "EPubItems";
    public static final String HIGHLIGHTS_TABLE = "Highlights";
    private static final String TABS_TABLE = "Tabs";
    private static final String VOLUME_SHORT_COVERS_TABLE = "VolumeShortCovers";
    private static final String SHORT_COVERS_TABLE = "ShortCovers";
    private static final String SHORT_COVER_PAGES_TABLE = "ShortCoverPages";
    private static final String IMAGES_TABLE = "Images";
    private static final String OFFLINE_BOOKMARKS_TABLE = "OfflineBookmarks";
    private static final String TAG = ContentDatabase.class.getSimpleName();
    /**
     * Created lazily by getInstance; peekInstance returns it as is, so it can be null before the
     * first getInstance call.
     */
    private static ContentDatabase instance = null;
    /**
     * Static, so each createOpenHelper call replaces the helper seen by every instance, and
     * close() closes whichever helper is current when the count reaches zero.
     */
    protected static DatabaseHelper openHelper;
    /**
     * Guards openCount in open and close; deleteDatabaseFile also holds it while the file is
     * removed.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Number of open() calls not yet matched by close(); the helper is closed only when this falls
     * back to zero.
     */
    private static int openCount = 0;

    /**
     * Reassigned on every open(); the private and package-level helpers that use it without a
     * runner, such as deleteBookmarks or deleteHighlightsFor, depend on the caller having opened
     * it first.
     */
    protected SQLiteDatabase database;

    protected ContentDatabase(Context context) {
        createOpenHelper(context);
    }

    /**
     * Raises the count under the lock, then asks the helper for the writable database outside it,
     * relying on OpenHelper's synchronized getWritableDatabase. Each call must be balanced by
     * close(), which QueryRunner does in its finally block.
     */
    protected ContentDatabase open() throws SQLException {
        lock.lock();
        try {
            openCount++;
        }
        finally {
            lock.unlock();
        }
        database = openHelper.getWritableDatabase();
        return this;
    }

    /**
     * All readers below look columns up by name through getColumnIndex, so they work for SELECT *
     * and for joins as long as the named column is present in the cursor.
     */
    protected String readString(Cursor c, String columnName) {
        return c.getString(c.getColumnIndex(columnName));
    }

    private int readInt(Cursor c, String columnName) {
        return c.getInt(c.getColumnIndex(columnName));
    }

    /**
     * Any non-zero stored value reads as true; ContentValues.put stores Java booleans as 1 or 0,
     * which this reverses.
     */
    private boolean readBoolean(Cursor c, String columnName) {
        return c.getShort(c.getColumnIndex(columnName)) != 0;
    }

    private double readDouble(Cursor c, String columnName) {
        return c.getFloat(c.getColumnIndex(columnName));
    }

    private long readLong(Cursor c, String columnName) {
        return c.getLong(c.getColumnIndex(columnName));
    }

    /**
     * The column holds DownloadStatus.toOrdinal output, written by downloadStatusValues and by the
     * UPDATE in updateDownloadStatus, so fromOrdinal turns it back into the enum.
     */
    private DownloadStatus readDownloadStatus(Cursor cursor) {
        int ordinal = readInt(cursor, "DownloadStatus");
        return DownloadStatus.fromOrdinal(ordinal);
    }

    /**
     * Builds an EPubItem from one EPubItems row; the row's EPubItemKey and ParentContentID are not
     * set on the object, and getEpubItems reads the key separately to use it as the map key.
     */
    private EPubItem readEpubItem(Cursor cursor) {
        EPubItem ret = new EPubItem();
        ret.setDecryptKey(readString(cursor, "DecryptKey"));
        ret.setFullPath(readString(cursor, "FullPath"));
        ret.setChapter(readBoolean(cursor, "IsChapter"));
        ret.setNcxOrder(readInt(cursor, "NCXOrder"));
        ret.setOpfId(readString(cursor, "OpfID"));
        ret.setOpfOrder(readInt(cursor, "OPFOrder"));
        ret.setTitle(readString(cursor, "Title"));
        return ret;
    }

    /**
     * Runs one raw query in its own runner and collects column 0 of every row as a string; args
     * fill the ? placeholders in order, and no rows give an empty list.
     */
    private ArrayList<String> queryContentIds(final String sql, final String[] args) {
        ArrayList<String> result = new QueryRunner<ArrayList<String>>().execute(new QueryTask<ArrayList<String>>() {
            @Override
            public ArrayList<String> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, args);
                ArrayList<String> result = new ArrayList<String>();
                while (results.cursor.moveToNext()) {
                    result.add(results.cursor.getString(0));
                }
                return result;
            }
        });
        return result;
    }

    // Doubles single quotes so ids can be embedded in quoted SQL literals.
    private static List<String> escapeQuotes(List<String> ids) {
        List<String> escaped = new ArrayList<String>(ids.size());
        for (String id : ids) {
            // Null entries stay null; TextUtils.join then appends them as the text null inside the
            // quotes.
            escaped.add(id == null ? null : id.replace("'", "''"));
        }
        return escaped;
    }

    // With keepListed set, removes every row whose id is NOT in the list; otherwise removes the listed ids.
    private void deleteVolumesByIds(ArrayList<String> ids, boolean keepListed) {
        // The ids become one quoted SQL list, for example ["a", "b'c"] gives ('a','b''c'). An
        // empty list gives (''), so with keepListed set every row whose id is not empty is removed.
        String idQuery = "('" + TextUtils.join("','", escapeQuotes(ids)) + "')";
        String query;
        if (keepListed) {
            query = "DELETE FROM %s WHERE %s NOT IN %s";
        }
        else {
            query = "DELETE FROM %s WHERE %s IN %s";
        }
        // All five deletes share one transaction, so the listed ids leave Volumes, Bookmarks, tab
        // membership, EPub items and download states together or not at all.
        database.beginTransaction();
        try {
            database.execSQL(String.format(Locale.US, query, VOLUMES_TABLE, "ContentID", idQuery));
            database.execSQL(String.format(Locale.US, query, BOOKMARKS_TABLE, "BookmarkedContentID", idQuery));
            database.execSQL(String.format(Locale.US, query, TAB_CONTENT_TABLE, "TabContentID", idQuery));
            database.execSQL(String.format(Locale.US, query, EPUB_ITEMS_TABLE, "ParentContentID", idQuery));
            database.execSQL(String.format(Locale.US, query, DOWNLOAD_STATUS_TABLE, "ContentID", idQuery));
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Compares by identity, which is enough because ContentOrigin is an enum and each origin has
     * exactly one constant; an empty array gives false.
     */
    private boolean containsOrigin(ContentOrigin[] origins, ContentOrigin origin) {
        boolean found = false;
        for (int i = 0; i < origins.length; i++) {
            if (origins[i] == origin) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns (ContentID, ImageID) pairs for volumes whose origin is among the given ones and
     * removes those same volumes. The ids of all other origins are collected and passed with
     * keepListed set, so every row not among them is deleted; for example, with rows a (given
     * origin) and b (other origin), a is returned and deleted while b stays. If every volume
     * matches, the list is empty and all rows with a non-empty id go.
     */
    private ArrayList<Pair<String, String>> queryImagePairs(final ContentOrigin... origins) {
        final String sql = String.format(Locale.US, "SELECT %s, %s, %s FROM %s", "ContentID", "ImageID", "ContentOrigin", VOLUMES_TABLE);
        ArrayList<Pair<String, String>> result = new QueryRunner<ArrayList<Pair<String, String>>>().execute(new QueryTask<ArrayList<Pair<String, String>>>() {
            @Override
            public ArrayList<Pair<String, String>> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, null);
                ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                ArrayList<String> deleteIds = new ArrayList<String>();
                while (results.cursor.moveToNext()) {
                    // Column 2 is the ContentOrigin value that putContentValues writes with
                    // ContentOrigin.toIndex.
                    ContentOrigin origin = ContentOrigin.fromIndex(results.cursor.getInt(2));
                    if (containsOrigin(origins, origin)) {
                        pairs.add(new Pair<String, String>(results.cursor.getString(0), results.cursor.getString(1)));
                    }
                    else {
                        deleteIds.add(results.cursor.getString(0));
                    }
                }
                // Runs while the select cursor is still open, inside the same runner, so the
                // database is already open for the nested transaction.
                deleteVolumesByIds(deleteIds, true);
                return pairs;
            }
        });
        return result;
    }

    /**
     * Removes highlights of all listed content ids in one statement; the caller must already have
     * the database open, as queryCoverPairs does inside its runner. An empty list becomes IN ('')
     * and matches only an empty id.
     */
    protected void deleteHighlightsFor(ArrayList<String> volumes) {
        String idQuery = "('" + TextUtils.join("','", escapeQuotes(volumes)) + "')";
        database.delete(HIGHLIGHTS_TABLE, "ContentID IN " + idQuery, null);
    }

    /**
     * Runs a query whose first two columns are ContentID and ImageID, returns every row as a pair,
     * and then removes each returned volume together with its bookmark, tab entries, EPub items,
     * download state and highlights. The removal uses keepListed unset, so only the listed ids are
     * deleted.
     */
    private ArrayList<Pair<String, String>> queryCoverPairs(final String sql) {
        ArrayList<Pair<String, String>> result = new QueryRunner<ArrayList<Pair<String, String>>>().execute(new QueryTask<ArrayList<Pair<String, String>>>() {
            @Override
            public ArrayList<Pair<String, String>> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, null);
                ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
                ArrayList<String> deleteIds = new ArrayList<String>();
                while (results.cursor.moveToNext()) {
                    pairs.add(new Pair<String, String>(results.cursor.getString(0), results.cursor.getString(1)));
                    deleteIds.add(results.cursor.getString(0));
                }
                deleteVolumesByIds(deleteIds, false);
                deleteHighlightsFor(deleteIds);
                return pairs;
            }
        });
        return result;
    }

    /**
     * IF EXISTS lets this run against any older schema, whether or not a given table was ever
     * created in it.
     */
    public static void dropAllTables(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + VOLUME_SHORT_COVERS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + SHORT_COVERS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + SHORT_COVER_PAGES_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + OFFLINE_BOOKMARKS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + TABS_TABLE);
    }

    // Removes deleted highlights that no other highlight depends on, repeating until nothing is left to remove.
    public void deleteOrphanHighlights() {
        // The inner select aliases HighlightID as id so the correlated count can look for any
        // highlight whose StartDependencyID or EndDependencyID points at that row.
        final String clause = "HighlightID IN (" + "SELECT HighlightID id FROM Highlights WHERE IsDeleted = 1 AND (SELECT count(*) FROM Highlights WHERE StartDependencyID = id OR EndDependencyID = id) = 0" + ")";
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                // Each pass can free highlights that only just-deleted rows depended on; for
                // example, if deleted A is referenced only by deleted B, the first pass removes B
                // and the second removes A. The loop stops when a pass deletes zero rows.
                while (database.delete(HIGHLIGHTS_TABLE, clause, null) > 0) {
                }
                return null;
            }
        });
    }

    /**
     * Counts non-deleted highlights of one chapter of one volume, binding the chapter as a decimal
     * string; returns 0 when the cursor yields no row.
     */
    public int countHighlights(final String contentId, final int chapterNumber) {
        return new QueryRunner<Integer>().execute(new QueryTask<Integer>() {
            @Override
            public Integer runQuery(QueryResult results) {
                String sql = "SELECT COUNT(*) FROM Highlights WHERE ContentID = ? AND ChapterNumber = ? AND IsDeleted = 0";
                results.cursor = database.rawQuery(sql, new String[] {
                        contentId, Integer.toString(chapterNumber)
                });
                if (results.cursor.moveToFirst()) {
                    return results.cursor.getInt(0);
                } else {
                    return 0;
                }
            }
        });
    }

    // Moves stored EPub paths from the external storage root into the app's external files directory.
    public void rewriteFilePaths() {
        // Keys and paths are read into a map in one runner and rewritten in a second, so the
        // select cursor is closed before any update runs.
        final String sql = String.format(Locale.US, "SELECT %s, %s FROM %s", "EPubItemKey", "FullPath", EPUB_ITEMS_TABLE);
        final HashMap<String, String> epubItems = new QueryRunner<HashMap<String, String>>().execute(new QueryTask<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, null);
                HashMap<String, String> ret = new HashMap<String, String>();
                while (results.cursor.moveToNext()) {
                    String key = readString(results.cursor, "EPubItemKey");
                    String path = readString(results.cursor, "FullPath");
                    ret.put(key, path);
                }
                return ret;
            }
        });
        // Both prefixes are absolute paths; String.replace swaps every occurrence of the external
        // root in a matching key or path, not only the leading one.
        final String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String appFilesDir = com.mirivio.samsung.android.Application.getAppContext().getExternalFilesDir(null).getAbsolutePath();
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.beginTransaction();
                try {
                    // Updates match on the old key, so a row whose key changes is rewritten in
                    // place rather than duplicated, and all rows commit together in one
                    // transaction.
                    for (String key : epubItems.keySet()) {
                        String newKey = key;
                        if (key.startsWith(externalDir)) {
                            newKey = newKey.replace(externalDir, appFilesDir);
                        }
                        String newValue = epubItems.get(key);
                        if (newValue.startsWith(externalDir)) {
                            newValue = newValue.replace(externalDir, appFilesDir);
                        }
                        final ContentValues values = new ContentValues();
                        values.put("EPubItemKey", newKey);
                        values.put("FullPath", newValue);
                        database.update(EPUB_ITEMS_TABLE, values, "EPubItemKey = ?", new String[] { key });
                    }
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
                return null;
            }
        });
    }

    /**
     * Called from the constructor; subclasses can override it, and whatever it assigns replaces
     * the static helper for all instances.
     */
    protected void createOpenHelper(Context context) {
        openHelper = new OpenHelper(context);
    }

    /**
     * Lowers the count and closes the helper only at zero, so runners on other threads keep the
     * connection open until the last one finishes.
     */
    protected void close() {
        lock.lock();
        try {
            openCount--;
            if (openCount == 0) {
                openHelper.close();
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Looks up one volume joined to its bookmark row so readVolume can attach the reading
     * position; returns null when no volume has that id. The LEFT JOIN keeps volumes with no
     * bookmark, whose bookmark columns then read as null.
     */
    public VolumeInfo getVolume(final String id) {
        final String sql = String.format(Locale.US, "SELECT * FROM %s v LEFT JOIN %s b ON v.%s = b.%s WHERE %s = ?", VOLUMES_TABLE, BOOKMARKS_TABLE, "ContentID", "BookmarkedContentID", "ContentID");
        VolumeInfo item = new QueryRunner<VolumeInfo>().execute(new QueryTask<VolumeInfo>() {
            @Override
            public VolumeInfo runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, new String[] {
                        id
                });
                VolumeInfo ret = null;
                if (results.cursor.moveToFirst()) {
                    ret = readVolume(results.cursor);
                }
                return ret;
            }
        });
        return item;
    }

    /**
     * Returns every EPub item row of one volume keyed by EPubItemKey; an unknown id gives an empty
     * map with rank sorting off.
     */
    public EPubDecryptKeysStringStorableHashmap getEpubItems(final String contentId) {
        final String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?", EPUB_ITEMS_TABLE, "ParentContentID");
        EPubDecryptKeysStringStorableHashmap ret = new QueryRunner<EPubDecryptKeysStringStorableHashmap>().execute(new QueryTask<EPubDecryptKeysStringStorableHashmap>() {
            @Override
            public EPubDecryptKeysStringStorableHashmap runQuery(QueryResult results) {
                EPubDecryptKeysStringStorableHashmap result = new EPubDecryptKeysStringStorableHashmap();
                results.cursor = database.rawQuery(sql, new String[] {
                        contentId
                });
                boolean hasNCXOrders = false;
                if (results.cursor.moveToFirst()) {
                    // A do-while after moveToFirst reads the first row before advancing, so no row
                    // is skipped.
                    do {
                        String key = readString(results.cursor, "EPubItemKey");
                        EPubItem item = readEpubItem(results.cursor);
                        // Rank sorting turns on if at least one chapter item has an NCX order of
                        // zero or more; for example, a non-chapter with order 5 and a chapter with
                        // order -1 leave it off, while one chapter with order 0 turns it on.
                        hasNCXOrders |= item.isChapter() && item.getNcxOrder() >= 0;
                        result.put(key, item);
                    }
                    while (results.cursor.moveToNext());
                }
                result.setSortByRank(hasNCXOrders);
                return result;
            }
        });
        return ret;
    }

    /**
     * Maps every Highlights column onto a Highlight; the NoteText column feeds the starting text,
     * the same pairing highlightValues uses when writing.
     */
    private Highlight readHighlight(Cursor cursor) {
        Highlight ret = new Highlight();
        ret.setHighlightId(readString(cursor, "HighlightID"));
        ret.setContentId(readString(cursor, "ContentID"));
        ret.setChapterNumber(readInt(cursor, "ChapterNumber"));
        ret.setChapterProgress(readDouble(cursor, "ChapterProgress"));
        ret.setDateCreated(readLong(cursor, "DateCreated"));
        ret.setStartElementPath(readString(cursor, "StartElementPath"));
        ret.setStartChildOffset(readInt(cursor, "StartChildOffset"));
        ret.setStartCharOffset(readInt(cursor, "StartCharOffset"));
        ret.setStartDependencyId(readString(cursor, "StartDependencyID"));
        ret.setEndElementPath(readString(cursor, "EndElementPath"));
        ret.setEndChildOffset(readInt(cursor, "EndChildOffset"));
        ret.setEndCharOffset(readInt(cursor, "EndCharOffset"));
        ret.setEndDependencyId(readString(cursor, "EndDependencyID"));
        ret.setHighlightText(readString(cursor, "HighlightText"));
        ret.setDeleted(readBoolean(cursor, "IsDeleted"));
        ret.setAnnotation(readBoolean(cursor, "IsAnnotation"));
        ret.setStartingText(readString(cursor, "NoteText"));
        return ret;
    }

    /**
     * Synchronized so two threads cannot both construct the singleton; later calls ignore the
     * context they pass.
     */
    public static synchronized ContentDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ContentDatabase(context);
        }
        return instance;
    }

    /**
     * Chooses which volumes to purge by filter and returns their cover pairs for the caller. The
     * cloud-library case first clears every highlight in a separate runner, then removes volumes
     * of both listed origins; any other filter value returns an empty list without touching the
     * database.
     */
    public ArrayList<Pair<String, String>> getImagePairs(ContentOriginFilter filter) {
        ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
        switch (filter) {
            case KOBO:
                ret = queryImagePairs(ContentOrigin.KOBO);
                break;
            case SIDE_LOADED:
                ret = getSideLoadedImagePairs();
                break;
            case INTERNET_ARCHIVE:
                ret = queryImagePairs(ContentOrigin.INTERNET_ARCHIVE);
                break;
            case IN_CLOUD_LIBRARY:
                deleteAllHighlights();
                ret = queryImagePairs(ContentOrigin.KOBO, ContentOrigin.INTERNET_ARCHIVE);
                break;
            default:
                break;
        }
        return ret;
    }

    private ArrayList<Pair<String, String>> getSideLoadedImagePairs() {
        // Selects only side-loaded volumes, comparing ContentOrigin with the SIDE_LOADED ordinal;
        // queryCoverPairs then deletes those volumes and their highlights.
        String sql = String.format(Locale.US, "SELECT %s, %s FROM %s WHERE %s = %d", "ContentID", "ImageID", VOLUMES_TABLE, "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
        ArrayList<Pair<String, String>> pairs = queryCoverPairs(sql);
        return pairs;
    }

    public ArrayList<Pair<String, String>> getImagePairsNotInTabs() {
        // Ids listed under the fixed tab name literal; volumes outside this set are returned and
        // then deleted with their related rows and highlights.
        String tabSql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = '%s'", "TabContentID", TAB_CONTENT_TABLE, "Name", "abcdefff-ffff-ffff-ffff-fffffffffffd");
        String sql = String.format(Locale.US, "SELECT %s, %s FROM %s WHERE %s NOT IN (%s)", "ContentID", "ImageID", VOLUMES_TABLE, "ContentID", tabSql);
        ArrayList<Pair<String, String>> pairs = queryCoverPairs(sql);
        return pairs;
    }

    /**
     * Library requests read volumes directly with one join and SQL paging; any other LoadRequest
     * reads tab entries first and then loads each volume by id.
     */
    public List<ContentItem2> getVolumes(LoadRequest request) throws InstantiationException {
        if (request instanceof LibraryLoadRequest) {
            return queryTabVolumes((LibraryLoadRequest)request);
        }
        return queryTabContents(request);
    }

    /**
     * Turns tab entries into volumes one getVolume call at a time, each in its own runner; a null
     * list gives an empty result and any entry that is not a Volume aborts with
     * InstantiationException. A tab entry whose id has no Volumes row adds a null element.
     */
    private List<ContentItem2> loadTabVolumes(ArrayList<ContentItem> result) throws InstantiationException {
        List<ContentItem2> volumes = new Vector<ContentItem2>();
        if (result != null) {
            for (ContentItem item : result) {
                if (item.getType() == ItemType.Volume) {
                    volumes.add(getVolume(item.getId()));
                }
                else {
                    throw new InstantiationException("Unknown content type in tab content table!");
                }
            }
        }
        return volumes;
    }

    private List<ContentItem2> queryTabVolumes(LibraryLoadRequest request) throws InstantiationException {
        String targetIdsQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = ?", "TabContentID", TAB_CONTENT_TABLE, "Name", "TabContentType");
        // The subquery's two placeholders take the tab id and the Volume type name, bound in that
        // order from args.
        String query = String.format(Locale.US, "SELECT * FROM %s v LEFT JOIN %s b ON v.%s = b.%s WHERE %s IN (%s)", VOLUMES_TABLE, BOOKMARKS_TABLE, "ContentID", "BookmarkedContentID", "ContentID", targetIdsQuery);
        String filterQuery = ContentOriginFilter.toWhereClause(request.filter);
        // An empty origin clause adds nothing, so every origin is included.
        if (!TextUtils.isEmpty(filterQuery)) {
            query = query + " AND " + filterQuery;
        }
        query += " ORDER BY " + request.sort.toOrderClause();
        // Pages are 1-based: with count 20 and start 3 the LIMIT skips 40 rows and returns the
        // next 20. Filter mode skips paging and returns every matching row in sort order.
        if (!request.filterMode) {
            int target = request.count * (request.start - 1);
            query += String.format(Locale.US, " LIMIT %d, %d", target, request.count);
        }
        final String finalQuery = query;
        final String[] args = new String[] {
                request.tab.getId(), ItemType.Volume.name()
        };
        ArrayList<ContentItem2> ret = new QueryRunner<ArrayList<ContentItem2>>().execute(new QueryTask<ArrayList<ContentItem2>>() {
            @Override
            public ArrayList<ContentItem2> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(finalQuery, args);
                ArrayList<ContentItem2> result = new ArrayList<ContentItem2>();
                while (results.cursor.moveToNext()) {
                    result.add(readVolume(results.cursor));
                }
                return result;
            }
        });
        return ret;
    }

    private List<ContentItem2> queryTabContents(LoadRequest inRequest) throws InstantiationException {
        final LoadRequest request = inRequest;
        ArrayList<ContentItem> result = new QueryRunner<ArrayList<ContentItem>>().execute(new QueryTask<ArrayList<ContentItem>>() {
            @Override
            public ArrayList<ContentItem> runQuery(QueryResult results) {
                // Paging here uses TabOrder values instead of an offset: with count 20 and start
                // 2, rows with TabOrder of 20 or more are read in ascending order and at most 20
                // are returned, matching the orders saveTabContents assigns.
                int target = request.count * (request.start - 1);
                String limit = String.format(Locale.US, "%d", request.count);
                results.cursor = database.query(TAB_CONTENT_TABLE, null, "Name = ? AND TabOrder >= " + target, new String[] {
                        request.tab.getId()
                }, null, null, "TabOrder ASC", limit);
                ArrayList<ContentItem> volumes = new ArrayList<ContentItem>();
                while (results.cursor.moveToNext()) {
                    volumes.add(readTabContent(results.cursor));
                }
                return volumes;
            }
        });
        List<ContentItem2> volumes = loadTabVolumes(result);
        return volumes;
    }

    /**
     * Unit of work run by QueryRunner; an implementation must store any cursor it opens in
     * results.cursor so the runner can close it afterwards.
     */
    protected abstract class QueryTask<T> {
        public abstract T runQuery(QueryResult results);
    }

    /**
     * Carries the task's cursor back to the runner; it stays null when the task opens none, and
     * the runner then skips closing it.
     */
    protected class QueryResult {
        public Cursor cursor;
    }

    /**
     * Wraps one task between open and close so every read or write runs with the database open and
     * the count balanced.
     */
    protected class QueryRunner<T> {
        protected T execute(QueryTask<T> task) {
            open();
            QueryResult results = new QueryResult();
            try {
                T result = task.runQuery(results);
                return result;
            }
            catch (RuntimeException e) {
                Log.e("tryQuery", "RuntimeException occured", e);
                throw e;
            }
            finally {
                // Runs on success and on failure alike: it asks SQLite to free cache memory,
                // closes the task's cursor and lowers this runner's open count, which may close
                // the helper.
                SQLiteDatabase.releaseMemory();
                if (results.cursor != null) {
                    results.cursor.close();
                }
                close();
            }
        }
    }

    /**
     * Returns highlights and annotations alike in creation order.
     */
    public List<Highlight> getHighlights(String contentId, int chapterNumber, boolean showDeleted) {
        String sortOrder = "DateCreated " + SORT_ASC;
        return queryHighlights(contentId, chapterNumber, showDeleted, sortOrder, HighlightFilter.ALL);
    }

    /**
     * Orders by reading position, chapter first and then progress within the chapter.
     */
    public List<Highlight> getHighlights(String contentId, int chapterNumber, boolean showDeleted, HighlightFilter filter) {
        String sortOrder = "ChapterNumber " + SORT_ASC + ", ChapterProgress " + SORT_ASC + " ";
        return queryHighlights(contentId, chapterNumber, showDeleted, sortOrder, filter);
    }

    public List<Highlight> getAnnotations(String contentId, int chapterNumber, boolean showDeleted) {
        String sortOrder = "DateCreated " + ContentDatabase.SORT_ASC;
        return queryHighlights(contentId, chapterNumber, showDeleted, sortOrder, HighlightFilter.ANNOTATIONS_ONLY);
    }

    /**
     * Builds the WHERE clause step by step: the content id is always bound, while the annotation
     * flag and chapter are inlined as numbers. For example, ANNOTATIONS_ONLY for chapter 4 without
     * deleted rows gives ContentID = ? AND IsAnnotation = 1 AND ChapterNumber = 4 AND IsDeleted =
     * 0.
     */
    private List<Highlight> queryHighlights(final String contentId, final int chapterNumber, final boolean showDeleted, final String sortOrder, final HighlightFilter filter) {
        String selection = "ContentID = ?";
        if (filter != HighlightFilter.ALL) {
            selection = "ContentID = ? AND IsAnnotation = " + filter.annotationFlag;
        }
        if (chapterNumber != NO_CHAPTER_NUMBER) {
            selection = selection + " AND ChapterNumber = " + chapterNumber;
        }
        final String finalSelection = !showDeleted ? selection + " AND IsDeleted = 0 " : selection;
        List<Highlight> result = new QueryRunner<List<Highlight>>().execute(new QueryTask<List<Highlight>>() {
            @Override
            public List<Highlight> runQuery(QueryResult results) {
                results.cursor = database.query(HIGHLIGHTS_TABLE, null, finalSelection, new String[] {
                        contentId
                }, null, null, sortOrder);
                List<Highlight> result = new ArrayList<Highlight>();
                while (results.cursor.moveToNext()) {
                    result.add(readHighlight(results.cursor));
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Returns the highlight with that id whether or not it is marked deleted, or null when there
     * is none.
     */
    public Highlight getHighlight(final String highlightId) {
        final String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?", HIGHLIGHTS_TABLE, "HighlightID");
        Highlight result = new QueryRunner<Highlight>().execute(new QueryTask<Highlight>() {
            @Override
            public Highlight runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, new String[] {
                        highlightId
                });
                return results.cursor.moveToFirst() ? readHighlight(results.cursor) : null;
            }
        });
        return result;
    }

    /**
     * Returns null when BookmarkedContentID is null, which is how the Volumes–Bookmarks LEFT JOIN
     * reports a volume without a bookmark row.
     */
    private Bookmark readBookmark(Cursor cursor) {
        Bookmark ret = null;
        String contentId = readString(cursor, "BookmarkedContentID");
        if (contentId != null) {
            String source = readString(cursor, "EpubContentSource");
            String anchor = readString(cursor, "Anchor");
            double bookProgress = readDouble(cursor, "BookProgress");
            double chapterProgress = readDouble(cursor, "ChapterProgress");
            int chapterNumber = readInt(cursor, "ChapterNumber");
            boolean sent = readBoolean(cursor, "SentToServer");
            String dateCreated = readString(cursor, "BookmarkDateCreated");
            ret = new Bookmark(contentId, source, anchor, bookProgress, chapterProgress, chapterNumber, dateCreated);
            ret.setSentToServer(sent);
        }
        return ret;
    }

    /**
     * Finds the single volume in the fixed tab that has a real reading position and comes first in
     * recently-read order. A row qualifies when its chapter is not NO_CHAPTER_NUMBER and either
     * the chapter is above zero, or the origin is non-zero with chapter progress above zero, or
     * the origin is zero with a non-empty Anchor different from the bound id. For example, origin
     * zero, chapter 0 and an empty Anchor is rejected, while a non-zero origin, chapter 0 and
     * progress 0.3 qualifies.
     */
    public VolumeInfo getMostRecentVolume() {
        String tabIdsSql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = '%s'", "TabContentID", TAB_CONTENT_TABLE, "Name", "abcdefff-ffff-ffff-ffff-fffffffffffd");
        String whereClause = String.format(Locale.US, " NOT %s = %d AND (%s > 0 OR (%s != 0 AND %s > 0) OR (%s = 0 AND length(%s) > 0 AND NOT %s = ?))", "ChapterNumber", NO_CHAPTER_NUMBER, "ChapterNumber", "ContentOrigin", "ChapterProgress", "ContentOrigin", "Anchor", "Anchor");
        final String query = String.format(Locale.US, "SELECT * FROM %s v LEFT JOIN %s b ON v.%s = b.%s WHERE %s AND %s IN (%s) ORDER BY %s LIMIT 1", VOLUMES_TABLE, BOOKMARKS_TABLE, "ContentID", "BookmarkedContentID", whereClause, "ContentID", tabIdsSql, LibrarySortOrder.BY_RECENTLY_READ.toOrderClause());
        // Bound to the Anchor comparison, so a position whose anchor equals this id does not count
        // as progress for origin-zero volumes.
        final String welcomeBookId = "kobo.1.1";
        final String[] args = new String[] {
                welcomeBookId
        };
        VolumeInfo ret = new QueryRunner<VolumeInfo>().execute(new QueryTask<VolumeInfo>() {
            @Override
            public VolumeInfo runQuery(QueryResult results) {
                results.cursor = database.rawQuery(query, args);
                return results.cursor.moveToFirst() ? readVolume(results.cursor) : null;
            }
        });
        return ret;
    }

    /**
     * Removes the bookmark row of one volume; the caller must have the database open, and it is
     * used inside runners and transactions.
     */
    final void deleteBookmarks(final String contentId) {
        database.delete(BOOKMARKS_TABLE, "BookmarkedContentID = ?", new String[] {
                contentId
        });
    }

    public void saveVolume(final VolumeInfo volume) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                saveVolumeRow(volume);
                return null;
            }
        });
    }

    /**
     * Wraps writeVolume in its own transaction; saveVolumes calls it per item, so an exception
     * stops the loop but leaves earlier volumes committed.
     */
    private void saveVolumeRow(VolumeInfo volume) {
        database.beginTransaction();
        try {
            writeVolume(volume);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces the Volumes row, then keeps the bookmark in step: a volume without a position loses
     * any stored bookmark. EPub items are rewritten only when loaded keys exist, so a null or
     * empty map leaves the stored rows alone.
     */
    private void writeVolume(VolumeInfo volume) {
        database.replaceOrThrow(VOLUMES_TABLE, null, volumeValues(volume));
        if (volume.hasPosition()) {
            replaceBookmark(volume.getPosition());
        } else {
            deleteBookmarks(volume.getId());
        }
        EPubDecryptKeysStringStorableHashmap items = volume.getLoadedKeys();
        if (items != null && !items.isEmpty()) {
            saveEpubItems(volume.getId(), items);
        }
    }

    /**
     * Writes the volume and adds it to the fixed tab at order 0 in one transaction, so neither
     * change lands without the other.
     */
    public void saveVolumeWithTab(final VolumeInfo volume, final ContentItem item) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.beginTransaction();
                try {
                    writeVolume(volume);
                    replaceTabContent("abcdefff-ffff-ffff-ffff-fffffffffffd", item);
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
                return null;
            }
        });
    }

    /**
     * replaceOrThrow inserts the row, or replaces one that conflicts on a unique constraint, and
     * throws SQLException on other failures.
     */
    public void saveHighlight(final Highlight highlight) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                ContentValues values = highlightValues(highlight);
                database.replaceOrThrow(HIGHLIGHTS_TABLE, null, values);
                return null;
            }
        });
    }

    /**
     * Only flags the row; it stays in the table so dependency links remain, and
     * deleteOrphanHighlights removes it later once nothing depends on it.
     */
    public void markHighlightDeleted(final String highlightId) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.execSQL("UPDATE Highlights SET IsDeleted = 1 WHERE HighlightID = ?", new String[] {
                        highlightId
                });
                return null;
            }
        });
    }

    public void saveBookmark(final Bookmark bookmark) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                replaceBookmark(bookmark);
                return null;
            }
        });
    }

    /**
     * Places the item at order 0 of the named tab, replacing an entry that conflicts on the
     * table's constraints.
     */
    public void saveTabContent(final String tabName, final ContentItem item) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.beginTransaction();
                try {
                    replaceTabContent(tabName, item);
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
                return null;
            }
        });
    }

    private void deleteHighlights(String contentId) {
        database.delete(HIGHLIGHTS_TABLE, "ContentID = ?", new String[] {
                contentId
        });
    }

    /**
     * Counts entries under the fixed tab name literal. Without all origins, only entries joined to
     * a Volumes row whose ContentOrigin is 0 are counted, so tab entries with no volume row drop
     * out as well; no result row gives 0.
     */
    public int countVolumesInTab(boolean includeAllOrigins) {
        final String sql;
        if (includeAllOrigins) {
            sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s = '%s'", TAB_CONTENT_TABLE, "Name", "abcdefff-ffff-ffff-ffff-fffffffffffd");
        }
        else {
            sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s t JOIN %s v ON t.%s = v.%s WHERE t.%s = '%s' AND v.%s = 0", TAB_CONTENT_TABLE, VOLUMES_TABLE, "TabContentID", "ContentID", "Name", "abcdefff-ffff-ffff-ffff-fffffffffffd", "ContentOrigin");
        }
        Integer ret = new QueryRunner<Integer>().execute(new QueryTask<Integer>() {
            @Override
            public Integer runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, null);
                Integer result = 0;
                if (results.cursor.moveToFirst()) {
                    result = results.cursor.getInt(0);
                }
                return result;
            }
        });
        return ret.intValue();
    }

    /**
     * Items that are not VolumeInfo are skipped without error.
     */
    public void saveVolumes(List<ContentItem2> volumes) {
        final List<ContentItem2> finalVolumes = volumes;
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                for (ContentItem2 item : finalVolumes) {
                    if (item instanceof VolumeInfo) {
                        saveVolumeRow((VolumeInfo)item);
                    }
                }
                return null;
            }
        });
    }

    /**
     * With clearExisting set, all entries of the tab are removed first, inside the same
     * transaction as the inserts, so readers never see the tab half rebuilt.
     */
    public void saveTabContents(List<ContentItem2> items, LoadRequest request, boolean clearExisting) {
        final LoadRequest finalRequest = request;
        final List<ContentItem2> finalItems = items;
        final boolean finalClear = clearExisting;
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.beginTransaction();
                try {
                    if (finalClear) {
                        database.delete(TAB_CONTENT_TABLE, "Name = ?", new String[] {
                                finalRequest.tab.getId()
                        });
                    }
                    for (int i = 0; i < finalItems.size(); i++) {
                        // Orders continue from the page offset: with start 3 and count 20 the
                        // items get TabOrder 40, 41 and so on, which queryTabContents later reads
                        // back with TabOrder >= 40.
                        int order = i + (finalRequest.count * (finalRequest.start - 1));
                        ContentItem2 detail = finalItems.get(i);
                        ContentValues values = tabContentValues(finalRequest.tab.getId(), detail.getId(), detail.getContentType(), order);
                        database.replaceOrThrow(TAB_CONTENT_TABLE, null, values);
                    }
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
                return null;
            }
        });
    }

    /**
     * NOT_IN_QUEUE is represented by having no row at all; every other state inserts or replaces
     * the row for that id.
     */
    public void setDownloadStatus(final String contentId, final DownloadStatus status) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                if (status == DownloadStatus.NOT_IN_QUEUE) {
                    deleteDownloadStatus(contentId);
                } else {
                    ContentValues values = downloadStatusValues(contentId, status);
                    database.replaceOrThrow(DOWNLOAD_STATUS_TABLE, null, values);
                }
                return null;
            }
        });
    }

    /**
     * Returns ids that have a download status row but are not listed under the fixed tab name
     * literal.
     */
    public List<String> getStaleDownloadIds() {
        String tabIdsQuery = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?", "TabContentID", TAB_CONTENT_TABLE, "Name");
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s NOT IN (%s)", "ContentID", DOWNLOAD_STATUS_TABLE, "ContentID", tabIdsQuery);
        List<String> ret = queryContentIds(query, new String[] {
                "abcdefff-ffff-ffff-ffff-fffffffffffd"
        });
        return ret;
    }

    /**
     * A null where clause removes every row, including ones not marked deleted.
     */
    public void deleteAllHighlights() {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.delete(HIGHLIGHTS_TABLE, null, null);
                return null;
            }
        });
    }

    /**
     * ItemType.valueOf throws IllegalArgumentException for a stored name that is not a constant;
     * tabContentValues writes name(), so values saved here read back.
     */
    private ContentItem readTabContent(Cursor cursor) {
        ContentItem content = new ContentItem();
        content.setId(readString(cursor, "TabContentID"));
        content.setType(ItemType.valueOf(readString(cursor, "TabContentType")));
        return content;
    }

    /**
     * Returns null, not an empty set, when the fixed tab has no entries, so callers must check for
     * it. The LEFT JOIN keeps tab entries without a volume, which add a null image id to the set.
     */
    public Set<String> getImageIds() throws InstantiationException {
        final String tabIdsQuery = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s ON %s = %s WHERE %s = ?", "ImageID", TAB_CONTENT_TABLE, VOLUMES_TABLE, "TabContentID", "ContentID", "Name");
        final String[] args = new String[] {
                "abcdefff-ffff-ffff-ffff-fffffffffffd"
        };
        Set<String> result = new QueryRunner<Set<String>>().execute(new QueryTask<Set<String>>() {
            @Override
            public Set<String> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(tabIdsQuery, args);
                Set<String> imageIds = null;
                if (results.cursor.getCount() != 0) {
                    imageIds = new HashSet<String>();
                    while (results.cursor.moveToNext()) {
                        imageIds.add(readString(results.cursor, "ImageID"));
                    }
                }
                return imageIds;
            }
        });
        return result;
    }

    private ContentValues downloadStatusValues(String contentId, DownloadStatus status) {
        ContentValues ret = new ContentValues();
        ret.put("ContentID", contentId);
        ret.put("DownloadStatus", DownloadStatus.toOrdinal(status));
        return ret;
    }

    /**
     * The type is stored by enum name so readTabContent's valueOf can restore it.
     */
    private ContentValues tabContentValues(String tabName, String contentId, ItemType contentType, int order) {
        ContentValues ret = new ContentValues();
        ret.put("Name", tabName);
        ret.put("TabContentID", contentId);
        ret.put("TabContentType", contentType.name());
        ret.put("TabOrder", order);
        return ret;
    }

    /**
     * Column names must match readEpubItem; ParentContentID ties each row to its volume for lookup
     * and deletion.
     */
    private ContentValues epubItemValues(EPubItem value, String key, String contentId) {
        ContentValues values = new ContentValues();
        values.put("ParentContentID", contentId);
        values.put("EPubItemKey", key);
        values.put("DecryptKey", value.getDecryptKey());
        values.put("FullPath", value.getFullPath());
        values.put("IsChapter", value.isChapter());
        values.put("NCXOrder", value.getNcxOrder());
        values.put("OpfID", value.getOpfId());
        values.put("OPFOrder", value.getOpfOrder());
        values.put("Title", value.getTitle());
        return values;
    }

    private ContentValues highlightValues(final Highlight highlight) {
        ContentValues values = new ContentValues();
        values.put("HighlightID", highlight.getId());
        values.put("ContentID", highlight.getContentId());
        values.put("ChapterNumber", highlight.getChapterNumber());
        values.put("ChapterProgress", highlight.getChapterProgress());
        values.put("DateCreated", highlight.getDateCreated());
        values.put("StartElementPath", highlight.getStartElementPath());
        values.put("StartChildOffset", highlight.getStartChildOffset());
        values.put("StartCharOffset", highlight.getStartCharOffset());
        values.put("StartDependencyID", highlight.getStartDependencyId());
        values.put("EndElementPath", highlight.getEndElementPath());
        values.put("EndChildOffset", highlight.getEndChildOffset());
        values.put("EndCharOffset", highlight.getEndCharOffset());
        values.put("EndDependencyID", highlight.getEndDependencyId());
        values.put("HighlightText", highlight.getHighlightText());
        values.put("IsDeleted", highlight.isDeleted());
        values.put("IsAnnotation", highlight.isAnnotation());
        values.put("NoteText", highlight.getStartingText());
        return values;
    }

    /**
     * Returns the SideLoadedUniqueID values, not ContentIDs, of side-loaded volumes; null values
     * are included as they come.
     */
    public List<String> getSideLoadedIds() {
        final String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = %d", "SideLoadedUniqueID", VOLUMES_TABLE, "ContentOrigin", ContentOrigin.SIDE_LOADED.ordinal());
        ArrayList<String> ret = new QueryRunner<ArrayList<String>>().execute(new QueryTask<ArrayList<String>>() {
            @Override
            public ArrayList<String> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(sql, null);
                ArrayList<String> ids = new ArrayList<String>();
                while (results.cursor.moveToNext()) {
                    ids.add(results.cursor.getString(0));
                }
                return ids;
            }
        });
        return ret;
    }

    /**
     * Runs on the calling thread through a runner and returns once the delete has committed or
     * failed.
     */
    public void deleteVolumeAsync(final String id) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                deleteVolume(id);
                return null;
            }
        });
    }

    /**
     * Removes the volume and the rows keyed by its id in EPub items, download states, bookmarks
     * and highlights, committing all together; its tab entries are left in place.
     */
    private void deleteVolume(String id) {
        database.beginTransaction();
        try {
            database.delete(VOLUMES_TABLE, "ContentID = ?", new String[] {
                    id
            });
            deleteEpubItems(id);
            deleteDownloadStatus(id);
            deleteBookmarks(id);
            deleteHighlights(id);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    public void deleteEpubItemsAsync(final String id) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                deleteEpubItems(id);
                return null;
            }
        });
    }

    final void deleteEpubItems(final String contentId) {
        database.delete(EPUB_ITEMS_TABLE, "ParentContentID = ?", new String[] {
                contentId
        });
    }

    final void deleteDownloadStatus(final String contentId) {
        database.delete(DOWNLOAD_STATUS_TABLE, "ContentID = ?", new String[] {
                contentId
        });
    }

    /**
     * Returns null when the id has no row, which is how setDownloadStatus records NOT_IN_QUEUE.
     */
    public DownloadStatus getDownloadStatus(final String contentId) {
        DownloadStatus ret = new QueryRunner<DownloadStatus>().execute(new QueryTask<DownloadStatus>() {
            @Override
            public DownloadStatus runQuery(QueryResult results) {
                results.cursor = database.query(DOWNLOAD_STATUS_TABLE, null, "ContentID = ?", new String[] {
                        contentId
                }, null, null, null);
                return results.cursor.moveToFirst() ? readDownloadStatus(results.cursor) : null;
            }
        });
        return ret;
    }

    /**
     * Deletes and then inserts all items for the content id in one transaction, so the stored set
     * matches the map exactly; an insert that throws rolls back the delete as well.
     */
    private void saveEpubItems(final String contentId, final EPubDecryptKeysStringStorableHashmap items) {
        database.beginTransaction();
        try {
            deleteEpubItems(contentId);
            for (String key : items.keySet()) {
                EPubItem item = items.get(key);
                ContentValues values = epubItemValues(item, key, contentId);
                database.insertOrThrow(EPUB_ITEMS_TABLE, null, values);
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Returns null, not an empty list, when no bookmark is unsent; otherwise only bookmarks whose
     * isSyncable holds are kept.
     */
    public List<Bookmark> getUnsentBookmarks() {
        ArrayList<Bookmark> ret = new QueryRunner<ArrayList<Bookmark>>().execute(new QueryTask<ArrayList<Bookmark>>() {
            @Override
            public ArrayList<Bookmark> runQuery(QueryResult results) {
                results.cursor = database.query(BOOKMARKS_TABLE, null, "SentToServer = 0", null, null, null, null);
                ArrayList<Bookmark> ret = null;
                if (results.cursor.getCount() != 0) {
                    ret = new ArrayList<Bookmark>();
                    while (results.cursor.moveToNext()) {
                        Bookmark item = readBookmark(results.cursor);
                        if (item.isSyncable()) {
                            ret.add(item);
                        }
                    }
                }
                return ret;
            }
        });
        return ret;
    }

    /**
     * Returns the bookmark of one volume, or null when there is no row.
     */
    public Bookmark getBookmark(final String contentId) {
        Bookmark ret = new QueryRunner<Bookmark>().execute(new QueryTask<Bookmark>() {
            @Override
            public Bookmark runQuery(QueryResult results) {
                results.cursor = database.query(BOOKMARKS_TABLE, null, "BookmarkedContentID = ?", new String[] {
                        contentId
                }, null, null, null);
                return results.cursor.moveToFirst() ? readBookmark(results.cursor) : null;
            }
        });
        return ret;
    }

    /**
     * Does nothing until a connection has been opened once, since the path comes from the database
     * field; the file is removed while holding the lock that open and close use for the count.
     */
    public void deleteDatabaseFile() {
        if (database != null) {
            lock.lock();
            String path = getDatabasePath();
            boolean success = new File(path).delete();
            Log.d(TAG, "DB deleted: " + success);
            lock.unlock();
        }
    }

    public void deleteBookmarksAsync(final String contentId) {
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                deleteBookmarks(contentId);
                return null;
            }
        });
    }

    /**
     * A null bookmark writes nothing, so a volume without a position simply adds no bookmark row
     * here.
     */
    private void replaceBookmark(Bookmark bookmark) {
        if (bookmark != null) {
            ContentValues values = bookmarkValues(bookmark);
            database.replaceOrThrow(BOOKMARKS_TABLE, null, values);
        }
    }

    /**
     * Null until open() has run at least once.
     */
    public String getDatabasePath() {
        return database != null ? database.getPath() : null;
    }

    /**
     * Always writes order 0, unlike saveTabContents, which numbers items by page.
     */
    private void replaceTabContent(String tabName, ContentItem item) {
        ContentValues values = tabContentValues(tabName, item.getId(), item.getType(), 0);
        database.replaceOrThrow(TAB_CONTENT_TABLE, null, values);
    }

    /**
     * Expects a row from the Volumes–Bookmarks join, since readBookmark reads bookmark columns
     * from the same cursor. The cache level comes from EpubCacheManager, not from the row.
     */
    private VolumeInfo readVolume(Cursor cursor) {
        final VolumeInfo ret = new VolumeInfo();
        readVolumeInto(ret, cursor);
        ret.setDescription(readString(cursor, "Description"));
        ret.getTocSlot().setSize(readInt(cursor, "TOCEPubSize"));
        ret.getSampleSlot().setSize(readInt(cursor, "SampleEPubSize"));
        ret.getFullSlot().setSize(readInt(cursor, "FullEPubSize"));
        ret.getSampleSlot().setLocation(readString(cursor, "SampleEpubURL"));
        ret.getFullSlot().setLocation(readString(cursor, "FullEpubURL"));
        ret.getTocSlot().setLocation(readString(cursor, "TOCEpubURL"));
        ret.setType(EpubCacheManager.getInstance().getCacheLevelForId(ret.getId()));
        Bookmark bookmark = readBookmark(cursor);
        ret.setPosition(bookmark);
        return ret;
    }

    private ContentValues volumeValues(VolumeInfo volume) {
        ContentValues values = new ContentValues();
        putContentValues(volume, values);
        values.put("Description", volume.getDescription());
        values.put("FullEpubURL", volume.getFullSlot().getLocation());
        values.put("SampleEpubURL", volume.getSampleSlot().getLocation());
        values.put("TOCEpubURL", volume.getTocSlot().getLocation());
        values.put("TOCEPubSize", volume.getTocSlot().getSize());
        values.put("SampleEPubSize", volume.getSampleSlot().getSize());
        values.put("FullEPubSize", volume.getFullSlot().getSize());
        return values;
    }

    private void putContentValues(ContentItem2 content, ContentValues values) {
        values.put("ContentID", content.getId());
        values.put("Author", content.getAuthor());
        values.put("InvertedAuthor", content.getInvertedAuthor());
        values.put("Title", content.getTitle());
        values.put("AverageRating", content.getAverageRating());
        values.put("LastModified", content.getLastModified());
        values.put("ImageID", content.getImageId());
        values.put("Publisher", content.getPublisher());
        values.put("Accessibility", content.getAccessibility().getCode());
        values.put("Monetization", content.getMonetization().toCode());
        values.put("PriceBeforeTax", content.getPrice());
        values.put("SideLoadedUniqueID", content.getSideLoadedUniqueId());
        values.put("ContentOrigin", ContentOrigin.toIndex(content.getContentOrigin()));
        values.put("ContentURL", content.getContentUrl());
        long lastRead = content.getDateLastRead();
        // A negative value leaves the column out; because replaceOrThrow replaces the whole row,
        // the stored DateLastRead then takes the column default.
        if (lastRead >= 0L) {
            values.put("DateLastRead", lastRead);
        }
    }

    private void readVolumeInto(final ContentItem2 ret, Cursor cursor) {
        ret.setId(readString(cursor, "ContentID"));
        ret.setAuthor(readString(cursor, "Author"));
        ret.setLastModified(readString(cursor, "LastModified"));
        ret.setImageId(readString(cursor, "ImageID"));
        ret.setPublisher(readString(cursor, "Publisher"));
        ret.setAverageRating(readInt(cursor, "AverageRating"));
        ret.setTitle(readString(cursor, "Title"));
        ret.setPrice(readDouble(cursor, "PriceBeforeTax"));
        // The currency code is not stored per row; every read takes it from settings.
        ret.setCurrencyCode(SettingsImpl.getInstance().getCurrencyCodeHack());
        ret.setMonetization(readInt(cursor, "Monetization"));
        ret.setAccessibility(readInt(cursor, "Accessibility"));
        long lastRead = readLong(cursor, "DateLastRead");
        ret.setDateLastRead(lastRead);
        ret.setContentOrigin(ContentOrigin.fromIndex(readInt(cursor, "ContentOrigin")));
        ret.setSideLoadedUniqueId(readString(cursor, "SideLoadedUniqueID"));
        ret.setContentUrl(readString(cursor, "ContentURL"));
    }

    private ContentValues bookmarkValues(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("BookmarkedContentID", bookmark.getContentId());
        values.put("Anchor", bookmark.getEpubSource());
        values.put("EpubContentSource", bookmark.getAnchor());
        values.put("BookProgress", bookmark.getBookProgress());
        values.put("BookmarkDateCreated", bookmark.getDateCreated());
        values.put("SentToServer", bookmark.isSentToServer());
        values.put("ChapterProgress", bookmark.getChapterProgress());
        values.put("ChapterNumber", bookmark.getChapterNumber());
        return values;
    }

    public void markBookmarksSent(final List<String> ids) {
        // An empty list returns before building SQL, so the IN ('') form is never run; otherwise
        // [a, b] becomes IN ('a','b').
        if (ids.size() == 0) {
            return;
        }
        String inQuery = "('" + TextUtils.join("','", escapeQuotes(ids)) + "')";
        final String query = String.format(Locale.US, "UPDATE %s SET %s = 1 WHERE %s IN %s", BOOKMARKS_TABLE, "SentToServer", "BookmarkedContentID", inQuery);
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.execSQL(query);
                return null;
            }
        });
    }

    /**
     * Changes only rows that already exist; ids without a status row stay without one, unlike
     * setDownloadStatus, which inserts.
     */
    public void updateDownloadStatus(List<String> targets, final DownloadStatus status) {
        if (targets.size() == 0) {
            return;
        }
        final String query = String.format(Locale.US, "UPDATE %s SET %s = %d WHERE %s in ('%s')", DOWNLOAD_STATUS_TABLE, "DownloadStatus", DownloadStatus.toOrdinal(status), "ContentID", TextUtils.join("','", escapeQuotes(targets)));
        new QueryRunner<Void>().execute(new QueryTask<Void>() {
            @Override
            public Void runQuery(QueryResult results) {
                database.execSQL(query);
                return null;
            }
        });
    }

    /**
     * Helper bound to the file name in Application.dbName and the current schema version; it
     * creates or migrates the schema on first open.
     */
    private static class OpenHelper extends SQLiteOpenHelper implements DatabaseHelper {
        OpenHelper(Context context) {
            super(context, com.mirivio.samsung.android.Application.dbName, null, DATABASE_VERSION);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            SqlSchema.createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int from, int to) {
            migrateDatabase(this, database, from, to);
        }
    }

    /**
     * Drops obsolete tables first, then lets SqlSchema migrate from the old version. If migration
     * throws, the error is logged and onCreate builds the current schema within the same upgrade.
     */
    private static void migrateDatabase(DatabaseHelper helper, SQLiteDatabase database, int from, int to) {
        Log.w(TAG, "Upgrading database from version " + from + " to " + to);
        dropAllTables(database);
        try {
            SqlSchema.migrate(database, from);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception caught while migrating from version " + from + " to " + to, e);
            helper.onCreate(database);
        }
    }

    /**
     * Joins the ordinals into a numeric IN list, for example two statuses with ordinals 1 and 3
     * give IN (1,3). No statuses returns an empty list without querying, and duplicates do no harm
     * in the IN list.
     */
    public List<String> getContentIdsByStatus(DownloadStatus... statuses) {
        ArrayList<String> ret = new ArrayList<String>();
        if (statuses.length == 0) {
            return ret;
        }
        String statusQuery = "";
        for (int i = 0; i < statuses.length; i++) {
            if (i > 0) {
                statusQuery = statusQuery + ",";
            }
            statusQuery = statusQuery + DownloadStatus.toOrdinal(statuses[i]);
        }
        final String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s in (%s)", "ContentID", DOWNLOAD_STATUS_TABLE, "DownloadStatus", statusQuery);
        ArrayList<String> list = new QueryRunner<ArrayList<String>>().execute(new QueryTask<ArrayList<String>>() {
            @Override
            public ArrayList<String> runQuery(QueryResult results) {
                results.cursor = database.rawQuery(query, null);
                ArrayList<String> result = new ArrayList<String>();
                while (results.cursor.moveToNext()) {
                    result.add(results.cursor.getString(0));
                }
                return result;
            }
        });
        if (list != null) {
            ret = list;
        }
        return ret;
    }

    /**
     * Returns the singleton without creating it, so it is null before the first getInstance call.
     */
    public static ContentDatabase peekInstance() {
        return instance;
    }

    /**
     * The flag is inlined as the IsAnnotation value; queryHighlights adds no annotation condition
     * for ALL, so its -1 never reaches SQL.
     */
    public enum HighlightFilter {
        ALL(-1),
        HIGHLIGHTS_ONLY(0),
        ANNOTATIONS_ONLY(1);

        private int annotationFlag;

        private HighlightFilter(int flag) {
            this.annotationFlag = flag;
        }
    }
}
