/*
 * Extends KeyboardView with long-press shortcuts and small hint labels painted on the keys.
 * onSizeChanged samples the first key's height and width into fields, and onDraw uses them to size
 * and place the hints. On every draw, onDraw chooses numeric hints or phone-letter hints from
 * SoftKeyboard.HINT_LABEL_SPECIFICATION. All hints share one Paint, so any colour change must be
 * undone before the next key is drawn. Long presses on space, cancel, '0' and '*' are handled
 * here, and all other keys go to the base class.
 */
package com.belvomex.keyboard.ime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

import com.belvomex.keyboard.activity.SettingsActivity;
import com.belvomex.keyboard.utils.AppConstants;

import java.util.List;

/**
 * The keyboard View class.
 */
public class LatinKeyboardView extends KeyboardView {

    /**
     * These negative codes mark keys that produce no character. LatinKeyboard matches
     * KEYCODE_LANGUAGE_SWITCH when it collects keys, and a long press on the cancel key sends
     * KEYCODE_OPTIONS.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_LANGUAGE_SWITCH = -101;
    static final int KEYCODE_NUMBER_KEYPAD = -199;
    static final int KEYCODE_QWERTY_KEYPAD = -299;
    static final int KEYCODE_SPACE = 32;

    /**
     * Shared by every hint that onDraw paints. Centre alignment makes the x given to drawText the
     * horizontal middle of the text.
     */
    private final Paint paint;
    private Context context;
    /**
     * The first key's size stands for every key. Both values stay 0 until onSizeChanged runs with
     * a non-empty keyboard, and until then the hints get text size 0.
     */
    private int keyHeight, keyWidth;

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#686869"));
    }

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#686869"));
    }

    /**
     * Returning true tells the base view that the press is consumed, so no popup opens. Any other
     * key falls through to super, which opens the key's popup if it has one.
     */
    @Override
    public boolean onLongPress(final Keyboard.Key popupKey) {
        switch (popupKey.codes[0]) {
            case KEYCODE_SPACE:
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                // Starting an activity from a context that is not an Activity fails without
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(AppConstants.NAVIGATION_FLOW_CHECK, AppConstants.FROM_KEYBOARD);
                this.getContext().startActivity(intent);
                return true;
            case Keyboard.KEYCODE_CANCEL:
                getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
                return true;
            // A long press on 0 types '+' and a long press on '*' types '#'. Each is passed to the
            // listener as if that key were tapped, with no key-code array.
            case '0':
                getOnKeyboardActionListener().onKey('+', null);
                return true;
            case '*':
                getOnKeyboardActionListener().onKey('#', null);
                return true;

        }
        return super.onLongPress(popupKey);
    }

    /**
     * Redraws all keys when the input method subtype changes.
     *
     * @param subtype The new input method subtype
     */
    void setSubtypeOnSpaceKey(InputMethodSubtype subtype) {
        invalidateAllKeys();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Keyboard keyboard = getKeyboard();
        List<Keyboard.Key> keyList;
        // Only the first key is sampled. A null keyboard or an empty key list leaves the earlier
        // sizes in place.
        if (keyboard != null) {
            keyList = keyboard.getKeys();
            if (keyList != null && !keyList.isEmpty()) {
                keyHeight = keyList.get(0).height;
                keyWidth = keyList.get(0).width;
            }
        }
    }

    /*
    Draws the hint labels on the key corners: in mode 0 the digits 1-9 and 0 on the first
    ten labelled keys, in mode 1 the letter groups of a phone keypad.
    */

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The mode is a static field read on every draw, so a change takes effect at the next
        // redraw.
        if (SoftKeyboard.HINT_LABEL_SPECIFICATION == AppConstants.SHOW_NUMERIC_HINT_LABEL) {
            int index = 1;

            // Uses integer division: a key height of 100 gives text size 20.
            paint.setTextSize(keyHeight / 5);

            // 123 keyboard drawing title for 1-0
            for (Keyboard.Key k : getKeyboard().getKeys()) {
                // index counts only labelled keys. The first nine get 1 to 9, the tenth gets 0,
                // and later keys get no hint. The offsets are fixed pixels, 14 in from the right
                // edge and 26 down from the top, so they do not scale with key size.
                if (k.label != null) {
                    if (index > 0 && index < 10)
                        canvas.drawText(
                                String.valueOf(index),
                                k.x + (k.width - 14),  // move the digits more to the left
                                k.y + 26,              // move the digits down
                                paint);
                    else if (index == 10)
                        canvas.drawText(
                                "0",
                                k.x + (k.width - 14),   // move the digit more to the left
                                k.y + 26,               // move the digit down
                                paint);
                    ++index;
                }
            }
        }
        else if (SoftKeyboard.HINT_LABEL_SPECIFICATION == AppConstants.SHOW_ALPHABETIC_HINT_LABEL) {
            paint.setTextSize(keyHeight / 4);
            // The baseline sits five eighths of the key height down, and the text centre sits one
            // eighth of the key width in from the right edge. For keys 100 by 80, that is 62 down,
            // 10 in, and text size 25.
            int labelRow = (keyHeight * 5) / 8;
            int labelChar = keyWidth / 8;
            for (Keyboard.Key k : getKeyboard().getKeys()) {
                if (k.label != null) {
                    // Matches on the label text rather than the key code, so only keys labelled
                    // with exactly one of these digits get a letter group.
                    switch (String.valueOf(k.label)) {
                        case "2":
                            canvas.drawText("ABC", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "3":
                            canvas.drawText("DEF", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "4":
                            canvas.drawText("GHI", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "5":
                            canvas.drawText("JKL", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "6":
                            canvas.drawText("MNO", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "7":
                            canvas.drawText("PQRS", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "8":
                            canvas.drawText("TUV", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "9":
                            canvas.drawText("WXYZ", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                        case "0":
                            // The '+' under 0 is drawn in white, then the shared paint is reset to
                            // the hint colour so that later keys are not drawn white.
                            paint.setColor(Color.parseColor("#FFFFFF"));
                            canvas.drawText("+", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            paint.setColor(Color.parseColor("#686869"));
                            break;
                        default:
                            canvas.drawText(" ", k.x + (k.width - labelChar), k.y + labelRow, paint);
                            break;
                    }
                }
            }
        }
    }
}
