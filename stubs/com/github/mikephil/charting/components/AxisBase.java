package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private ValueFormatter valueFormatter;
    private float minimo;
    private float maximo;
    private boolean maximoDefinido;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setAxisMinimum(float min) {
        minimo = min;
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
