/*
 * Shared constants for the keyboard app: preference keys, UI label strings, integer command and
 * key codes, and the ENTER/TAB display symbols with their real-character replacements. None of
 * these fields has behaviour of its own. CommonUtils reads several of the preference keys and the
 * symbol pairs, so changing a key string changes which stored preference is read. Most fields are
 * final. ENTER_IN_STRING, TAB_IN_STRING, REMOVE_COUNT and REMOVE_FROM_RIGHT are not, so code can
 * reassign them at runtime.
 */
package com.belvomex.keyboard.utils;

public class AppConstants {

    public static final String DEVICE_STATUS_CHANGE = "com.belvomex.keyboard.DeviceStatus";
    public static final String DEVICE_SCANNED_DATA = "com.belvomex.keyboard.ScannedData";
    public static final String DEVICE_SCANNED_KEYCODE = "com.belvomex.keyboard.ScannedKeyCode";

    public static final String DEVELOPER_ID = "YOUR_DEVELOPER_ID";
    public static final int COMMAND_START_CLIENT = 0x0001;
    public static final int COMMAND_OPEN_CLIENT = 0x0002;
    public static final int COMMAND_CLOSE_CLIENT = 0x0003;

    public static final int SHOW_NUMERIC_HINT_LABEL = 0;
    public static final int SHOW_ALPHABETIC_HINT_LABEL = 1;

    public static final String INPUT_METHOD_NAME = "129f21f8";
    public static final String NAVIGATION_FLOW_CHECK = "129f21f8";
    /**
     * Preference key of the text processString puts before the builder's content; when nothing is
     * stored the prefix is empty, and any ENTER or TAB symbol in it becomes a real newline or tab.
     */
    public static final String PREFIX = "prefix";
    /**
     * Preference key of the text processString appends after the content, read and converted the
     * same way as PREFIX.
     */
    public static final String SUFFIX = "suffix";
    public static final String CUSTOM_SUFFIX = "custom_suffix";
    public static final String SUFFIX_POSITION = "suffix_position";
    public static final String NA = "N/A";

    public static final String DEVICE_TYPE = "device_type";

    //Tab or Enter on keyboard preview layout and sub menus
    public static final String ENTER = "\u21A9\uFE0F";
    /**
     * convertSpecialCharacter swaps ENTER for ENTER_IN_STRING and TAB for TAB_IN_STRING, so a
     * prefix or suffix stored with these visible symbols comes out as a real newline or tab.
     */
    public static final String TAB = "\u2194\uFE0F";

    /**
     * Replacement characters used by convertSpecialCharacter; they are not final, so reassigning
     * either changes the result of every later conversion.
     */
    public static String ENTER_IN_STRING = "\n";
    public static String TAB_IN_STRING = "\t";

    public static final int TAB_INDEX = 1;
    public static final int ENTER_INDEX = 0;

    public static final int COMPANION = 12;

    public static final int GOV = -100901; //gov
    public static final int EDU = -100902; //edu
    public static final int ORG = -100903; //org
    public static final int COM = -100904; //com
    public static final int NET = -100905; //net

    public static final String MDPI = "mdpi";
    public static final String HDPI = "hdpi";
    public static final String XHDPI = "xhdpi";
    public static final String XXHDPI = "xxhdi";

    public static final String FEATURES_LIST = "featuresList";
    public static final String SETTINGS_LIST = "settingsList";
    public static final String SELECTED_LOCALE = "selectedLocale";

    public static final String ENABLE_KEYBOARD = "Enable keyboard";

    //Strings for main keyboard UI
    public static final String SWITCH_YOUR_KEYBOARD = "Switch your keyboard";
    public static final String CONNECT_YOUR_SCANNER = "Connect your scanner";
    public static final String PREDICTIVE = "Predictive";
    public static final String CUSTOM = "Custom";
    public static final String TURN_ON_BLUETOOTH = "Turn on bluetooth";
    public static final int REQUEST_ENABLE_BT = 101;
    public static final int CODE_AVAILABLE_KEYBOARD = 100;

    //DeviceEvents
    public static final int DEVICE_STATUS = 5;

    //Default IME
    public static final String DEFAULT_IME = "ime.SoftKeyboard";
    //Handler time-out values;
    public static final int TIMEOUT_FOR_ENTER = 100;

    //App Signature
    public static final String SIGNATURE = "YOUR_APP_KEY_SIGNATURE";

    //Special Keyboard key Codes
    public static final int HIDE_KEY_CODE = -1017;

    public static final String APP_ID = "android:com.belvomex.keyboard";

    public static final int SCANNER_KEY_CODE = -1012;

    //Auto completion
    public static final String AUTO_COMPLETION = "auto_complete";

    //User Preferences
    public static final String AUTO_CAPITAL = "auto_capitalization";

    /**
     * Labels of the Settings rows, and the preference keys of their switches as well, but for
     * AUTO_COMPLETE and AUTO_CAPITALIZATION, whose keys are AUTO_COMPLETION and AUTO_CAPITAL above.
     */
    public static final String CHARACTER_PREVIEW = "Character Preview";
    public static final String AUTO_COMPLETE = "Auto-Completion";
    public static final String AUTO_SWITCH = "Auto Switch";
    public static final String SOUND_SETTINGS = "Sound on keypress";

    public static final String VIBRATION_SETTINGS = "Vibrate on keypress";
    public static final String AUTO_CAPITALIZATION = "Auto-Capitalization";

    //App Center APP id
    public static final String APP_CENTER_UUID = "YOUR_APP_CENTER_APP_SECRET";

    //Navigation Constants
    public static final int FROM_KEYBOARD = 1;

    //Preference keys for removing characters from scanned data

    public static String REMOVE_COUNT = "remove_count";
    /**
     * processString reads this with a default of true, so trimming happens at the right end unless
     * false has been saved.
     */
    public static String REMOVE_FROM_RIGHT = "remove_from_right";
}
