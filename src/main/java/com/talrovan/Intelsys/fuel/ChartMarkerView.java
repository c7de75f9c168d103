/*
 * Shows a tooltip for a highlighted chart point: its clock time and the fuel and speed values
 * recorded at exactly that x. The constructor walks every line of the chart data once and indexes
 * fuel and speed points by x value into preformatted strings. refreshContent, called for each
 * highlight, turns the entry's x back into a time and looks the two strings up by the same x.
 */
package com.talrovan.Intelsys.fuel;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.talrovan.Intelsys.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChartMarkerView extends MarkerView {

    private TextView date, speed, fuel;
    /**
     * Keys are point times as floats and are matched exactly against the highlighted entry's x; a
     * later point with the same time, from any line of the same kind, overwrites an earlier one.
     */
    private HashMap<Float,String> fuelMap;
    private HashMap<Float, String> speedMap;
    /**
     * Kept only for the x-axis offset used on refresh; the point values themselves live in the two
     * maps.
     */
    private FuelChartActivity.ChartDataObject data;

    public ChartMarkerView(Context context, int layoutResource, FuelChartActivity.ChartDataObject data) {

        super(context, layoutResource);

        this.data = data;

        // this markerview displays the date, speed and fuel of a point
        date = (TextView) findViewById(R.id.date);
        speed = (TextView) findViewById(R.id.speed);
        fuel = (TextView) findViewById(R.id.fuel);

        setOffset(-(getWidth() / 2), -getHeight());

        fuelMap = new HashMap<>();
        speedMap = new HashMap<>();
        for (FuelChartActivity.ChartLine line : data.getLines()) {
            if (line.getLineId().startsWith("fuel")) {
                for (FuelChartActivity.ChartDataPoint p : line.getValues()) {
                    // Fuel is rounded to a whole number, e.g. 42.6 with label L gives "43 L".
                    fuelMap.put(p.getTime(), String.format(Locale.US, "%1$d %2$s", Math.round(p.getValue()), line.getTooltipLabel()));
                }
            }
            if (line.getLineId().startsWith("speed")) {
                for (FuelChartActivity.ChartDataPoint p : line.getValues()) {
                    // Speed keeps two decimals, e.g. 57.456 becomes "57.46" followed by the line's
                    // tooltip label.
                    speedMap.put(p.getTime(), String.format(Locale.US, "%1$.2f %2$s", p.getValue(), line.getTooltipLabel()));
                }
            }
        }
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // X values are seconds relative to the axis offset; e.g. offset 1000 and x 59.6 give (1000
        // + 60) * 1000 = 1060000 ms.
        long ts = (data.getXConfig().getOffset() + Math.round(e.getX())) * 1000L;
        String text = new SimpleDateFormat("dd.MM HH:mm:ss").format(new Date(ts));
        String fuelText = fuelMap.get(e.getX());
        String speedText = speedMap.get(e.getX());
        // A highlighted x with no fuel or speed point at exactly that time shows "-" instead.
        fuel.setText(fuelText==null? "-" : fuelText);
        speed.setText(speedText==null? "-" : speedText);
        date.setText(text);
    }
}
