/*
 * Runs the keyboard's queries on the shared DatabaseOpenHelper table: prefix matches for
 * suggestions, and an exact, case-insensitive check for a known word. Both are filtered to one
 * language.
 */
package com.belvomex.keyboard.dictionaries;

import android.content.Context;
import android.database.Cursor;

/**
 * The keyboard's queries on the word database.
 */
public class DictionaryTable {

    private final DatabaseOpenHelper databaseOpenHelper;

    public DictionaryTable(Context context) {
        // getInstance keeps only the application context, so passing an activity here does not
        // hold on to it.
        databaseOpenHelper = DatabaseOpenHelper.getInstance(context);
    }

    /**
     * The language's words that begin with text, ignoring case; columns null gives all of them.
     */
    public Cursor getWordMatches(String text, String[] columns, String language) {
        // Returns an open cursor, sorted by word, that the caller must close. SQLite's LIKE
        // ignores ASCII case, so text "ca" with language "en" matches "Cat" and "cab". A % or _
        // inside text still acts as a wildcard.
        return databaseOpenHelper.getReadableDatabase().query(DatabaseOpenHelper.TABLE, columns,
                DatabaseOpenHelper.COLUMN_WORD + " LIKE ? AND "
                        + DatabaseOpenHelper.COLUMN_LANGUAGE + " = ?",
                new String[]{text + "%", language}, null, null, DatabaseOpenHelper.COLUMN_WORD);
    }

    public boolean isWordExist(String word, String[] columns, String language) {
        try (Cursor cursor = databaseOpenHelper.getReadableDatabase().query(DatabaseOpenHelper.TABLE,
                columns, DatabaseOpenHelper.COLUMN_WORD + " = ? COLLATE NOCASE AND "
                        + DatabaseOpenHelper.COLUMN_LANGUAGE + " = ?",
                new String[]{word, language}, null, null, null)) {
            // try-with-resources closes the cursor before the count is returned.
            return cursor.getCount() > 0;
        }
    }
}
