package com.talrovan.Intelsys.stops;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StopTest {

    @Test
    public void formatsDurationsInWholeHoursAndMinutes() {
        // Whole days stay in the hours: 30 h is not "6 h, 0 min".
        assertEquals("30 h, 0 min", Stop.getFormattedDuration(30 * 3600));
        assertEquals("1 h, 30 min", Stop.getFormattedDuration(5400));
        assertEquals("29 min", Stop.getFormattedDuration(1799));
    }
}
