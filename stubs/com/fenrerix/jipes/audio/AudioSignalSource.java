// Stand-in for the jipes signal processing library, which can't be had here: only what this project calls.
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.SignalSource;
import com.fenrerix.jipes.math.MapFunctions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/** Reads 16-bit signed PCM into buffers of up to the given number of frames. */
public class AudioSignalSource implements SignalSource<AudioBuffer> {

    private final AudioInputStream stream;
    private final byte[] bytes;
    private boolean normalize = true;
    private int frameNumber;

    public AudioSignalSource(final AudioInputStream stream, final int frames) {
        this.stream = stream;
        this.bytes = new byte[frames * stream.getFormat().getFrameSize()];
    }

    /** With false the samples keep their short values; with true they are scaled to [-1, 1]. */
    public void setNormalize(final boolean normalize) {
        this.normalize = normalize;
    }

    @Override
    public AudioBuffer read() throws IOException {
        int length = 0;
        int count;
        while (length < bytes.length && (count = stream.read(bytes, length, bytes.length - length)) > 0)
            length += count;
        if (length == 0) {
            stream.close();
            return null;
        }
        final AudioFormat format = stream.getFormat();
        final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, length).order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        final float[] samples = new float[length / 2];
        for (int i = 0; i < samples.length; i++)
            samples[i] = byteBuffer.getShort();
        final AudioBuffer buffer = new AudioBuffer(normalize ? MapFunctions.createShortToOneNormalization().map(samples) : samples, format, frameNumber);
        frameNumber += length / format.getFrameSize();
        return buffer;
    }
}
