/*
 * Robolectric tests of the suggestion strip through a KeyboardHost: each test sets the locale or a
 * preference, adds words to the platform user dictionary, types, then reads the listed words, taps
 * one or presses space, and checks the field and the personal dictionary. Robolectric gives each
 * test a fresh application, so the French locale saved in the first test does not reach the
 * second.
 */
package com.belvomex.keyboard.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.belvomex.keyboard.dictionaries.UserPersonalDictionaryHelper;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The candidate bar: the selected language's words and the personal dictionary's, picking,
 * auto-completion and the settings that switch them.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private KeyboardHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void wordsOfTheLanguageAndPersonalDictionaryAndATapPicksOne() throws Exception {
        CommonUtils.savePreferencesString(app, AppConstants.SELECTED_LOCALE, "fr");
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        // With nothing typed, the French strip lists punctuation.
        assertEquals(Arrays.asList(";", "?", "!", "/", ",", ":"), host.suggestionWords());
        UserDictionary.Words.addWord(app, "bof", 255, "", Locale.FRENCH);
        UserDictionary.Words.addWord(app, "boss", 255, "", Locale.ENGLISH);

        // Traced: boss is left out because it was added under English while fr is selected, and
        // bof is the French personal word.
        host.type("bo");
        // the typed text, then the personal words, then the language's own
        assertEquals(Arrays.asList("bo", "bof", "bon"), host.suggestionWords());
        host.tapSuggestion(2);
        // Tapping bon replaces the typed bo and adds a space.
        assertEquals("bon ", host.text());

        // a new word picked as typed joins the personal dictionary
        host.type("zorblax");
        assertFalse(UserPersonalDictionaryHelper.checkWordsFromPersonalDictionary(app, "zorblax", "fr"));
        // Index 0 is the text as typed; committing it stores zorblax under fr.
        host.tapSuggestion(0);
        assertEquals("bon zorblax ", host.text());
        assertTrue(UserPersonalDictionaryHelper.checkWordsFromPersonalDictionary(app, "zorblax", "fr"));
        host.type("zo");
        assertEquals(Arrays.asList("zo", "zorblax"), host.suggestionWords());
    }

    @Test
    public void spaceCompletesAWordOnlyWithAutoCompletionAndPredictiveOffShowsNone() throws Exception {
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        host.type("tha");
        // With no locale saved, the words offered are English ones.
        assertEquals(Arrays.asList("tha", "than", "that"), host.suggestionWords());
        // a person's pace: auto-completion leaves quick keys alone
        KeyboardHost.pause(150);
        host.key(' ');
        // Space replaced tha with than, the first word after the typed text.
        assertEquals("than ", host.text());

        CommonUtils.savePreferencesBoolean(app, AppConstants.AUTO_COMPLETION, false);
        host.type("tha");
        KeyboardHost.pause(150);
        host.key(' ');
        // With auto-completion off, tha stays as typed.
        assertEquals("than tha ", host.text());

        CommonUtils.savePreferencesBoolean(app, AppConstants.PREDICTIVE, false);
        // Input is restarted after predictive is turned off, and then th brings no words.
        host.startInput();
        host.type("th");
        assertTrue(host.suggestionWords().isEmpty());
    }
}
