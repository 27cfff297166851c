/*
 * Turns an audio file into a 13-value feature vector. One SignalPump feeds two pipelines from the
 * same decoded stream, which get44_1kHzStereo16BitStream first converts toward signed 16-bit
 * stereo PCM at 44100 Hz. The first pipeline derives an onset-strength signal, takes its spectrum,
 * and yields a tempo and a normalized banded tempogram. The second computes a temporal flatness
 * value per spectral frame and keeps its running mean and variance. getFeatures reads every result
 * by the string keys below and packs them in a fixed order.
 */
package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalPump;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.AudioSignalSource;
import com.fenrerix.jipes.audio.Decimate;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.MultiBand;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.Floats;
import com.fenrerix.jipes.math.MapFunction;
import com.fenrerix.jipes.math.MapFunctions;
import com.fenrerix.jipes.math.WindowFunction;
import com.fenrerix.jipes.universal.Mapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Provides features that only focus on the tempo.
 *
 */
public class FeatureExtractor {

    /**
     * Each result node is created with one of these ids, and getFeatures looks up its value in the
     * map from pump() by the same string. TEMPORAL_FLATNESS only names the intermediate flatness
     * node and is never read back.
     */
    private static final String TEMPO = "TEMPO";
    private static final String NORM_TEMPOGRAM = "NORM_TEMPOGRAM";
    private static final String TEMPORAL_FLATNESS_MEAN = "TEMPORAL_FLATNESS_MEAN";
    private static final String TEMPORAL_FLATNESS_VAR = "TEMPORAL_FLATNESS_VAR";
    private static final String TEMPORAL_FLATNESS = "TEMPORAL_FLATNESS";

    public FeatureExtractor() {
    }
    
    /**
     * Layout of the result: index 0 is the tempo in BPM, 1 to 10 are the first ten tempogram
     * values, 11 is the flatness mean and 12 is the flatness variance.
     */
    public float[] getFeatures(final File file) throws UnsupportedAudioFileException, IOException {
        final SignalPump<AudioBuffer> signalPump = new SignalPump<>();
        final AudioInputStream audioInputStream = get44_1kHzStereo16BitStream(AudioSystem.getAudioInputStream(file));
        final AudioSignalSource source = new AudioSignalSource(audioInputStream, 4096);
        source.setNormalize(false);
        signalPump.setSignalSource(source);
        signalPump.add(createBPMPipeline());
        signalPump.add(createTemporalFlatnessPipeline());
        final Map<Object, Object> results = signalPump.pump();
        final float tempo = ((Tempo)results.get(TEMPO)).getTempo(TempoUnit.BPM);
        final float[] tempogram = (float[])results.get(NORM_TEMPOGRAM);
        // These unboxing casts throw NullPointerException if a key has no value in the map.
        final float temporalFlatnessMean = (Float)results.get(TEMPORAL_FLATNESS_MEAN);
        final float temporalFlatnessVar = (Float)results.get(TEMPORAL_FLATNESS_VAR);

        final float[] features = new float[13];
        features[0] = tempo;
        // The tempogram must hold at least ten values or arraycopy throws; createBPMPipeline asks
        // for exactly ten bands.
        System.arraycopy(tempogram, 0, features, 1, 10);
        features[11] = temporalFlatnessMean;
        features[12] = temporalFlatnessVar;
        return features;
    }
    
    /**
     * Each step reads the format left by the step before it, so the order matters. The later
     * conversions reuse the current encoding, and that encoding is signed PCM only because the
     * decode step runs first. A stream whose sample rate is AudioSystem.NOT_SPECIFIED skips the
     * last three conversions.
     */
    private static AudioInputStream get44_1kHzStereo16BitStream(AudioInputStream in) {
        AudioInputStream stream = in;
        try {
            AudioFormat streamFormat = stream.getFormat();
            if (streamFormat.getChannels() > 2)
                System.err.println("Trying to decode stream with more than 2 channels: " + streamFormat);
            if (!AudioFormat.Encoding.PCM_SIGNED.equals(streamFormat.getEncoding())) {
                // Unspecified values (-1) fall back to 16 bits, and to a frame size of bits ×
                // channels / 8; for example, 16 × 2 / 8 gives 4 bytes for stereo.
                final int sampleSizeInBits = streamFormat.getSampleSizeInBits() > 0 ? streamFormat.getSampleSizeInBits() : 16;
                final int channels = streamFormat.getChannels() < 2 ? streamFormat.getChannels() : 2;
                final int frameSize = streamFormat.getFrameSize() > 0 ? streamFormat.getFrameSize() : sampleSizeInBits * channels / 8;
                stream = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, streamFormat.getSampleRate(), sampleSizeInBits, channels, frameSize, streamFormat.getSampleRate(), streamFormat.isBigEndian()), stream);
            }
            streamFormat = stream.getFormat();
            if (streamFormat.getSampleRate() != 44100 && streamFormat.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
                stream = AudioSystem.getAudioInputStream(new AudioFormat(streamFormat.getEncoding(), 44100, streamFormat.getSampleSizeInBits(), streamFormat.getChannels(), streamFormat.getFrameSize(),
                        44100, streamFormat.isBigEndian(), streamFormat.properties()), stream);
            }
            streamFormat = stream.getFormat();
            if (streamFormat.getSampleSizeInBits() != 16 && streamFormat.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
                stream = AudioSystem.getAudioInputStream(new AudioFormat(streamFormat.getEncoding(), streamFormat.getSampleRate(), 16, streamFormat.getChannels(), 2
                        * streamFormat.getChannels(), streamFormat.getFrameRate(), streamFormat.isBigEndian(), streamFormat.properties()), stream);
            }
            streamFormat = stream.getFormat();
            if (streamFormat.getChannels() != 2 && streamFormat.getSampleRate() != AudioSystem.NOT_SPECIFIED) {
                // The frame size of 4 assumes the 16-bit samples that the previous step produces.
                stream = AudioSystem.getAudioInputStream(new AudioFormat(streamFormat.getEncoding(), streamFormat.getSampleRate(), streamFormat.getSampleSizeInBits(), 2, 4,
                        streamFormat.getFrameRate(), streamFormat.isBigEndian(), streamFormat.properties()), stream);
            }
            return stream;
        } catch (RuntimeException e) {
            if (stream != null) try {
                stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw e;
        }
    }

    private static SignalPipeline<AudioBuffer, ?> createBPMPipeline() {
        return createBPMPipeline(30, 720, 10, 1.76f);
    }

    private static SignalPipeline<AudioBuffer, ?> createBPMPipeline(final int lowFreq, final int highFreq, int tempogramBands, final float alpha) {
        // The onset-strength signal is cut into non-overlapping 8192-value windows, because the
        // hop equals the length. Each window is then transformed, so both tempo branches see the
        // spectrum of the onset signal rather than of the audio.
        final SignalPipeline<AudioBuffer, AudioBuffer> basePipeline = new SignalPipeline<>(SpectralFeaturePipelines.createOnsetStrengthProcessors(0, Integer.MAX_VALUE, lowFreq, highFreq, alpha));
        final SignalProcessor<AudioBuffer, LinearFrequencySpectrum> maxBase = basePipeline.connectTo(new SlidingWindow(8192, 8192))
                .connectTo(new FFT());
        // tempo
        final float[] logBandsBoundaries = MultiBandSpectrum.createLogarithmicBands(2 / 3f, 25 / 3f, tempogramBands);
        // Both branches hang off the same FFT node, so every spectrum reaches both the tempo
        // estimator and the banded tempogram. The returned head pipeline is what the pump feeds.
        maxBase.connectTo(new MaxEnhancedTempoProcessor(TEMPO));
        maxBase.connectTo(new MultiBand<>(logBandsBoundaries))
                .connectTo(new Max1NormMean<>(NORM_TEMPOGRAM, tempogramBands));

        return basePipeline;
    }

    private static SignalPipeline<AudioBuffer, ?> createTemporalFlatnessPipeline() {
        // The chain downmixes the audio, normalizes it from short range, and decimates it to 11025
        // Hz. It then cuts 1024-sample windows advancing by 512 (50% overlap) and Hamming-weights
        // each window before the FFT.
        final SignalProcessor<AudioBuffer, ?>[] processors = new SignalProcessor[]{
                new Mono(),
                new Mapping<>(AudioBufferFunctions.createMapFunction(MapFunctions.createShortToOneNormalization())),
                new Decimate(11025), // target sample rate 11025 Hz
                new SlidingWindow(1024, 512),
                new FrameNumberFilter(0, Integer.MAX_VALUE),
                new Mapping<>(AudioBufferFunctions.createMapFunction(new WindowFunction.Hamming(1024))),
                new FFT()
        };
        final SignalPipeline<AudioBuffer, LinearFrequencySpectrum> pipeline = new SignalPipeline<>(processors);
        final TemporalFlatness temporalFlatness = new TemporalFlatness(TEMPORAL_FLATNESS);
        // The running mean keeps sum and count inside this instance; for example, inputs 0.2 then
        // 0.4 give 0.2 then 0.3. A fresh instance is built on every getFeatures call, so state
        // never carries over between files.
        temporalFlatness.connectTo(new Mapping<>(new MapFunction<Float>() {
            private double sum;
            private int count;

            @Override
            public Float map(final Float value) {
                sum += value;
                count++;
                return (float)(sum / count);
            }
            
            @Override
            public String toString() {
                return TEMPORAL_FLATNESS_MEAN;
            }
        }, TEMPORAL_FLATNESS_MEAN));
        // Every call copies the whole history into an array and recomputes the variance, so each
        // output covers all values so far, and the work grows with the number of frames.
        temporalFlatness.connectTo(new Mapping<>(new MapFunction<Float>() {
            private List<Float> values = new ArrayList<>();
            @Override
            public Float map(final Float value) {
                values.add(value);
                final float[] array = new float[values.size()];
                for (int i = 0; i < array.length; i++)
                    array[i] = values.get(i);
                return Floats.variance(array);
            }

            @Override
            public String toString() {
                return TEMPORAL_FLATNESS_VAR;
            }
        }, TEMPORAL_FLATNESS_VAR));
        pipeline.connectTo(temporalFlatness);
        return pipeline;
    }
}
