package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SchemaImpl;

/**
 * Schema for database version 1. createTables rebuilds every table from nothing, while upgrade
 * only adds what this version introduces.
 */
public class SchemaV1 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    
    /**
     * Shared leading columns of Volumes. ContentID is the primary key, so each content item has at
     * most one row.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                               SchemaImpl.integerColumns("AverageRating", "Accessibility",
                                                              "Monetization") +
                                               SchemaImpl.textColumns("LastModified", "ImageID",
                                                          "Title", "Publisher", "Author", "InvertedAuthor")+
                                               SchemaImpl.realColumns("PriceBeforeTax") +
                                               SchemaImpl.longColumns("DateLastRead");
    private static final String volumesSql = SchemaImpl.createTableSql(volumesTable,
                                                           contentColumns +
                                                               SchemaImpl.textColumns("Description",
                                                                          "SampleEpubURL", "TOCEpubURL",
                                                                          "FullEpubURL", "DecryptKeys text") +
                                                               SchemaImpl.integerColumns("FullEPubSize",
                                                                             "SampleEPubSize",
                                                                             "TOCEPubSize") +
                                                               "HasEpubData bit");
    
    private static final String tabContentSql = SchemaImpl.createTableSql(tabContentTable,
            SchemaImpl.integerColumns("TabOrder") + 
            SchemaImpl.textColumns("TabContentID", "TabContentType", "Name") +
            SchemaImpl.primaryKeyClause("TabContentID", "Name"));
    
    private static final String bookmarksSql = SchemaImpl.createTableSql(bookmarksTable,
            SchemaImpl.textColumns("BookmarkedContentID", "BookmarkDateCreated", "Anchor",
                        "EpubContentSource") +
                                                 SchemaImpl.realColumns("BookProgress") +
                                                 SchemaImpl.bitColumns("SentToServer") +
                                                 SchemaImpl.primaryKeyClause("BookmarkedContentID"));
    
    private static final String downloadStatusSql =
        SchemaImpl.createTableSql(downloadStatusTable,
                SchemaImpl.textColumns("ContentID") + 
                SchemaImpl.integerColumns("DownloadStatus") +
                SchemaImpl.primaryKeyClause("ContentID"));

    public SchemaV1(SQLiteDatabase database) {
        super(database);
    }
    
    /**
     * Despite its name, this only creates the Volumes table through the table helper.
     */
    private void openExternalDatabase() {
        tableHelper.createTable(volumesTable, volumesSql, null, null);
    }
    
    private void createTabContent() {
        tableHelper.createTable(tabContentTable, tabContentSql, null, null);
    }

    /**
     * Destroys existing data. Every table is dropped before any is recreated.
     */
    @Override
    public void createTables() {
        // Drop all current tables and recreate
        db.execSQL("DROP TABLE IF EXISTS " + volumesTable);
        db.execSQL("DROP TABLE IF EXISTS " + tabContentTable);
        db.execSQL("DROP TABLE IF EXISTS " + bookmarksTable);
        db.execSQL("DROP TABLE IF EXISTS " + downloadStatusTable);
        
        // Creates run only after all drops have finished, so no definition from an older version
        // survives.
        db.execSQL(volumesSql);
        db.execSQL(tabContentSql);
        db.execSQL(bookmarksSql);
        db.execSQL(downloadStatusSql);
    }

    /**
     * Upgrading to this version creates Tab_Content and then Volumes. Bookmarks and DownloadStatus
     * are not created here and appear only through createTables.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createTabContent();
        openExternalDatabase();
    }
}
