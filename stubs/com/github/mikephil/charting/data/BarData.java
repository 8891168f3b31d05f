package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class BarData extends ChartData<IBarDataSet> {
    public BarData(IBarDataSet... sets) {
        super(sets);
    }
}
