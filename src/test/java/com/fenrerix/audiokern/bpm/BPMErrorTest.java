/*
 * Checks how BPMError classifies a guessed tempo against a true one, within 4%, and converts
 * between the two.
 */
package com.fenrerix.audiokern.bpm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BPMErrorTest {

    @Test
    public void getBPMErrorFindsTheFirstRatioWithinFourPercent() {
        // 124 / 120 ≈ 1.033 is within 4% of 1, while 130 / 120 ≈ 1.083 in the case below is not.
        assertEquals(BPMError.EQUAL, BPMError.getBPMError(120, 124));
        assertEquals(BPMError.TWICE, BPMError.getBPMError(120, 240));
        assertEquals(BPMError.HALF, BPMError.getBPMError(120, 60));
        assertEquals(BPMError.ONE_AND_A_HALF, BPMError.getBPMError(100, 150));
        assertEquals(BPMError.NOT_EQUAL, BPMError.getBPMError(120, 130));
        // Two zero tempos give no usable ratio and count as not equal.
        assertEquals(BPMError.NOT_EQUAL, BPMError.getBPMError(0, 0));
    }

    @Test
    public void toTrueBPMDividesByTheRatioAndKeepsTheGuessWhenNotEqual() {
        assertEquals(120, BPMError.TWICE.toTrueBPM(240), 0);
        assertEquals(120, BPMError.HALF.toTrueBPM(60), 0);
        assertEquals(130, BPMError.NOT_EQUAL.toTrueBPM(130), 0);
        assertEquals(240, BPMError.TWICE.toGuessedBPM(120), 0);
    }
}
