/*
 * Estimates one tempo for one audio file and prints it or writes it to a file. main parses the
 * arguments, and getBpmValue loads a random-forest model and extracts the audio's features. The
 * predicted error class then corrects the first feature, which is the raw tempo guess. usage
 * prints help and ends the process.
 */
import com.fenrerix.audiokern.bpm.BPMError;
import com.fenrerix.audiokern.bpm.FeatureExtractor;
import com.fenrerix.core.ml.RandomForestClassifier;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Provides a BPM value for the input file.
 */
public class BPM {

    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        // usage calls System.exit(1), so a bad argument count never reaches the parsing below.
        if (args.length == 0) usage();
        final boolean modelFromArgs = args.length != 0 && args[0].startsWith("--model=");
        final String model;
        final File input;
        // A lone "--model=x" argument fails the length check and falls to the else branch, where
        // it is taken as the input file name with the default model.
        if (args.length > 1 && modelFromArgs) {
            if (args.length > 3) usage();
            model = args[0].substring("--model=".length());
            input = new File(args[1]);
        } else {
            if (args.length < 1 || args.length > 2) usage();
            model = "ismir2017.model.gz";
            input = new File(args[0]);
        }
        final float bpmValue = getBpmValue(input, model);
        // Output goes to a file only when one argument follows the input, as in ["in.wav",
        // "out.txt"] or ["--model=m", "in.wav", "out.txt"]; otherwise the value is printed.
        if (args.length == 2 && !modelFromArgs || args.length == 3 && modelFromArgs) {
            final File outputFile = new File(args[args.length-1]);
            final FileWriter writer = new FileWriter(outputFile);
            writer.write(bpmValue + "\n");
            writer.close();
        } else {
            System.out.println(bpmValue);
        }
    }

    private static float getBpmValue(final File inputFile, final String model) throws UnsupportedAudioFileException, IOException {
        // The model is looked up first as a classpath resource relative to this class, then with
        // ".model.gz" appended, so "ismir2017" finds "ismir2017.model.gz", and finally as a plain
        // file path.
        URL modelURL = BPM.class.getResource(model);
        if (modelURL == null) modelURL = BPM.class.getResource(model + ".model.gz");
        if (modelURL == null) modelURL = new File(model).toURL();
        final RandomForestClassifier classifier = new RandomForestClassifier(modelURL);
        final float[] features = new FeatureExtractor().getFeatures(inputFile);
        final float guessedTempo = features[0];
        // The classifier returns a class number whose integer value indexes the BPMError constants
        // by ordinal, so the model's classes must follow the enum's declaration order.
        final int prediction = (int)classifier.predict(features);
        final BPMError error = BPMError.values()[prediction];
        return error.toTrueBPM(guessedTempo);
    }

    private static void usage() {
        System.err.println("BPM produces a single BPM value for the input file.");
        System.err.println("If no model is specified, the model for the original ISMIR paper is used.");
        System.err.println();
        System.err.println("Usage:");
        System.err.println("\tjava -cp sample_tempo_ismir2017-0.0.4-jar-with-dependencies.jar " + BPM.class.getSimpleName() + " [--model=MODEL_FILE|ismir2017|mirex2017] <input_file> <output_file>");
        System.err.println();
        System.err.println("Copyright 2017 Example Sound Works");
        System.err.println("http://www.soundworks.example/");
        System.err.println("All rights reserved.");
        System.err.println("You may use this software exclusively for academic purposes.");
        System.err.println("Re-distribution is not permitted.");
        System.exit(1);
    }
}
