// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

/** Turns a real signal of a power-of-two length into its magnitude spectrum. */
public class FFT extends AbstractSignalProcessor<AudioBuffer, LinearFrequencySpectrum> {

    @Override
    public void process(final AudioBuffer in) throws IOException {
        final float[] data = in.getData();
        final int n = data.length;
        final int bits = Integer.numberOfTrailingZeros(n);
        final double[] re = new double[n];
        final double[] im = new double[n];
        for (int i = 0; i < n; i++)
            re[Integer.reverse(i) >>> (32 - bits)] = data[i];
        for (int half = 1; half < n; half *= 2) {
            for (int j = 0; j < half; j++) {
                final double wr = Math.cos(Math.PI * j / half);
                final double wi = -Math.sin(Math.PI * j / half);
                for (int a = j; a < n; a += 2 * half) {
                    final int b = a + half;
                    final double xr = re[b] * wr - im[b] * wi;
                    final double xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        final float[] magnitudes = new float[n / 2 + 1];
        for (int k = 0; k < magnitudes.length; k++)
            magnitudes[k] = (float) Math.hypot(re[k], im[k]);
        emit(new LinearFrequencySpectrum(magnitudes, in));
    }
}
