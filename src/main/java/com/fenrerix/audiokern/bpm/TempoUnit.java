package com.fenrerix.audiokern.bpm;

/**
 * Unit of a tempo value.
 */
public enum TempoUnit {
    BPM
}
