/*
 * Queries UserDictionary.Words through the content resolver for one locale. It reads only the WORD
 * column, most frequent first. One method checks for an exact word; the other appends prefix
 * matches to the caller's list.
 */
package com.belvomex.keyboard.dictionaries;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import java.util.List;

/**
 * Reads the system's user dictionary for one locale ("en", "fr", ...).
 */
public class UserPersonalDictionaryHelper {

    public static boolean checkWordsFromPersonalDictionary(Context context, String word, String locale) {
        try (Cursor cursor = query(context, UserDictionary.Words.WORD + " = ?", word, locale)) {
            // The resolver can return null; that counts as not found.
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /**
     * Adds to words each word of the locale that begins with text and is not there yet.
     */
    public static void getWordsFromPersonalDictionary(Context context, String text, String locale, List<String> words) {
        try (Cursor cursor = query(context, UserDictionary.Words.WORD + " LIKE ?", text + "%", locale)) {
            // A null cursor adds no words.
            while (cursor != null && cursor.moveToNext()) {
                String word = cursor.getString(0);
                // contains is a case-sensitive linear scan, so "Cat" and "cat" both go in.
                if (!words.contains(word)) {
                    words.add(word);
                }
            }
        }
    }

    /**
     * The locale is compared exactly, so "en" does not match entries stored under "en_US".
     */
    private static Cursor query(Context context, String wordSelection, String word, String locale) {
        return context.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
                new String[]{UserDictionary.Words.WORD},
                wordSelection + " AND " + UserDictionary.Words.LOCALE + " = ?",
                new String[]{word, locale}, UserDictionary.Words.FREQUENCY + " DESC");
    }
}
