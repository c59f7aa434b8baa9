package com.belvomex.keyboard.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvomex.keyboard.R;

/**
 * Binding of layout_toolbar, written by hand in place of the data binding compiler's output.
 */
public class LayoutToolbarBinding extends ViewDataBinding {

    public final Toolbar toolbar;
    public final TextView tvTitle;
    public final ImageView ivLogo;

    public LayoutToolbarBinding(View root) {
        super(root);
        toolbar = (Toolbar) root;
        tvTitle = root.findViewById(R.id.tvTitle);
        ivLogo = root.findViewById(R.id.ivLogo);
    }
}
