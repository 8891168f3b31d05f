package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt,
 * so its style setters keep nothing.
 */
public abstract class AxisBase extends ComponentBase {
    private float maximo;
    private boolean maximoDefinido;

    public void setDrawGridLines(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }

    /**
     * Dropped here; MPAndroidChart keeps it.
     */
    public void setAxisMinimum(float min) {
    }

    public void setAxisMaximum(float max) {
        maximo = max;
        maximoDefinido = true;
    }

    public float getAxisMaximum() {
        return maximo;
    }

    /** Takes the data's largest value as the maximum, unless one was set. */
    public void calcular(float maximoDosDados) {
        if (!maximoDefinido) {
            maximo = maximoDosDados;
        }
    }
}
