/*
 * Checks that RandomForestClassifier reads the same forest from text, gzipped text and its own
 * binary form, and that voting yields the expected majority classes and per-class shares. Models
 * are written to temporary files by write, which gzips whenever the name ends in .gz.
 */
package com.fenrerix.core.ml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomForestTest {

    /** Three trees that split on feature 0 at 70, 100 and 130, and one that also tests a set on feature 1. */
    private static final String MODEL = "RandomForestClassificationModel with 3 trees\n"
            + "  Tree 0 (weight 1.0):\n"
            + "    If (feature 0 <= 70.0)\n     Predict: 3.0\n    Else (feature 0 > 70.0)\n     Predict: 1.0\n"
            + "  Tree 1 (weight 1.0):\n"
            + "    If (feature 0 <= 100.0)\n     Predict: 3.0\n    Else (feature 0 > 100.0)\n"
            + "     If (feature 1 in {1.0,2.0})\n      Predict: 2.0\n     Else (feature 1 not in {1.0,2.0})\n      Predict: 1.0\n"
            + "  Tree 2 (weight 1.0):\n"
            + "    If (feature 0 > 130.0)\n     Predict: 2.0\n    Else (feature 0 <= 130.0)\n     Predict: 1.0E-4\n";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private URL write(final String name, final byte[] bytes) throws IOException {
        final File file = folder.newFile(name);
        // Closing the stream in try-with-resources writes the gzip trailer before the file is
        // read.
        try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(Files.newOutputStream(file.toPath())) : Files.newOutputStream(file.toPath())) {
            out.write(bytes);
        }
        return file.toURI().toURL();
    }

    @Test
    public void readsTextGzippedOrNotAndBinaryBackToTheSameForest() throws IOException {
        final byte[] text = MODEL.getBytes(StandardCharsets.US_ASCII);
        final RandomForestClassifier plain = new RandomForestClassifier(write("model.txt", text));
        final RandomForestClassifier gzipped = new RandomForestClassifier(write("model.txt.gz", text));
        // The binary form is gzipped too, because its name ends in .gz.
        final RandomForestClassifier binary = new RandomForestClassifier(write("model.bin.gz", plain.toBinary()));
        // The trees field is reachable because the test shares the classifier's package.
        assertEquals(3, plain.trees.size());
        assertEquals(plain.toDebugString(), gzipped.toDebugString());
        assertEquals(plain.toDebugString(), binary.toDebugString());
        // The inputs reach every leaf: 50 is below all thresholds, 120 tests feature 1 inside the
        // set and outside it, and 150 is above 130.
        final float[][] inputs = {{50, 0}, {120, 1}, {120, 3}, {150, 2}};
        for (final float[] features : inputs)
            assertEquals(plain.voteDistribution(features), binary.voteDistribution(features));
    }

    @Test
    public void classifierVotesByMajorityAndReportsShares() throws IOException {
        final RandomForestClassifier forest = new RandomForestClassifier(write("model.txt", MODEL.getBytes(StandardCharsets.US_ASCII)));
        // 120 with feature 1 in the set: trees vote 1.0, 2.0 and 1.0E-4, a three-way tie won by the lowest class.
        assertEquals(1.0E-4f, forest.predict(new float[]{120, 1}), 0);
        // Map equality compares entries, so a TreeMap can be checked against Map.of.
        assertEquals(Map.of(1.0E-4f, 1 / 3f, 1f, 1 / 3f, 2f, 1 / 3f), forest.voteDistribution(new float[]{120, 1}));
        // 90: trees vote 1.0, 3.0 and 1.0E-4.
        assertEquals(3f, forest.voteDistribution(new float[]{90, 0}).lastKey(), 0);
        // 150 with feature 1 outside the set: 1.0, 1.0, 2.0.
        assertEquals(1f, forest.predict(new float[]{150, 5}), 0);
        // Trees 0 and 1 both vote 1.0, so it holds two thirds of the votes.
        assertEquals(Map.of(1f, 2 / 3f, 2f, 1 / 3f), forest.voteDistribution(new float[]{150, 5}));
        // At 50, trees 0 and 1 vote 3.0 and tree 2 votes 1.0E-4, so 3.0 wins.
        assertEquals(3f, forest.predict(new float[]{50, 0}), 0);
    }

    @Test
    public void readsNegativeAndLargeLeafValues() throws IOException {
        // A minimal model with unindented lines, no weights and a bare Else, whose leaves need a
        // sign and an exponent to parse.
        final String model = "RandomForest\nTree 0:\nIf (feature 0 <= 100.0)\n Predict: -1.0\nElse\n Predict: 1.0E10\n";
        final RandomForestClassifier forest = new RandomForestClassifier(write("model.txt", model.getBytes(StandardCharsets.US_ASCII)));
        // With a single tree, its vote is the prediction.
        assertEquals(-1f, forest.predict(new float[]{50}), 0);
        assertEquals(1.0E10f, forest.predict(new float[]{150}), 0);
    }
}
