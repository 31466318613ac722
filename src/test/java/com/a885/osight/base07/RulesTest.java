/*
 * Checks MeasurementProcessor's counter channels, the filter taps, the gear choice and list
 * parsing directly, with no device or activity.
 */
package com.a885.osight.base07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules that the display rests on: rates from the sensor's counters, the filter, the gear. */
public class RulesTest {
    @Test
    public void rateFollowsTheWrapOfEventTimeAndCounters() {
        MeasurementProcessor.Channel crank = new MeasurementProcessor.Channel(0xFFFF);
        // The first update only sets the baseline, so rpm is 0.
        crank.update(65024, 65535);
        assertEquals(0, crank.rpm, 0);
        // Time wraps from 65024 to 512, which is 1024 ticks or 1 s, and the count wraps from 65535
        // to 1, which is 2 revolutions, so the rate is 120 rpm.
        crank.update(512, 1);
        assertEquals(120, crank.rpm, 1e-9);
        MeasurementProcessor.Channel wheel = new MeasurementProcessor.Channel(0xFFFFFFFFL);
        // Here -1 is the top of the 32-bit counter, and 3 is 4 revolutions later, over 2048 ticks
        // or 2 s, so the rate is 120 rpm and the total is 4.
        wheel.update(0, -1);
        wheel.update(2048, 3);
        assertEquals(120, wheel.rpm, 1e-9);
        assertEquals(4, wheel.revolutions);
    }

    @Test
    public void rateDropsToZeroAfterThreeNotificationsWithoutANewEvent() {
        MeasurementProcessor.Channel wheel = new MeasurementProcessor.Channel(0xFFFFFFFFL);
        wheel.update(0, 0);
        // One revolution in 1024 ticks is 60 rpm; the next two repeats keep that rate, and the
        // third repeat clears it.
        wheel.update(1024, 1);
        wheel.update(1024, 1);
        wheel.update(1024, 1);
        assertEquals(60, wheel.rpm, 1e-9);
        wheel.update(1024, 1);
        assertEquals(0, wheel.rpm, 0);
    }

    @Test
    public void filterHasUnityGainAtDc() {
        FilterCoefficients filter = new FilterCoefficients();
        filter.compute();
        double sum = 0;
        for (float tap : filter.coefficients) {
            sum += tap;
        }
        // 79 taps that sum to 1 pass a constant input through unchanged.
        assertEquals(79, filter.coefficients.length);
        assertEquals(1, sum, 1e-5);
    }

    @Test
    public void gearIsTheNearestCogAndParametersMustBeNumbersAboveZero() {
        MeasurementProcessor processor = new MeasurementProcessor();
        assertEquals(6, processor.gear(50.0 / 17 + 0.05));
        assertEquals(1, processor.gear(9));
        assertEquals(0, processor.gear(0));
        // An empty string, a non-number, zero, an empty item between commas and a negative value
        // must each throw.
        for (String bad : new String[] {"", "abc", "0", "11,,12", "-5"}) {
            try {
                MeasurementProcessor.parseList(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
