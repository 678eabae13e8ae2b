package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesBelowAnHourAndHoursFromThere() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
