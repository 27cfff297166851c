// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Cuts a mono signal into windows of length samples every hop samples, across buffers. On flush the
 * window that holds samples not yet sent goes out zero-padded.
 */
public class SlidingWindow extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private final int length;
    private final int hop;
    private float[] samples;
    private int count;
    /** How many of the held samples have been sent in a window. */
    private int sent;
    private int frameNumber;
    private AudioFormat format;

    public SlidingWindow(final int length, final int hop) {
        this.length = length;
        this.hop = hop;
        this.samples = new float[2 * length];
    }

    @Override
    public void process(final AudioBuffer in) throws IOException {
        format = in.getAudioFormat();
        final float[] data = in.getData();
        if (count + data.length > samples.length)
            samples = Arrays.copyOf(samples, 2 * (count + data.length));
        System.arraycopy(data, 0, samples, count, data.length);
        count += data.length;
        while (count >= length) {
            emit(new AudioBuffer(Arrays.copyOf(samples, length), format, frameNumber));
            System.arraycopy(samples, hop, samples, 0, count - hop);
            count -= hop;
            sent = length - hop;
            frameNumber += hop;
        }
    }

    @Override
    protected void emitRest() throws IOException {
        if (count > sent)
            emit(new AudioBuffer(Arrays.copyOf(Arrays.copyOf(samples, count), length), format, frameNumber));
    }
}
