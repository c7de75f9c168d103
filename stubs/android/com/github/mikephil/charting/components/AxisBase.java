// Stand-in for MPAndroidChart 3.0.x AxisBase: axis range (custom or from the data), granularity, grid/axis-line flags and label formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public float mAxisMaximum = 0f;
    public float mAxisMinimum = 0f;
    protected boolean mCustomAxisMin, mCustomAxisMax;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled, mDrawGridLines = true, mDrawAxisLine = true;
    protected IAxisValueFormatter mAxisValueFormatter;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Sets the range from the data, except for ends set with setAxisMinimum/setAxisMaximum. */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library, no extra space is added past the data ends (the library's YAxis adds
        // 10% above and below by default), and a zero range widens only the ends taken from the
        // data, where the library moves both ends by 1.
        float min = mCustomAxisMin ? mAxisMinimum : dataMin, max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (max == min) {
            if (!mCustomAxisMax) max += 1f;
            if (!mCustomAxisMin) min -= 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setValueFormatter(IAxisValueFormatter f) {
        mAxisValueFormatter = f;
    }

    /** The set formatter, or one printing the value with as many decimals as the granularity needs. */
    public IAxisValueFormatter getValueFormatter() {
        if (mAxisValueFormatter != null) return mAxisValueFormatter;
        // With no formatter set, the library takes the decimals from the spacing of the computed
        // labels; this stub rounds when granularity is on and at least 1, otherwise prints one
        // decimal.
        return (value, axis) -> mGranularityEnabled && mGranularity >= 1 ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
