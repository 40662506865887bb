/*
 * Checks that the content database upgrades older on-disk schemas without losing data. The first
 * test writes a version-91 file with SchemaV3 and a bookmark row, then clears ContentDatabase's
 * static instance so getInstance reopens that file and upgrades it. It then checks the bookmark's
 * two place columns come out swapped, that save and read round trips keep their values, and that
 * the file ends at CURRENT_DATABASE_VERSION. The second test builds each older schema in its own
 * cache file and inserts a Volumes row. It then runs SqlSchema.migrate from that version and
 * compares every table and column name with a database built by SqlSchema.createTables.
 */
package com.mirivio.samsung.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.database.schema.ContentDateUpgrade;
import com.mirivio.samsung.android.database.schema.ContentOriginUpgrade;
import com.mirivio.samsung.android.database.schema.DatabaseUpgrader;
import com.mirivio.samsung.android.database.schema.DecryptKeysUpgrade;
import com.mirivio.samsung.android.database.schema.EpubItemsUpgrade;
import com.mirivio.samsung.android.database.schema.SchemaV1;
import com.mirivio.samsung.android.database.schema.SchemaV3;
import com.mirivio.samsung.android.model.Bookmark;
import com.mirivio.samsung.android.model.MonetizationState;
import com.mirivio.samsung.android.model.PriceType;
import com.mirivio.samsung.android.model.VolumeInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseTest {

    @Test
    public void upgradedToCurrentVersionAndKeepsBookmarkAnchorAndSource() throws Exception {
        // the app's database as version 91 left it, with a bookmark row that version wrote: the place
        // in Anchor, the chapter file in EpubContentSource (as EpubItemsUpgrade reads it); the app's
        // Bookmark keeps the chapter file as its anchor, as the server's answers and the reader do
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(Application.dbName), null);
        // SchemaV3 is the builder schemaOf pairs with version 91, so this file holds exactly the
        // tables that version had.
        new SchemaV3(old).createTables();
        ContentValues row = new ContentValues();
        row.put("ContentID", "v1");
        // The Volumes row gives getVolume("v1") below a volume to return, and the bookmark row is
        // tied to it through BookmarkedContentID.
        old.insertOrThrow("Volumes", null, row);
        row = new ContentValues();
        row.put("BookmarkedContentID", "v1");
        row.put("Anchor", "chapter2.xhtml#p3");
        row.put("EpubContentSource", "OEBPS/chapter2.xhtml");
        old.insertOrThrow("Bookmarks", null, row);
        // Stamping version 91 makes the app's open path treat the file as old. The connection is
        // closed so getInstance opens the file itself.
        old.setVersion(91);
        old.close();
        // ContentDatabase keeps a static instance. Nulling it by reflection forces getInstance to
        // build a new one on this file, rather than return one an earlier test opened.
        Field instance = ContentDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContentDatabase store = ContentDatabase.getInstance(RuntimeEnvironment.getApplication());
        // After the upgrade the stored columns are swapped: the chapter file becomes the anchor
        // and the place becomes the epub source.
        assertEquals("OEBPS/chapter2.xhtml", store.getVolume("v1").getPosition().getAnchor());
        assertEquals("chapter2.xhtml#p3", store.getVolume("v1").getPosition().getEpubSource());

        VolumeInfo volume = new VolumeInfo();
        volume.setId("v1");
        volume.setTitle("A Title");
        volume.setAccessibility(PriceType.None.getCode());
        volume.setMonetization(MonetizationState.NotMonetized);
        // The anchor and epub source given here must come back unchanged on every read below.
        volume.setPosition(new Bookmark("v1", "OEBPS/ch2.html", "point(/1/4/2:5)", 0.5));
        store.saveVolume(volume);

        // Each pass reads and then saves what it read, so a save that altered the stored values
        // would show up on the second read.
        for (int i = 0; i < 2; i++) {
            // A second save writes back what was read, as the app does after reading.
            VolumeInfo read = store.getVolume("v1");
            assertEquals("A Title", read.getTitle());
            assertEquals("OEBPS/ch2.html", read.getPosition().getAnchor());
            assertEquals("point(/1/4/2:5)", read.getPosition().getEpubSource());
            store.saveVolume(read);
        }
        // The file is reopened directly, with flags 0 for read-write, only to read the version
        // number the upgrade left on it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getDatabasePath(), null, 0);
        assertEquals(ContentDatabase.CURRENT_DATABASE_VERSION, db.getVersion());
        db.close();
    }

    @Test
    public void upgradesFromEachOlderVersionKeepingRows() throws Exception {
        // This is the reference schema: tables(..., true) first runs SqlSchema.createTables on
        // this new, empty file.
        SQLiteDatabase fresh = newDatabase("current");
        Set<String> current = tables(fresh, true);
        fresh.close();
        // 79 is built from the raw SQL in VERSION_79; every other version uses the upgrader that
        // schemaOf returns.
        int[] versions = {79, 84, 85, 86, 89, 90, 91};
        for (int version : versions) {
            // Each version gets its own file named after it, e.g. "v84.db", and newDatabase
            // deletes any copy left from an earlier run.
            SQLiteDatabase db = newDatabase("v" + version);
            if (version == 79) {
                for (String sql : VERSION_79) {
                    db.execSQL(sql);
                }
            } else {
                schemaOf(version, db).createTables();
            }
            // insertOrThrow fails the test if ContentID, Title or Author is missing from the old
            // schema.
            ContentValues row = new ContentValues();
            row.put("ContentID", "v1");
            row.put("Title", "Kept");
            row.put("Author", "Mara Quill");
            db.insertOrThrow("Volumes", null, row);

            // migrate upgrades this same open connection in place, starting from the given
            // version.
            SqlSchema.migrate(db, version);

            Cursor c = db.rawQuery("SELECT Title FROM Volumes WHERE ContentID = 'v1'", null);
            // A false moveToFirst means the upgrade rebuilt or replaced Volumes without copying
            // the row across.
            assertTrue("row lost upgrading from " + version, c.moveToFirst());
            assertEquals("Kept", c.getString(0));
            c.close();
            // Names compare as "table.column" with the column lowercased. A column that differs
            // only in case still matches, but a missing, extra or renamed one fails.
            assertEquals("schema after upgrading from " + version, current, tables(db, false));
            db.close();
        }
    }

    /** Version 79 tables: before the column renames and the InvertedAuthor and DateLastRead columns. */
    private static final String[] VERSION_79 = {
        "CREATE TABLE Volumes (ContentID text primary key, AverageRating integer, Accessibility integer, "
            + "Monetization integer, LastAccessed integer, PersistPriority integer, LastSynchronized integer, "
            + "Pinned integer, DateCreated text, LastModified text, ImageID text, Status text, Title text, "
            + "Publisher text, Author text, CreatorName text, PriceBeforeTax real, NumShortcovers integer, "
            + "Description text, SampleEpubURL text, TOCEpubURL text, FullEpubURL text, DecryptKeys text, "
            + "FullEPubSize integer, SampleEPubSize integer, TOCEPubSize integer, HasEpubData bit)",
        "CREATE TABLE Tab_Content (LastAccessed integer, PersistPriority integer, LastSynchronized integer, "
            + "Pinned integer, TabOrder integer, ContentID text, CONTENT_TYPE text, Name text, "
            + "PRIMARY KEY (ContentID, Name))",
        "CREATE TABLE Bookmarks (BookmarkedContentID text, BookmarkDateCreated text, Anchor text, "
            + "EpubContentSource text, bookmarkChapterProgress real, SentToServer bit, PRIMARY KEY (BookmarkedContentID))",
        "CREATE TABLE DownloadStatus (ContentID text, DownloadStatus integer, PRIMARY KEY (ContentID))"
    };

    /**
     * Any version not listed here gets SchemaV3, including 91.
     */
    private static DatabaseUpgrader schemaOf(int version, SQLiteDatabase db) {
        switch (version) {
            case 84: return new ContentDateUpgrade(db);
            case 85: return new DecryptKeysUpgrade(db);
            case 86: return new SchemaV1(db);
            case 89: return new EpubItemsUpgrade(db);
            case 90: return new ContentOriginUpgrade(db);
            default: return new SchemaV3(db);
        }
    }

    /**
     * The result of delete is ignored, because on a first run there is no file to delete.
     */
    private static SQLiteDatabase newDatabase(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".db");
        file.delete();
        return SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    /** Table and column names; the fresh database is built as the app builds one. */
    private static Set<String> tables(SQLiteDatabase db, boolean create) {
        // Only the reference database is created here; old databases are compared exactly as the
        // migration left them.
        if (create) {
            SqlSchema.createTables(db);
        }
        Set<String> names = new TreeSet<String>();
        // android_metadata is skipped because Android adds it to the databases it opens, so it is
        // not part of the app's schema.
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata'", null);
        while (t.moveToNext()) {
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) {
                // For example, the ContentID column of Volumes is recorded as "Volumes.contentid".
                names.add(t.getString(0) + "." + c.getString(c.getColumnIndex("name")).toLowerCase());
            }
            c.close();
        }
        t.close();
        return names;
    }
}
