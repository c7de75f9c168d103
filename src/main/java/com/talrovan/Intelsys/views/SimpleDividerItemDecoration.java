/*
 * Runs on every frame after the rows are drawn. It paints a line across the list's width inside
 * its padding, at the bottom edge of each child except the last one laid out.
 */
package com.talrovan.Intelsys.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin grey line under every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(0x1F000000);
        // The width in pixels equals the display density, but is at least 1: 1 on a density-1
        // screen, 3 on a density-3 screen.
        paint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The last laid-out child gets no line, even when more rows of data lie below it off
        // screen.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding translationY keeps the line on its row while the row is animated.
            float y = child.getBottom() + child.getTranslationY();
            c.drawLine(left, y, right, y, paint);
        }
    }
}
