package com.belvomex.keyboard.ime;

import android.graphics.drawable.Drawable;

/**
 * Exposes callbacks for setting up the input method settings items.
 */
public interface InputMethodSettingsInterface {

    /**
     * Sets the title for the category of the Settings.
     */
    void setInputMethodSettingsCategoryTitle(int resId);
    /**
     * Overload taking the title text itself instead of a string resource id.
     */
    void setInputMethodSettingsCategoryTitle(CharSequence title);

    /**
     * Sets the title for the item "Select input methods".
     */
    void setSubtypeEnablerTitle(int resId);
    void setSubtypeEnablerTitle(CharSequence title);

    /**
     * Sets the icon resource for the item "Select input methods".
     */
    void setSubtypeEnablerIcon(int resId);
    /**
     * Overload taking an already loaded drawable instead of a resource id.
     */
    void setSubtypeEnablerIcon(Drawable drawable);
}
