/*
 * Checks which map marker and list icon a vehicle gets from its state. The test builds a positions
 * reply whose times are ages counted back from the device's clock. Each of its seven entries
 * varies one condition: ignition, speed, age of the last ignition change or of any data,
 * hydraulics, or removal. The entries go through CarsParser, and each is compared with an expected
 * pair of resources.
 */
package com.talrovan.Intelsys.cars;

import static org.junit.Assert.assertEquals;

import com.talrovan.Intelsys.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarTest {

    /** A positions entry whose times are seconds before the device's clock. */
    private static String num(String name, int ignition, int speed, long udateAgo, long ignitionAgo, long anyDataAgo,
                              int removed, String hydr, String ioTypes) {
        // Times are whole seconds, so with udateAgo 60 the udate attribute is the clock's current
        // second minus 60.
        long now = System.currentTimeMillis() / 1000;
        return "<num car=\"" + name + "\" lat=\"52.1\" lon=\"5.1\" udate=\"" + (now - udateAgo) + "\" speed=\"" + speed
                + "\" ignition=\"" + ignition + "\" ignition_date=\"" + (now - ignitionAgo) + "\" lasttime_anydata=\""
                + (now - anyDataAgo) + "\" device_removed=\"" + removed + "\" on_cheap_op=\"0\" hydr=\"" + hydr + "\">"
                + "<vcar_id>1</vcar_id>" + ioTypes + "</num>";
    }

    @Test
    public void stateIconsFollowTheVehicleStateOnTheDevicesClock() throws Exception {
        String hydraulics = "<iotype type=\"hydraulics\" subtype=\"1\" time=\"0\" state=\"1\"/>";
        // Stopped and idle differ only in ignition age (300 s versus 3600 s), and crane and crane
        // off differ only in hydr. Each pair therefore isolates the rule that picks red over gray,
        // or blue over gray.
        List<Car> cars = new CarsParser("<nums>"
                + num("driving", 1, 50, 60, 600, 60, 0, "0", "")
                + num("stopped", 0, 0, 60, 300, 60, 0, "0", "")
                + num("idle", 0, 0, 60, 3600, 60, 0, "0", "")
                + num("silent", 1, 50, 60, 600, 2 * 86400, 0, "0", "")
                + num("crane", 0, 0, 60, 3600, 60, 0, "1", hydraulics)
                + num("crane off", 0, 0, 60, 3600, 60, 0, "0", hydraulics)
                + num("removed", 1, 50, 60, 600, 60, 1, "0", "")
                + "</nums>").readAll();
        // Rows follow the entry order above, with the marker resource first and the list icon
        // second.
        int[][] expected = {
                {R.drawable.marker_car_green, R.drawable.ic_car_green},
                {R.drawable.marker_car_red, R.drawable.ic_car_red},
                {R.drawable.marker_car_gray, R.drawable.ic_car_gray},
                {R.drawable.marker_car_strikeout, R.drawable.ic_car_strikeout},
                {R.drawable.marker_car_blue, R.drawable.ic_car_blue},
                {R.drawable.marker_car_gray, R.drawable.ic_car_gray},
                {R.drawable.marker_car_clear, R.drawable.ic_car_clear}};
        assertEquals(expected.length, cars.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(cars.get(i).getCarRegNo(), expected[i][0], (int) Car.getMarkerImageResource(cars.get(i)));
            assertEquals(cars.get(i).getCarRegNo(), expected[i][1], (int) Car.getIconImageResource(cars.get(i)));
        }
    }
}
