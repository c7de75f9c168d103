/*
 * Bitmap helpers for map markers. One copies a drawable resource and paints a centered white label
 * on it. Another renders a view off-screen into a bitmap of its measured size. A dp-to-pixel
 * conversion sizes the label text for the device density.
 */
package com.talrovan.Intelsys.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

public class MapUtils {

    private static final String TAG = MapUtils.class.getCanonicalName();

    public static Bitmap writeTextOnDrawable(Context context, int drawableId, String text) {

        // decodeResource gives an immutable bitmap and Canvas needs a mutable one, so it is copied
        // as mutable ARGB_8888 before drawing.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Roboto", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);

        // Default text size
        paint.setTextSize(MapUtils.convertToPixels(context, 11));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        // If the text is bigger than canvas , reduce the font size
        if (textRect.width() >= (canvas.getWidth() - 55)) {
            // Make sure text fits on canvas by reducing text size
            paint.setTextSize(MapUtils.convertToPixels(context, 8));
        }

        // Draw the text centered horizontally, slightly above the vertical middle
        canvas.drawText(text,
                canvas.getWidth()/2 - 2,
                (int) (
                        (canvas.getHeight() / 2) -
                        ((paint.descent() + paint.ascent()) / 2)
                ) - 10,
                paint);

        return bm;
    }

    public static Bitmap getBitmapFromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The view is laid out at its measured size before draw, so it renders into the bitmap
        // without being attached to a window.
        view.layout(0,0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);

        return bitmap;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp value in dp
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertToPixels(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;

        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }


}
