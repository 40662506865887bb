/*
 * Adds the EPubItems table, fills it from data already on the device, then brings Volumes and
 * Bookmarks to this version's columns. upgrade() builds EPubItems first because it reads each
 * volume's DecryptKeys, and the recreated Volumes has no such column. For each volume it also
 * parses the cached NCX table of contents into a map from cache path to chapter index. Volumes and
 * Bookmarks are then rebuilt with values for their new columns. Last, each bookmark's
 * ChapterNumber is looked up in its volume's map. createTables() drops and recreates all five
 * tables empty.
 */
package com.mirivio.samsung.android.database.schema;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mirivio.samsung.android.data.SqlSchema;
import com.mirivio.samsung.android.util.EpubCacheManager;
import com.mirivio.samsung.android.util.Pair;
import com.mirivio.samsung.android.util.XmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EpubItemsUpgrade extends DatabaseUpgrader {
    
    /**
     * Column names of EPubItems, used by the CREATE statement and the row builders so they cannot
     * drift apart.
     */
    protected static final String IS_CHAPTER = "IsChapter";
    protected static final String NCX_ORDER = "NCXOrder";
    protected static final String OPF_ORDER = "OPFOrder";
    protected static final String OPF_ID = "OpfID";
    protected static final String FULL_PATH = "FullPath";
    protected static final String TITLE = "Title";
    protected static final String DECRYPT_KEY = "DecryptKey";
    protected static final String EPUB_ITEM_KEY = "EPubItemKey";
    protected static final String PARENT_CONTENT_ID = "ParentContentID";
    
    private static final String VOLUMES_TABLE = "Volumes";
    private static final String TAB_CONTENT_TABLE = "Tab_Content";
    private static final String BOOKMARKS_TABLE = "Bookmarks";
    private static final String DOWNLOAD_STATUS_TABLE = "DownloadStatus";
    private static final String EPUB_ITEMS_TABLE = "EPubItems";

    /**
     * Same separator strings DecryptKeysUpgrade writes: FIELD_SEPARATOR between the fields of one
     * item, ENTRY_SEPARATOR between items.
     */
    private static final String FIELD_SEPARATOR = "!:!";
    private static final String ENTRY_SEPARATOR = "~:~";
    
    private static final String BASE_VOLUME_COLUMNS = 
            "ContentID text primary key, "
            + SqlSchema.integerColumns("AverageRating",
                    "Accessibility", "Monetization")
            + SqlSchema.textColumns("LastModified",
                    "ImageID", "Title",
                    "Publisher", "Author",
                    "InvertedAuthor", "SideLoadedUniqueID")
            + SqlSchema.realColumns("PriceBeforeTax")
            + SqlSchema.longColumns("DateLastRead")
            + SqlSchema.bitColumns("IsSideLoaded");
    
    private static final String CREATE_VOLUMES_SQL = SqlSchema.createTableSql(VOLUMES_TABLE, 
            BASE_VOLUME_COLUMNS
            + SqlSchema.textColumns("Description", 
                    "SampleEpubURL", "TOCEpubURL", 
                    "FullEpubURL")
            + SqlSchema.integerColumns("FullEPubSize", 
                    "SampleEPubSize", "TOCEPubSize")
            + "HasEpubData bit");
    
    private static final String CREATE_TAB_CONTENT_SQL = SqlSchema.createTableSql(TAB_CONTENT_TABLE,
            SqlSchema.integerColumns("TabOrder")
            + SqlSchema.textColumns("TabContentID", "TabContentType", "Name")
            + SqlSchema.primaryKeyClause("TabContentID", "Name"));

    private static final String CREATE_BOOKMARKS_SQL = SqlSchema.createTableSql(BOOKMARKS_TABLE,
            SqlSchema.textColumns("BookmarkedContentID", "BookmarkDateCreated", 
                    "Anchor", "EpubContentSource")
            + SqlSchema.realColumns("BookProgress", "ChapterProgress")
            + SqlSchema.integerColumns("ChapterNumber")
            + SqlSchema.bitColumns("SentToServer")
            + SqlSchema.primaryKeyClause("BookmarkedContentID"));
    
    private static final String CREATE_DOWNLOAD_STATUS_SQL = SqlSchema.createTableSql(DOWNLOAD_STATUS_TABLE,
            SqlSchema.textColumns("ContentID")
            + SqlSchema.integerColumns("DownloadStatus")
            + SqlSchema.primaryKeyClause("ContentID"));

    private static final String CREATE_EPUB_ITEMS_SQL = SqlSchema.createTableSql(EPUB_ITEMS_TABLE,
            SqlSchema.textColumns(
                    PARENT_CONTENT_ID,
                    EPUB_ITEM_KEY,
                    DECRYPT_KEY,
                    TITLE,
                    FULL_PATH,
                    OPF_ID)
            + SqlSchema.integerColumns(OPF_ORDER, NCX_ORDER)
            + SqlSchema.bitColumns(IS_CHAPTER)
            + SqlSchema.primaryKeyClause(PARENT_CONTENT_ID, EPUB_ITEM_KEY));
    
    public EpubItemsUpgrade(SQLiteDatabase database) {
        super(database);
    }

    
    /**
     * Returns the index stored under the first map key that ends with fullPath. It returns -1 when
     * fullPath is null or empty, the map is null, or no key matches. The suffix test lets a
     * shorter path match a key built from the NCX directory plus src. Example: with
     * {"/cache/b/OEBPS/c2.html": 1}, "OEBPS/c2.html" gives 1. HashMap order is unspecified, so if
     * several keys share the suffix, which index wins is not fixed.
     */
    private int findChapterNumber(HashMap<String,Integer> pathMap, String fullPath) {
        if (TextUtils.isEmpty(fullPath) || pathMap == null) {
            return -1;
        }
        for (String path : pathMap.keySet()) {
            if (path.endsWith(fullPath)) {
                return pathMap.get(path);
            }
        }
        return -1;
    }

    /**
     * Row for a volume with no decrypt keys. The path serves as both key and full path, the row is
     * always marked a chapter, no DecryptKey is set, and OPFOrder is -1.
     */
    private ContentValues buildChapterValues(String contentId, String fullPath, int chapterIndex) {
        ContentValues val = new ContentValues();
        val.put(PARENT_CONTENT_ID, contentId);
        val.put(EPUB_ITEM_KEY, fullPath);
        val.put(FULL_PATH, fullPath);
        val.put(NCX_ORDER, chapterIndex);
        val.put(IS_CHAPTER, true);
        val.put(OPF_ORDER, -1);
        return val;
    }
    
    /**
     * Splits one entry on FIELD_SEPARATOR. Field 0 becomes both EPubItemKey and FullPath, and
     * field 1 becomes DecryptKey unless it is the text "null". An entry without a separator makes
     * fields[1] throw ArrayIndexOutOfBoundsException. Example: "a.html!:!null" gives key and path
     * "a.html" and no DecryptKey.
     */
    private ContentValues buildEpubItemValues(String contentId, String item, HashMap<String, Integer> pathMap) {
        // Set the parent content ID
        String[] fields = item.split("(" + FIELD_SEPARATOR + ")");
        ContentValues val = new ContentValues();
        val.put(PARENT_CONTENT_ID, contentId);
        
        // Set the full path & key
        val.put(EPUB_ITEM_KEY, fields[0]);
        String fullPath = fields[0];
        val.put(FULL_PATH, fullPath);
        
        // Set the decryption key
        if (!fields[1].equals("null")) {
            val.put(DECRYPT_KEY, fields[1]);
        }
        // Set the NCX order and the chapter flag
        if (pathMap.containsKey(fullPath)) {
            val.put(NCX_ORDER, pathMap.get(fullPath));
            val.put(IS_CHAPTER, true);
        } else {
            val.put(NCX_ORDER, -1);
            val.put(IS_CHAPTER, false);
        }
        // Set the default OPF order
        val.put(OPF_ORDER, -1);
        return val;
    }

    /**
     * Parses the NCX table of contents associated with the specified volume.
     * @see NcxNavPointHandler
     * @return A map of file path to chapter index.
     */
    private HashMap<String, Integer> readNcxChapterIndex(String contentId) {
        HashMap<String, Integer> pathMap = new HashMap<String, Integer>();
        
        // Parse the NCX table of contents in the cache
        int level = EpubCacheManager.getInstance().getCacheLevelForId(contentId);
        if (level > 0) {
            File ncxFile = EpubCacheManager.getInstance().getNcxFile(contentId, level);
            if (ncxFile != null) {
                // Each src is resolved against the NCX file's own directory, so that path plus a
                // separator is prefixed to each; a file with no parent gets an empty prefix.
                String basePath = ncxFile.getParent();
                if (basePath != null) {
                    basePath += File.separator;
                } else {
                    basePath = "";
                }
                NcxNavPointHandler navPointHandler = new NcxNavPointHandler(basePath);
                XmlParser.INSTANCE.parseFile(ncxFile, navPointHandler);
                // Indices start at 0 and follow navPoint order in the file, nested points
                // included; if two points share a src, the later index replaces the earlier one.
                pathMap = navPointHandler.getPathToIndex();
            }
        }
        return pathMap;
    }
    
    /**
     * Reads the rebuilt Bookmarks, so it must run after updateBookmarkDefaults has added
     * ChapterNumber.
     */
    private void updateBookmarkChapters(HashMap<String, HashMap<String, Integer>> pathMaps)
            throws InstantiationException {
        List<Object[]> bookmarkRows = tableHelper.queryRows(BOOKMARKS_TABLE, 
                new String[] { "BookmarkedContentID", "EpubContentSource" });
        for (Object[] row : bookmarkRows) {
            String contentId = (String) row[0];
            String fullPath = (String) row[1];
            // Find the chapter number of the bookmark & update the database
            int chapterIndex = findChapterNumber(pathMaps.get(contentId), fullPath);
            // A bookmark whose volume has no map, or whose path matches no key, keeps the
            // ChapterNumber the rebuild gave it.
            if (chapterIndex != -1) {
                ContentValues values = new ContentValues();
                values.put("ChapterNumber", chapterIndex);
                database.update(BOOKMARKS_TABLE, values, "BookmarkedContentID = ?",
                        new String[] { contentId });
            }
        }
    }
    
    /**
     * Recreates the EPubItems table and fills it from the volumes' decrypt keys or NCX chapters.
     * @return The NCX path maps of all volumes, by content ID
     */
    private HashMap<String, HashMap<String, Integer>> createEpubItems() throws InstantiationException {

        // Dropping first means a second run starts from an empty EPubItems instead of failing on
        // keys already present.
        database.execSQL("DROP TABLE IF EXISTS " + EPUB_ITEMS_TABLE);
        database.execSQL(CREATE_EPUB_ITEMS_SQL);
        // Read in all the ePub-related volumes
        List<Object[]> rows = tableHelper.queryRows(VOLUMES_TABLE, 
                new String[] { "ContentID", "DecryptKeys" });
        
        HashMap<String, HashMap<String, Integer>> pathMaps = new HashMap<String,HashMap<String,Integer>>();
        for (Object[] row : rows) {
            String contentId = (String) row[0];
            String decryptKeys = (String) row[1];
            
            // The map is read for every volume, even when decrypt keys supply the item list. It
            // sets NCXOrder for those items and is also returned for the bookmark step.
            HashMap<String, Integer> pathMap = readNcxChapterIndex(contentId);
            pathMaps.put(contentId, pathMap);
            if (!TextUtils.isEmpty(decryptKeys)) {
                // Splits on one separator at a time, so two adjacent separators give an empty
                // entry, which has no second field; a trailing separator is dropped by split.
                String[] epubItems = decryptKeys.split("(" + ENTRY_SEPARATOR + ")");
                for (String item : epubItems) {
                    ContentValues vals = buildEpubItemValues(contentId, item, pathMap);
                    // insertOrThrow throws SQLException on a constraint failure. Two entries of
                    // one volume with the same path do this, since they share the primary key
                    // (ParentContentID, EPubItemKey).
                    database.insertOrThrow(EPUB_ITEMS_TABLE, FULL_PATH, vals);
                }
            } else {
                for (String fullPath : pathMap.keySet()) {
                    ContentValues vals = buildChapterValues(contentId, fullPath, pathMap.get(fullPath));
                    database.insertOrThrow(EPUB_ITEMS_TABLE, FULL_PATH, vals);
                }
            }
        }
        return pathMaps;
    }
    
    /**
     * Rebuilds Volumes from a schema without DecryptKeys, giving the SQL literals NULL and 0 for
     * SideLoadedUniqueID and IsSideLoaded.
     */
    private void updateVolumeDefaults() {
        List<Pair<String, String>> defaults = new ArrayList<Pair<String, String>>();
        defaults.add(new Pair("SideLoadedUniqueID", "NULL"));
        defaults.add(new Pair("IsSideLoaded", "0"));
        tableHelper.recreateTable(VOLUMES_TABLE, CREATE_VOLUMES_SQL, null, defaults);
    }
    
    /**
     * Double.toString(-1) yields "-1.0", which is used for both new columns, the integer
     * ChapterNumber included.
     */
    private void updateBookmarkDefaults() {
        List<Pair<String, String>> defaults = new ArrayList<Pair<String, String>>();
        defaults.add(new Pair("ChapterProgress", Double.toString(-1)));
        defaults.add(new Pair("ChapterNumber", Double.toString(-1)));
        tableHelper.recreateTable(BOOKMARKS_TABLE, CREATE_BOOKMARKS_SQL, null, defaults);
    }


    @Override
    public void createTables() {
        database.execSQL("DROP TABLE IF EXISTS " + VOLUMES_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + TAB_CONTENT_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_STATUS_TABLE);
        database.execSQL("DROP TABLE IF EXISTS " + EPUB_ITEMS_TABLE);

        database.execSQL(CREATE_VOLUMES_SQL);
        database.execSQL(CREATE_TAB_CONTENT_SQL);
        database.execSQL(CREATE_BOOKMARKS_SQL);
        database.execSQL(CREATE_DOWNLOAD_STATUS_SQL);
        database.execSQL(CREATE_EPUB_ITEMS_SQL);
    }
    
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        // Must come first, because it reads DecryptKeys, which the rebuilt Volumes no longer has.
        HashMap<String, HashMap<String, Integer>> pathMaps = createEpubItems();

        updateVolumeDefaults();
        
        updateBookmarkDefaults();
        
        // Last, because ChapterNumber exists only after the bookmark rebuild.
        updateBookmarkChapters(pathMaps);
    }
}
