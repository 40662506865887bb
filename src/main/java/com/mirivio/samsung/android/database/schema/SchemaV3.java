/*
 * Defines the third database layout: the same six tables as SchemaV2, except that the shared
 * content columns drop ContentURL. createTables drops and recreates all six empty. upgrade only
 * drops and recreates Highlights, calling execSQL directly rather than going through tableHelper.
 * Because upgrade does not rebuild Volumes, a database that reaches this layout by upgrade keeps
 * its existing Volumes columns, while one built by createTables gets Volumes without ContentURL.
 */
package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SqlSchema;

public class SchemaV3 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    private static final String epubItemsTable = "EPubItems";
    private static final String highlightsTable = "Highlights";
    /**
     * ContentURL is absent from these content columns, and ContentID remains the inline primary
     * key.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                                   SqlSchema.integerColumns("AverageRating", "Accessibility",
            "Monetization", "ContentOrigin") +
                                                   SqlSchema.textColumns("LastModified", "ImageID",
                                                              "Title", "Publisher", "Author",
                                                              "InvertedAuthor", "SideLoadedUniqueID") +
                                                   SqlSchema.realColumns("PriceBeforeTax") +
                                                   SqlSchema.longColumns("DateLastRead");
    /**
     * The Volumes statement is used only by createTables in this class.
     */
    private static final String volumesSql = SqlSchema.createTableSql(volumesTable,
            contentColumns +
                SqlSchema.textColumns("Description", "SampleEpubURL",
                    "TOCEpubURL", "FullEpubURL") +
                SqlSchema.integerColumns("FullEPubSize", "SampleEPubSize",
                    "TOCEPubSize") +
                "HasEpubData bit");
    
    /**
     * Tab_Content keeps its composite key of TabContentID and Name.
     */
    private static final String tabContentSql = SqlSchema.createTableSql(tabContentTable,
            SqlSchema.integerColumns("TabOrder") + 
            SqlSchema.textColumns("TabContentID", "TabContentType", "Name") +
            SqlSchema.primaryKeyClause("TabContentID", "Name"));
    
    /**
     * Bookmarks has one row per BookmarkedContentID, with chapter number and progress columns.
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
     * EPubItems is keyed on ParentContentID plus EPubItemKey and is used only by createTables
     * here.
     */
    private static final String epubItemsSql =
        SqlSchema.createTableSql(epubItemsTable,
                SqlSchema.textColumns("ParentContentID", "EPubItemKey", "DecryptKey", "Title", "FullPath", "OpfID") +
                SqlSchema.integerColumns("OPFOrder", "NCXOrder") +
                SqlSchema.bitColumns("IsChapter") +
                SqlSchema.primaryKeyClause("ParentContentID", "EPubItemKey"));
    
    /**
     * Shared by createTables and createHighlightsTable, so both paths produce the same Highlights
     * table.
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
    
    public SchemaV3(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Drops, then recreates from highlightsSql, so every stored highlight row is discarded. IF
     * EXISTS lets this run when the table is absent.
     */
    private void createHighlightsTable() {
        database.execSQL("DROP TABLE IF EXISTS " + highlightsTable);
        database.execSQL(highlightsSql);
    }

    /**
     * Drops all six tables before creating any, discarding every row; the creates follow the same
     * order as the drops.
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
     * Only Highlights changes and the other five tables keep their data. An SQLException from
     * execSQL propagates to the caller.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createHighlightsTable();
    }
}
