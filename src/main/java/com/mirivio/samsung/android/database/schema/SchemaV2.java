package com.mirivio.samsung.android.database.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.data.SchemaImpl;
import com.mirivio.samsung.android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Schema for database version 2. It adds EPubItems and Highlights, new Volumes columns, and
 * chapter fields on Bookmarks.
 */
public class SchemaV2 extends DatabaseUpgrader {
    private static final String volumesTable = "Volumes";
    private static final String tabContentTable = "Tab_Content";
    private static final String bookmarksTable = "Bookmarks";
    private static final String downloadStatusTable = "DownloadStatus";
    private static final String epubItemsTable = "EPubItems";
    private static final String highlightsTable = "Highlights";
    /**
     * Compared with version 1, this adds ContentOrigin, SideLoadedUniqueID and ContentURL, and
     * DecryptKeys is no longer in Volumes.
     */
    private static final String contentColumns = "ContentID text primary key, " +
                                                   SchemaImpl.integerColumns("AverageRating", "Accessibility",
            "Monetization", "ContentOrigin") +
                                                   SchemaImpl.textColumns("LastModified", "ImageID",
                                                              "Title", "Publisher", "Author",
                                                              "InvertedAuthor", "SideLoadedUniqueID", "ContentURL") +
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
    
    /**
     * The primary key is still BookmarkedContentID alone, so there is one bookmark row per content
     * item despite the new chapter fields.
     */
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
    
    /**
     * Keyed on parent content plus item key, so the same item key may repeat across different
     * books.
     */
    private static final String epubItemsSql =
        SchemaImpl.createTableSql(epubItemsTable,
                SchemaImpl.textColumns("ParentContentID", "EPubItemKey", "DecryptKey", "Title", "FullPath", "OpfID") +
                SchemaImpl.integerColumns("OPFOrder", "NCXOrder") +
                SchemaImpl.bitColumns("IsChapter") +
                SchemaImpl.primaryKeyClause("ParentContentID", "EPubItemKey"));
    
    /**
     * Keyed on HighlightID alone, so a highlight ID must be unique across all books.
     */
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
    
    public SchemaV2(SQLiteDatabase db) {
        super(db);
    }
    
    /**
     * Raw List of Pair entries, each holding a column name and the value text NULL. Only
     * ContentURL is listed here.
     */
    private void createVolumesTable() {
        List colsToAdd = new ArrayList();
        colsToAdd.add(new Pair("ContentURL", "NULL"));
        tableHelper.createTable(volumesTable, volumesSql, null, colsToAdd);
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
     * The upgrade touches Volumes only. EPubItems and Highlights are not created on this path.
     */
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        createVolumesTable();
    }
}
