/*
 * Drives RemoveCharacterActivity's side buttons, its plus and minus buttons and its count field.
 * Each change must be written to preferences at once, and a newly built activity must show the
 * stored values. The starting state is a count of 0 with removal from the right.
 */
package com.belvomex.keyboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoveCharacterActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sideAndCountAreSavedOnEveryChangeAndNeverBelowZero() {
        RemoveCharacterActivity activity = Robolectric.buildActivity(RemoveCharacterActivity.class).setup().get();
        EditText count = activity.findViewById(R.id.etRemoveCount);
        assertEquals("0", count.getText().toString());
        assertTrue(((CompoundButton) activity.findViewById(R.id.removeFromRightButton)).isChecked());

        // There is no separate key for the left side; choosing left stores REMOVE_FROM_RIGHT as
        // false.
        activity.findViewById(R.id.removeFromLeftButton).performClick();
        assertFalse(CommonUtils.getPreferencesBoolean(app, AppConstants.REMOVE_FROM_RIGHT));
        activity.findViewById(R.id.increaseRemoveCountButton).performClick();
        activity.findViewById(R.id.increaseRemoveCountButton).performClick();
        assertEquals(2, CommonUtils.getPreferencesInt(app, AppConstants.REMOVE_COUNT));
        // Three decreases from 2 would reach -1, but the count stops at 0, both in the field and
        // in the stored preference.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.decreaseRemoveCountButton).performClick();
        }
        assertEquals("0", count.getText().toString());
        assertEquals(0, CommonUtils.getPreferencesInt(app, AppConstants.REMOVE_COUNT));
        // Typing in the field saves as well as the buttons do: setting the text "12" stores the
        // int 12 with no other action.
        count.setText("12");
        assertEquals(12, CommonUtils.getPreferencesInt(app, AppConstants.REMOVE_COUNT));

        // A new activity reads its starting state from preferences, so it shows 12 with the left
        // button checked instead of the defaults.
        RemoveCharacterActivity reopened = Robolectric.buildActivity(RemoveCharacterActivity.class).setup().get();
        assertEquals("12", ((EditText) reopened.findViewById(R.id.etRemoveCount)).getText().toString());
        assertTrue(((CompoundButton) reopened.findViewById(R.id.removeFromLeftButton)).isChecked());
    }
}
