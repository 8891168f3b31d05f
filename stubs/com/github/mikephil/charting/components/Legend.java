package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class Legend extends ComponentBase {
    private float formSize = 8f;
    private boolean wordWrap;
    private float xEntrySpace = 6f;
    private float formToTextSpace = 5f;

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setWordWrapEnabled(boolean enabled) {
        wordWrap = enabled;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setFormToTextSpace(float space) {
        formToTextSpace = space;
    }
}
