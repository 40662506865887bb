/*
 * Moves the content tables to a schema whose dates are numeric. Tab_Content and Bookmarks are
 * rebuilt with renamed columns, and Volumes is rebuilt with InvertedAuthor and DateLastRead,
 * before any rows are rewritten. upgrade() keeps that order because the row rewrites write into
 * the columns the rebuilds add. Each bookmark's stored date is read in the device's current time
 * zone, written back to the bookmark as a UTC string, and written to its volume as milliseconds.
 * createTables() instead drops the four tables and builds them empty from the same CREATE
 * statements.
 */
package com.mirivio.samsung.android.database.schema;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.mirivio.samsung.android.data.SqlSchema;
import com.mirivio.samsung.android.util.AppUtils;
import com.mirivio.samsung.android.util.Pair;
import com.mirivio.samsung.android.util.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes date fields from string representation in user's local time zone
 * to Unix timestamps in milliseconds.
 */
public class ContentDateUpgrade extends DatabaseUpgrader {
    
    /**
     * Shared by Volumes and Tab_Content, so both tables get the same four integer columns from one
     * definition.
     */
    private static String EXTRA_VOLUME_COLUMNS =
            SqlSchema.integerColumns("LastAccessed", "PersistPriority", "LastSynchronized", "Pinned");
    /**
     * Volumes columns other than the download and key fields that only CREATE_VOLUMES_SQL appends;
     * DateLastRead is a long column so it can hold millisecond timestamps.
     */
    private static final String VOLUME_COLUMNS =
            "ContentID text primary key, "
            + SqlSchema.integerColumns("AverageRating", "Accessibility", "Monetization")
            + EXTRA_VOLUME_COLUMNS
            + SqlSchema.textColumns("DateCreated", "LastModified",
                    "ImageID", "Status", "Title", "Publisher",
                    "Author", "InvertedAuthor", "CreatorName")
            + SqlSchema.realColumns("PriceBeforeTax")
            + SqlSchema.longColumns("DateLastRead");
    
    /**
     * Volumes is the only table here whose DecryptKeys column stores a volume's key text, which
     * later upgraders read and convert.
     */
    private static final String CREATE_VOLUMES_SQL = SqlSchema.createTableSql("Volumes", 
            VOLUME_COLUMNS
            + "NumShortcovers integer, Description text, SampleEpubURL text, TOCEpubURL text, FullEpubURL text,"
            + " DecryptKeys text, FullEPubSize integer,SampleEPubSize integer,TOCEPubSize integer, HasEpubData bit");
    private static final String CREATE_TAB_CONTENT_SQL = SqlSchema.createTableSql("Tab_Content",
            EXTRA_VOLUME_COLUMNS
            + SqlSchema.integerColumns("TabOrder")
            + SqlSchema.textColumns("TabContentID", "TabContentType", "Name")
            + SqlSchema.primaryKeyClause("TabContentID", "Name"));

    private static final String CREATE_BOOKMARKS_SQL = SqlSchema.createTableSql("Bookmarks",
            SqlSchema.textColumns("BookmarkedContentID", "BookmarkDateCreated",
                    "Anchor", "EpubContentSource")
            + SqlSchema.realColumns("BookProgress")
            + SqlSchema.bitColumns("SentToServer")
            + SqlSchema.primaryKeyClause("BookmarkedContentID"));
    
    private static final String CREATE_DOWNLOAD_STATUS_SQL = SqlSchema.createTableSql("DownloadStatus",
            SqlSchema.textColumns("ContentID")
            + SqlSchema.integerColumns("DownloadStatus")
            + SqlSchema.primaryKeyClause("ContentID"));

    private ContentValues buildDateLastReadValues(long timeUtc) {
        ContentValues val = new ContentValues();
        val.put("DateLastRead", timeUtc);
        return val;
    }
    
    private ContentValues buildInvertedAuthorValues(String invertedAuthor) {
        ContentValues val = new ContentValues();
        val.put("InvertedAuthor", invertedAuthor);
        return val;
    }
    
    private ContentValues buildBookmarkDateValues(String bookmarkDate) {
        ContentValues val = new ContentValues();
        val.put("BookmarkDateCreated", bookmarkDate);
        return val;
    }
    
    public ContentDateUpgrade(SQLiteDatabase database) {
        super(database);
    }

    /**
     * For every bookmark, parses BookmarkDateCreated as local time, then writes it back as a
     * formatted UTC string and copies the milliseconds into its volume's DateLastRead. Only the
     * Volumes update count is checked. A bookmark whose ContentID matches no volume, or several,
     * throws SQLException and stops the loop partway through the rows.
     */
    private void convertBookmarkDates() throws InstantiationException {
        List<Object[]> rows = tableHelper.queryRows("Bookmarks", 
                new String[] { "BookmarkedContentID", "BookmarkDateCreated" });
        for (int i = 0; i < rows.size(); i++) {
            String contentId = (String) rows.get(i)[0];
            String lastRead = (String) rows.get(i)[1];
            // The zone is whatever the device uses when the upgrade runs, so the same stored
            // string gives different milliseconds on devices set to different zones.
            long lastReadUtc = AppUtils.parseDateToMillis(lastRead, Time.getCurrentTimezone());
            String utcDateString = AppUtils.formatUtcMillis(lastReadUtc);
            
            // Update bookmarks with the reformatted date
            int updatedRows = database.update("Bookmarks", buildBookmarkDateValues(utcDateString),
                    "BookmarkedContentID = ?", new String[] { contentId });
            
            // Update volumes with the date in millis
            updatedRows = database.update("Volumes", buildDateLastReadValues(lastReadUtc),
                    "ContentID = ?", new String[] { contentId });
            if (updatedRows != 1) {
                throw new SQLException("update() changed " + updatedRows + " numRows");
            }
        }
    }

    /**
     * Fills InvertedAuthor for each volume from its Author text through TextFormatter. If an
     * update by ContentID changes any count of rows other than one, SQLException is thrown.
     */
    private void updateInvertedAuthors() throws InstantiationException {
        List<Object[]> volumeData = tableHelper.queryRows("Volumes", 
                new String[] { "ContentID", "Author" });
        for (int i = 0; i < volumeData.size(); i++) {
            String contentId = (String) volumeData.get(i)[0];
            String authorsList = (String) volumeData.get(i)[1];
            
            String invertedAuthors = TextFormatter.INSTANCE.formatAuthors(authorsList);
            int updatedRows = database.update("Volumes", buildInvertedAuthorValues(invertedAuthors),
                    "ContentID = ?", new String[] { contentId });
            if (updatedRows != 1) {
                throw new SQLException("update() changed " + updatedRows + " numRows");
            }
        }
    }
    
    /**
     * Rebuilds Volumes from CREATE_VOLUMES_SQL with no renames. Each pair gives a column and an
     * SQL literal for it, so rows carried over start with InvertedAuthor NULL and DateLastRead -1
     * until the later steps write real values.
     */
    private void recreateVolumesWithDefaults() {
        List<Pair<String, String>> defaults = new ArrayList<Pair<String, String>>();
        defaults.add(new Pair("InvertedAuthor", "NULL"));
        defaults.add(new Pair("DateLastRead", "-1"));
        tableHelper.recreateTable("Volumes", CREATE_VOLUMES_SQL, null, defaults);
    }
    
    /**
     * The second name of each pair is a column of CREATE_TAB_CONTENT_SQL; the first is a name the
     * new schema does not contain.
     */
    private void recreateTabContentWithRenames() {
        List<Pair<String, String>> renames = new ArrayList<Pair<String, String>>();
        renames.add(new Pair("CONTENT_TYPE", "TabContentType"));
        renames.add(new Pair("ContentID", "TabContentID"));
        tableHelper.recreateTable("Tab_Content", CREATE_TAB_CONTENT_SQL, renames, null);
    }
    
    /**
     * BookProgress is the schema's column; bookmarkChapterProgress does not appear in
     * CREATE_BOOKMARKS_SQL.
     */
    private void recreateBookmarksWithRenames() {
        List<Pair<String, String>> renames = new ArrayList<Pair<String, String>>();
        renames.add(new Pair("bookmarkChapterProgress", "BookProgress"));
        tableHelper.recreateTable("Bookmarks", CREATE_BOOKMARKS_SQL, renames, null);
    }

    /**
     * Dropping before creating means any existing rows are discarded and the tables come back
     * empty in this version's shape.
     */
    @Override
    public void createTables() {
        database.execSQL("DROP TABLE IF EXISTS Volumes");
        database.execSQL("DROP TABLE IF EXISTS Tab_Content");
        database.execSQL("DROP TABLE IF EXISTS Bookmarks");
        database.execSQL("DROP TABLE IF EXISTS DownloadStatus");
        
        database.execSQL(CREATE_VOLUMES_SQL);
        database.execSQL(CREATE_TAB_CONTENT_SQL);
        database.execSQL(CREATE_BOOKMARKS_SQL);
        database.execSQL(CREATE_DOWNLOAD_STATUS_SQL);
    }
    
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        // Rename the columns carried over from the old schema
        recreateBookmarksWithRenames();
        recreateTabContentWithRenames();
        // Recreate the volumes table with defaults for the new columns
        recreateVolumesWithDefaults();

        // Needs Volumes already rebuilt, since it writes the InvertedAuthor column the rebuild
        // adds.
        updateInvertedAuthors();

        // Runs last; it reads the rebuilt Bookmarks and writes DateLastRead, which exists only
        // after the Volumes rebuild.
        convertBookmarkDates();
        
    }
}
