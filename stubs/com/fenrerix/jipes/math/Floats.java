// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.math;

public final class Floats {

    private Floats() {
    }

    /** The population variance. */
    public static float variance(final float[] values) {
        double sum = 0;
        for (final float value : values)
            sum += value;
        final double mean = sum / values.length;
        double squares = 0;
        for (final float value : values)
            squares += (value - mean) * (value - mean);
        return (float) (squares / values.length);
    }
}
