// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries with the colours they are drawn in, used in turn.
 */
public class DataSet<E extends Entry> {
    private List<E> values;
    private List<Integer> colors = new ArrayList<>();

    public DataSet(List<E> values, String label) {
        this.values = values;
        colors.add(0xFF8CEAFF);
    }

    public void setValues(List<E> values) {
        this.values = values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public E getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColor(int color) {
        colors = new ArrayList<>();
        colors.add(color);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    // A look that the stand-in does not draw: taken and dropped.
    public void setDrawIcons(boolean enabled) {
    }
}
