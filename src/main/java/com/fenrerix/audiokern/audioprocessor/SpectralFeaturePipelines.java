/*
 * Builds the processor chain that turns stereo audio into an onset strength signal. Audio is mixed
 * to mono, cut into overlapping frames, filtered by frame number, Hamming-windowed and transformed
 * by FFT, and each spectrum is then reduced to one value. The last processor keeps the previous
 * frame's compressed magnitudes between calls, so one instance must see the frames of one stream
 * in order.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.WindowFunction;
import com.fenrerix.jipes.universal.Mapping;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Pipelines of spectral features.
 */
public final class SpectralFeaturePipelines {

    /**
     * HOP is half of WINDOW_LENGTH, so consecutive frames share half their samples; at 44100 Hz
     * this gives 44100 / 512 ≈ 86.13 frames per second.
     */
    private static final int WINDOW_LENGTH = 1024;
    private static final int HOP = 512;

    private SpectralFeaturePipelines() {
    }

    /**
     * Processors from a stereo audio buffer to the onset strength signal, a mono buffer with one
     * sample per frame of 1024 samples every 512, whose sample rate is that frame rate.
     */
    public static SignalProcessor<AudioBuffer, ?>[] createOnsetStrengthProcessors(final int startFrame, final int endFrame,
                                                                                  final int lowFreq, final int highFreq, final float alpha) {
        // The Hamming window is built for exactly WINDOW_LENGTH samples, so it must come after
        // SlidingWindow and before FFT.
        return new SignalProcessor[]{
                new Mono(),
                new SlidingWindow(WINDOW_LENGTH, HOP),
                new FrameNumberFilter(startFrame, endFrame),
                new Mapping<>(AudioBufferFunctions.createMapFunction(new WindowFunction.Hamming(WINDOW_LENGTH))),
                new FFT(),
                new OnsetStrength(lowFreq, highFreq, alpha)
        };
    }

    /**
     * Sum of the positive increases of the log-compressed magnitudes, log(1 + alpha * m), between
     * lowFreq and highFreq Hz over the previous frame.
     */
    private static class OnsetStrength extends AbstractSignalProcessor<LinearFrequencySpectrum, AudioBuffer> {

        private final int lowFreq;
        private final int highFreq;
        private final float alpha;
        /**
         * Allocated on the first spectrum at its bin count and zero-filled, so the first frame's
         * onset is the sum of its compressed in-band magnitudes; later spectra must have the same
         * length.
         */
        private float[] previous;

        OnsetStrength(final int lowFreq, final int highFreq, final float alpha) {
            this.lowFreq = lowFreq;
            this.highFreq = highFreq;
            this.alpha = alpha;
        }

        @Override
        public void process(final LinearFrequencySpectrum in) throws IOException {
            final float[] data = in.getData();
            if (previous == null)
                previous = new float[data.length];
            float onset = 0;
            for (int k = 0; k < data.length; k++) {
                final float frequency = in.getFrequency(k);
                // Both bounds are inclusive, and entries of previous outside the band stay 0.
                if (frequency < lowFreq || frequency > highFreq)
                    continue;
                // log1p maps 0 to 0; with alpha 1000 a magnitude of 0.01 becomes log(11) ≈ 2.40.
                final float compressed = (float) Math.log1p(alpha * data[k]);
                // Only increases count: if previous is 2.4, a value of 1.0 adds 0 and a value of
                // 3.0 adds 0.6.
                onset += Math.max(0, compressed - previous[k]);
                previous[k] = compressed;
            }
            // One output sample per hop, so the rate is the input rate over HOP, e.g. 44100 / 512
            // ≈ 86.13 Hz.
            final AudioFormat format = new AudioFormat(in.getAudioFormat().getSampleRate() / HOP, 16, 1, true, false);
            // Integer division turns the frame number into a hop index, e.g. 1536 / 512 = 3.
            emit(new AudioBuffer(new float[]{onset}, format, in.getFrameNumber() / HOP));
        }
    }
}
