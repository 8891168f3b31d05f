package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.BarData;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }
}
