package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SchemaImpl;

/**
 * Schema for database version 3. Only Volumes differs from version 2.
 */
public class SchemaV3 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    private static final String epubItemsTable = "EPubItems";
    private static final String highlightsTable = "Highlights";
    /**
     * ContentURL is absent here, unlike version 2. SideLoadedUniqueID and ContentOrigin remain.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                                   SchemaImpl.integerColumns("AverageRating", "Accessibility",
            "Monetization", "ContentOrigin") +
                                                   SchemaImpl.textColumns("LastModified", "ImageID",
                                                              "Title", "Publisher", "Author",
                                                              "InvertedAuthor", "SideLoadedUniqueID") +
                                                   SchemaImpl.realColumns("PriceBeforeTax") +
                                                   SchemaImpl.longColumns("DateLastRead");
    private static final String volumesSql = SchemaImpl.createTableSql(volumesTable,
            contentColumns +
                SchemaImpl.textColumns("Description", "SampleEpubURL",
                    "TOCEpubURL", "FullEpubURL") +
                SchemaImpl.integerColumns("FullEPubSize", "SampleEPubSize",
                    "TOCEPubSize") +
                "HasEpubData bit");
    
    private static final String tabContentSql = SchemaImpl.createTableSql(tabContentTable,
            SchemaImpl.integerColumns("TabOrder") + 
            SchemaImpl.textColumns("TabContentID", "TabContentType", "Name") +
            SchemaImpl.primaryKeyClause("TabContentID", "Name"));
    
    private static final String bookmarksSql = SchemaImpl.createTableSql(bookmarksTable,
            SchemaImpl.textColumns("BookmarkedContentID", "BookmarkDateCreated",
                        "Anchor", "EpubContentSource") +
            SchemaImpl.realColumns("BookProgress", "ChapterProgress") +
            SchemaImpl.integerColumns("ChapterNumber") +
            SchemaImpl.bitColumns("SentToServer") +
            SchemaImpl.primaryKeyClause("BookmarkedContentID"));
    
    private static final String downloadStatusSql =
        SchemaImpl.createTableSql(downloadStatusTable,
                SchemaImpl.textColumns("ContentID") + 
                SchemaImpl.integerColumns("DownloadStatus") +
                SchemaImpl.primaryKeyClause("ContentID"));
    
    private static final String epubItemsSql =
        SchemaImpl.createTableSql(epubItemsTable,
                SchemaImpl.textColumns("ParentContentID", "EPubItemKey", "DecryptKey", "Title", "FullPath", "OpfID") +
                SchemaImpl.integerColumns("OPFOrder", "NCXOrder") +
                SchemaImpl.bitColumns("IsChapter") +
                SchemaImpl.primaryKeyClause("ParentContentID", "EPubItemKey"));
    
    private static final String highlightsSql =
        SchemaImpl.createTableSql(highlightsTable,
                SchemaImpl.textColumns("HighlightID", "ContentID",
                    "StartElementPath", "EndElementPath", "StartDependencyID",
                    "EndDependencyID", "HighlightText", "NoteText") +
                SchemaImpl.integerColumns("ChapterNumber",
                    "StartChildOffset", "EndChildOffset",
                    "StartCharOffset", "EndCharOffset") +
                SchemaImpl.bitColumns("IsDeleted", "IsAnnotation") +
                SchemaImpl.realColumns("ChapterProgress") +
                SchemaImpl.longColumns("DateCreated") +
                SchemaImpl.primaryKeyClause("HighlightID"));
    
    public SchemaV3(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Drop then create, so any highlight rows kept under the previous definition are discarded.
     */
    private void createHighlightsTable() {
        db.execSQL("DROP TABLE IF EXISTS " + highlightsTable);
        db.execSQL(highlightsSql);
    }

    /**
     * Destroys existing data. All six tables are dropped before any is recreated.
     */
    @Override
    public void createTables() {
        // Drop all current tables and recreate
        db.execSQL("DROP TABLE IF EXISTS " + volumesTable);
        db.execSQL("DROP TABLE IF EXISTS " + tabContentTable);
        db.execSQL("DROP TABLE IF EXISTS " + bookmarksTable);
        db.execSQL("DROP TABLE IF EXISTS " + downloadStatusTable);
        db.execSQL("DROP TABLE IF EXISTS " + epubItemsTable);
        db.execSQL("DROP TABLE IF EXISTS " + highlightsTable);
        db.execSQL(volumesSql);
        db.execSQL(tabContentSql);
        db.execSQL(bookmarksSql);
        db.execSQL(downloadStatusSql);
        db.execSQL(epubItemsSql);
        db.execSQL(highlightsSql);
    }
    
    /**
     * Only Highlights is rebuilt. Volumes is not altered, so a ContentURL column added by the
     * version 2 upgrade stays in existing databases.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createHighlightsTable();
    }
}
