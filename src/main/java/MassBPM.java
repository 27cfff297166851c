/*
 * Estimates tempos for every .mp3 under a directory tree and appends them as tab-separated lines
 * to an existing result file, skipping ids that file already lists. main parses the arguments,
 * loads the model once with getRandomForestClassifier and reads the known ids from the output. It
 * then walks the input and calls getBpmValue for each file. getId turns a file name into the id
 * used both for skipping and for the output lines, so a rerun on the same output resumes where an
 * earlier run stopped.
 */
import com.fenrerix.audiokern.bpm.BPMError;
import com.fenrerix.audiokern.bpm.FeatureExtractor;
import com.fenrerix.core.ml.RandomForestClassifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Provides BPM values for the input directory (recursively).
 */
public class MassBPM {

    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        if (args.length == 0) usage();
        final boolean modelFromArgs = args.length != 0 && args[0].startsWith("--model=");
        final String model;
        final Path input;
        final Path output;
        if (args.length > 1 && modelFromArgs) {
            // With a model option exactly three arguments are accepted, without it exactly two, so
            // the output file is always required here.
            if (args.length != 3) usage();
            model = args[0].substring("--model=".length());
            input = Paths.get(args[1]);
            output = Paths.get(args[2]);
        } else {
            if (args.length != 2) usage();
            model = "ismir2017.model.gz";
            input = Paths.get(args[0]);
            output = Paths.get(args[1]);
        }

        // Loaded once and shared by every file in the walk, while the single-file tools load a
        // model on each call.
        final RandomForestClassifier classifier = getRandomForestClassifier(model);

        // already scanned files
        final Set<String> known = new HashSet<>();
        // The output file must already exist, because it is opened for reading before anything is
        // appended and a missing file ends the run with an IOException. Only the text before the
        // first tab of each line counts as an id.
        try (final BufferedReader reader = Files.newBufferedReader(output)) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] split = line.split("\t");
                known.add(split[0]);
            }
        }
        System.out.println("Found " + known.size() + " BPM values.");

        try (final BufferedWriter writer = Files.newBufferedWriter(output, StandardOpenOption.APPEND)) {
            // A path is kept only if it is not a directory, its name has no "__" and ends in
            // lowercase ".mp3", and its id was not listed before the run; ids written during this
            // walk are not added to known.
            Files.walk(input)
                    .filter(p -> !Files.isDirectory(p))
                    .filter(p -> !p.getFileName().toString().contains("__"))
                    .filter(p -> p.getFileName().toString().endsWith(".mp3"))
                    .filter(p -> !known.contains(getId(p)))
                    .forEach((p) -> {
                        System.out.println("Processing " + p);
                        // A failure on one file is reported and the walk continues, and nothing is
                        // written for that file.
                        try {
                            float bpmValue = getBpmValue(p.toFile(), classifier);
                            // Each line holds the id, the tempo and two fixed placeholder columns,
                            // e.g. "track01\t128.0\tX\tunknown".
                            writer.write(getId(p) + "\t" + bpmValue + "\tX\tunknown\n");
                        } catch (Exception e) {
                            System.err.println("Error in " + p);
                            e.printStackTrace();
                        }
                    });
        }
    }

    private static String getId(final Path p) {
        final String filename = p.getFileName().toString();
        // Drops everything from the last dot, so "a.b.mp3" gives "a.b"; the ".mp3" filter
        // guarantees a dot, so lastIndexOf never returns -1 here.
        return filename.substring(0, filename.lastIndexOf('.'));
    }

    private static float getBpmValue(final File inputFile, final RandomForestClassifier classifier) throws UnsupportedAudioFileException, IOException {
        final float[] features = new FeatureExtractor().getFeatures(inputFile);
        final float guessedTempo = features[0];
        final int prediction = (int)classifier.predict(features);
        final BPMError error = BPMError.values()[prediction];
        return error.toTrueBPM(guessedTempo);
    }

    private static RandomForestClassifier getRandomForestClassifier(final String model) throws IOException {
        // The model is found by resource name, then by resource name with ".model.gz" appended,
        // then by file path.
        URL modelURL = MassBPM.class.getResource(model);
        if (modelURL == null) modelURL = MassBPM.class.getResource(model + ".model.gz");
        if (modelURL == null) modelURL = new File(model).toURL();
        return new RandomForestClassifier(modelURL);
    }

    private static void usage() {
        System.err.println("BPM produces BPM values for the input dir (recursively).");
        System.err.println("If no model is specified, the model for the original ISMIR paper is used.");
        System.err.println();
        System.err.println("Usage:");
        System.err.println("\tjava -cp sample_tempo_ismir2017-0.0.4-jar-with-dependencies.jar " + MassBPM.class.getSimpleName() + " [--model=MODEL_FILE|ismir2017|mirex2017] <input_dir> <output_file>");
        System.err.println();
        System.err.println("Copyright 2017 Example Sound Works");
        System.err.println("http://www.soundworks.example/");
        System.err.println("All rights reserved.");
        System.err.println("You may use this software exclusively for academic purposes.");
        System.err.println("Re-distribution is not permitted.");
        System.exit(1);
    }
}
