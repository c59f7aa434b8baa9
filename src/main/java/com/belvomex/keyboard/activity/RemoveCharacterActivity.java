/*
 * Lets the user pick how many characters to remove and whether they come off the left or the
 * right, and keeps both choices in preferences. onCreate fills the views from stored values, then
 * wires the side buttons, the plus and minus buttons and the count field. Each edit ends in
 * saveToPreferences, which reads the values back from the views, so the views hold the only
 * working state.
 */
package com.belvomex.keyboard.activity;

import android.app.Application;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.databinding.ActivityRemoveCharacterBinding;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

public class RemoveCharacterActivity extends AppCompatActivity {

    private ActivityRemoveCharacterBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityBinding = DataBindingUtil.setContentView(this, R.layout.activity_remove_character);

        // Loading runs before the text watcher is attached below, so putting the stored count into
        // the field does not save it straight back.
        loadFromPreferences();
        setToolbar();
        activityBinding.removeFromLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both side buttons are passed through setRemoveFrom, so clicking either one also
                // unchecks the other.
                setRemoveFrom(false);
                saveToPreferences();
            }
        });
        activityBinding.removeFromRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRemoveFrom(true);
                saveToPreferences();
            }
        });
        activityBinding.increaseRemoveCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no explicit save here: setRemoveCount calls setText, which fires the
                // text watcher, and the watcher saves.
                setRemoveCount(getRemoveCount() + 1);
            }
        });
        activityBinding.decreaseRemoveCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRemoveCount(getRemoveCount() - 1);
            }
        });
        activityBinding.etRemoveCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Saves both the side and the count after any change to the field. Text that is
                // not a number is saved as 0.
                saveToPreferences();
            }
        });
    }

    private void saveToPreferences() {
        final Application app = getApplication();
        CommonUtils.savePreferencesBoolean(app, AppConstants.REMOVE_FROM_RIGHT, activityBinding.removeFromRightButton.isChecked());
        CommonUtils.savePreferencesInt(app, AppConstants.REMOVE_COUNT, getRemoveCount());
    }

    private void loadFromPreferences() {
        final Application app = getApplication();
        setRemoveCount(CommonUtils.getPreferencesInt(app, AppConstants.REMOVE_COUNT));
        setRemoveFrom(CommonUtils.getPreferencesBoolean(app, AppConstants.REMOVE_FROM_RIGHT));
    }

    private void setRemoveFrom(final boolean fromRight) {
        // Keeps exactly one of the two side buttons checked.
        activityBinding.removeFromLeftButton.setChecked(!fromRight);
        activityBinding.removeFromRightButton.setChecked(fromRight);
    }

    private void setRemoveCount(final int count) {
        // Negative counts are clamped, so pressing minus at 0 gives -1, which is shown as 0.
        final int toSet = count < 0? 0 : count;
        activityBinding.etRemoveCount.setText(String.valueOf(toSet));
    }

    private int getRemoveCount() {
        int value;
        try {
            // Empty text, non-numeric text or a number outside the int range all throw
            // NumberFormatException and read as 0.
            value = Integer.parseInt(activityBinding.etRemoveCount.getText().toString());
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }
    private void setToolbar()
    {
        setSupportActionBar(activityBinding.toolbar.toolbar);
        // The title and logo views are hidden only when a support action bar exists. The
        // navigation arrow always acts as back.
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.remove_characters);
            activityBinding.toolbar.tvTitle.setVisibility(View.GONE);
            activityBinding.toolbar.ivLogo.setVisibility(View.GONE);
        }
        activityBinding.toolbar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
