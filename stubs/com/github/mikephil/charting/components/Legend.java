package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public class Legend extends ComponentBase {
    public void setFormSize(float size) {
    }

    public void setWordWrapEnabled(boolean enabled) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setFormToTextSpace(float space) {
    }
}
