/*
 * Replaces the side-loaded flag on volumes with a numeric ContentOrigin column and defines this
 * version's five tables, EPubItems included. upgrade() only rebuilds Volumes. It first reads each
 * volume's IsSideLoaded flag, because CREATE_VOLUMES_SQL has no such column, then rebuilds the
 * table with ContentOrigin 0 and writes each volume's origin index back by ContentID. It ends by
 * marking a sign-out as pending in SessionManager. createTables() drops and recreates all five
 * tables empty.
 */
package com.mirivio.samsung.android.database.schema;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SqlSchema;
import com.mirivio.samsung.android.model.ContentOrigin;
import com.mirivio.samsung.android.util.Pair;
import com.mirivio.samsung.android.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a ContentOrigin field to the Volumes table.
 */
public class ContentOriginUpgrade extends DatabaseUpgrader {
    
    private static final String VOLUMES_TABLE = "Volumes";
    private static final String TAB_CONTENT_TABLE = "Tab_Content";
    private static final String BOOKMARKS_TABLE = "Bookmarks";
    private static final String DOWNLOAD_STATUS_TABLE = "DownloadStatus";
    private static final String EPUB_ITEMS_TABLE = "EPubItems";
    
    /**
     * Has ContentOrigin as an integer column and no IsSideLoaded column, which is why the flag
     * must be read before the rebuild.
     */
    private static final String VOLUMES_BASE_COLUMNS =
            "ContentID text primary key, "
            + SqlSchema.integerColumns("AverageRating",
                    "Accessibility",
                    "Monetization", "ContentOrigin")
            + SqlSchema.textColumns("LastModified",
                    "ImageID", "Title",
                    "Publisher", "Author",
                    "InvertedAuthor", "SideLoadedUniqueID")
            + SqlSchema.realColumns("PriceBeforeTax")
            + SqlSchema.longColumns("DateLastRead");
    
    private static final String CREATE_VOLUMES_SQL = SqlSchema.createTableSql(VOLUMES_TABLE, 
            VOLUMES_BASE_COLUMNS
            + SqlSchema.textColumns("Description",
                    "SampleEpubURL", "TOCEpubURL", 
                    "FullEpubURL")
            + SqlSchema.integerColumns("FullEPubSize",
                    "SampleEPubSize", "TOCEPubSize")
            + "HasEpubData bit");
    
    private static final String CREATE_TAB_CONTENT_SQL = SqlSchema.createTableSql(TAB_CONTENT_TABLE,
            SqlSchema.integerColumns("TabOrder")
            + SqlSchema.textColumns("TabContentID", "TabContentType",
                    "Name")
            + SqlSchema.primaryKeyClause("TabContentID", "Name"));

    private static final String CREATE_BOOKMARKS_SQL = SqlSchema.createTableSql(BOOKMARKS_TABLE,
            SqlSchema.textColumns("BookmarkedContentID",
                    "BookmarkDateCreated", "Anchor",
                    "EpubContentSource")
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
                    "ParentContentID",
                    "EPubItemKey",
                    "DecryptKey",
                    "Title",
                    "FullPath",
                    "OpfID")
            + SqlSchema.integerColumns("OPFOrder",
                    "NCXOrder")
            + SqlSchema.bitColumns("IsChapter")
            + SqlSchema.primaryKeyClause("ParentContentID",
                    "EPubItemKey"));
    
    
    public ContentOriginUpgrade(SQLiteDatabase database) {
        super(database);
    }

    /**
     * The query must come before recreateTable, since the rebuilt Volumes no longer holds
     * IsSideLoaded and the flags would be lost.
     */
    private void migrateContentOrigin() throws InstantiationException {
        
        // Get the content IDs and side-loaded flags of all volumes
        List<Object[]> rows = tableHelper.queryRows(VOLUMES_TABLE, 
                new String[] { "ContentID", "IsSideLoaded" });
        
        // Recreate the volumes table with an origin of 0 for all existing volumes
        List<Pair<String, String>> defaults = new ArrayList<Pair<String, String>>();
        // The loop below overwrites this 0 for each volume read before the rebuild.
        defaults.add(new Pair("ContentOrigin", "0"));
        tableHelper.recreateTable(VOLUMES_TABLE, CREATE_VOLUMES_SQL, null, defaults);

        // Set the origin of each volume from its side-loaded flag
        for (Object[] volumeRow : rows) {
            String contentId = (String) volumeRow[0];
            ContentOrigin newOrigin;
            // Only the exact string "1" counts as side-loaded; null, "0" or any other text gives
            // the non-side-loaded origin. Example: a row ("abc", "1") is written with
            // ContentOrigin.toIndex(SIDE_LOADED).
            if ("1".equals((String) volumeRow[1]))  {
                newOrigin = ContentOrigin.SIDE_LOADED;
            } else {
                newOrigin = ContentOrigin.KOBO;
            }
            ContentValues values = new ContentValues();
            // The enum is stored as the integer from ContentOrigin.toIndex, matching the integer
            // column type.
            values.put("ContentOrigin", ContentOrigin.toIndex(newOrigin));
            // The count of changed rows is not checked, so an id that matches no row changes
            // nothing and raises no error.
            database.update(VOLUMES_TABLE, values, "ContentID = ?", 
                    new String[] { contentId });
        }
        
        // Set only after all origins are written, so an exception earlier in the method leaves the
        // flag unset.
        SessionManager.getInstance().setSignOutPending(true);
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
        migrateContentOrigin();
    }
}
