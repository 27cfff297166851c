/*
 * Builds a training file in the sparse "index:value" text format used by libsvm, with one line per
 * track: an error-class label followed by numbered features. main joins an estimate TSV with a
 * ground-truth TSV by id and labels each pair with the BPMError class that relates the two tempos.
 * Features come from a cached JSON file found by findJSONFile, or else are extracted from the
 * audio found by findAudioFile. The estimated tempo replaces feature 0 in both cases.
 */
import com.fenrerix.audiokern.bpm.BPMError;
import com.fenrerix.audiokern.bpm.FeatureExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Creates SVM training data from existing BPM estimates, ground truth values
 * and extracted features.
 */
public class SVM {

    public static void main(final String[] args) throws IOException, UnsupportedAudioFileException {
        // Arguments are positional and unchecked: the estimates file comes first, then the ground
        // truth, and fewer than two arguments throw ArrayIndexOutOfBoundsException.
        final String estimateTSVFile = args[0];
        final String trueTSVFile     = args[1];

        // Each line must hold an id and a tempo separated by a tab, and Collectors.toMap throws
        // IllegalStateException on a repeated id. Ground-truth ids are used as written, while
        // estimate ids go through removeExtensions, so "song.mp3" in the estimates matches "song"
        // in the ground truth.
        final Map<String, Float> groundTruth =
                Files.readAllLines(Paths.get(trueTSVFile), StandardCharsets.UTF_8).stream()
                        .collect(Collectors.toMap(line -> line.split("\t")[0], line -> Float.valueOf(line.split("\t")[1])));
        final Map<String, Float> estimates =
                Files.readAllLines(Paths.get(estimateTSVFile), StandardCharsets.UTF_8).stream()
                        .collect(Collectors.toMap(line -> removeExtensions(line.split("\t")[0]), line -> Float.valueOf(line.split("\t")[1])));
        final String[] searchDirs = new String[]{"/Volumes/MUSIC/camelot_yt", "/Volumes/MUSIC/djtt14", "/Volumes/MUSIC/extendedballroom_v1"};

        // A new temporary file is created for each run, so the APPEND option never mixes in an
        // earlier run's output.
        final Path trainingFile = Files.createTempFile("trainingFile", ".svm");

        try (final BufferedWriter writer = Files.newBufferedWriter(trainingFile, StandardCharsets.US_ASCII, StandardOpenOption.APPEND)) {
            for (final Map.Entry<String, Float> estimate : estimates.entrySet()) {
                final String id = estimate.getKey();
                final Float estimateBPM = estimate.getValue();
                final Float trueBPM = groundTruth.get(id);
                // An estimate without a ground-truth row has no label and is skipped.
                if (trueBPM == null) continue;
                // The label is the enum ordinal, the same class number the other tools map back
                // through BPMError.values().
                final int factorClass = BPMError.getBPMError(trueBPM, estimateBPM).ordinal();
                writer.write(Integer.toString(factorClass));
                // 0 = estimated BPM
                // 1 - 10 = tempogram
                // 11 = temp. flatness mean
                // 12 = temp. flatness var
                float[] features = new float[13];
                try {
                    final JSONObject json = findJSONFile(searchDirs, id);
                    final JSONArray tempogram = (JSONArray) json.get("tempogram");
                    final Number flatnessMean = (Number)json.get("temporal_flatness_mean");
                    final Number flatnessVar = (Number)json.get("temporal_flatness_var");
                    for (int i = 0; i < tempogram.size(); i++) {
                        features[i+1] = ((Number)tempogram.get(i)).floatValue();
                    }
                    features[11] = flatnessMean.floatValue();
                    features[12] = flatnessVar.floatValue();
                } catch (Exception e) {
                    final Path audioFile = findAudioFile(searchDirs, id);
                    features = new FeatureExtractor().getFeatures(audioFile.toFile());
                }
                // Set after either path, so the label's estimate, not the cached or extracted
                // tempo, is what the model trains on.
                features[0] = estimateBPM;
                for (int feature = 0; feature < features.length; feature++) {
                    // Indices are written 1-based, so features[0] becomes "1:" and features[12]
                    // becomes "13:".
                    writer.write(" " + (feature+1) + ":" + features[feature]);
                }
                writer.write("\n");
            }
        }
        System.out.println("Created SVM file: " + trainingFile);
    }

    private static String removeExtensions(final String id) {
        // Removes each extension wherever it occurs, not only at the end, so "a.mp3" gives "a" and
        // "b.wav.flac" gives "b".
        return id
                .replace(".mp3", "")
                .replace(".flac", "")
                .replace(".wav", "")
                .replace(".aac", "")
                .replace(".mp4", "")
                ;
    }

    private static Path findAudioFile(final String[] searchPaths, final String id) throws NoSuchFileException {
        final String[] extensions = new String[]{".mp3", ".flac", ".wav", ".aac", ".mp4"};
        // Extensions form the outer loop, so an .mp3 in any search directory wins over a .flac in
        // the first one.
        for (final String extension : extensions) {
            for (final String path : searchPaths) {
                final Path p = Paths.get(path + "/" + id + extension);
                if (Files.exists(p))
                    return p;
            }
        }
        throw new NoSuchFileException(id);
    }

    private static JSONObject findJSONFile(final String[] searchPaths, final String id) throws IOException, ParseException {
        for (final String path : searchPaths) {
            // Cached features sit in an "exp9" subfolder of each search directory, and the first
            // directory holding the file wins.
            final Path p = Paths.get(path + "/exp9/" + id + ".json");
            if (Files.exists(p)) {
                final JSONParser jsonParser = new JSONParser();
                try (final BufferedReader reader = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    // A top-level JSON array would fail this cast with ClassCastException, which
                    // the caller handles like any other JSON failure.
                    return (JSONObject) jsonParser.parse(reader);
                }
            }
        }
        throw new NoSuchFileException(id);
    }

}
