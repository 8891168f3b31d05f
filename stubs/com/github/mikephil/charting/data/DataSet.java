package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public abstract class DataSet<T extends Entry> {
    private final List<T> entries;

    public DataSet(List<T> entries, String label) {
        // Null stays null, unlike MPAndroidChart's empty list.
        this.entries = entries;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    public void setColor(int color) {
    }
}
