package com.belvomex.keyboard.ime;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.provider.UserDictionary;
import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.belvomex.userdictionary.UserDictionaryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's part for the keyboard: binds SoftKeyboard to a text field of an activity,
 * shows it, and reports each selection change back to it as the framework does.
 */
public class KeyboardHost {

    public final ServiceController<SoftKeyboard> controller;
    public final SoftKeyboard keyboard;
    public final EditText field;
    private final InputMethodService.InputMethodImpl impl;

    public KeyboardHost(int inputType, int imeOptions) throws Exception {
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        activity.setContentView(field);
        field.requestFocus();

        controller = Robolectric.buildService(SoftKeyboard.class).create();
        keyboard = controller.get();
        // the framework's attachToken does not run here: the window gets its token by hand
        Binder token = new Binder();
        Field tokenField = InputMethodService.class.getDeclaredField("mToken");
        tokenField.setAccessible(true);
        tokenField.set(keyboard, token);
        Field windowField = InputMethodService.class.getDeclaredField("mWindow");
        windowField.setAccessible(true);
        Object window = windowField.get(keyboard);
        Method setToken = window.getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(window, token);

        impl = (InputMethodService.InputMethodImpl) keyboard.onCreateInputMethodInterface();
        startInput();
        impl.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        idle();
    }

    /** Starts input in the field again, as when it gains focus. */
    public void startInput() {
        EditorInfo info = new EditorInfo();
        impl.startInput(field.onCreateInputConnection(info), info);
        idle();
    }

    /** A key of the keyboard, then the selection update that the field's change brings. */
    public void key(int code) {
        Editable text = field.getText();
        int start = Selection.getSelectionStart(text);
        keyboard.onKey(code, null);
        idle();
        int end = Selection.getSelectionStart(text);
        if (end != start || BaseInputConnection.getComposingSpanStart(text) >= 0) {
            keyboard.onUpdateSelection(start, start, end, end,
                    BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text));
            idle();
        }
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            key(c);
        }
    }

    public String text() {
        return field.getText().toString();
    }

    /** Runs what the main thread has due, including the keyboard's short delays. */
    public static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
}
