/*
 * Exercises SettingsActivity against the preferences it stores, through CommonUtils. It covers the
 * feature switches, the language spinner with its word dictionary, the prefix and suffix fields
 * with their character picker, the remove-characters row, and the toolbar's up button. Each test
 * changes values through the views, then reads the stored preferences. Most tests then build a
 * fresh activity to check that the values show again. Before each test, the static
 * DatabaseOpenHelper instance is cleared, so the helper from an earlier test is not reused.
 */
package com.belvomex.keyboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.dictionaries.DatabaseOpenHelper;
import com.belvomex.keyboard.dictionaries.DictionaryTable;
import com.belvomex.keyboard.model.FeaturesModel;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Preference keys of the seven feature rows, in list order: the switch at position i is saved
     * under FEATURE_KEYS[i]. The keys are written exactly as stored, which is why their spelling
     * styles differ.
     */
    static final String[] FEATURE_KEYS = {"auto_capitalization", "Auto Switch", "Predictive",
            "auto_complete", "Character Preview", "Sound on keypress", "Vibrate on keypress"};

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetDictionary();
    }

    /** The shared word database belongs to the application of the test that opened it. */
    public static void resetDictionary() throws Exception {
        // Sets the private static field named instance to null by reflection; KeyboardHost calls
        // this method too, for the same reason.
        Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void featureSwitchesSaveUnderTheirKeysAndShowAgain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Every switch starts checked, and one click turns it off and stores false under its key,
        // so after the loop all seven are off.
        for (int position = 0; position < FEATURE_KEYS.length; position++) {
            CompoundButton feature = featureSwitch(activity, position);
            assertTrue(feature.isChecked());
            feature.performClick();
            assertFalse(FEATURE_KEYS[position], CommonUtils.getPreferencesBoolean(app, FEATURE_KEYS[position]));
        }

        // The reopened activity reads the stored values, so every one of its switches shows off.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int position = 0; position < FEATURE_KEYS.length; position++) {
            assertFalse(featureSwitch(reopened, position).isChecked());
        }
        // turning Auto-Completion on turns Predictive on with it
        featureSwitch(reopened, 3).performClick();
        // Position 3 is auto_complete: it was stored false by the first loop, and one click from
        // off stores true.
        assertTrue(CommonUtils.getPreferencesBoolean(app, "auto_complete"));

        // a stored list is the one that the rows show and edit
        List<FeaturesModel> stored = new ArrayList<>();
        for (int position = 0; position < FEATURE_KEYS.length; position++) {
            stored.add(new FeaturesModel());
        }
        CommonUtils.savePreferenceArray(app, stored, AppConstants.SETTINGS_LIST);
        SettingsActivity withStoredList = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Position 4 is Character Preview, which the first loop left stored as false, so one click
        // must store true. The switch is fetched again after the click because the rows are
        // rebuilt on each toggle.
        featureSwitch(withStoredList, 4).performClick();
        assertTrue(CommonUtils.getPreferencesBoolean(app, "Character Preview"));
        assertTrue(featureSwitch(withStoredList, 4).isChecked());
    }

    @Test
    public void languageSpinnerSavesTheLocaleAndLoadsItsWords() {
        DictionaryTable dictionary = new DictionaryTable(app);
        // the default language's words are there before Settings is ever opened
        assertTrue(dictionary.isWordExist("the", null, "en"));
        // German words are not there until German is chosen in the spinner below.
        assertFalse(dictionary.isWordExist("und", null, "de"));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner language = activity.findViewById(R.id.spLanguage);
        // The spinner starts on English; selecting position 2 must store the locale "de".
        assertEquals("English", ((TextView) language.getSelectedView()).getText().toString());
        language.setSelection(2);
        // The spinner's selection callback is posted to the main looper, so the looper is idled
        // before the saved locale is read.
        ShadowLooper.idleMainLooper();
        assertEquals("de", CommonUtils.getPreferencesString(app, AppConstants.SELECTED_LOCALE));
        // The same table object now finds a German word, even when it is asked in upper case as
        // "UND".
        assertTrue(dictionary.isWordExist("UND", null, "de"));
        // Every row returned for the prefix "hau" must have a WORD value starting with it, and at
        // least one row must exist. The try-with-resources block closes the cursor.
        try (Cursor words = dictionary.getWordMatches("hau", null, "de")) {
            assertTrue(words.moveToFirst());
            do {
                assertTrue(words.getString(words.getColumnIndex("WORD")).startsWith("hau"));
            } while (words.moveToNext());
        }

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reopened spinner is placed from the stored locale, at position 2.
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.spLanguage)).getSelectedItemPosition());
    }

    @Test
    public void prefixAndSuffixSaveAsTypedAndThePickerAppendsEnterOrTab() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText prefix = activity.findViewById(R.id.etPrefix);
        EditText suffix = activity.findViewById(R.id.etSuffix);
        prefix.setText("<");
        suffix.setText(">");
        // Setting the text alone saves it: PREFIX becomes "<" without any save action.
        assertEquals("<", CommonUtils.getPreferencesString(app, AppConstants.PREFIX));

        activity.findViewById(R.id.prefixCharacterButton).performClick();
        // Clicking the prefix button opens a list dialog; picking the row at ENTER_INDEX appends
        // AppConstants.ENTER to the text already there. So "<" becomes "<" followed by ENTER.
        pickDialogItem(AppConstants.ENTER_INDEX);
        assertEquals("<" + AppConstants.ENTER, CommonUtils.getPreferencesString(app, AppConstants.PREFIX));
        activity.findViewById(R.id.suffixCharacterButton).performClick();
        // The suffix picker works the same way: ">" with TAB picked becomes ">" followed by
        // AppConstants.TAB.
        pickDialogItem(AppConstants.TAB_INDEX);
        assertEquals(">" + AppConstants.TAB, CommonUtils.getPreferencesString(app, AppConstants.SUFFIX));

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reopened suffix field shows the whole stored value, including the appended tab.
        assertEquals(">" + AppConstants.TAB, ((EditText) reopened.findViewById(R.id.etSuffix)).getText().toString());
    }

    @Test
    public void removeCharactersRowOpensItsScreenAndShowsTheValueOnReturn() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        TextView summary = activity.findViewById(R.id.tvRemoveCharacterPref);
        // With no remove count stored yet, the summary reads "None".
        assertEquals("None", summary.getText().toString());

        activity.findViewById(R.id.removeCharacterRow).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoveCharacterActivity.class.getName(), started.getComponent().getClassName());
        // The values are stored directly, as the started screen would store them. Pausing and
        // resuming makes Settings read them again: count 3 with REMOVE_FROM_RIGHT false shows as
        // "3 from left".
        CommonUtils.savePreferencesInt(app, AppConstants.REMOVE_COUNT, 3);
        CommonUtils.savePreferencesBoolean(app, AppConstants.REMOVE_FROM_RIGHT, false);
        controller.pause().resume();
        assertEquals("3 from left", summary.getText().toString());
    }

    @Test
    public void upGoesHomeWhenOpenedFromTheKeyboardAndBackOtherwise() {
        // With NAVIGATION_FLOW_CHECK set to FROM_KEYBOARD, up must start HomeActivity and finish.
        // Without the extra, up only finishes and starts nothing.
        Intent fromKeyboard = new Intent(app, SettingsActivity.class)
                .putExtra(AppConstants.NAVIGATION_FLOW_CHECK, AppConstants.FROM_KEYBOARD);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, fromKeyboard).setup().get();
        navigateUp(activity);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SettingsActivity plain = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        navigateUp(plain);
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertTrue(plain.isFinishing());
    }

    /**
     * The up button is found by comparing each toolbar child's content description with the
     * toolbar's navigation content description. The test fails if no child matches.
     */
    private static void navigateUp(SettingsActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null
                    && toolbar.getChildAt(i).getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no up button");
    }

    private static void pickDialogItem(int index) {
        // Takes the most recently shown dialog, which the button click just before opened. It
        // clicks its list row at index, passing index as both position and id and null as the
        // view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
    }

    /** The switch of one feature row, laid out anew since each toggle rebuilds the list. */
    private static CompoundButton featureSwitch(SettingsActivity activity, int position) {
        // RecyclerView makes no view holders before a layout pass. The list is therefore measured
        // at 1080 wide and up to 4000 high, then laid out, so that the row at position can be
        // found.
        RecyclerView list = activity.findViewById(R.id.rvSmartType);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return (CompoundButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.swFeature);
    }
}
