package com.a885.osight.base07;

/**
 * The taps of the low-pass FIR filter that gimAssist.pushAccelSample applies, one a slot of its
 * 79-sample window.
 */
class FilterCoefficients {
    static final int TAPS = 79;
    /** Cut-off frequency as a fraction of the sample rate. */
    static final double CUTOFF = 0.02;

    float[] coefficients = new float[TAPS];

    /** A Hamming-windowed sinc, scaled so that the taps add up to 1: unity gain at DC. */
    void compute() {
        double[] taps = new double[TAPS];
        double sum = 0;
        for (int i = 0; i < TAPS; i++) {
            int n = i - TAPS / 2;
            double sinc = n == 0 ? 2 * CUTOFF : Math.sin(2 * Math.PI * CUTOFF * n) / (Math.PI * n);
            taps[i] = sinc * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (TAPS - 1)));
            sum += taps[i];
        }
        for (int i = 0; i < TAPS; i++) {
            coefficients[i] = (float) (taps[i] / sum);
        }
    }
}
