package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class CombinedData extends ChartData<Object> {
    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    @Override
    protected List<Entry> entradas() {
        List<Entry> entradas = new ArrayList<>();
        if (barData != null) entradas.addAll(barData.entradas());
        if (lineData != null) entradas.addAll(lineData.entradas());
        return entradas;
    }
}
