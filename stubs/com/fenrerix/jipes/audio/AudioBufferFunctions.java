// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.math.MapFunction;

public final class AudioBufferFunctions {

    private AudioBufferFunctions() {
    }

    /** Applies the function to the samples of a buffer. */
    public static MapFunction<AudioBuffer> createMapFunction(final MapFunction<float[]> function) {
        return buffer -> new AudioBuffer(function.map(buffer.getData()), buffer.getAudioFormat(), buffer.getFrameNumber());
    }
}
