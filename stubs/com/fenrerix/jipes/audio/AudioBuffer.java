// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

/** Interleaved samples with their format and the frame number of their first sample. */
public class AudioBuffer {

    private final float[] data;
    private final AudioFormat audioFormat;
    private final int frameNumber;

    public AudioBuffer(final float[] data, final AudioFormat audioFormat, final int frameNumber) {
        this.data = data;
        this.audioFormat = audioFormat;
        this.frameNumber = frameNumber;
    }

    public float[] getData() {
        return data;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public int getFrameNumber() {
        return frameNumber;
    }
}
