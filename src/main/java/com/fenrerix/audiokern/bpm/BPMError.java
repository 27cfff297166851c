package com.fenrerix.audiokern.bpm;

/**
 * Ratio between a guessed tempo and the true tempo.
 */
public enum BPMError {

    NOT_EQUAL(Float.NaN), // not equal
    EQUAL(1f), // equal
    TWICE(2f), // actual bpm is double
    HALF(1/2f), // actual bpm is half
    THRICE(3f), // actual bpm is triple
    THIRD(1/3f), // actual bpm is a third
    FOUR_TIMES(4f), // actual bpm is quadruple
    FOURTH(1/4f), // actual bpm is a fourth
    ONE_AND_A_HALF(3/2f), // actual bpm is one and a half
    TWO_THIRDS(2/3f), // actual bpm 2/3
    ONE_AND_A_QUARTER(5/4f), // actual bpm is 5/4
    FOUR_FIFTHS(4/5f), // actual bpm is 4/5
    ONE_AND_A_THIRD(4/3f), // actual bpm is 4/3
    THREE_QUARTERS(3/4f), // actual bpm is 3/4
    ;

    private float factor;

    BPMError(final float factor) {
        this.factor = factor;
    }
    /**
     * Convert from the guessed bpm into the true bpm according to this error factor.
     *
     * @param guessedBPM guessed bpm
     * @return true bpm
     */
    public float toTrueBPM(final float guessedBPM) {
        // NOT_EQUAL has no ratio, so the guess passes through unchanged. For example,
        // TWICE.toTrueBPM(240) gives 120.
        return Float.isNaN(factor)?guessedBPM:guessedBPM/factor;
    }

    /**
     * Convert from the true bpm into the guessed bpm according to this error factor.
     *
     * @param trueBPM true bpm
     * @return guessed bpm
     */
    public float toGuessedBPM(final float trueBPM) {
        return Float.isNaN(factor)?trueBPM:trueBPM*factor;
    }

    /**
     * Find the error that matches the given bpm.
     *
     * @param trueBPM actual/true bpm
     * @param guessedBPM guessed bpm
     * @return bpm error
     */
    public static BPMError getBPMError(final float trueBPM, final float guessedBPM) {
        // Values are tried in declaration order and the first one within 4% of trueBPM wins, so
        // EQUAL is always checked before the multiples. For example, true 120 with guess 240 gives
        // TWICE. A trueBPM of zero or less never matches.
        for (final BPMError error : values())
            if (error != NOT_EQUAL && Math.abs(error.toTrueBPM(guessedBPM)-trueBPM)< trueBPM*0.04)
                return error;
        return NOT_EQUAL;
    }
}
