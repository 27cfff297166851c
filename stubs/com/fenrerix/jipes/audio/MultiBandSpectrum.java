// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

/** One magnitude per frequency band. */
public class MultiBandSpectrum {

    private final float[] data;

    public MultiBandSpectrum(final float[] data) {
        this.data = data;
    }

    public float[] getData() {
        return data;
    }

    /** bands + 1 boundaries spaced evenly on a log scale from low to high. */
    public static float[] createLogarithmicBands(final float low, final float high, final int bands) {
        final float[] boundaries = new float[bands + 1];
        for (int i = 0; i <= bands; i++)
            boundaries[i] = (float) (low * Math.pow(high / low, i / (double) bands));
        return boundaries;
    }
}
