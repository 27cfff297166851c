package com.fenrerix.audiokern.bpm;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;

import java.io.IOException;

/**
 * Estimates the tempo from the summed spectra of the onset strength signal: each bin between 2/3 Hz
 * and 25/3 Hz (40 to 500 BPM) is enhanced by the peaks at its first four harmonics, and the bin with
 * the largest enhanced value gives the tempo. Half or double that tempo, whichever is stronger, is
 * the alternative.
 */
public class MaxEnhancedTempoProcessor extends AbstractSignalProcessor<LinearFrequencySpectrum, Tempo> {

    private LinearFrequencySpectrum last;
    private float[] sum;

    public MaxEnhancedTempoProcessor(final Object id) {
        super(id);
    }

    @Override
    public void process(final LinearFrequencySpectrum in) {
        final float[] data = in.getData();
        if (sum == null)
            sum = new float[data.length];
        for (int k = 0; k < data.length; k++)
            sum[k] += data[k];
        last = in;
    }

    @Override
    protected void emitRest() throws IOException {
        int best = 0;
        float bestValue = -1;
        for (int k = 0; k < sum.length; k++) {
            final float frequency = last.getFrequency(k);
            if (frequency < 2 / 3f || frequency > 25 / 3f)
                continue;
            final float value = enhanced(k);
            if (value > bestValue) {
                best = k;
                bestValue = value;
            }
        }
        final float tempo = last.getFrequency(best) * 60;
        final float halfValue = enhanced(Math.round(best / 2f));
        final float doubleValue = enhanced(2 * best);
        final float alternativeValue = Math.max(halfValue, doubleValue);
        emit(new Tempo(tempo, halfValue > doubleValue ? tempo / 2 : tempo * 2, TempoUnit.BPM,
                bestValue / (bestValue + alternativeValue)));
    }

    /**
     * The sum over h = 1..4 of the largest magnitude within h/2 bins of bin h * k.
     */
    private float enhanced(final int k) {
        float value = 0;
        for (int h = 1; h <= 4; h++) {
            float max = 0;
            for (int bin = Math.max(0, h * k - h / 2); bin <= h * k + h / 2 && bin < sum.length; bin++)
                max = Math.max(max, sum[bin]);
            value += max;
        }
        return value;
    }
}
