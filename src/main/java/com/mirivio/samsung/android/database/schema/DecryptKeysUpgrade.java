/*
 * Rewrites each volume's DecryptKeys text from a list of bare keys into entries of four fields:
 * the key, a fallback flag "false", and two "null" fields. Entries stay joined by ENTRY_SEPARATOR,
 * and every field, the last one included, is followed by FIELD_SEPARATOR. Volumes with a null
 * value are left untouched. createTables() builds the same empty tables as ContentDateUpgrade.
 */
package com.mirivio.samsung.android.database.schema;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Changes Volume table decrypt keys field from single key to multiple
 * entries of several fields each.
 */
public class DecryptKeysUpgrade extends DatabaseUpgrader {
    private static final String FIELD_SEPARATOR = "!:!";
    private static final String ENTRY_SEPARATOR = "~:~";
    
    private ContentValues buildDecryptKeysValues(String updatedKeys) {
        ContentValues val = new ContentValues();
        val.put("DecryptKeys", updatedKeys);
        return val;
    }

    public DecryptKeysUpgrade(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Migrates data in decrypt keys field
     */
    private void migrateDecryptKeys() throws InstantiationException {
        // load rows
        List<Object[]> rows = tableHelper.queryRows("Volumes", 
                new String[] { "ContentID", "DecryptKeys" });
        // modify rows
        for (int i = 0; i < rows.size(); i++) {
            String contentId = (String) rows.get(i)[0];
            String decryptKeys = (String) rows.get(i)[1];
            if (decryptKeys == null) {
                continue;
            }
            String updatedKeys;
            StringBuilder updatedBuilder = new StringBuilder();
            // A run of separators counts as one, and split drops trailing empty strings. Example:
            // "k1~:~~:~k2" becomes "k1!:!false!:!null!:!null!:!~:~k2!:!false!:!null!:!null!:!". An
            // empty string gives one entry with an empty key.
            String[] originalKeys = decryptKeys.split("(" + ENTRY_SEPARATOR + ")+");
            for (int k = 0; k < originalKeys.length; k++) {
                if (k > 0) {
                    updatedBuilder.append(ENTRY_SEPARATOR);
                }
                String decryptKey = originalKeys[k];
                String isKeyFallback = "false";
                updatedBuilder.append(decryptKey)
                    .append(FIELD_SEPARATOR)
                    .append(isKeyFallback)
                    .append(FIELD_SEPARATOR)
                    .append("null")
                    .append(FIELD_SEPARATOR)
                    .append("null")
                    .append(FIELD_SEPARATOR);
            }
            updatedKeys = updatedBuilder.toString();
            int updatedRows = database.update("Volumes", buildDecryptKeysValues(updatedKeys),
                    "ContentID = ?", new String[] { contentId });
            // A ContentID that matches no row, or several, stops the upgrade with SQLException.
            if (updatedRows != 1) {
                throw new SQLException("update() changed " + updatedRows + " numRows");
            }
        }
    }

    @Override
    public void createTables() {
        ContentDateUpgrade latestTableUpgrader = new ContentDateUpgrade(database);
        latestTableUpgrader.createTables();
    }
    
    @Override
    public void upgrade() throws InstantiationException, SQLException {
        migrateDecryptKeys();
    }
}
