// Stand-in for the chart library, which no registry reachable here serves: only what this project calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** What a bar chart shows: the x labels, and the sets whose entries point at them by index. */
public class BarData {
    private final List<String> xLabels;
    private final List<BarDataSet> sets;

    public BarData(List<String> xLabels, List<BarDataSet> sets) {
        this.xLabels = xLabels;
        this.sets = sets;
    }

    public List<String> getXVals() {
        return xLabels;
    }

    public List<BarDataSet> getDataSets() {
        return sets;
    }
}
