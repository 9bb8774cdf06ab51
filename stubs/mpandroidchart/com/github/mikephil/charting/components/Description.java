// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.components;

/**
 * The chart's description text; the stand-in charts draw none.
 */
public class Description {
    public void setEnabled(boolean enabled) {
    }
}
