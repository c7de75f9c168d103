// Stand-in for MPAndroidChart 3.0.x LineChart: a View that keeps its LineData, axes and highlight, draws the visible
// data sets as lines (with fills, values and axis labels), and on a tap or highlightValue shows the MarkerView tooltip.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps the data, the three axes, the marker and at most one highlight in fields, and draws them
 * directly in onDraw with a single Paint. setData computes the axis ranges, and a tap only selects
 * or clears one highlight.
 */
public class LineChart extends View {
    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(AxisDependency.LEFT), mAxisRight = new YAxis(AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private MarkerView mMarker;
    private Highlight[] mIndicesToHighlight;
    private boolean mTouchEnabled = true, mDragEnabled = true, mScaleEnabled = true;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        mData = data;
        mIndicesToHighlight = null;
        if (data != null && data.getEntryCount() > 0) {
            mXAxis.calculate(data.getXMin(), data.getXMax());
            mAxisLeft.calculate(data.getYMin(AxisDependency.LEFT), data.getYMax(AxisDependency.LEFT));
            mAxisRight.calculate(data.getYMin(AxisDependency.RIGHT), data.getYMax(AxisDependency.RIGHT));
        }
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Drops the data and the highlight; axis settings stay. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(AxisDependency axis) {
        return axis == AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public MarkerView getMarker() {
        return mMarker;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0;
    }

    /** Highlights the entry of the data set nearest to x; an index out of range clears the highlight. */
    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount() ? null : new Highlight(x, Float.NaN, dataSetIndex));
    }

    /** Null clears the highlight; otherwise the marker's refreshContent gets the highlighted entry. */
    public void highlightValue(Highlight high) {
        Entry e = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        mIndicesToHighlight = e == null ? null : new Highlight[]{new Highlight(e.getX(), e.getY(), high.getDataSetIndex())};
        // refreshContent runs here, at highlight time. MPAndroidChart calls it in drawMarkers just
        // before each marker draw, whereas onDraw here calls only draw.
        if (e != null && mMarker != null) mMarker.refreshContent(e, mIndicesToHighlight[0]);
        invalidate();
    }

    /** The entry of a visible, highlight-enabled set nearest in x to the point (then nearest in y), or null. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty()) return null;
        prepareContentRect();
        Highlight best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] p = toPixel(e, set.getAxisDependency());
                float dx = Math.abs(p[0] - x), dy = Math.abs(p[1] - y);
                if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                    best = new Highlight(e.getX(), e.getY(), i);
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        return best;
    }

    /** A tap highlights the nearest value; tapping it again clears the highlight. Drag and zoom are not supported. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            highlightValue(h != null && valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]) ? null : h);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void prepareContentRect() {
        float d = mDensity;
        // Fixed dp offsets for the content area. The library computes its offsets from the legend,
        // the label sizes and setExtraOffsets.
        mViewPortHandler.setContentRect(mAxisLeft.isEnabled() ? 40 * d : 8 * d, 12 * d,
                getWidth() - (mAxisRight.isEnabled() ? 40 * d : 8 * d), getHeight() - (mXAxis.isEnabled() ? 24 * d : 8 * d));
    }

    private float[] toPixel(Entry e, AxisDependency axis) {
        RectF c = mViewPortHandler.getContentRect();
        YAxis y = getAxis(axis);
        float xRange = mXAxis.mAxisMaximum - mXAxis.mAxisMinimum, yRange = y.mAxisMaximum - y.mAxisMinimum;
        return new float[]{c.left + (e.getX() - mXAxis.mAxisMinimum) / (xRange == 0 ? 1 : xRange) * c.width(),
                c.bottom - (e.getY() - y.mAxisMinimum) / (yRange == 0 ? 1 : yRange) * c.height()};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareContentRect();
        RectF c = mViewPortHandler.getContentRect();
        mPaint.setTextSize(10 * mDensity);
        if (isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        drawAxis(canvas, c, mXAxis, true);
        drawAxis(canvas, c, mAxisLeft, false);
        drawAxis(canvas, c, mAxisRight, false);
        int save = canvas.save();
        canvas.clipRect(c);
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Path path = new Path();
            float[] first = null, p = null;
            for (int j = 0; j < set.getEntryCount(); j++) {
                p = toPixel(set.getEntryForIndex(j), set.getAxisDependency());
                if (first == null) {
                    first = p;
                    path.moveTo(p[0], p[1]);
                } else path.lineTo(p[0], p[1]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(p[0], c.bottom);
                fill.lineTo(first[0], c.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(path, mPaint);
        }
        canvas.restoreToCount(save);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isVisible()) continue;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float[] p = toPixel(e, set.getAxisDependency());
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getColor());
                    canvas.drawCircle(p[0], p[1], 4 * mDensity, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(e.getY(), e, i, mViewPortHandler) : String.format("%.1f", e.getY());
                    mPaint.setColor(set.getValueTextColor());
                    mPaint.setTextSize(set.getValueTextSize() * mDensity);
                    canvas.drawText(text, p[0], p[1] - 5 * mDensity, mPaint);
                }
            }
        }
        if (valuesToHighlight()) {
            Highlight h = mIndicesToHighlight[0];
            ILineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            Entry e = mData.getEntryForHighlight(h);
            if (set != null && e != null) {
                float[] p = toPixel(e, set.getAxisDependency());
                mPaint.setColor(Color.rgb(255, 187, 115));
                mPaint.setStrokeWidth(mDensity);
                canvas.drawLine(p[0], c.top, p[0], c.bottom, mPaint);
                if (mMarker != null) mMarker.draw(canvas, p[0], p[1]);
            }
        }
    }

    /** Five labels spread over the axis range (rounded to the granularity), with grid and axis lines as set. */
    private void drawAxis(Canvas canvas, RectF c, AxisBase axis, boolean horizontal) {
        if (!axis.isEnabled()) return;
        boolean left = axis == mAxisLeft;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setTextSize(10 * mDensity);
        mPaint.setTextAlign(horizontal ? Paint.Align.CENTER : left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float min = axis.mAxisMinimum, range = axis.mAxisMaximum - min;
        // Always five labels at quarter steps of the range. The library derives the count from
        // setLabelCount (six by default) and rounds the steps to readable intervals.
        for (int k = 0; k <= 4; k++) {
            float v = min + k * range / 4;
            if (axis.isGranularityEnabled() && axis.getGranularity() > 0) v = Math.round(v / axis.getGranularity()) * axis.getGranularity();
            float f = range == 0 ? 0 : (v - min) / range;
            if (f < 0 || f > 1) continue;
            float pos = horizontal ? c.left + f * c.width() : c.bottom - f * c.height();
            mPaint.setColor(Color.LTGRAY);
            if (axis.isDrawGridLinesEnabled()) {
                if (horizontal) canvas.drawLine(pos, c.top, pos, c.bottom, mPaint);
                else canvas.drawLine(c.left, pos, c.right, pos, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            String label = axis.getValueFormatter().getFormattedValue(v, axis);
            if (horizontal) canvas.drawText(label, pos, c.bottom + 14 * mDensity, mPaint);
            else canvas.drawText(label, left ? c.left - 4 * mDensity : c.right + 4 * mDensity, pos + 4 * mDensity, mPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            if (horizontal) canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mPaint);
            else canvas.drawLine(left ? c.left : c.right, c.top, left ? c.left : c.right, c.bottom, mPaint);
        }
    }
}
