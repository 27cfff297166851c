// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.math;

public final class WindowFunction {

    private WindowFunction() {
    }

    /** Multiplies the values by a Hamming window of the given length. */
    public static class Hamming implements MapFunction<float[]> {

        private final float[] window;

        public Hamming(final int length) {
            window = new float[length];
            for (int i = 0; i < length; i++)
                window[i] = (float) (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (length - 1)));
        }

        @Override
        public float[] map(final float[] data) {
            final float[] result = new float[data.length];
            for (int i = 0; i < data.length; i++)
                result[i] = data[i] * window[i];
            return result;
        }
    }
}
