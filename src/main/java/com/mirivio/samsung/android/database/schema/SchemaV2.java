/*
 * Defines the second database layout: six tables built as static create statements, adding
 * EPubItems and Highlights to the earlier four and widening the content and bookmark columns.
 * createTables drops all six and recreates them empty. upgrade touches only Volumes, handing its
 * new statement and a one-entry list naming ContentURL to tableHelper.recreateTable. The other
 * five tables, including the two new ones, are neither created nor altered there.
 */
package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SqlSchema;
import com.mirivio.samsung.android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SchemaV2 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    private static final String epubItemsTable = "EPubItems";
    private static final String highlightsTable = "Highlights";
    /**
     * Compared with SchemaV1, the shared content columns add ContentOrigin, SideLoadedUniqueID and
     * ContentURL. ContentID stays the inline primary key.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                                   SqlSchema.integerColumns("AverageRating", "Accessibility",
            "Monetization", "ContentOrigin") +
                                                   SqlSchema.textColumns("LastModified", "ImageID",
                                                              "Title", "Publisher", "Author",
                                                              "InvertedAuthor", "SideLoadedUniqueID", "ContentURL") +
                                                   SqlSchema.realColumns("PriceBeforeTax") +
                                                   SqlSchema.longColumns("DateLastRead");
    /**
     * Volumes here has no DecryptKeys column; the only DecryptKey column in this layout is on
     * EPubItems, one per item.
     */
    private static final String volumesSql = SqlSchema.createTableSql(volumesTable,
            contentColumns +
                SqlSchema.textColumns("Description", "SampleEpubURL",
                    "TOCEpubURL", "FullEpubURL") +
                SqlSchema.integerColumns("FullEPubSize", "SampleEPubSize",
                    "TOCEPubSize") +
                "HasEpubData bit");
    
    private static final String tabContentSql = SqlSchema.createTableSql(tabContentTable,
            SqlSchema.integerColumns("TabOrder") + 
            SqlSchema.textColumns("TabContentID", "TabContentType", "Name") +
            SqlSchema.primaryKeyClause("TabContentID", "Name"));
    
    /**
     * Bookmarks keeps one row per BookmarkedContentID and also records chapter number and chapter
     * progress.
     */
    private static final String bookmarksSql = SqlSchema.createTableSql(bookmarksTable,
            SqlSchema.textColumns("BookmarkedContentID", "BookmarkDateCreated",
                        "Anchor", "EpubContentSource") +
            SqlSchema.realColumns("BookProgress", "ChapterProgress") +
            SqlSchema.integerColumns("ChapterNumber") +
            SqlSchema.bitColumns("SentToServer") +
            SqlSchema.primaryKeyClause("BookmarkedContentID"));
    
    private static final String downloadStatusSql =
        SqlSchema.createTableSql(downloadStatusTable,
                SqlSchema.textColumns("ContentID") + 
                SqlSchema.integerColumns("DownloadStatus") +
                SqlSchema.primaryKeyClause("ContentID"));
    
    /**
     * EPubItems is keyed on the pair ParentContentID and EPubItemKey, so an item key only needs to
     * be unique within one parent content item.
     */
    private static final String epubItemsSql =
        SqlSchema.createTableSql(epubItemsTable,
                SqlSchema.textColumns("ParentContentID", "EPubItemKey", "DecryptKey", "Title", "FullPath", "OpfID") +
                SqlSchema.integerColumns("OPFOrder", "NCXOrder") +
                SqlSchema.bitColumns("IsChapter") +
                SqlSchema.primaryKeyClause("ParentContentID", "EPubItemKey"));
    
    /**
     * Highlights is keyed on HighlightID alone. ContentID is a plain column, so any number of
     * highlights may share one content item.
     */
    private static final String highlightsSql =
        SqlSchema.createTableSql(highlightsTable,
                SqlSchema.textColumns("HighlightID", "ContentID",
                    "StartElementPath", "EndElementPath", "StartDependencyID",
                    "EndDependencyID", "HighlightText", "NoteText") +
                SqlSchema.integerColumns("ChapterNumber",
                    "StartChildOffset", "EndChildOffset",
                    "StartCharOffset", "EndCharOffset") +
                SqlSchema.bitColumns("IsDeleted", "IsAnnotation") +
                SqlSchema.realColumns("ChapterProgress") +
                SqlSchema.longColumns("DateCreated") +
                SqlSchema.primaryKeyClause("HighlightID"));
    
    public SchemaV2(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Builds the argument list with raw List and Pair types. The single pair names ContentURL with
     * the string NULL and is passed as recreateTable's fourth argument, while the third stays
     * null.
     */
    private void createVolumesTable() {
        List colsToAdd = new ArrayList();
        colsToAdd.add(new Pair("ContentURL", "NULL"));
        tableHelper.recreateTable(volumesTable, volumesSql, null, colsToAdd);
    }

    /**
     * Wipes all six tables. Every drop finishes before the first create, and IF EXISTS lets the
     * drops succeed on a database where EPubItems or Highlights were never made.
     */
    @Override
    public void createTables() {
        // Drop all current tables and recreate
        database.execSQL("DROP TABLE IF EXISTS " + volumesTable);
        database.execSQL("DROP TABLE IF EXISTS " + tabContentTable);
        database.execSQL("DROP TABLE IF EXISTS " + bookmarksTable);
        database.execSQL("DROP TABLE IF EXISTS " + downloadStatusTable);
        database.execSQL("DROP TABLE IF EXISTS " + epubItemsTable);
        database.execSQL("DROP TABLE IF EXISTS " + highlightsTable);
        database.execSQL(volumesSql);
        database.execSQL(tabContentSql);
        database.execSQL(bookmarksSql);
        database.execSQL(downloadStatusSql);
        database.execSQL(epubItemsSql);
        database.execSQL(highlightsSql);
    }
    
    /**
     * Only Volumes is rebuilt, and any exception from recreateTable propagates unchanged.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createVolumesTable();
    }
}
