/*
 * Builds SQLite statement text for creating, renaming and copying tables, and assembles column and
 * primary key clauses from names and a type. createTables sets up a fresh database from SchemaV2
 * and then runs the external database migration. migrate takes a stored schema version and runs
 * each later upgrade class in a fixed sequence through switch fall-through. All statements are
 * plain string concatenation, so table and column names pass into the SQL unescaped.
 */
package com.mirivio.samsung.android.data;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.samsung.android.database.schema.ContentDateUpgrade;
import com.mirivio.samsung.android.database.schema.ContentOriginUpgrade;
import com.mirivio.samsung.android.database.schema.DatabaseUpgrader;
import com.mirivio.samsung.android.database.schema.DecryptKeysUpgrade;
import com.mirivio.samsung.android.database.schema.EpubItemsUpgrade;
import com.mirivio.samsung.android.database.schema.SchemaV1;
import com.mirivio.samsung.android.database.schema.SchemaV2;
import com.mirivio.samsung.android.database.schema.SchemaV3;

public class SqlSchema  {

	/**
	 * Storage types that can be looked up by name, with UNKNOWN as the result for anything
	 * unmatched.
	 */
	public static enum ColumnType {
		UNKNOWN,
		TEXT,
		INTEGER,
		REAL,
		BIT,
		LONG;
		
		/**
		 * Compares names ignoring case, so "text" and "TEXT" both give TEXT. equalsIgnoreCase
		 * returns false for null, so a null or unmatched name falls through the loop to UNKNOWN.
		 */
		public static ColumnType fromName( String name )
		{
			for( ColumnType col : values() )
			{
				if( col.name().equalsIgnoreCase( name ) )
					return col;
			}
			return UNKNOWN;
		}
	}
	public static String createTableSql(String tableName, String columns)
	{
		return "CREATE TABLE " + tableName + " ( " + columns +" );";
	}
	public static String renameTableSql(String oldName, String newName) 
	{
		return "ALTER TABLE " + oldName + " RENAME TO " + newName + ";";
	}
	/**
	 * No destination column list is given, so the selected columns must match the target table's
	 * column count and order. For example, copying "a, b" into a table whose columns are (b, a)
	 * would swap the values.
	 */
	public static String copyTableSql(String fromTable, String toTable, String columns)
	{
		return "INSERT INTO " + toTable + " SELECT " + columns + " FROM " + fromTable + ";";
	}

	// ====================================================================================================
	// Column definition helpers
	private static String columnDefinitions(String type, String ... names) {
		// Each name, including the last, is followed by ", ". textColumns("a", "b") gives "a text,
		// b text, " and no names give "". The trailing comma needs another clause after it, such
		// as primaryKeyClause, before the closing parenthesis.
		StringBuffer cols = new StringBuffer();
		for( int i = 0; i < names.length; i++ )
		{
			cols.append( names[i] + " " + type + ", " );			
		}
		return cols.toString();
	}
	public static String longColumns(String ... names) {
		return columnDefinitions( "long", names );
	}
	public static String integerColumns(String ... names) {
		return columnDefinitions( "integer", names );
	}
	public static String realColumns(String ... names) {
		return columnDefinitions( "real", names );
	}
	public static String bitColumns(String ... names) {
		return columnDefinitions( "bit", names );
	}
	public static String textColumns(String ... names) {
		return columnDefinitions( "text", names );
	}

	/**
	 * Commas go only between names: ("id", "type") gives "primary key (id, type)", and no
	 * arguments give "primary key ()".
	 */
	public static String primaryKeyClause(String ... columns) {
		StringBuffer primaryKey = new StringBuffer();
		primaryKey.append("primary key (");
		for( int i = 0; i < columns.length; i++ )
		{
			primaryKey.append(columns[i]); 
			if( i < columns.length - 1 ) primaryKey.append(", ");
		}
		primaryKey.append(")");
		return primaryKey.toString();
	}
	
	// ================================================================================  
	// When adding new tables, add the create table call below
	public static void createTables( SQLiteDatabase db )
	{
		// A new database gets the SchemaV2 tables first, so the external migration runs against
		// tables that already exist.
		new SchemaV2( db ).createTables();
		DatabaseUpgrader.migrateExternalDatabase( db );
	}

	// =============================================================================================
    // Schema Migration
	// =============================================================================================

	// Cases fall through so every upgrade after the given version runs in order
	public static void migrate( SQLiteDatabase db, int schemaVersion )  throws InstantiationException, SQLException
	{
		// A version with no case, such as 80 or 92, runs no upgrade at all. Version 86 runs
		// EpubItems, ContentOrigin, SchemaV3 and then SchemaV2. An exception from any step stops
		// the remaining steps.
		switch (schemaVersion) {
		case 79:
			new ContentDateUpgrade( db ).upgrade();
		case 84:
			new DecryptKeysUpgrade( db ).upgrade();
		case 85:
			new SchemaV1( db ).upgrade();
		case 86:
    			new EpubItemsUpgrade( db ).upgrade();
        	case 89:
                	new ContentOriginUpgrade( db ).upgrade();
		case 90:
			new SchemaV3( db ).upgrade();
		case 91:
			// Last step for every listed version, so version 91 runs only this upgrade.
			new SchemaV2( db ).upgrade();   
		}
	}

}
