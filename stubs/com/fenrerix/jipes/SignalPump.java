// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds every buffer of a source to the added processors.
 */
public class SignalPump<T> {

    private final List<SignalProcessor<T, ?>> processors = new ArrayList<>();
    private SignalSource<T> source;

    public void setSignalSource(final SignalSource<T> source) {
        this.source = source;
    }

    public void add(final SignalProcessor<T, ?> processor) {
        processors.add(processor);
    }

    /**
     * Pumps the whole source, flushes the processors, and returns each id in the connected trees
     * mapped to the output of its processor.
     */
    public Map<Object, Object> pump() throws IOException {
        T buffer;
        while ((buffer = source.read()) != null)
            for (final SignalProcessor<T, ?> processor : processors)
                processor.process(buffer);
        final Map<Object, Object> results = new HashMap<>();
        for (final SignalProcessor<T, ?> processor : processors) {
            processor.flush();
            collect(processor, results);
        }
        return results;
    }

    private static void collect(final SignalProcessor<?, ?> processor, final Map<Object, Object> results) {
        if (processor.getId() != null)
            results.put(processor.getId(), processor.getOutput());
        for (final SignalProcessor<?, ?> connected : processor.getConnectedProcessors())
            collect(connected, results);
    }
}
