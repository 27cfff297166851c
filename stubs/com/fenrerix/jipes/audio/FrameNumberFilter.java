// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

/** Passes the buffers whose frame number is in [start, end). */
public class FrameNumberFilter extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private final int start;
    private final int end;

    public FrameNumberFilter(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public void process(final AudioBuffer in) throws IOException {
        if (in.getFrameNumber() >= start && in.getFrameNumber() < end)
            emit(in);
    }
}
