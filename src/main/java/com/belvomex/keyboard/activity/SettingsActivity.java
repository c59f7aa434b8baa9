/*
 * Settings screen with seven feature toggles saved as boolean preferences, a language spinner,
 * prefix and suffix text fields, and a summary row for the remove-character settings. onCreate
 * must build the adapter before setSettingsData, which notifies it. A stored list may then replace
 * the built one. Toggle positions map to preference keys by index in onFeatureClicked and
 * setSettingsData, so arraySettings, arraySettingsImages and both switch statements must keep the
 * same order. onResume refreshes the remove-character summary, so values changed in
 * RemoveCharacterActivity show up on return.
 */
package com.belvomex.keyboard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.adapter.CustomArrayAdapter;
import com.belvomex.keyboard.adapter.SettingsAdapter;
import com.belvomex.keyboard.databinding.ActivitySettingsBinding;
import com.belvomex.keyboard.dictionaries.DatabaseOpenHelper;
import com.belvomex.keyboard.interfaces.FeatureOnClick;
import com.belvomex.keyboard.model.FeaturesModel;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//settings screen
public class SettingsActivity extends AppCompatActivity implements FeatureOnClick {

    private ActivitySettingsBinding activitySettingsBinding;
    private Context context;
    private Intent intent;
    private DatabaseOpenHelper databaseOpenHelper;
    private SettingsAdapter settingsAdapter;
    /**
     * Each name's index is the position handled by the switch statements below.
     * arraySettingsImages is read with the same index, so it needs the same length and order.
     */
    private String arraySettings[] = {
            //settings list
            AppConstants.AUTO_CAPITALIZATION,
            AppConstants.AUTO_SWITCH,
            AppConstants.PREDICTIVE,
            AppConstants.AUTO_COMPLETE,
            AppConstants.CHARACTER_PREVIEW,
            AppConstants.SOUND_SETTINGS,
            AppConstants.VIBRATION_SETTINGS
    };
    private int arraySettingsImages[] = {
            //settings images list
            R.mipmap.capit,
            R.mipmap.autoswitch_icon,
            R.mipmap.predictive_icon,
            R.mipmap.autocorrect_icon,
            R.mipmap.character_icon,
            R.mipmap.beep_icon,
            R.mipmap.vibration_
    };

    /**
     * Spinner positions index this array directly, both when saving a choice and when restoring
     * one.
     */
    private Locale arrayLocale[] = {
            //locale options for language selection
            Locale.ENGLISH,
            Locale.FRENCH,
            Locale.GERMAN,
            new Locale("es")
    };

    private String arraySuffix[] = {
            AppConstants.NA,
            AppConstants.ENTER,
            AppConstants.TAB,
            AppConstants.CUSTOM
    };

    private String arraySuffixValue[] = {
            AppConstants.NA,
            "\n",
            "\t",
            AppConstants.CUSTOM
    };

    private List<FeaturesModel> arlSettings = new ArrayList<>();
    /**
     * Read from the launching intent. It decides whether the toolbar arrow goes back or restarts
     * at HomeActivity.
     */
    private int flowCheck = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = SettingsActivity.this;
        activitySettingsBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings);
        setToolbar();
        getIntentData();
        // The adapter must exist before setSettingsData calls notifyDataSetChanged on it.
        setRecyclerAdapter();
        setSettingsData();
        setLanguageSelectionData();
        // Restoring the prefix and suffix happens before their text watchers are attached, so the
        // restored text is not re-saved.
        setAffixSelection();
        // A stored list replaces the one just built, and the adapter is given it too, so that
        // toggles edit the list that is read and saved.
        if (CommonUtils.getPreferencesArray(context, AppConstants.SETTINGS_LIST) != null) {
            arlSettings = CommonUtils.getPreferencesArray(context, AppConstants.SETTINGS_LIST);
            setRecyclerAdapter();
        }

        activitySettingsBinding.etSuffix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit saves the whole current text, including text appended by the
                // special-character dialog.
                CommonUtils.savePreferencesString(getApplicationContext(), AppConstants.SUFFIX, s.toString());
            }
        });
        activitySettingsBinding.suffixCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAffixSelectionDialog(activitySettingsBinding.etSuffix);
            }
        });
        activitySettingsBinding.removeCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRemoveCharacterSettings();
            }
        });
        activitySettingsBinding.removeCharacterRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToRemoveCharacterSettings();
            }
        });

        activitySettingsBinding.etPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                CommonUtils.savePreferencesString(getApplicationContext(), AppConstants.PREFIX, s.toString());
            }
        });
        activitySettingsBinding.prefixCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAffixSelectionDialog(activitySettingsBinding.etPrefix);
            }
        });

        databaseOpenHelper = DatabaseOpenHelper.getInstance(getApplicationContext());
        activitySettingsBinding.spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedIndex, long id) {
                // Saves the locale as its toString form, for example "en" for English, and then
                // reloads the dictionary for the new choice.
                CommonUtils.savePreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, arrayLocale[selectedIndex].toString());
                databaseOpenHelper.loadDictionary();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the summary matches preferences changed in
        // the remove-character screen.
        loadRemoveCharacters();
    }

    @Override
    public void onFeatureClicked(int position) {
        // Reads the checked flag from arlSettings, which is the same list the adapter was given.
        // Positions 0 and 3 save under AUTO_CAPITAL and AUTO_COMPLETION, which are not the
        // constants used for their display names.
        switch (position) {
            case 0:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.AUTO_CAPITAL, arlSettings.get(position).isChecked());
                break;
            case 1:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.AUTO_SWITCH, arlSettings.get(position).isChecked());
                break;
            case 2:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.PREDICTIVE, arlSettings.get(position).isChecked());
                // Couples predictive and auto-completion. With predictive at position 2 and
                // auto-completion at position 3 unchecked, the auto-completion preference is
                // forced to false.
                if (!arlSettings.get(3).isChecked())
                    CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.AUTO_COMPLETION, false);
                break;
            case 3:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.AUTO_COMPLETION, arlSettings.get(position).isChecked());
                // The reverse coupling: changing auto-completion while predictive is checked
                // writes predictive as true again.
                if (arlSettings.get(2).isChecked())
                    CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.PREDICTIVE, true);
                break;
            case 4:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.CHARACTER_PREVIEW, arlSettings.get(position).isChecked());
                break;
            case 5:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.SOUND_SETTINGS, arlSettings.get(position).isChecked());
                break;
            case 6:
                CommonUtils.savePreferencesBoolean(getApplicationContext(), AppConstants.VIBRATION_SETTINGS, arlSettings.get(position).isChecked());
                break;
            default:
                break;
        }

        // Builds a fresh adapter over arlSettings so the list is redrawn after each toggle.
        setRecyclerAdapter();
    }

    private void setSettingsData() {
        // Runs over indexes 0 to 6. Each case's key must match the key onFeatureClicked saves for
        // the same position.
        for (int i = 0; i < arraySettings.length; i++) {
            FeaturesModel featuresModel = new FeaturesModel();
            featuresModel.setFeatureText(arraySettings[i]);
            featuresModel.setFeatureImage(arraySettingsImages[i]);
            //for initially set the value to model
            switch (i) {
                case 0:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_CAPITAL));
                    break;
                case 1:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_SWITCH));
                    break;
                case 2:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.PREDICTIVE));
                    break;
                case 3:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.AUTO_COMPLETION));
                    break;
                case 4:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.CHARACTER_PREVIEW));
                    break;
                case 5:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.SOUND_SETTINGS));
                    break;
                case 6:
                    featuresModel.setChecked(CommonUtils.getPreferencesBoolean(getApplicationContext(), AppConstants.VIBRATION_SETTINGS));
                    break;
            }
            arlSettings.add(featuresModel);
        }
        // Rows are appended to the list the adapter already holds, so notifying it is enough to
        // show them.
        settingsAdapter.notifyDataSetChanged();
    }

    private void getIntentData() {
        intent = getIntent();
        // Falls back to 0 when the extra is missing.
        flowCheck = intent.getIntExtra(AppConstants.NAVIGATION_FLOW_CHECK, 0);
    }

    /**
     * Method for set recycler view adapter and layout manager.
     */
    private void setRecyclerAdapter() {
        // Replaces the adapter and layout manager on every call, including the rebuild after a
        // stored list is loaded and after each feature click.
        settingsAdapter = new SettingsAdapter(context, arlSettings, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        activitySettingsBinding.rvSmartType.setLayoutManager(layoutManager);
        activitySettingsBinding.rvSmartType.setAdapter(settingsAdapter);
    }

    /**
     * Method for set toolbar and its attributes.
     */
    private void setToolbar() {
        setSupportActionBar(activitySettingsBinding.toolbar.toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings);
            // The title and logo views are null-checked before being hidden.
            if (activitySettingsBinding.toolbar.tvTitle != null)
                activitySettingsBinding.toolbar.tvTitle.setVisibility(View.GONE);
            if (activitySettingsBinding.toolbar.ivLogo != null)
                activitySettingsBinding.toolbar.ivLogo.setVisibility(View.GONE);
        }
        activitySettingsBinding.toolbar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from the keyboard, opens HomeActivity and finishes every activity in
                // this task's affinity. Otherwise it acts as a normal back press.
                if (flowCheck == AppConstants.FROM_KEYBOARD) {
                    intent = new Intent(context, HomeActivity.class);
                    startActivity(intent);
                    ActivityCompat.finishAffinity((Activity) context);
                } else
                    onBackPressed();
            }
        });
    }

    private void setLanguageSelectionData() {
        CustomArrayAdapter<Locale> localeAdapter = new CustomArrayAdapter<Locale>(context, R.layout.row_spinner, R.id.tvSpinner, arrayLocale) {
            @Override
            protected void presentItem(View cell, Locale item) {
                TextView cellTextView = (TextView) cell;
                cellTextView.setText(item.getDisplayName());
            }
        };
        activitySettingsBinding.spLanguage.setAdapter(localeAdapter);

        // The stored string, or "en" by default, becomes the whole language part of a new Locale.
        // It therefore matches only entries with no country, which all four entries are; "en"
        // equals Locale.ENGLISH.
        Locale selectedLocale = new Locale(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SELECTED_LOCALE, String.valueOf(Locale.ENGLISH)));
        int selectedIndex = 0;
        for (; selectedIndex < arrayLocale.length; selectedIndex++)
            if (selectedLocale.equals(arrayLocale[selectedIndex]))
                break;
        // When the loop runs off the end, no entry matched, so the first locale is shown instead.
        if (selectedIndex == arrayLocale.length) { //stored locale not in the list
            selectedIndex = 0;
        }
        activitySettingsBinding.spLanguage.setSelection(selectedIndex);
    }

    private void setAffixSelection() {
        activitySettingsBinding.etSuffix.setText(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.SUFFIX));
        activitySettingsBinding.etPrefix.setText(CommonUtils.getPreferencesString(getApplicationContext(), AppConstants.PREFIX));
    }

    private void showAffixSelectionDialog(final EditText etAffix) {
        // Option 0 appends the ENTER constant and option 1 appends the TAB constant to the field's
        // current text. The resulting setText fires that field's watcher, which saves it.
        final String affixOptions[] = {getResources().getString(R.string.enter_title), getResources().getString(R.string.tab_title)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_special_character);
        builder.setItems(affixOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        etAffix.setText(etAffix.getText().toString() + AppConstants.ENTER);
                        break;
                    case 1:
                        etAffix.setText(etAffix.getText().toString() + AppConstants.TAB);
                        break;
                }
            }
        });
        builder.show();

    }

    private void loadRemoveCharacters() {
        final Context context = getApplicationContext();
        final int removeCount = CommonUtils.getPreferencesInt(context, AppConstants.REMOVE_COUNT);
        final boolean fromRight = CommonUtils.getPreferencesBoolean(context, AppConstants.REMOVE_FROM_RIGHT);

        // A count of 0 shows the "none" string. Otherwise, for example, a count of 3 with
        // fromRight true shows "3", the from string and the right string, separated by spaces.
        if (removeCount == 0) {
            activitySettingsBinding.tvRemoveCharacterPref.setText(R.string.none);
        } else {
            activitySettingsBinding.tvRemoveCharacterPref.setText(String.valueOf(removeCount) + " " +
                    getString(R.string.from) + " " + getString(fromRight ? R.string.right : R.string.left));
        }
    }

    private void goToRemoveCharacterSettings() {
        // No extras are passed. RemoveCharacterActivity writes the REMOVE_COUNT and
        // REMOVE_FROM_RIGHT keys, which loadRemoveCharacters reads on resume.
        final Intent intent = new Intent(this, RemoveCharacterActivity.class);
        startActivity(intent);
    }
}
