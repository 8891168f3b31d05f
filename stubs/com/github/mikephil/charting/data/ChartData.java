package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public abstract class ChartData<T> {
    protected final List<T> dataSets = new ArrayList<>();

    @SafeVarargs
    protected ChartData(T... sets) {
        dataSets.addAll(Arrays.asList(sets));
    }

    public void addDataSet(T set) {
        dataSets.add(set);
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    /** The entries of every data set, for the axes' ranges. */
    protected List<Entry> entradas() {
        List<Entry> entradas = new ArrayList<>();
        for (T set : dataSets) {
            entradas.addAll(((DataSet<?>) set).getEntries());
        }
        return entradas;
    }

    public float getXMax() {
        return (float) entradas().stream().mapToDouble(Entry::getX).max().orElse(0);
    }

    public float getYMax() {
        return (float) entradas().stream().mapToDouble(Entry::getY).max().orElse(0);
    }
}
