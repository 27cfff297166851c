// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes;

import java.io.IOException;
import java.util.List;

/**
 * Gets inputs through {@link #process(Object)}, hands each output to the processors connected to
 * it, and on {@link #flush()} emits what it still holds, then flushes those.
 */
public interface SignalProcessor<I, O> {

    void process(I in) throws IOException;

    void flush() throws IOException;

    /** The last output, or null. */
    O getOutput();

    /** The id under which {@link SignalPump#pump()} reports the output, or null for none. */
    Object getId();

    /** Connects the given processor and returns it. */
    <O2> SignalProcessor<O, O2> connectTo(SignalProcessor<O, O2> processor);

    List<SignalProcessor<?, ?>> getConnectedProcessors();
}
