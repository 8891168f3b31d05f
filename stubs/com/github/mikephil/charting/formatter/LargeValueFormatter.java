package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class LargeValueFormatter extends ValueFormatter {
    private String[] suffix;

    public void setSuffix(String[] suffix) {
        this.suffix = suffix;
    }
}
