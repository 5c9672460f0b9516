/*
 * load() must run before getTotalPercent(), which stays 0.0 until a load succeeds; each failure
 * comes out as an exception, never as a default value.
 */
package hr.fer.oop.grading.moodle.files;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads the percent that "gradle grade" earned, key totalPercent in
 * projectDir/build/grading/results.properties.
 */
public class GradingResultsFileLoader {

    private Path resultsFile;
    private double totalPercent;

    public GradingResultsFileLoader(Path projectDir) {
        resultsFile = projectDir.resolve("build").resolve("grading").resolve("results.properties");
    }

    public void load() throws IOException {
        Properties props = new Properties();
        // A missing file throws NoSuchFileException, an IOException, which ExamFilesTest expects.
        try (Reader reader = Files.newBufferedReader(resultsFile, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        String percent = props.getProperty("totalPercent");
        if (percent == null) {
            throw new IOException("No totalPercent in " + resultsFile);
        }
        // A value such as 87.5 parses to 87.5; one that is not a number throws an unchecked
        // NumberFormatException, which load() does not declare.
        totalPercent = Double.parseDouble(percent);
    }

    public double getTotalPercent() {
        return totalPercent;
    }
}
