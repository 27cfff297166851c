package com.fenrerix.audiokern.bpm;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;

import java.io.IOException;

/**
 * Flatness of each frame's magnitudes: geometric mean over arithmetic mean, in [0, 1].
 */
public class TemporalFlatness extends AbstractSignalProcessor<LinearFrequencySpectrum, Float> {

    /**
     * Magnitudes are raised to this floor, so a silent frame counts as flat (1) instead of 0 / 0.
     */
    private static final double FLOOR = 1e-10;

    public TemporalFlatness(final Object id) {
        super(id);
    }

    @Override
    public void process(final LinearFrequencySpectrum in) throws IOException {
        double logSum = 0;
        double sum = 0;
        for (final float magnitude : in.getData()) {
            final double m = Math.max(magnitude, FLOOR);
            logSum += Math.log(m);
            sum += m;
        }
        final int n = in.getData().length;
        emit((float) Math.min(1, Math.exp(logSum / n) / (sum / n)));
    }
}
