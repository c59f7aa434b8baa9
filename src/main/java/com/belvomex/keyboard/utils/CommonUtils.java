/*
 * Static helpers around the app's default SharedPreferences, plus string cleanup for entered text.
 * Each getter and setter opens the default preferences for the given Context. Feature lists are
 * stored as Gson JSON, other values through typed put calls. processString ties these together: it
 * reads REMOVE_COUNT, REMOVE_FROM_RIGHT, PREFIX and SUFFIX and rewrites a StringBuilder in place.
 * List writes use apply, which returns before the data reaches disk, while string, boolean and int
 * writes use commit, which writes synchronously.
 */
package com.belvomex.keyboard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvomex.keyboard.model.FeaturesModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    //Save a object to shared prefs
    public static void savePreferenceArray(Context context, List<FeaturesModel> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    public static ArrayList<FeaturesModel> getPreferencesArray(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // With no stored value json is null, and Gson's fromJson returns null for a null string,
        // so callers get null rather than an empty list.
        String json = prefs.getString(key, null);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds FeaturesModel
        // elements instead of generic maps.
        Type type = new TypeToken<ArrayList<FeaturesModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }


    //Method to get Multiple IMEs
    public static String getEnabledInputMethodList(Context context) {
        InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns the list's toString form, one string covering all enabled input methods, not the
        // list itself.
        return imeManager.getEnabledInputMethodList().toString();
    }

    //Shared Prefs Save String
    public static void savePreferencesString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    //Shared Prefs Get Boolean, enabled by default
    public static boolean getPreferencesBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, true);
    }

    //Shared Prefs Get Boolean, disabled by default
    public static boolean getPreferencesDefaultDisable(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }


    //Shared Prefs Save Boolean
    public static void savePreferencesBoolean(Context context, String key, boolean isEnabled) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, isEnabled);
        editor.commit();
    }

    //Shared Prefs Get String
    public static String getPreferencesString(Context context, String key) {
        return getPreferencesString(context, key, "");
    }

    //Shared Prefs Get String
    public static String getPreferencesString(Context context, String key, String defaultString) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, defaultString);
    }


    //To discard Malforms
    public static String discardMalForm(String data) {
        // Removes every hyphen, e.g. "12-34-5" becomes "12345"; a null argument throws
        // NullPointerException.
        return data.replace("-", "");
    }


    //Method to replace Enter and Tab symbols with their actual characters
    public static String convertSpecialCharacter(String data) {
        // replace changes every occurrence, not just the first; e.g. a TAB symbol followed by "X"
        // becomes a tab character then "X".
        data = data.replace(AppConstants.ENTER, AppConstants.ENTER_IN_STRING);
        data = data.replace(AppConstants.TAB, AppConstants.TAB_IN_STRING);
        return data;
    }

    /**
     * Matches only whole strings made of ASCII letters, the listed accented and special Latin
     * letters, tab and apostrophe; the * quantifier lets the empty string match too.
     */
    public static final String regex_is_valid_string = "^[a-zA-ZÀÁÂÃÄÅÆĂàáâãäåæăèêë€éęÈÉÊËĘÌÍÎÏïîìíłŁÑÒÓÔÕÖØŒôœòóõöøőßśŝšŚŜŠĄą\tÙÚÛÜūúûùüŪ']*$";


    //RegEx method to validate string
    public static boolean isValidCharacter(CharSequence text) {
        // The pattern is compiled again on every call; null text returns false instead of
        // throwing.
        Pattern regex = Pattern.compile(regex_is_valid_string);
        if (text != null) {
            Matcher matcher = regex.matcher(text);
            return matcher.matches();
        }
        return false;
    }

    public static void savePreferencesInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getPreferencesInt(Context context, String key) {
        return getPreferencesInt(context, key, 0);
    }

    public static int getPreferencesInt(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void processString(StringBuilder builder, Context context) {
        // A missing count reads as 0, which skips trimming; a missing direction reads as true,
        // meaning right.
        int removeCount = getPreferencesInt(context, AppConstants.REMOVE_COUNT);
        boolean removeFromRight = getPreferencesBoolean(context, AppConstants.REMOVE_FROM_RIGHT);
        if (removeCount > 0) {
            if (removeFromRight) {
                // Math.max keeps the start at 0 when the count exceeds the length; e.g. length 3
                // with count 5 deletes 0..3 and empties the builder, while length 10 with count 2
                // deletes 8..10.
                builder.delete(Math.max(0, builder.length() - removeCount), builder.length());
            } else {
                // Math.min caps the end at the length; e.g. count 4 on "ABCDEFG" leaves "EFG".
                builder.delete(0, Math.min(removeCount, builder.length()));
            }
        }
        String prefix = convertSpecialCharacter(getPreferencesString(context, AppConstants.PREFIX));
        String suffix = convertSpecialCharacter(getPreferencesString(context, AppConstants.SUFFIX));
        // Trimming runs before the prefix and suffix are added, so they are never cut; e.g.
        // "ABCDEF" with count 2 from the right, prefix "#" and suffix TAB gives "#ABCD" followed
        // by a tab.
        builder.insert(0, prefix).append(suffix);
    }

}
