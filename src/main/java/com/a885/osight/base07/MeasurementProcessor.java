package com.a885.osight.base07;

import android.content.Intent;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.util.Locale;

/**
 * Turns the cycling sensor's wheel and crank counters, the GPS state, the gyroscope and the
 * battery into the main screen's values. The normal voice speaks the speed every SPEAK_INTERVAL
 * renders and the slow voice the gear whenever it changes.
 */
class MeasurementProcessor {
    /** Extras of the parameter screen, each a comma-separated list of numbers above 0. */
    static final String[] PARAM_KEYS = {"circumference", "chainring", "cogs"};
    /** Renders, one a second, between two spoken speeds. */
    static final int SPEAK_INTERVAL = 10;

    /** Shown on the status line; gimAssist sets 99 when a heart-rate notification arrives. */
    int status;

    final Channel wheel = new Channel(0xFFFFFFFFL);
    final Channel crank = new Channel(0xFFFF);

    private String[] params;
    /** Wheel circumference in mm. */
    private float circumference;
    private float chainring;
    private float[] cogs;

    private double gpsSpeed;
    private PowerMonitor power;
    private TextView[] values;
    private TextView[] unitViews;
    private String[] units;
    private String gyroFormat;
    private String statusFormat;
    private String speedPhrase;
    private String gearPhrase;
    private int rendersSinceSpoken;
    private int spokenGear;

    /**
     * One revolution counter of the Cycling Speed and Cadence Measurement with its event time in
     * 1/1024 s. A rate needs two notifications in a row; the 16-bit event time and the counter
     * wrap around.
     */
    static class Channel {
        private final long revolutionMask;
        private boolean primed;
        private int lastTime;
        private long lastRevolutions;
        /** Revolutions counted between primed notifications. */
        long revolutions;
        double rpm;
        private int repeats;

        Channel(long revolutionMask) {
            this.revolutionMask = revolutionMask;
        }

        synchronized void update(int eventTime, long count) {
            if (primed) {
                int dt = (eventTime - lastTime) & 0xFFFF;
                long dr = (count - lastRevolutions) & revolutionMask;
                revolutions += dr;
                if (dt != 0) {
                    rpm = dr * 60.0 * 1024 / dt;
                    repeats = 0;
                } else if (++repeats >= 3) {
                    // Three notifications without a new event: the wheel or crank stands still.
                    rpm = 0;
                }
            }
            primed = true;
            lastTime = eventTime;
            lastRevolutions = count;
        }

        /** Forgets the last notification, so that no rate is computed across a gap. */
        synchronized void reset() {
            primed = false;
            rpm = 0;
            repeats = 0;
        }
    }

    MeasurementProcessor() {
        setParams(new String[] {"2096", "50", "11,12,13,14,15,17,19,21,23,25"});
    }

    void bindViews(TextView tl, TextView tr, TextView ll, TextView lr, TextView sample,
                   TextView cycLR, TextView cycL, TextView cycR, TextView gear, TextView[] units) {
        values = new TextView[] {tl, tr, ll, lr, sample, cycLR, cycL, cycR, gear};
        unitViews = units;
    }

    void loadResources(Resources res) {
        units = res.getStringArray(R.array.units);
        gyroFormat = res.getString(R.string.format_gyro);
        statusFormat = res.getString(R.string.format_status);
        speedPhrase = res.getString(R.string.speech_speed);
        gearPhrase = res.getString(R.string.speech_gear);
    }

    void updateWheel(int eventTime, int revolutions) {
        wheel.update(eventTime, revolutions);
    }

    void updateCrank(int eventTime, int revolutions) {
        crank.update(eventTime, revolutions);
    }

    /** Takes the GPS speed (gps[2], m/s) in km/h. */
    void processGps(double[] gps) {
        gpsSpeed = gps[2] * 3.6;
    }

    /** Speed from the wheel in km/h. */
    double getSpeed() {
        return wheel.rpm * circumference * 60 / 1e6;
    }

    /** Distance from the wheel in km. */
    double getTotal() {
        return wheel.revolutions * circumference / 1e6;
    }

    /** Wheel rpm over crank rpm, 0 while the crank stands still. */
    double getRatio() {
        return crank.rpm > 0 ? wheel.rpm / crank.rpm : 0;
    }

    /** The cog (1 = the first listed) whose ratio with the chainring is nearest; 0 for no ratio. */
    int gear(double ratio) {
        int gear = 0;
        for (int i = 0; ratio > 0 && i < cogs.length; i++) {
            if (gear == 0 || Math.abs(chainring / cogs[i] - ratio) < Math.abs(chainring / cogs[gear - 1] - ratio)) {
                gear = i + 1;
            }
        }
        return gear;
    }

    void render(TextToSpeech speechNormal, TextToSpeech speechSlow, TextView sampleText,
                 TextView dispText, float[] gyroRaw, double[] gpsState, float totalDistance) {
        processGps(gpsState);
        double speed = getSpeed();
        double ratio = getRatio();
        int gear = gear(ratio);
        values[0].setText(String.format(Locale.US, "%.1f", speed));
        values[1].setText(String.format(Locale.US, "%.2f", getTotal()));
        values[2].setText(String.format(Locale.US, "%.1f", gpsSpeed));
        values[3].setText(String.format(Locale.US, "%.2f", totalDistance / 1000));
        values[5].setText(String.format(Locale.US, "%.2f", ratio));
        values[6].setText(String.format(Locale.US, "%.0f", wheel.rpm));
        values[7].setText(String.format(Locale.US, "%.0f", crank.rpm));
        values[8].setText(gear > 0 ? String.valueOf(gear) : "-");
        for (int i = 0; i < unitViews.length; i++) {
            unitViews[i].setText(units[i]);
        }
        sampleText.setText(String.format(Locale.US, gyroFormat, gyroRaw[0], gyroRaw[1], gyroRaw[2]));
        int level = power == null ? -1 : power.getLevel();
        dispText.setText(String.format(Locale.US, statusFormat, status, level < 0 ? "-" : level + "%"));

        if (++rendersSinceSpoken >= SPEAK_INTERVAL) {
            rendersSinceSpoken = 0;
            speechNormal.speak(String.format(Locale.JAPAN, speedPhrase, speed), TextToSpeech.QUEUE_ADD, null, "speed");
        }
        if (gear != spokenGear) {
            spokenGear = gear;
            if (gear > 0) {
                speechSlow.speak(String.format(Locale.JAPAN, gearPhrase, gear), TextToSpeech.QUEUE_ADD, null, "gear");
            }
        }
    }

    /** The first render after a start speaks the speed at once. */
    void start() {
        rendersSinceSpoken = SPEAK_INTERVAL - 1;
    }

    /** Both channels wait for two new notifications before they show a rate again. */
    void stop() {
        wheel.reset();
        crank.reset();
        spokenGear = 0;
    }

    void attachPowerListener(PowerMonitor monitor) {
        power = monitor;
    }

    void detachPowerListener(PowerMonitor monitor) {
        power = null;
    }

    void putParams(Intent intent) {
        for (int i = 0; i < PARAM_KEYS.length; i++) {
            intent.putExtra(PARAM_KEYS[i], params[i]);
        }
    }

    /** Takes the parameters that ParamSetActivity returns; it lets through only what parseList reads. */
    void readParams(Intent intent) {
        String[] read = new String[PARAM_KEYS.length];
        for (int i = 0; i < read.length; i++) {
            read[i] = intent.getStringExtra(PARAM_KEYS[i]);
        }
        setParams(read);
    }

    private void setParams(String[] read) {
        circumference = parseList(read[0])[0];
        chainring = parseList(read[1])[0];
        cogs = parseList(read[2]);
        params = read;
    }

    /** Reads a comma-separated list of numbers above 0; anything else throws NumberFormatException. */
    static float[] parseList(String text) {
        String[] parts = text.split(",");
        float[] list = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            list[i] = Float.parseFloat(parts[i].trim());
            if (!(list[i] > 0)) {
                throw new NumberFormatException(text);
            }
        }
        return list;
    }
}
