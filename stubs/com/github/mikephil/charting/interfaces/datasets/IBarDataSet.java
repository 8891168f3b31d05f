package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public interface IBarDataSet {
}
