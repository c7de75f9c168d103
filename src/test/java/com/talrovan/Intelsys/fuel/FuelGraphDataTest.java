/*
 * Feeds FuelGraphData one hand-written chart reply that mixes valid and broken parts, then checks
 * what survives parsing. It shows how the time axis is rebased and which axes, graphs, points,
 * markings and areas are kept. It also shows how a graph's class becomes a button style and an
 * area's fill becomes a colour.
 */
package com.talrovan.Intelsys.fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.talrovan.Intelsys.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FuelGraphDataTest {

    @Test
    public void keepsWhatItCanReadAndDropsTheRest() {
        FuelGraphData d = new FuelGraphData("{\"xaxes\":[{\"mode\":\"time\",\"min\":1000,\"max\":4600,\"position\":\"bottom\","
                + "\"axisLabel\":\"Time\",\"time_step\":600}],"
                + "\"yaxes\":[{\"mode\":\"linear\",\"min\":0,\"max\":300,\"position\":\"left\",\"axisLabel\":\"Fuel (L)\"},"
                + "{\"mode\":\"linear\",\"min\":0,\"max\":90,\"position\":\"aside\",\"axisLabel\":\"?\"}],"
                + "\"graphs\":[{\"name\":\"Fuel\",\"class_name\":\"fuel_170292-180\",\"xaxis\":1,\"yaxis\":2,"
                + "\"data\":[[1000,120],null,[1600,\"x\"],[2200,110.5]]},{\"name\":\"no axes\",\"data\":[]}],"
                + "\"markings\":null,"
                + "\"areas\":[{\"name\":\"Ignition\",\"class_name\":\"ignition_170292-180\",\"xaxis\":1,\"yaxis\":2,\"data\":[[1000,1]],"
                + "\"fill\":\"rgba(213, 255, 94, 0.3)\"},{\"name\":\"no fill\",\"class_name\":\"x\",\"xaxis\":1,\"yaxis\":2,\"data\":[]}]}");
        // the time axis starts at 0: its min is the offset of every point
        assertEquals(0f, d.getXConfig().getMin(), 0);
        // With min 1000 and max 4600, the axis becomes 0 to 3600, and 1000 is kept as the offset
        // subtracted from each x.
        assertEquals(3600f, d.getXConfig().getMax(), 0);
        assertEquals(1000, d.getXConfig().getOffset());
        assertEquals("Fuel (L)", d.getYLeftConfig().getLabel());
        // The second y axis has position aside, so no right axis is configured.
        assertNull(d.getYRightConfig());
        // a graph without axes is dropped; null and unreadable points are skipped
        assertEquals(1, d.getLines().size());
        FuelChartActivity.ChartLine fuel = d.getLines().get(0);
        assertEquals(AxisDependency.LEFT, fuel.getAxisDependency());
        assertEquals(R.style.ChartFuelButton, (int) fuel.getButtonStyle());
        List<FuelChartActivity.ChartDataPoint> p = fuel.getValues();
        // Of the four points, null and the one with the non-numeric value are skipped. That leaves
        // x 1000, which becomes 0, and x 2200, which becomes 1200.
        assertEquals(2, p.size());
        assertEquals(1200f, p.get(1).getTime(), 0);
        assertEquals(110.5f, p.get(1).getValue(), 0);
        assertEquals(0, d.getMarkings().size());
        // an area needs a fill
        assertEquals(1, d.getAreas().size());
        // Only the area with a fill is kept. Its rgba channels 213, 255 and 94 are #D5FF5E, and
        // the expected colour carries no 0.3 alpha.
        assertEquals(Color.parseColor("#D5FF5E"), d.getAreas().get(0).getFillColor());
    }
}
