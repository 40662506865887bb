/*
 * Defines the SQL for the first database layout: four tables whose create statements are built
 * once as static strings from SqlSchema column helpers, applied through the database and
 * tableHelper inherited from DatabaseUpgrader. createTables wipes the layout and builds it fresh.
 * upgrade hands only Tab_Content and then Volumes to tableHelper.recreateTable, and leaves
 * Bookmarks and DownloadStatus as they are.
 */
package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SqlSchema;

public class SchemaV1 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    
    /**
     * Shared content columns. ContentID is declared as the primary key inline here, so the Volumes
     * statement needs no separate key clause.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                               SqlSchema.integerColumns("AverageRating", "Accessibility",
                                                              "Monetization") +
                                               SqlSchema.textColumns("LastModified", "ImageID",
                                                          "Title", "Publisher", "Author", "InvertedAuthor")+
                                               SqlSchema.realColumns("PriceBeforeTax") +
                                               SqlSchema.longColumns("DateLastRead");
    /**
     * Volumes is the content columns plus its own URL, size and flag columns, with "HasEpubData
     * bit" written out literally as the final column.
     */
    private static final String volumesSql = SqlSchema.createTableSql(volumesTable,
                                                           contentColumns +
                                                               SqlSchema.textColumns("Description",
                                                                          "SampleEpubURL", "TOCEpubURL",
                                                                          "FullEpubURL", "DecryptKeys text") +
                                                               SqlSchema.integerColumns("FullEPubSize",
                                                                             "SampleEPubSize",
                                                                             "TOCEPubSize") +
                                                               "HasEpubData bit");
    
    /**
     * Tab_Content has a composite key, so one TabContentID may appear once for each distinct Name.
     */
    private static final String tabContentSql = SqlSchema.createTableSql(tabContentTable,
            SqlSchema.integerColumns("TabOrder") + 
            SqlSchema.textColumns("TabContentID", "TabContentType", "Name") +
            SqlSchema.primaryKeyClause("TabContentID", "Name"));
    
    /**
     * Bookmarks is keyed on BookmarkedContentID alone, so a content item can hold at most one
     * bookmark row.
     */
    private static final String bookmarksSql = SqlSchema.createTableSql(bookmarksTable,
            SqlSchema.textColumns("BookmarkedContentID", "BookmarkDateCreated", "Anchor",
                        "EpubContentSource") +
                                                 SqlSchema.realColumns("BookProgress") +
                                                 SqlSchema.bitColumns("SentToServer") +
                                                 SqlSchema.primaryKeyClause("BookmarkedContentID"));
    
    /**
     * DownloadStatus holds one status row per ContentID.
     */
    private static final String downloadStatusSql =
        SqlSchema.createTableSql(downloadStatusTable,
                SqlSchema.textColumns("ContentID") + 
                SqlSchema.integerColumns("DownloadStatus") +
                SqlSchema.primaryKeyClause("ContentID"));

    public SchemaV1(SQLiteDatabase database) {
        super(database);
    }
    
    /**
     * Passes the Volumes name and create statement to recreateTable, with both optional arguments
     * null.
     */
    private void openExternalDatabase() {
        tableHelper.recreateTable(volumesTable, volumesSql, null, null);
    }
    
    private void createTabContent() {
        tableHelper.recreateTable(tabContentTable, tabContentSql, null, null);
    }

    /**
     * Destroys every row in the four tables. Each drop runs before any create, and IF EXISTS keeps
     * a drop from failing when a table is absent, as on a fresh database.
     */
    @Override
    public void createTables() {
        // Drop all current tables and recreate
        database.execSQL("DROP TABLE IF EXISTS " + volumesTable);
        database.execSQL("DROP TABLE IF EXISTS " + tabContentTable);
        database.execSQL("DROP TABLE IF EXISTS " + bookmarksTable);
        database.execSQL("DROP TABLE IF EXISTS " + downloadStatusTable);
        
        database.execSQL(volumesSql);
        database.execSQL(tabContentSql);
        database.execSQL(bookmarksSql);
        database.execSQL(downloadStatusSql);
    }

    /**
     * Tab_Content is rebuilt before Volumes. If recreateTable throws for Tab_Content, the
     * exception propagates to the caller and Volumes is never reached.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createTabContent();
        openExternalDatabase();
    }
}
