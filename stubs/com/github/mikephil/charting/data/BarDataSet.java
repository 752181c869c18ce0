// Stand-in for the chart library, which no registry reachable here serves: only what this project calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** Bars drawn in one colour, named by a label. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.GRAY;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
