// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.math;

public final class MapFunctions {

    private MapFunctions() {
    }

    /** Divides each value by 32768, so that 16-bit samples lie in [-1, 1]. */
    public static MapFunction<float[]> createShortToOneNormalization() {
        return data -> {
            final float[] result = new float[data.length];
            for (int i = 0; i < data.length; i++)
                result[i] = data[i] / 32768f;
            return result;
        };
    }
}
