/*
 * Robolectric tests that drive the keyboard through a KeyboardHost bound to one field, pressing
 * keys, typing and restarting input after the field or a preference changes. Checks read back the
 * field's text, the editor actions its listener saw, the activity started, or the shown layout,
 * compared by key labels with a Keyboard built from the expected XML. Saved preferences (locale,
 * Auto Switch) steer the layout that the next startInput picks, so a save must come before the
 * restart that should see it.
 */
package com.belvomex.keyboard.ime;

import static com.belvomex.keyboard.ime.KeyboardHost.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.activity.SettingsActivity;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Typing and the keyboards chosen for each field, through SoftKeyboard bound to a real field.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private KeyboardHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void lettersShiftCapsLockDeleteSpaceAndEnterReachTheField() throws Exception {
        // The multi-line flag with IME_NULL is the setup under which Enter is expected to insert a
        // newline, as the final assertion shows.
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_NULL);
        host.type("hi");
        // shift presses count by real time: apart, each shifts one letter; two within 250 ms lock
        KeyboardHost.pause(300);
        host.key(Keyboard.KEYCODE_SHIFT);
        // Only the t comes out capital, so one shift press affects a single letter.
        host.type("th");
        KeyboardHost.pause(300);
        host.key(Keyboard.KEYCODE_SHIFT);
        KeyboardHost.pause(50);
        // This second press comes 50 ms after the first, inside the lock window, so both letters
        // of er come out capital.
        host.key(Keyboard.KEYCODE_SHIFT);
        host.type("er");
        host.key(Keyboard.KEYCODE_SHIFT);
        // The e typed after this shift is deleted next, so the result checks the delete and not
        // the case of that letter.
        host.type("e");
        host.key(Keyboard.KEYCODE_DELETE);
        host.key(' ');
        host.key('\n');
        host.type("x");
        // Traced: hi, then Th, then ER, a space, a newline and x; the deleted e leaves nothing.
        assertEquals("hiThER \nx", host.text());
    }

    @Test
    public void enterRunsEachFieldActionAndDoneHidesTheKeyboard() throws Exception {
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
        final List<Integer> actions = new ArrayList<>();
        // Records every action id the field receives; returning true marks each one handled.
        host.field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                actions.add(actionId);
                return true;
            }
        });
        int[] fieldActions = {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND};
        // Expected Enter labels, index for index with fieldActions; for SEARCH the key is expected
        // to carry no text label at all.
        String[] enterLabels = {"Go", "Next", null, "Send"};
        for (int i = 0; i < fieldActions.length; i++) {
            host.field.setImeOptions(fieldActions[i]);
            host.startInput();
            CharSequence label = host.keyWithCode('\n').label;
            assertEquals(enterLabels[i], label == null ? null : label.toString());
            host.key('\n');
            // actions.get(i) lines up with round i only if each Enter press ran exactly one
            // action.
            assertEquals(Integer.valueOf(fieldActions[i]), actions.get(i));
        }
        host.field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        host.startInput();
        assertEquals("Done", host.keyWithCode('\n').label.toString());
        View candidates = ((ViewGroup) host.view(R.id.wordsLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, candidates.getVisibility());
        host.key('\n');
        // Done closes the keyboard instead of running the action
        assertEquals(4, actions.size());
        assertEquals(View.GONE, candidates.getVisibility());
        // None of the five Enter presses put a newline in this single-line field.
        assertEquals("", host.text());
    }

    @Test
    public void symbolsNumbersSwipesAndLongPressRemaps() throws Exception {
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        host.key(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals(layout(R.xml.symbols), host.layout());
        host.key('1');
        host.key(Keyboard.KEYCODE_SHIFT);
        assertEquals(layout(R.xml.symbols_shift), host.layout());
        host.key('{');
        host.key(Keyboard.KEYCODE_SHIFT);
        host.key(LatinKeyboardView.KEYCODE_NUMBER_KEYPAD);
        assertEquals(layout(R.xml.numeric_keyboard), host.layout());
        // the view comes from the layout, and its key hints are still drawn centred and grey
        Field hintPaint = LatinKeyboardView.class.getDeclaredField("paint");
        hintPaint.setAccessible(true);
        Paint paint = (Paint) hintPaint.get(host.inputView());
        assertEquals(Paint.Align.CENTER, paint.getTextAlign());
        assertEquals(Color.parseColor("#686869"), paint.getColor());
        host.key('5');
        host.key(LatinKeyboardView.KEYCODE_QWERTY_KEYPAD);
        assertEquals(layout(R.xml.qwerty), host.layout());
        host.type("ab");
        // Swiping left is expected to remove the last letter: the field ends as 1{5a, without the
        // b.
        host.keyboard.swipeLeft();
        KeyboardHost.idle();
        assertEquals("1{5a", host.text());

        // long press on space opens Settings, telling it that the keyboard opened it
        host.inputView().onLongPress(host.keyWithCode(' '));
        // Robolectric's shadow of the application records started activities; this takes the one
        // the long press opened.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(AppConstants.FROM_KEYBOARD, settings.getIntExtra(AppConstants.NAVIGATION_FLOW_CHECK, 0));

        // A phone field brings the dial pad, on which a long press on 0 is expected to give + and
        // one on * to give #.
        host.field.setInputType(InputType.TYPE_CLASS_PHONE);
        host.startInput();
        host.inputView().onLongPress(host.keyWithCode('0'));
        host.inputView().onLongPress(host.keyWithCode('*'));
        assertEquals("1{5a+#", host.text());
    }

    @Test
    public void eachFieldTypeAndLanguageGetsItsKeyboard() throws Exception {
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        int[][] fields = {
                {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.xml.email},
                {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, R.xml.web},
                {InputType.TYPE_CLASS_NUMBER, R.xml.numeric_keyboard},
                {InputType.TYPE_CLASS_DATETIME, R.xml.numeric_keyboard},
                {InputType.TYPE_CLASS_PHONE, R.xml.dial_pad},
                {InputType.TYPE_CLASS_TEXT, R.xml.qwerty}};
        for (int[] field : fields) {
            assertKeyboard(field[0], field[1]);
        }
        // Locale code, then the ids of the expected letter and email layouts as strings, parsed
        // back below.
        String[][] languages = {{"fr", "" + R.xml.fr_qwerty, "" + R.xml.fr_email},
                {"de", "" + R.xml.gr_qwerty, "" + R.xml.gr_email},
                {"es", "" + R.xml.sp_qwerty, "" + R.xml.sp_email}};
        for (String[] language : languages) {
            CommonUtils.savePreferencesString(app, AppConstants.SELECTED_LOCALE, language[0]);
            assertKeyboard(InputType.TYPE_CLASS_TEXT, Integer.parseInt(language[1]));
            assertKeyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, Integer.parseInt(language[2]));
        }
        // with Auto Switch off, every field keeps the language's letters
        CommonUtils.savePreferencesBoolean(app, AppConstants.AUTO_SWITCH, false);
        // The loop left es selected, so email, number and phone fields all get sp_qwerty here.
        assertKeyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.xml.sp_qwerty);
        assertKeyboard(InputType.TYPE_CLASS_NUMBER, R.xml.sp_qwerty);
        assertKeyboard(InputType.TYPE_CLASS_PHONE, R.xml.sp_qwerty);
        CommonUtils.savePreferencesString(app, AppConstants.SELECTED_LOCALE, "fr");
        // Auto Switch is still off, so the phone field now gets the French letters.
        assertKeyboard(InputType.TYPE_CLASS_PHONE, R.xml.fr_qwerty);
    }

    private void assertKeyboard(int inputType, int layout) {
        host.field.setInputType(inputType);
        host.startInput();
        assertEquals(layout(layout), host.layout());
    }

    /**
     * Key labels of the platform Keyboard built from the resource, so two layouts with the same
     * labels compare equal.
     */
    private List<String> layout(int xml) {
        return labels(new Keyboard(app, xml));
    }
}
