/*
 * Subclasses the platform Keyboard so that every key parsed from the layout XML becomes a
 * LatinKey, and remembers the enter, space, -1011, mode-change and language-switch keys as it
 * goes. setBluetoothIcon, setSpaceIcon and setImeOptions then change the icon or label of those
 * remembered keys in place. Each of them does nothing when the layout has no such key. The keys
 * are found while the super constructor parses the layout, so these setters only have an effect
 * after construction.
 */
package com.belvomex.keyboard.ime;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.support.v4.content.ContextCompat;
import android.view.inputmethod.EditorInfo;

import com.belvomex.keyboard.R;

/**
 * The class extended Keyboard to customize Keyboard behaviors.
 */
public class LatinKeyboard extends Keyboard {

    /**
     * Set by createKeyFromXml during layout parsing. Each stays null when the layout has no key
     * with the matching code, and if several keys share a code the last one parsed is kept.
     */
    private Key mEnterKey;
    private Key mSpaceKey;
    private Key mModeChangeKey, mSavedModeChangeKey;
    private Key mLanguageSwitchKey, mSavedLanguageSwitchKey;
    private Key mBluetoothKey;

    private Context context;

    /** LatinKeyboard constructor
     * @param context context
     * @param xmlLayoutResId xml Resource Id
     */
    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        this.context = context;
    }

    public LatinKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
        this.context = context;
    }

    /**
     * The base class calls this for each key element it parses, so it runs inside the super
     * constructor, before the context field is assigned. Every key is built as a LatinKey and
     * routed on its first code: 10 (newline) to the enter slot, 32 (space) to the space slot, and
     * -1011 to the key that setBluetoothIcon updates.
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = new LatinKey(res, parent, x, y, parser);

        if (key.codes[0] == 10) {
            mEnterKey = key;
        } else if (key.codes[0] == 32) {
            mSpaceKey = key;
        } else if (key.codes[0] == -1011) {
            mBluetoothKey = key;
        } else if (key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
            mModeChangeKey = key;
            // A second, separate key is built from the same parser position, so later edits to
            // mModeChangeKey do not reach it.
            mSavedModeChangeKey = new LatinKey(res, parent, x, y, parser);
        } else if (key.codes[0] == LatinKeyboardView.KEYCODE_LANGUAGE_SWITCH) {
            mLanguageSwitchKey = key;
            mSavedLanguageSwitchKey = new LatinKey(res, parent, x, y, parser);
        }

        return key;
    }

    /**
     * Set the bluetooth Key active/inactive icon on keyboard
     *
     * @param context    The Activity context.
     * @param deviceType device type; 1 shows the active icon.
     */
    void setBluetoothIcon(Context context, int deviceType) {
        // Any deviceType other than 1, including 0 and negative values, selects the off icon.
        if (mBluetoothKey != null) {
            if (deviceType == 1) {
                mBluetoothKey.icon = ContextCompat.getDrawable(context, R.drawable.bluetooth);
            } else {
                mBluetoothKey.icon = ContextCompat.getDrawable(context, R.drawable.bluetooth_off);
            }
        }
    }

    /**
     * Change the icon on the Space Key.
     *
     * @param drawable the Drawable we want to display on the Space key.
     */
    void setSpaceIcon(Drawable drawable) {
        if (mSpaceKey != null) {
            mSpaceKey.icon = drawable;
        }
    }

    /**
     * Sets the Enter key label or icon for the editor action; returns true only for the Done action.
     */
    boolean setImeOptions(Context context, int options) {
        if (mEnterKey == null) {
            return false;
        }

        boolean customLabel = false;
        // The mask keeps the action bits plus the no-enter-action flag, so a field that sets that
        // flag never matches an action case. For example, IME_ACTION_SEARCH combined with
        // IME_FLAG_NO_ENTER_ACTION falls to the default branch and shows the return icon.
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            // The text actions (go, next, send, done) clear both icons so the key carries only its
            // label.
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = null;
                mEnterKey.label = context.getResources().getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = null;
                mEnterKey.label = context.getResources().getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                // Search is the only action shown as an icon; the label is cleared so that the
                // icon is what the key displays.
                mEnterKey.icon = ContextCompat.getDrawable(context, R.drawable.search);
                mEnterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = null;
                mEnterKey.label = context.getResources().getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.iconPreview = null;
                mEnterKey.icon = null;
                mEnterKey.label = context.getResources().getText(R.string.label_done_key);
                // Only this branch sets the flag, which is how the caller learns that Done was
                // applied.
                customLabel = true;
                break;
            default:
                mEnterKey.label = null;
                mEnterKey.iconPreview = null;
                mEnterKey.icon = ContextCompat.getDrawable(context, R.drawable.sym_keyboard_return);
                break;
        }
        return customLabel;
    }

    static class LatinKey extends Key {
        public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
                        XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        /**
         * Overriding this method so that we can reduce the target area for the key that
         * closes the keyboard.
         */
        @Override
        public boolean isInside(int x, int y)
        {
            // The touch point moves up 10 pixels before the bounds test, which lowers the key's
            // hit area. For a key spanning y 100 to 150, a touch at 105 is tested as 95 and
            // misses, while a touch at 155 is tested as 145 and hits.
            if (codes[0] == Keyboard.KEYCODE_CANCEL)
                y -= 10;
            return super.isInside(x, y);
        }
    }
}
