package com.fenrerix.audiokern.bpm;

/**
 * A tempo, an alternative tempo, and the salience of the first relative to the second.
 */
public class Tempo {

    private final float tempo;
    private final float alternativeTempo;
    private final float relativeSalience;

    /**
     * BPM is the only unit, so the values are kept as given.
     */
    public Tempo(final float tempo, final float alternativeTempo, final TempoUnit unit, final float relativeSalience) {
        this.tempo = tempo;
        this.alternativeTempo = alternativeTempo;
        this.relativeSalience = relativeSalience;
    }

    public float getTempo(final TempoUnit unit) {
        return tempo;
    }

    public float getAlternativeTempo(final TempoUnit unit) {
        return alternativeTempo;
    }

    public float getRelativeSalience() {
        return relativeSalience;
    }
}
