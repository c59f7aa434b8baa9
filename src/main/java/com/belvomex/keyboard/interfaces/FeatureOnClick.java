/*
 * Callback interface that reports a click on a feature, identified by its position.
 */
package com.belvomex.keyboard.interfaces;

public interface FeatureOnClick {
    void onFeatureClicked(int position);
}
