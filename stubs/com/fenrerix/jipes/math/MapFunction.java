// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.math;

public interface MapFunction<T> {

    T map(T data);
}
