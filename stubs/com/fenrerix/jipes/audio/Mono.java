// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/** Averages the channels. */
public class Mono extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    @Override
    public void process(final AudioBuffer in) throws IOException {
        final AudioFormat format = in.getAudioFormat();
        final int channels = format.getChannels();
        final float[] data = in.getData();
        final float[] mono = new float[data.length / channels];
        for (int i = 0; i < data.length; i++)
            mono[i / channels] += data[i] / channels;
        emit(new AudioBuffer(mono, new AudioFormat(format.getSampleRate(), 16, 1, true, false), in.getFrameNumber()));
    }
}
