// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connect and emit bookkeeping shared by the processors.
 */
public abstract class AbstractSignalProcessor<I, O> implements SignalProcessor<I, O> {

    private final List<SignalProcessor<O, ?>> connected = new ArrayList<>();
    private final Object id;
    private O output;

    protected AbstractSignalProcessor(final Object id) {
        this.id = id;
    }

    protected AbstractSignalProcessor() {
        this(null);
    }

    /** Makes the given value the output and hands it to the connected processors. */
    protected void emit(final O out) throws IOException {
        output = out;
        for (final SignalProcessor<O, ?> processor : connected)
            processor.process(out);
    }

    /** Emits what is still held; nothing by default. */
    protected void emitRest() throws IOException {
    }

    @Override
    public void flush() throws IOException {
        emitRest();
        for (final SignalProcessor<O, ?> processor : connected)
            processor.flush();
    }

    @Override
    public O getOutput() {
        return output;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        connected.add(processor);
        return processor;
    }

    @Override
    public List<SignalProcessor<?, ?>> getConnectedProcessors() {
        return new ArrayList<>(connected);
    }
}
