/*
 * Mirrors SQLiteOpenHelper's signatures: create, open and upgrade callbacks, readable and writable
 * database handles, and close.
 */
package com.mirivio.samsung.android.data;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseHelper {
    void onCreate(SQLiteDatabase db);
    void onOpen(SQLiteDatabase db);
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    SQLiteDatabase getReadableDatabase();
    SQLiteDatabase getWritableDatabase();
    void close();
}
