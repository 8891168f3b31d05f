package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setXOffset(float xOffset) {
    }
}
