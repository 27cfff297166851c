/*
 * Produces a tempo result in the MIREX line format: two tempo values with the lower first, then
 * the confidence for the first. getTempo loads the model, extracts the features and reads the
 * classifier's vote distribution. It turns the two strongest classes into two tempo candidates and
 * a relative salience. main reorders those candidates, then prints the line or writes it to a
 * file, with the same argument handling as the single-file BPM tool.
 */
import com.fenrerix.audiokern.bpm.BPMError;
import com.fenrerix.audiokern.bpm.FeatureExtractor;
import com.fenrerix.audiokern.bpm.Tempo;
import com.fenrerix.audiokern.bpm.TempoUnit;
import com.fenrerix.core.ml.RandomForestClassifier;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Tries to mirror MIREX 2017 tempo (http://www.music-ir.org/mirex/wiki/2017:Audio_Tempo_Estimation)
 * result requirements.
 */
public class Mirex {

    // <tempo estimate 1> <tempo estimate 2> <confidence for tempo estimate 1>\n

    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        if (args.length == 0) usage();
        final boolean modelFromArgs = args.length != 0 && args[0].startsWith("--model=");
        final String model;
        final File input;
        if (args.length > 1 && modelFromArgs) {
            if (args.length > 3) usage();
            model = args[0].substring("--model=".length());
            input = new File(args[1]);
        } else {
            if (args.length < 1 || args.length > 2) usage();
            model = "ismir2017.model.gz";
            input = new File(args[0]);
        }

        final Tempo tempo = getTempo(input, model);
        final String output;
        final float salience;
        final float bpmValue1;
        final float bpmValue2;
        // The slower tempo must come first, so the pair is swapped when needed and the salience,
        // which belongs to the Tempo's main value, is replaced by its complement. For tempo 140,
        // alternative 70 and salience 0.8 the output is "70.0\t140.0\t0.2". Equal tempos also take
        // the swapping branch.
        if (tempo.getTempo(TempoUnit.BPM) < tempo.getAlternativeTempo(TempoUnit.BPM)) {
            salience = tempo.getRelativeSalience();
            bpmValue1 = tempo.getTempo(TempoUnit.BPM);
            bpmValue2 = tempo.getAlternativeTempo(TempoUnit.BPM);
        } else {
            salience = 1f - tempo.getRelativeSalience();
            bpmValue1 = tempo.getAlternativeTempo(TempoUnit.BPM);
            bpmValue2 = tempo.getTempo(TempoUnit.BPM);
        }
        output = bpmValue1 + "\t" + bpmValue2 + "\t" + salience;
        if (args.length == 2 && !modelFromArgs || args.length == 3 && modelFromArgs) {
            final File outputFile = new File(args[args.length-1]);
            final FileWriter writer = new FileWriter(outputFile);
            writer.write(output + "\n");
            writer.close();
        } else {
            System.out.println(output);
        }
    }

    private static Tempo getTempo(final File inputFile, final String model) throws UnsupportedAudioFileException, IOException {
        // Model resources are resolved relative to the BPM class rather than this one, trying the
        // name, then the name plus ".model.gz", then a file path.
        URL modelURL = BPM.class.getResource(model);
        if (modelURL == null) modelURL = BPM.class.getResource(model + ".model.gz");
        if (modelURL == null) modelURL = new File(model).toURL();
        final RandomForestClassifier classifier = new RandomForestClassifier(modelURL);
        // get the vector of features for the file
        final float[] features = new FeatureExtractor().getFeatures(inputFile);
        // the first feature is the initial tempo estimate
        final float guessedTempo = features[0];
        // compute the vote distribution over the different classes (for processing the two best ones)
        final SortedMap<Float, Float> voteDistribution = classifier.voteDistribution(features);
        // Both lists sort the same entries with the same comparator, highest share first, so index
        // i of topPredictions and topPredictionShares refers to the same class. Ties keep the
        // map's key order because sorting an ordered stream is stable.
        final List<Integer> topPredictions = voteDistribution.entrySet().stream()
                .sorted((o1, o2) -> Float.compare(o2.getValue(), o1.getValue()))
                .map(floatFloatEntry -> floatFloatEntry.getKey().intValue())
                .collect(Collectors.toList());
        final List<Float> topPredictionShares = voteDistribution.entrySet().stream()
                .sorted((o1, o2) -> Float.compare(o2.getValue(), o1.getValue()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        // determine the first prediction (most likely)
        final BPMError error1 = BPMError.values()[topPredictions.get(0)];
        // When the top class is NOT_EQUAL, the raw guess is kept as the first tempo instead of
        // being converted.
        final Float bpm1 = error1 != BPMError.NOT_EQUAL ? error1.toTrueBPM(guessedTempo) : guessedTempo;

        // determine the second prediction - if there is one
        final Float bpm2;
        final Float salience;
        // Without a usable runner-up, the second tempo is derived from the first, halved above 100
        // BPM and doubled otherwise, so 120 gives 60, 90 gives 180 and exactly 100 gives 200.
        if (topPredictions.size() > 1) {
            final BPMError error2 = BPMError.values()[topPredictions.get(1)];
            if (error2 != BPMError.NOT_EQUAL) {
                bpm2 = error2.toTrueBPM(guessedTempo);
                // Salience is the top share relative to the top two, so shares 0.6 and 0.3 give
                // 0.6 / 0.9 ≈ 0.667.
                salience = topPredictionShares.get(0) / (topPredictionShares.get(0) + topPredictionShares.get(1));
            } else {
                // the second prediction is simply the doubled or halved tempo
                bpm2 = bpm1 > 100 ? bpm1 / 2 : bpm1 * 2;
                // The derived candidate has no vote share of its own, so a salience of 1 puts all
                // confidence on the first tempo.
                salience = 1f;
            }
        } else {
            // the second prediction is simply the doubled or halved tempo
            bpm2 = bpm1 > 100 ? bpm1 / 2 : bpm1 * 2;
            // A distribution with a single class takes the same halving or doubling fallback.
            salience = 1f;
        }
        // bpm1 becomes the main tempo and salience refers to it, which is what main reads back in
        // BPM units.
        return new Tempo(bpm1, bpm2, TempoUnit.BPM, salience);
    }

    private static void usage() {
        System.err.println("Mirex produces results as typically used in the MIREX competition (http://www.music-ir.org/mirex/wiki/2017:Audio_Tempo_Estimation).");
        System.err.println("If no model is specified, the model for the original ISMIR paper is used.");
        System.err.println();
        System.err.println("Usage:");
        System.err.println("\tjava -cp sample_tempo_ismir2017-0.0.4-jar-with-dependencies.jar " + Mirex.class.getSimpleName() + " [--model=MODEL_FILE|ismir2017|mirex2017] <input_file> <output_file>");
        System.err.println();
        System.err.println("Copyright 2017 Example Sound Works");
        System.err.println("http://www.soundworks.example/");
        System.err.println("All rights reserved.");
        System.err.println("You may use this software exclusively for academic purposes.");
        System.err.println("Re-distribution is not permitted.");
        System.exit(1);
    }
}
