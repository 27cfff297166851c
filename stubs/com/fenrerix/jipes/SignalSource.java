// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes;

import java.io.IOException;

public interface SignalSource<T> {

    /** The next buffer, or null at the end. */
    T read() throws IOException;
}
