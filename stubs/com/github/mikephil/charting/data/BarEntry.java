// Stand-in for the chart library, which no registry reachable here serves: only what this project calls.
package com.github.mikephil.charting.data;

/** One bar: its value and the position of its x label. */
public class BarEntry {
    private final float value;
    private final int xIndex;

    public BarEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return value;
    }

    public int getXIndex() {
        return xIndex;
    }
}
