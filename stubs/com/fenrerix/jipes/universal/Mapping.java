// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.math.MapFunction;

import java.io.IOException;

/** Applies a function to each value. */
public class Mapping<T> extends AbstractSignalProcessor<T, T> {

    private final MapFunction<T> function;

    public Mapping(final MapFunction<T> function, final Object id) {
        super(id);
        this.function = function;
    }

    public Mapping(final MapFunction<T> function) {
        this(function, null);
    }

    @Override
    public void process(final T in) throws IOException {
        emit(function.map(in));
    }
}
