package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public class LargeValueFormatter extends ValueFormatter {
    public void setSuffix(String[] suffix) {
    }
}
