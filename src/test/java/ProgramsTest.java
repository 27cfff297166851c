/*
 * Runs the command-line programs end to end on synthesized click tracks of known tempo, capturing
 * standard output and checking the printed text or the written files. Tempo checks allow a
 * tolerance of 2 BPM, or 2.4 BPM (2% of 120), rather than exact values. The TemporaryFolder rule
 * gives each test its own files, while the SVM test writes into fixed absolute folders and deletes
 * what it created in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each program's main as a user would, on click tracks.
 */
public class ProgramsTest {

    /**
     * A fresh folder for each test; newFile fails on a name already used, so each name, including
     * the one in click120, may be created only once per test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Writes a 16-bit WAV of decaying 440 Hz clicks at the given tempo. */
    static File clickTrack(final File file, final float bpm, final float rate, final int channels, final int seconds) throws IOException {
        // The cast applies to rate alone before multiplying: 44100 * 20 = 882000 frames.
        final int frames = (int) rate * seconds;
        // Two bytes per 16-bit sample per channel, little-endian to match the format below, whose
        // bigEndian flag is false.
        final ByteBuffer bytes = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Time since the last click; the period is 60 / bpm seconds, 0.5 s at 120 BPM, so
            // clicks start at 0, 0.5, 1.0 s and so on.
            final double t = (i / rate) % (60 / bpm);
            // Each click lasts 50 ms and decays with a 10 ms time constant, ending near e^-5 ≈
            // 0.7% of its start; the peak of 0.8 keeps the short cast within range.
            final double value = t < 0.05 ? 0.8 * Math.sin(2 * Math.PI * 440 * t) * Math.exp(-t / 0.01) : 0;
            // The same value goes to every channel, interleaved frame by frame.
            for (int c = 0; c < channels; c++)
                bytes.putShort((short) (value * Short.MAX_VALUE));
        }
        final AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        // The length argument counts sample frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, frames), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /**
     * Lets method references to mains that throw checked exceptions be passed to run.
     */
    interface Main {
        void run(String[] args) throws Exception;
    }

    /** What the main prints to standard output. */
    static String run(final Main main, final String... args) throws Exception {
        // The original stream is kept so the finally block restores it even when main throws;
        // otherwise later output would go to a discarded buffer.
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run(args);
        } finally {
            System.setOut(out);
        }
        // Decoded with the platform default charset.
        return buffer.toString();
    }

    private File click120() throws IOException {
        // 120 BPM, stereo, 44.1 kHz, 20 s: 40 clicks.
        return clickTrack(folder.newFile("click.wav"), 120, 44100, 2, 20);
    }

    @Test
    public void bpmPrintsTheClickTempoOrWritesItToTheOutputFile() throws Exception {
        final File click = clickTrack(folder.newFile("mono.wav"), 100, 22050, 1, 20);
        // With only an input path, the tempo is printed; the delta of 2 accepts 98 to 102.
        assertEquals(100, Float.parseFloat(run(BPM::main, click.getPath()).trim()), 2);
        final File output = new File(folder.getRoot(), "bpm.txt");
        // With an output path as well, nothing may reach standard output.
        assertEquals("", run(BPM::main, "--model=mirex2017", click.getPath(), output.getPath()));
        assertEquals(100, Float.parseFloat(Files.readString(output.toPath()).trim()), 2);
    }

    @Test
    public void mirexPrintsLowerTempoFirstWithItsSalience() throws Exception {
        // Expected as three tab-separated fields: lower tempo, higher tempo, salience.
        final String[] line = run(Mirex::main, click120().getPath()).trim().split("\t");
        assertEquals(3, line.length);
        final float lower = Float.parseFloat(line[0]);
        final float higher = Float.parseFloat(line[1]);
        final float salience = Float.parseFloat(line[2]);
        assertTrue(lower <= higher);
        // Either field may be the 120 one, since the other may be half or double it.
        assertTrue(Math.abs(lower - 120) < 2.4 || Math.abs(higher - 120) < 2.4);
        assertTrue(salience >= 0 && salience <= 1);
    }

    @Test
    public void thirdPartyBpmCorrectsTheGivenEstimate() throws Exception {
        final File click = click120();
        final File estimate = folder.newFile("estimate.txt");
        // An estimate of 240, double the click tempo, is expected to come back as 120.0.
        Files.writeString(estimate.toPath(), "240\n");
        assertEquals("120.0", run(ThirdPartyBPM::main, "--model=ismir2017", estimate.getPath(), click.getPath()).trim());
        Files.writeString(estimate.toPath(), "120\n");
        final File output = folder.newFile("corrected.txt");
        run(ThirdPartyBPM::main, "--model=ismir2017", estimate.getPath(), click.getPath(), output.getPath());
        assertEquals("120.0", Files.readString(output.toPath()).trim());
    }

    @Test
    public void massBpmAppendsOnlyNewMp3Files() throws Exception {
        final Path dir = folder.newFolder("music").toPath();
        Files.createDirectory(dir.resolve("sub"));
        // Five copies of one resource; the test expects only sub/new.mp3 to be added, because
        // known is already listed and the others are expected to be skipped.
        for (final String name : new String[]{"known.mp3", "sub/new.mp3", "a__b.mp3", "c.wav", "d.MP3"}) {
            try (InputStream mp3 = getClass().getResourceAsStream("click120.mp3")) {
                Files.copy(mp3, dir.resolve(name));
            }
        }
        final Path output = folder.newFile("bpm.tsv").toPath();
        // The existing row has four tab-separated fields; the new row is expected to copy its
        // third and fourth.
        Files.writeString(output, "known\t120.0\tX\tunknown\n");
        run(MassBPM::main, dir.toString(), output.toString());
        final List<String> lines = Files.readAllLines(output);
        assertEquals(2, lines.size());
        final String[] added = lines.get(1).split("\t");
        assertEquals("new", added[0]);
        assertEquals(120, Float.parseFloat(added[1]), 2.4);
        assertEquals("X\tunknown", added[2] + "\t" + added[3]);
        // A second run must report both rows and, as the next line checks, leave the file
        // unchanged.
        assertTrue(run(MassBPM::main, "--model=mirex2017", dir.toString(), output.toString()).contains("Found 2 BPM values."));
        assertEquals(lines, Files.readAllLines(output));
    }

    /** SVM reads from fixed folders under /Volumes/MUSIC: the test puts its files there and removes them. */
    @Test
    public void svmWritesLabelsAndFeatures() throws Exception {
        final Path json = Paths.get("/Volumes/MUSIC/camelot_yt/exp9/svmtest_song1.json");
        final Path wav = Paths.get("/Volumes/MUSIC/djtt14/svmtest_song2.wav");
        final List<Path> created = new ArrayList<>();
        // Folders are listed from the outermost down so each has its parent when created; add(0,
        // …) puts the newest first, so the finally block deletes contents before their folders, as
        // Files.delete needs empty directories.
        for (final Path dir : new Path[]{Paths.get("/Volumes"), wav.getParent().getParent(), json.getParent().getParent(), json.getParent(), wav.getParent()}) {
            if (!Files.exists(dir))
                created.add(0, Files.createDirectory(dir));
        }
        created.add(0, Files.writeString(json, "{\"tempogram\": [0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0],"
                + " \"temporal_flatness_mean\": 0.25, \"temporal_flatness_var\": 0.5}"));
        created.add(0, clickTrack(wav.toFile(), 100, 44100, 2, 10).toPath());
        final Path estimates = folder.newFile("estimates.tsv").toPath();
        // song1 carries an extension and an estimate of 240 against a truth of 120, song2 matches,
        // and no_truth has no truth row, so two output lines are expected.
        Files.writeString(estimates, "svmtest_song1.mp3\t240\nsvmtest_song2\t100\nsvmtest_no_truth\t90\n");
        final Path truth = folder.newFile("truth.tsv").toPath();
        Files.writeString(truth, "svmtest_song1\t120\nsvmtest_song2\t100\n");
        final List<String> lines;
        try {
            final String out = run(SVM::main, estimates.toString(), truth.toString()).trim();
            assertTrue(out.startsWith("Created SVM file: "));
            final Path svm = Paths.get(out.substring("Created SVM file: ".length()));
            lines = Files.readAllLines(svm);
            Files.delete(svm);
        } finally {
            for (final Path path : created)
                Files.delete(path);
        }
        assertEquals(2, lines.size());
        for (final String line : lines) {
            if (line.startsWith("2 ")) {
                // The label comes first, then the estimate, the ten tempogram values from the JSON
                // file, and the two flatness values.
                assertEquals("2 1:240.0 2:0.1 3:0.2 4:0.3 5:0.4 6:0.5 7:0.6 8:0.7 9:0.8 10:0.9 11:1.0 12:0.25 13:0.5", line);
            } else {
                // song2 has no JSON file, so its ten band values come from the audio: each must
                // lie in [0, 1] and the largest must be exactly 1.
                final String[] fields = line.split(" ");
                assertEquals(14, fields.length);
                assertEquals("1", fields[0]);
                assertEquals("1:100.0", fields[1]);
                float max = 0;
                for (int i = 2; i <= 11; i++) {
                    final float band = Float.parseFloat(fields[i].substring(fields[i].indexOf(':') + 1));
                    assertTrue(band >= 0 && band <= 1);
                    max = Math.max(max, band);
                }
                assertEquals(1, max, 0);
            }
        }
    }
}
