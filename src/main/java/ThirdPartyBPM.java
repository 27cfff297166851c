/*
 * Corrects a tempo estimate made by another program. The estimate is read from a text file and put
 * in place of the tempo feature extracted from the audio, and the random-forest model predicts
 * which BPMError class applies and converts the estimate accordingly. main parses the arguments
 * and chooses file or console output, getBpmValue does the loading, extraction and prediction, and
 * usage prints help and exits.
 */
import com.fenrerix.audiokern.bpm.BPMError;
import com.fenrerix.audiokern.bpm.FeatureExtractor;
import com.fenrerix.core.ml.RandomForestClassifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Corrects a BPM estimate from a third party by applying the machine learner.
 */
public class ThirdPartyBPM {

    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        // Three arguments print the result and four write it to the last one; the model argument
        // is mandatory here.
        if (args.length < 3 || args.length > 4) usage();
        final String model;
        final File estimate;
        final File input;

        // The first eight characters are dropped without checking that they are "--model=", and a
        // shorter argument throws StringIndexOutOfBoundsException.
        model = args[0].substring("--model=".length());
        estimate = new File(args[1]);
        input = new File(args[2]);

        final float bpmValue = getBpmValue(estimate, input, model);
        if (args.length == 4) {
            final File outputFile = new File(args[args.length-1]);
            final FileWriter writer = new FileWriter(outputFile);
            writer.write(bpmValue + "\n");
            writer.close();
        } else {
            System.out.println(bpmValue);
        }
    }

    private static float getBpmValue(final File estimateFile, final File inputFile, final String model) throws UnsupportedAudioFileException, IOException {
        // The model is found by resource name, then by resource name with ".model.gz" appended,
        // then by file path.
        URL modelURL = ThirdPartyBPM.class.getResource(model);
        if (modelURL == null) modelURL = ThirdPartyBPM.class.getResource(model + ".model.gz");
        if (modelURL == null) modelURL = new File(model).toURL();
        final RandomForestClassifier classifier = new RandomForestClassifier(modelURL);
        final float guessedTempo;
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(estimateFile)))) {
            // Only the first line is read, and it must parse as a float such as "127.5"; an empty
            // file yields null, on which Float.valueOf throws NullPointerException.
            guessedTempo = Float.valueOf(reader.readLine());
        }
        final float[] features = new FeatureExtractor().getFeatures(inputFile);
        // Overwriting feature 0 makes the classifier judge the third-party estimate against this
        // audio's other features instead of the extractor's own guess.
        features[0] = guessedTempo;
        final int prediction = (int)classifier.predict(features);
        final BPMError error = BPMError.values()[prediction];
        // The correction is applied to the third-party value, so the extractor's tempo guess has
        // no effect on the result.
        return error.toTrueBPM(guessedTempo);
    }

    private static void usage() {
        System.err.println("Given a model, an estimate and an audio file, ThirdPartyBPM corrects a BPM estimate by a third party estimator.");
        System.err.println();
        System.err.println("Usage:");
        System.err.println("\tjava -cp sample_tempo_ismir2017-0.0.4-jar-with-dependencies.jar " + ThirdPartyBPM.class.getSimpleName() + " --model=<model_file> <third_party_estimate_file> <input_audio_file> <output_text_file>");
        System.err.println();
        System.err.println("<model_file>: File containing your model");
        System.err.println("<third_party_estimate_file>: Text file containing a tempo estimate by the third party estimator");
        System.err.println("<input_audio_file>: Audio file for which we want to estimate the tempo");
        System.err.println("<output_text_file>: Output file for the corrected estimate");
        System.err.println();
        System.err.println("Copyright 2018 Example Sound Works");
        System.err.println("http://www.soundworks.example/");
        System.err.println("All rights reserved.");
        System.err.println("You may use this software exclusively for academic purposes.");
        System.err.println("Re-distribution is not permitted.");
        System.exit(1);
    }

}
