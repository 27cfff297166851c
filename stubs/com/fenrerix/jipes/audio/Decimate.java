// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/** Lowers the sample rate of a mono signal by averaging each run of rate / targetRate samples. */
public class Decimate extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private final int targetRate;
    private float sum;
    private int count;
    private int frameNumber;

    public Decimate(final int targetRate) {
        this.targetRate = targetRate;
    }

    @Override
    public void process(final AudioBuffer in) throws IOException {
        final float rate = in.getAudioFormat().getSampleRate();
        final int factor = Math.max(1, Math.round(rate / targetRate));
        final float[] data = in.getData();
        final float[] out = new float[(count + data.length) / factor];
        int length = 0;
        for (final float sample : data) {
            sum += sample;
            if (++count == factor) {
                out[length++] = sum / factor;
                sum = 0;
                count = 0;
            }
        }
        emit(new AudioBuffer(out, new AudioFormat(rate / factor, 16, 1, true, false), frameNumber));
        frameNumber += length;
    }
}
