package com.fenrerix.audiokern.bpm;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.MultiBandSpectrum;

import java.io.IOException;

/**
 * Mean of each band over all frames, divided by the largest of those means. All zeros stay zeros.
 */
public class Max1NormMean<T extends MultiBandSpectrum> extends AbstractSignalProcessor<T, float[]> {

    private final float[] sums;

    public Max1NormMean(final Object id, final int bands) {
        super(id);
        this.sums = new float[bands];
    }

    @Override
    public void process(final T in) {
        final float[] data = in.getData();
        for (int band = 0; band < sums.length; band++)
            sums[band] += data[band];
    }

    /**
     * The frame count cancels out of mean / max mean, so the sums are normalized directly.
     */
    @Override
    protected void emitRest() throws IOException {
        float max = 0;
        for (final float sum : sums)
            max = Math.max(max, sum);
        final float[] normalized = new float[sums.length];
        for (int band = 0; band < sums.length; band++)
            normalized[band] = max > 0 ? sums[band] / max : 0;
        emit(normalized);
    }
}
