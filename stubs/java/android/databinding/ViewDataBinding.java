package android.databinding;

import android.view.View;

/**
 * STAND-IN for the data binding runtime's ViewDataBinding (no registry serves it): the base of
 * the binding classes, which hold the views of one layout by id.
 */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
