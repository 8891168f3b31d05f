package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (not served by the registries here); the renderer is not rebuilt.
 */
public class Description extends ComponentBase {
}
