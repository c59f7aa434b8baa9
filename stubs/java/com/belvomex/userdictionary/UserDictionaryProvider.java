package com.belvomex.userdictionary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.UserDictionary;

/**
 * STAND-IN for the phone's user dictionary provider (UserDictionary.Words), which Robolectric
 * does not have: the words table in SQLite, with the queries and inserts the keyboard makes. Tests
 * and the start register it under UserDictionary.AUTHORITY.
 */
public class UserDictionaryProvider extends ContentProvider {

    private static final String TABLE = "words";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "user_dictionary.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + UserDictionary.Words._ID + " INTEGER PRIMARY KEY, "
                        + UserDictionary.Words.WORD + " TEXT, " + UserDictionary.Words.FREQUENCY + " INTEGER, "
                        + UserDictionary.Words.LOCALE + " TEXT, " + UserDictionary.Words.APP_ID + " INTEGER, "
                        + UserDictionary.Words.SHORTCUT + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so a word's own uri (CONTENT_URI plus an id) reads the whole table,
        // whereas the platform provider narrows it to that row.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(UserDictionary.Words.CONTENT_URI,
                helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns the words MIME types instead.
        return null;
    }
}
