/*
 * Base for the schema upgraders. Each subclass gets the open database plus a DatabaseTableHelper
 * bound to it, and supplies createTables() and upgrade(). The static part moves a database file
 * kept under external storage into the app's current database. It opens the file, migrates its
 * schema in one transaction, copies every table row by row into the target in a second
 * transaction, then closes and deletes the file. Failures are logged rather than thrown, and once
 * the file was opened it is deleted in every case.
 */
package com.mirivio.samsung.android.database.schema;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.mirivio.samsung.android.Application;
import com.mirivio.samsung.android.data.ContentDatabase;
import com.mirivio.samsung.android.data.DatabaseTableHelper;
import com.mirivio.samsung.android.data.SqlSchema;
import com.mirivio.samsung.android.data.SqlSchema.ColumnType;

import java.io.File;
import java.util.List;

public abstract class DatabaseUpgrader {
    
    /**
     * Relative directory placed between Application.dataDir and Application.dbName to locate the
     * external database file.
     */
    public final static String databaseDir = "data/database/";
    
    protected SQLiteDatabase database;
    /**
     * Built once in the constructor against the same SQLiteDatabase, so subclass queries and the
     * updates on database act on one database.
     */
    protected DatabaseTableHelper tableHelper;
    
    public DatabaseUpgrader(SQLiteDatabase database) {
        this.database = database;
        this.tableHelper = newTableHelper(database);
    }
    
    /**
     * Builds one insertable row from the cursor's current position, choosing the getter from the
     * type at the same index as the column name. A column past the end of columnTypes is treated
     * as UNKNOWN, and UNKNOWN columns are left out of the row, so the insert supplies no value for
     * them. REAL values pass through float and BIT values through short.
     */
    private static ContentValues readRowValues(Cursor c, String tableName, List<String> columnNames,
                List<ColumnType> columnTypes) {
        ContentValues row = new ContentValues();
        for (int j = 0; j < columnNames.size(); j++) {
            String columnName = columnNames.get(j);
            int columnIndex = c.getColumnIndex(columnName);
            ColumnType type = j < columnTypes.size() ? columnTypes.get(j) : ColumnType.UNKNOWN;
            switch (type) {
                case TEXT:
                    String textValue = c.getString(columnIndex); 
                    row.put(columnName, textValue);
                    break;
                case INTEGER:
                    int intVal = c.getInt(columnIndex);
                    row.put(columnName, intVal);
                    break;
                case REAL:
                    float floatVal = c.getFloat(columnIndex);
                    row.put(columnName, floatVal);
                    break;
                case BIT:
                    short shortVal = c.getShort(columnIndex);
                    row.put(columnName, shortVal);
                    break;
                case LONG:
                    long longVal = c.getLong(columnIndex);
                    row.put(columnName, longVal);
                    break;
                case UNKNOWN:
                    // no-op
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    /**     
     * Migrates data stored in the app's external database to the current database.
     * The external database is deleted afterwards.
     */
    public static void migrateExternalDatabase(SQLiteDatabase database) {
        SQLiteDatabase extDatabase = openExternalDatabase();
        if (extDatabase == null) {
            return;
        }
        try {
            // Read before migration and passed to SqlSchema.migrate as the version to start from.
            int version = extDatabase.getVersion();
            String msg = "Upgrading external database from version " + version 
                    + " to 92";
            Log.d("DbTableFactory", msg);
    
            try {
                // Dropping and migrating share one transaction, so a failure in either rolls both
                // back. The exception then reaches the outer catch, and no rows are copied.
                extDatabase.beginTransaction();
                ContentDatabase.dropAllTables(extDatabase);
                SqlSchema.migrate(extDatabase, version);
                extDatabase.setTransactionSuccessful();
            } finally {
                extDatabase.endTransaction();
            }
            try {
                // Table names come from the migrated external database, and each is copied into
                // the table of the same name in the target. All copies run in one transaction, so
                // if any copy throws, none of the inserted rows are kept.
                List<String> extTableNames = newTableHelper(extDatabase).getTableNames();
                database.beginTransaction();
                for (String tableName : extTableNames) {
                    copyTable(extDatabase, database, tableName);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception ex) {
            // Errors end the migration without reaching the caller; the finally block still closes
            // and deletes the file.
            Log.e("DbTableFactory", ex.getMessage(), ex);
        } finally {
            if (extDatabase != null) {
                extDatabase.close();
                // Deletes the file even when migration or copying failed, so the same file is not
                // attempted again on a later call.
                Log.d("DbTableFactory", "external DB deleted: " + new File(extDatabase.getPath()).delete());
            }
        }
    }

    /**
     * Copies all rows of tableName from src to dest, reading column names and types from src.
     * Nothing is inserted when the table is empty or no column types are returned. Each row goes
     * through readRowValues and insert, and the insert result is not checked.
     */
    private static void copyTable(SQLiteDatabase src, SQLiteDatabase dest, String tableName) {
        long startTime = System.currentTimeMillis();
        Cursor c = src.query(tableName, null, null, null, null, null, null);
        if (c.getCount() > 0) {
            DatabaseTableHelper tableHelper = newTableHelper(src);
            List<ColumnType> columnTypes = tableHelper.getColumnTypes(tableName);
            List<String> columnNames = tableHelper.getColumnNames(tableName);
            if (columnTypes != null && columnTypes.size() > 0) {
                while (c.moveToNext()) {
                    ContentValues row = readRowValues(c, tableName, columnNames, columnTypes);
                    dest.insert(tableName, null, row);
                }
            }
        }
        c.close();
        long elapsedTime = System.currentTimeMillis() - startTime;
        String msg = "table: " + tableName + " rows: " + c.getCount() + " time: " + elapsedTime;
        Log.e("copyTableBetweenDatabases", msg);
    }
    
    private static DatabaseTableHelper newTableHelper(SQLiteDatabase db) {
        return new DatabaseTableHelper(Application.getAppContext(), db);
    }
    
    /**
     * Returns null unless external storage is mounted and the file exists and opens read-write. If
     * opening throws, the file is deleted, so a later call finds nothing to open.
     */
    private static SQLiteDatabase openExternalDatabase() {
        SQLiteDatabase database = null;
        File file = null;
        try {
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (sdCardExist) {
                file = new File(Application.dataDir + DatabaseUpgrader.databaseDir + Application.dbName);
                if (file.exists()) {
                    database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            }
        } catch (Exception ex) {
            // The external database could not be opened, so its file is removed
            Log.e("DbTableFactory", ex.getMessage(), ex);
            if (file != null) {
                file.delete();
            }
        }
        return database;
    }

    /**
     * Drops and recreates the tables of this schema version.
     */
    public abstract void createTables();
    
    /**
     * Converts the existing tables and their rows to this version's schema, whereas createTables()
     * discards rows.
     */
    public abstract void upgrade() throws InstantiationException, SQLException;
}
