package com.belvomex.keyboard.ime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.provider.UserDictionary;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.belvomex.capture.android.CaptureTest;
import com.belvomex.keyboard.R;
import com.belvomex.keyboard.activity.SettingsActivityTest;
import com.belvomex.userdictionary.UserDictionaryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
        // the shared capture client and word database belong to the test that made them
        CaptureTest.resetCapture();
        SettingsActivityTest.resetDictionary();
        Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(host.get());
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        host.get().setContentView(field);
        field.requestFocus();
        // key events that the keyboard sends reach only a focused window
        host.windowFocusChanged(true);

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
    public void key(final int code) {
        act(new Runnable() {
            @Override
            public void run() {
                keyboard.onPress(code);
                keyboard.onKey(code, null);
                keyboard.onRelease(code);
            }
        });
    }

    /** A tap on a word of the candidate strip. */
    public void tapSuggestion(final int index) {
        act(new Runnable() {
            @Override
            public void run() {
                suggestions().getChildAt(index).performClick();
            }
        });
    }

    public CandidateView suggestions() {
        return (CandidateView) ((ViewGroup) view(R.id.wordsLayout)).getChildAt(0);
    }

    /** The words of the candidate strip, when it shows. */
    public List<String> suggestionWords() {
        List<String> words = new ArrayList<>();
        for (int i = 0; suggestions().getVisibility() == View.VISIBLE && i < suggestions().getChildCount(); i++) {
            words.add(((TextView) suggestions().getChildAt(i)).getText().toString());
        }
        return words;
    }

    private void act(Runnable action) {
        Editable text = field.getText();
        int start = Selection.getSelectionStart(text);
        action.run();
        idle();
        int end = Selection.getSelectionStart(text);
        if (end != start || BaseInputConnection.getComposingSpanStart(text) >= 0) {
            keyboard.onUpdateSelection(start, start, end, end,
                    BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text));
            idle();
        }
    }

    /** The keyboard times some keys: this lets real time pass, as between a person's keys. */
    public static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            key(c);
        }
    }

    /** The keys of the keyboard shown, by label or else by code; Enter by code, as its label follows the field. */
    public List<String> layout() {
        return labels(inputView().getKeyboard());
    }

    public LatinKeyboardView inputView() {
        return (LatinKeyboardView) ((ViewGroup) view(android.R.id.inputArea)).getChildAt(0);
    }

    /** A view of the keyboard's window: its input area, candidate bar and their parts. */
    public View view(int id) {
        return keyboard.getWindow().findViewById(id);
    }

    /** The key of the shown keyboard whose first code this is. */
    public Keyboard.Key keyWithCode(int code) {
        for (Keyboard.Key key : inputView().getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /** The phone's part: Bluetooth on, and its broadcast to the keyboard. */
    public static void turnBluetoothOn(Context context) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    public static void installCompanion(Context context) {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.belvomex.companion";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        companion.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(companion);
    }

    public void hide() {
        impl.hideSoftInputWithToken(0, null, new Binder(), null);
        idle();
    }

    /** Lets the keyboard go, as when it is switched off. */
    public void close() {
        controller.destroy();
    }

    public static List<String> labels(Keyboard keyboard) {
        List<String> labels = new ArrayList<>();
        for (Keyboard.Key key : keyboard.getKeys()) {
            labels.add(key.label != null && key.codes[0] != '\n' ? key.label.toString() : String.valueOf(key.codes[0]));
        }
        return labels;
    }

    public String text() {
        return field.getText().toString();
    }

    /** Runs what the main thread has due, including the keyboard's short delays. */
    public static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
}
