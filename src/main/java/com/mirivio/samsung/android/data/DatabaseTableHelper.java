/*
 * Exposes schema inspection and table rebuilding over an SQLiteDatabase that is handed in already
 * open. Each read builds a small QueryTask and runs it through a QueryRunner. The task queries the
 * shared database field, stores its cursor on the QueryResult it receives and turns the rows into
 * a list. recreateTable calls getColumnNames between its own SQL steps, so the column list it
 * copies is read from the freshly created table. The open, close and createOpenHelper overrides do
 * nothing, so this helper never opens or closes the database it wraps.
 */
package com.mirivio.samsung.android.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mirivio.samsung.android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseTableHelper extends ContentDatabase {
    private static final String SQLITE_MASTER_TABLE = "sqlite_master";
    private static final String TABLE_INFO_QUERY = "pragma table_info(%s)";

    public DatabaseTableHelper(Context context, SQLiteDatabase database) {
        super(context);
        // The caller's database is stored directly, which is why open() can simply return this
        // helper.
        this.database = database;
    }

    /**
     * Table name left out of getTableNames, compared against the name read from sqlite_master
     * after lower-casing it.
     */
    private static final String METADATA_TABLE = "android_metadata";


    @Override
    protected void createOpenHelper(Context context) {
    }

    @Override
    protected ContentDatabase open() throws SQLException {
        return this;
    }

    @Override
    protected void close() {
    }

    public List<String> getTableNames() {
        // Names come back in the cursor order of sqlite_master, minus the metadata table.
        return new QueryRunner<List<String>>().execute(new TableNamesTask(this));
    }

    public List<SqlSchema.ColumnType> getColumnTypes(String tableName) {
        String tableInfoQuery = String.format(Locale.US, TABLE_INFO_QUERY, tableName);
        return new QueryRunner<List<SqlSchema.ColumnType>>().execute(new ColumnTypesTask(this, tableInfoQuery));
    }

    public List<String> getColumnNames(String tableName) {
        String tableInfoQuery = String.format(Locale.US, TABLE_INFO_QUERY, tableName);
        return new QueryRunner<List<String>>().execute(new ColumnNamesTask(this, tableInfoQuery));
    }

    /**
     * Each returned row is a String array holding the requested columns in the order given, read
     * by name through readString.
     */
    public List<Object[]> queryRows(String tableName, String... columns) throws InstantiationException {
        String columnsSnippet = TextUtils.join(", ", columns);
        // For example, queryRows("book", "id", "title") runs "SELECT id, title FROM book".
        String query = String.format(Locale.US, "SELECT %s FROM %s", columnsSnippet, tableName);
        return new QueryRunner<ArrayList<Object[]>>().execute(new RowsQueryTask(this, query, columns));
    }

    /**
     * Recreates a table from the input SQL and copies the data over from the
     * old table, which is renamed to a temporary table and dropped afterwards.
     * Optionally renames columns or selects given values for new columns
     * while copying.
     *
     * @param tableName              table to be recreated
     * @param createSql              the SQL to run to recreate the table
     * @param renameRules            columns to rename while copying
     * @param newDefaultValueColumns new columns and the value selected for
     *                               each of them while copying
     */
    public void recreateTable(String tableName, String createSql,
                       List<Pair<String, String>> renameRules,
                       List<Pair<String, String>> newDefaultValueColumns) {
        //rename old table and create the new one, copy rows between
        String tempName = "temp" + tableName;
        // The old table must be renamed first so createSql can reuse the original name; its rows
        // stay in tempName until the copy below.
        database.execSQL(SqlSchema.renameTableSql(tableName, tempName));
        database.execSQL(createSql);
        // tableName now names the newly created table, so these are the target's columns, which
        // the rules below turn into the selector for the copy.
        List<String> columnList = getColumnNames(tableName);

        //lower case all the columns
        for (int i = 0; i < columnList.size(); i++) {
            // Lower-casing lets the rule lookups below match names case-insensitively.
            String s = columnList.get(i).toLowerCase();
            columnList.set(i, s);
        }
        if (renameRules != null) {
            for (Pair<String, String> p : renameRules) {
                String newColumn = p.first;
                String oldColumn = p.second;
                // A rename rule replaces the entry equal to its second value with its first; for
                // new columns (id, title) and rule ("name", "title"), the list becomes id, name.
                int index = columnList.indexOf((oldColumn.toLowerCase()));
                //fail early if index is invalid
                if (index < 0) {
                    // Thrown when the named column is not in the new table's column list; the copy
                    // and drop below are then not reached.
                    throw new SQLException("The rename rule " + newColumn +
                            " -> " + oldColumn +
                            " does not appear to be valid for table " +
                            createSql);
                }
                // The replacement keeps the rule value's original case.
                columnList.set(index, newColumn);
            }
        }
        if (newDefaultValueColumns != null) {
            for (Pair<String, String> p : newDefaultValueColumns) {
                String newColumn = p.first;
                String oldColumn = p.second;
                // A new-column rule finds its first value among the lower-cased names and puts its
                // second value in that slot; with columns (id, rating) and rule ("rating", "0"),
                // the list becomes id, 0.
                int index = columnList.indexOf((newColumn.toLowerCase()));
                //fail early if index is invalid
                if (index < 0) {
                    throw new SQLException("The new column rule " + newColumn +
                            " = " + oldColumn +
                            " does not appear to be valid for table " +
                            createSql);
                }
                columnList.set(index, oldColumn);
            }
        }
        // Joins the list with ", " in the new table's column order, for example "id, name, 0".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < columnList.size(); i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            buffer.append(columnList.get(i));
        }
        String selectorSql = buffer.toString();
        // The temp table is passed as the source and tableName as the target, with the selector
        // built above.
        String copyTableSql = SqlSchema.copyTableSql(tempName, tableName, selectorSql);
        database.execSQL(copyTableSql);
        // Reached only when the copy did not throw, so the old rows are not dropped before they
        // are copied.
        String dropSql = "DROP TABLE " + tempName;
        database.execSQL(dropSql);
    }

    /**
     * Lists tables by reading the name column of sqlite_master rows whose type is table, so
     * indexes, views and triggers are excluded.
     */
    class TableNamesTask extends QueryTask<List<String>> {
        final DatabaseTableHelper helper;

        TableNamesTask(DatabaseTableHelper helper) {
            this.helper = helper;
        }

        @Override
        public List<String> runQuery(QueryResult result) {
            // The cursor is kept on result rather than in a local, so it stays reachable through
            // the QueryResult after this method returns.
            result.cursor = helper.database.query(SQLITE_MASTER_TABLE,
                    new String[]{"name"},
                    "type = ?",
                    new String[]{"table"},
                    null,
                    null,
                    null);
            List<String> tableNames = new ArrayList<String>();
            while (result.cursor.moveToNext()) {
                String tableName = result.cursor.getString(0);
                // Lower-casing makes the skip match the metadata table whatever case its name is
                // stored in.
                if (tableName.toLowerCase().equals(METADATA_TABLE)) {
                    //do nothing
                } else {
                    tableNames.add(tableName);
                }
            }
            return tableNames;
        }
    }

    class ColumnTypesTask extends QueryTask<List<SqlSchema.ColumnType>> {
        final DatabaseTableHelper helper;
        final String query;

        ColumnTypesTask(DatabaseTableHelper helper, String query) {
            this.helper = helper;
            this.query = query;
        }

        @Override
        public List<SqlSchema.ColumnType> runQuery(QueryResult result) {
            result.cursor = helper.database.rawQuery(query, null);
            List<SqlSchema.ColumnType> types = new ArrayList<SqlSchema.ColumnType>();
            while (result.cursor.moveToNext()) {
                types.add(SqlSchema.ColumnType.fromName(result.cursor.getString(
                        result.cursor.getColumnIndex("type"))));
            }
            return types;
        }
    }

    class ColumnNamesTask extends QueryTask<List<String>> {
        final DatabaseTableHelper helper;
        final String query;

        ColumnNamesTask(DatabaseTableHelper helper, String query) {
            this.helper = helper;
            this.query = query;
        }

        @Override
        public List<String> runQuery(QueryResult result) {
            result.cursor = helper.database.rawQuery(query, null);
            List<String> names = new ArrayList<String>();
            while (result.cursor.moveToNext()) {
                String name = result.cursor.getString(
                        result.cursor.getColumnIndex("name"));
                names.add(name);
            }
            return names;
        }
    }

    /**
     * Reads every row of the query into a String array with one slot per requested column.
     */
    class RowsQueryTask extends QueryTask<ArrayList<Object[]>> {
        final DatabaseTableHelper helper;
        final String query;
        final String[] columns;

        RowsQueryTask(DatabaseTableHelper helper, String query, String[] columns) {
            this.helper = helper;
            this.query = query;
            this.columns = columns;
        }

        @Override
        public ArrayList<Object[]> runQuery(QueryResult result) {
            ArrayList<Object[]> pairs = new ArrayList<Object[]>();
            result.cursor = helper.database.rawQuery(query, null);
            // An empty result adds nothing, so the returned list is empty rather than null.
            if (result.cursor.getCount() == 0) {
            } else {
                while (result.cursor.moveToNext()) {
                    String[] ids = new String[columns.length];
                    for (int i = 0; i < ids.length; i++) {
                        // Values are read by column name, so each entry in columns must match a
                        // column of the result.
                        ids[i] = helper.readString(result.cursor, columns[i]);
                    }
                    pairs.add(ids);
                }
            }
            return pairs;
        }
    }
}
