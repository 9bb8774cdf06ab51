// Stand-in for MPAndroidChart 3.0.x (no registry here serves it): only what the app calls, drawn plainly.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class AxisBase {
    private final List<LimitLine> limitLines = new ArrayList<>();

    // A look that the stand-in does not draw: taken and dropped.
    public void setDrawGridLines(boolean enabled) {
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
