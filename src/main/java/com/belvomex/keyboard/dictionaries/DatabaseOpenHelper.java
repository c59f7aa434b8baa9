package com.belvomex.keyboard.dictionaries;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * The keyboard's word database, one shared instance. Its table holds the words of each loaded
 * language; a language's list comes from the assets, dictionaries/<language>.txt.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    static final String TABLE = "DICTIONARY";
    static final String COLUMN_WORD = "WORD";
    static final String COLUMN_LANGUAGE = "LANGUAGE";

    private static DatabaseOpenHelper instance;

    private final Context context;

    private DatabaseOpenHelper(Context context) {
        super(context, "dictionary.db", null, 1);
        this.context = context;
    }

    public static synchronized DatabaseOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_WORD + " TEXT NOT NULL, "
                + COLUMN_LANGUAGE + " TEXT NOT NULL)");
        // The selected language is there from the first query, before Settings is ever opened.
        loadDictionary(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Loads the selected language's word list again, in place of the one held.
     */
    public void loadDictionary() {
        loadDictionary(getWritableDatabase());
    }

    private void loadDictionary(SQLiteDatabase db) {
        String language = CommonUtils.getPreferencesString(context, AppConstants.SELECTED_LOCALE,
                String.valueOf(Locale.ENGLISH));
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("dictionaries/" + language + ".txt"), "UTF-8"))) {
            db.delete(TABLE, COLUMN_LANGUAGE + " = ?", new String[]{language});
            ContentValues values = new ContentValues();
            values.put(COLUMN_LANGUAGE, language);
            for (String word; (word = reader.readLine()) != null; ) {
                if (!word.trim().isEmpty()) {
                    values.put(COLUMN_WORD, word.trim());
                    db.insert(TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            // A language without a word list gets no suggestions.
        } finally {
            db.endTransaction();
        }
    }
}
