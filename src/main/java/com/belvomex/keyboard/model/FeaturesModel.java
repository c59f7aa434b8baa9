/*
 * Holds the three values of a feature row in plain fields, each with a getter and a setter; until
 * they are set, the text is null, the image is 0 and the switch is off.
 */
package com.belvomex.keyboard.model;

/**
 * One row of the Settings feature list: its text, image and switch state.
 */
public class FeaturesModel {

    private String featureText;
    private int featureImage;
    private boolean checked;

    public String getFeatureText() {
        return featureText;
    }

    public void setFeatureText(String featureText) {
        this.featureText = featureText;
    }

    public int getFeatureImage() {
        return featureImage;
    }

    public void setFeatureImage(int featureImage) {
        this.featureImage = featureImage;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
