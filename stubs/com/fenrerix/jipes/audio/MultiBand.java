// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

/** Sums the magnitudes of the bins whose frequency falls in [boundary i, boundary i + 1). */
public class MultiBand<T extends LinearFrequencySpectrum> extends AbstractSignalProcessor<T, MultiBandSpectrum> {

    private final float[] boundaries;

    public MultiBand(final float[] boundaries) {
        this.boundaries = boundaries;
    }

    @Override
    public void process(final T in) throws IOException {
        final float[] data = in.getData();
        final float[] bands = new float[boundaries.length - 1];
        for (int k = 0; k < data.length; k++) {
            final float frequency = in.getFrequency(k);
            for (int band = 0; band < bands.length; band++)
                if (frequency >= boundaries[band] && frequency < boundaries[band + 1])
                    bands[band] += data[k];
        }
        emit(new MultiBandSpectrum(bands));
    }
}
