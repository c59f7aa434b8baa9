/*
 * Holds the settings screen's views: a RecyclerView, a language Spinner, prefix and suffix edit
 * texts with their buttons, and the remove-character row with its text and button. Each is found
 * once by id under the given root, and a missing id leaves the field null. The view with id
 * toolbar gets its own LayoutToolbarBinding.
 */
package com.belvomex.keyboard.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.keyboard.R;

/**
 * Binding of activity_settings, written by hand in place of the data binding compiler's output.
 */
public class ActivitySettingsBinding extends ViewDataBinding {

    public final LayoutToolbarBinding toolbar;
    public final RecyclerView rvSmartType;
    public final Spinner spLanguage;
    public final EditText etPrefix;
    public final View prefixCharacterButton;
    public final EditText etSuffix;
    public final View suffixCharacterButton;
    /**
     * A separate view from removeCharacterButton, with its own id.
     */
    public final View removeCharacterRow;
    public final TextView tvRemoveCharacterPref;
    public final View removeCharacterButton;

    public ActivitySettingsBinding(View root) {
        super(root);
        // The view with id toolbar must be a Toolbar, because LayoutToolbarBinding casts its root.
        toolbar = new LayoutToolbarBinding(root.findViewById(R.id.toolbar));
        rvSmartType = root.findViewById(R.id.rvSmartType);
        spLanguage = root.findViewById(R.id.spLanguage);
        etPrefix = root.findViewById(R.id.etPrefix);
        prefixCharacterButton = root.findViewById(R.id.prefixCharacterButton);
        etSuffix = root.findViewById(R.id.etSuffix);
        suffixCharacterButton = root.findViewById(R.id.suffixCharacterButton);
        removeCharacterRow = root.findViewById(R.id.removeCharacterRow);
        tvRemoveCharacterPref = root.findViewById(R.id.tvRemoveCharacterPref);
        removeCharacterButton = root.findViewById(R.id.removeCharacterButton);
    }
}
