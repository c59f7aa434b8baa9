/*
 * Holds the remove-character screen's views, each found once by id under the root given to the
 * constructor. The view with id toolbar gets its own LayoutToolbarBinding. A view missing from the
 * layout leaves its field null, since findViewById returns null then.
 */
package com.belvomex.keyboard.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belvomex.keyboard.R;

/**
 * Binding of activity_remove_character, written by hand in place of the data binding compiler's
 * output.
 */
public class ActivityRemoveCharacterBinding extends ViewDataBinding {

    public final LayoutToolbarBinding toolbar;
    public final CompoundButton removeFromLeftButton;
    public final CompoundButton removeFromRightButton;
    /**
     * Typed as plain View, so without a cast only View methods, such as click listeners, apply.
     */
    public final View decreaseRemoveCountButton;
    public final EditText etRemoveCount;
    public final View increaseRemoveCountButton;

    public ActivityRemoveCharacterBinding(View root) {
        super(root);
        // LayoutToolbarBinding casts its root to Toolbar, so the view with id toolbar must be a
        // Toolbar.
        toolbar = new LayoutToolbarBinding(root.findViewById(R.id.toolbar));
        removeFromLeftButton = root.findViewById(R.id.removeFromLeftButton);
        removeFromRightButton = root.findViewById(R.id.removeFromRightButton);
        decreaseRemoveCountButton = root.findViewById(R.id.decreaseRemoveCountButton);
        etRemoveCount = root.findViewById(R.id.etRemoveCount);
        increaseRemoveCountButton = root.findViewById(R.id.increaseRemoveCountButton);
    }
}
