// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes;

import java.io.IOException;
import java.util.List;

/**
 * Chains the given processors, each connected to the one before it.
 */
public class SignalPipeline<I, O> implements SignalProcessor<I, O> {

    private final SignalProcessor<I, ?> first;
    private final SignalProcessor<?, O> last;

    @SuppressWarnings("unchecked")
    public SignalPipeline(final SignalProcessor... processors) {
        for (int i = 1; i < processors.length; i++)
            processors[i - 1].connectTo(processors[i]);
        first = processors[0];
        last = processors[processors.length - 1];
    }

    @Override
    public void process(final I in) throws IOException {
        first.process(in);
    }

    @Override
    public void flush() throws IOException {
        first.flush();
    }

    @Override
    public O getOutput() {
        return last.getOutput();
    }

    @Override
    public Object getId() {
        return null;
    }

    @Override
    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        return last.connectTo(processor);
    }

    @Override
    public List<SignalProcessor<?, ?>> getConnectedProcessors() {
        return List.of(first);
    }
}
