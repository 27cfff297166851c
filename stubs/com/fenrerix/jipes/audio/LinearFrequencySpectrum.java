// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

/** Magnitudes of the bins 0..n/2 of an n-point FFT; bin k lies at k * sampleRate / n Hz. */
public class LinearFrequencySpectrum {

    private final float[] data;
    private final AudioBuffer signal;

    /** The magnitudes of the given signal's spectrum. */
    public LinearFrequencySpectrum(final float[] data, final AudioBuffer signal) {
        this.data = data;
        this.signal = signal;
    }

    public float[] getData() {
        return data;
    }

    /** The format of the signal that the spectrum was taken of. */
    public AudioFormat getAudioFormat() {
        return signal.getAudioFormat();
    }

    public int getFrameNumber() {
        return signal.getFrameNumber();
    }

    public float getFrequency(final int bin) {
        return bin * getAudioFormat().getSampleRate() / (2 * (data.length - 1));
    }
}
