// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.utils;

/**
 * The drawing area handed to value formatters; the stand-in charts hand null.
 */
public class ViewPortHandler {
}
