package com.belvomex.keyboard.ime;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.belvomex.keyboard.activity.SettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    @Before
    public void setUp() throws Exception {
        SettingsActivityTest.resetDictionary();
    }

    @Test
    public void lettersReachTheField() throws Exception {
        KeyboardHost host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
        host.type("hello world");
        assertEquals("hello world", host.text());
    }
}
