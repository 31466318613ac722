/*
 * Feeds gimAssist location fixes, sensor events and CSC notifications through Rig, steps the poll
 * task, and checks the rendered screen, the spoken phrases, the motion filter and the lifecycle.
 * Each helper injects one kind of input. fix also steps the poll task once. ride sends two
 * notifications, because a channel needs a pair before it shows a rate.
 */
package com.a885.osight.base07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveDisplayTest {
    private Rig rig;
    private SensorManager sensors;

    @Before
    public void start() {
        rig = new Rig();
        sensors = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
    }

    private void sensor(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private void fix(double latitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.0);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        rig.tick(1);
    }

    /** Wheel: 10 revolutions in 5 s, 120 rpm; crank: 5 in 5 s, 60 rpm. */
    private void ride(int wheel, int time) {
        rig.csc(wheel, time, wheel / 2, time);
        rig.csc(wheel + 10, time + 5120, wheel / 2 + 5, time + 5120);
    }

    @Test
    public void rendersWhatTheInputsGiveAndSpeaksIt() throws Exception {
        rig.connect();
        // The second fix's 5 m/s becomes 18.0 km/h on textLL. textLR shows, in km, the distance
        // between the two fixes, computed the same way below.
        fix(35.0, 4f);
        fix(35.001, 5f);
        assertEquals("onLocationChanged() : 35.001:139.0:5.0", rig.text(R.id.textGPS));
        float[] step = new float[1];
        Location.distanceBetween(35.0, 139.0, 35.001, 139.0, step);
        sensor(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        ride(100, 1024);
        rig.tick(StateMachine.WARMUP_STEPS + 1);

        // The default circumference is 2096 mm. 120 rpm * 2096 * 60 / 1e6 = 15.09 km/h, and 10 *
        // 2096 / 1e6 = 0.021 km.
        assertEquals("15.1", rig.text(R.id.textTL));
        assertEquals("0.02", rig.text(R.id.textTR));
        assertEquals("18.0", rig.text(R.id.textLL));
        assertEquals(String.format(Locale.US, "%.2f", step[0] / 1000), rig.text(R.id.textLR));
        assertEquals("120", rig.text(R.id.textCYCL));
        assertEquals("60", rig.text(R.id.textCYCR));
        // The ratio 120 / 60 = 2.00 equals 50 / 25 exactly, and 25 is the tenth listed cog, so the
        // gear is 10.
        assertEquals("2.00", rig.text(R.id.textCycLR));
        assertEquals("10", rig.text(R.id.textGearDisp));
        assertEquals("km/h", rig.text(R.id.TextUnitTL));
        assertEquals("gyro 0.10 0.20 0.30", rig.text(R.id.sample_text));
        // Status stays 0 because no heart-rate notification was sent.
        assertEquals("status 0 battery 80%", rig.text(R.id.disp_text));
        // The speed is spoken at the first render after a start. The gear is spoken because it
        // changed from 0 to 10.
        assertTrue(rig.spoken("speechNormal").contains("時速 15 キロ"));
        assertTrue(rig.spoken("speechSlow").contains("ギア 10"));
    }

    @Test
    public void motionSensorsFillTheFilterAndTheGyroMean() {
        // TAPS samples fill the filter window. Since the taps add up to 1, a constant 2 comes out
        // as 2 within float rounding.
        for (int i = 0; i < FilterCoefficients.TAPS; i++) {
            sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 2f, 0f);
            sensor(Sensor.TYPE_GYROSCOPE, 0f, 2f, 0f);
        }
        assertEquals(2f, rig.activity.filteredHistory.get(rig.activity.filteredHistory.size() - 1), 1e-4f);
        assertEquals(2f, rig.activity.filteredValue, 1e-4f);
        // The state reads -1 while no step-counter sensor exists. After one is added, a pause and
        // resume take it to -3.
        assertEquals(-1, rig.activity.stepCounterState);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        rig.controller.pause().resume();
        assertEquals(-3, rig.activity.stepCounterState);
    }

    @Test
    public void acClearsTheDisplayAndASecondTapBringsItBack() throws Exception {
        rig.tick(StateMachine.WARMUP_STEPS + 1);
        assertEquals("status 0 battery 80%", rig.text(R.id.disp_text));
        rig.activity.findViewById(R.id.buttonAC).performClick();
        // After AC the speed field stays blank for three ticks. The second tap brings the display
        // back, and SPEAK_INTERVAL ticks are enough for it to render a speed of 0.0 with no ride
        // and to speak again.
        rig.tick(3);
        assertEquals("", rig.text(R.id.textTL));
        int spoken = rig.spoken("speechNormal").size();
        rig.activity.findViewById(R.id.buttonAC).performClick();
        rig.tick(MeasurementProcessor.SPEAK_INTERVAL);
        assertEquals("0.0", rig.text(R.id.textTL));
        assertTrue(rig.spoken("speechNormal").size() > spoken);
    }

    @Test
    public void pauseReleasesEverythingResumeStartsTheRatesAfreshAndDestroyStopsAll() {
        rig.connect();
        ride(100, 1024);
        rig.controller.pause();
        assertTrue(shadowOf(rig.gatt).isClosed());
        assertFalse(shadowOf(sensors).hasListener(rig.activity));
        rig.controller.resume();
        assertTrue(shadowOf(sensors).hasListener(rig.activity));
        rig.attach();
        // Pause reset both channels, so this single notification only primes the wheel and the
        // rate reads 0.
        rig.csc(300, 40000, 150, 40000);
        rig.tick(StateMachine.WARMUP_STEPS + 1);
        assertEquals("0", rig.text(R.id.textCYCL));
        // ride repeats that notification first: dt 0 counts one repeat and leaves rpm at 0. The
        // second notification gives 10 revolutions in 5120 ticks, 120 rpm.
        ride(300, 40000);
        rig.tick(1);
        assertEquals("120", rig.text(R.id.textCYCL));
        assertEquals("status 0 battery 80%", rig.text(R.id.disp_text));
        // Destroy must take the poll task off the handler and drop every location listener.
        rig.controller.pause().stop().destroy();
        assertFalse(rig.activity.handler.hasCallbacks(rig.activity.pollTask));
        assertTrue(shadowOf((LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }
}
