// Stand-in for MPAndroidChart 3.0.x LineData: the data sets of a LineChart, their ranges, and the entry a Highlight points at.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<>();
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    public int getEntryCount() {
        int n = 0;
        for (ILineDataSet s : mDataSets) n += s.getEntryCount();
        return n;
    }

    public float getXMin() {
        float m = Float.MAX_VALUE;
        for (ILineDataSet s : mDataSets) m = Math.min(m, s.getXMin());
        return m;
    }

    public float getXMax() {
        float m = -Float.MAX_VALUE;
        for (ILineDataSet s : mDataSets) m = Math.max(m, s.getXMax());
        return m;
    }

    /** Over the sets on one axis; if that axis has none, over all sets. */
    public float getYMin(AxisDependency axis) {
        float m = Float.MAX_VALUE, all = Float.MAX_VALUE;
        for (ILineDataSet s : mDataSets) {
            all = Math.min(all, s.getYMin());
            if (s.getAxisDependency() == axis) m = Math.min(m, s.getYMin());
        }
        return m != Float.MAX_VALUE ? m : all;
    }

    public float getYMax(AxisDependency axis) {
        float m = -Float.MAX_VALUE, all = -Float.MAX_VALUE;
        for (ILineDataSet s : mDataSets) {
            all = Math.max(all, s.getYMax());
            if (s.getAxisDependency() == axis) m = Math.max(m, s.getYMax());
        }
        return m != -Float.MAX_VALUE ? m : all;
    }

    /** The entry of the highlighted set nearest to its x (and to its y among entries sharing that x), or null. */
    public Entry getEntryForHighlight(Highlight h) {
        ILineDataSet set = getDataSetByIndex(h.getDataSetIndex());
        Entry best = null;
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float dx = Math.abs(e.getX() - h.getX()), bx = best == null ? Float.MAX_VALUE : Math.abs(best.getX() - h.getX());
            if (dx < bx || (dx == bx && !Float.isNaN(h.getY()) && Math.abs(e.getY() - h.getY()) < Math.abs(best.getY() - h.getY()))) best = e;
        }
        return best;
    }
}
