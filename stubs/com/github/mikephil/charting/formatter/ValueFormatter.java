package com.github.mikephil.charting.formatter;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public abstract class ValueFormatter {
}
