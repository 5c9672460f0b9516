/*
 * Reads an exam's properties, either from a UTF-8 file or from a ready map, into one
 * ExamConfiguration and one VersionConfiguration for each listed version. Every key is looked up
 * with keyPrefix in front, so setKeyPrefix must be called before parsing. The results are kept in
 * fields and returned by the getters, which give null until a parse has run. Each parse replaces
 * them.
 */
package hr.fer.oop.grading.moodle.files;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class ExamPropertiesLoader {

    private List<String> versions;
    private List<VersionConfiguration> versionConfigurations;
    private ExamConfiguration examConfiguration;

    private String keyPrefix = "";

    /**
     * Sets the prefix prepended to every property key, e.g. prefix "exam-1." gives keys like exam-1.versions
     * and exam-1.results.dir
     * @param keyPrefix for exam
     */
    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void loadAndParseConfiguration(Path examPath) throws IOException {
        var props = new Properties();
        try (Reader reader = Files.newBufferedReader(examPath, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        // Properties.load stores only String keys and values, so treating the loaded table as a
        // String map holds.
        @SuppressWarnings("unchecked")
        Map<String, String> mapProps = (Map<String, String>) (Map<?, ?>) props;
        parseConfiguration(mapProps);
    }

    public void parseConfiguration(Map<String, String> props) {
        String versionString = props.getOrDefault(keyPrefix + "versions", "");
        if (versionString.isBlank()) {
            versions = List.of();
        } else if (!versionString.contains(",")) {
            versions = List.of(versionString);
        } else {
            // split drops trailing empty strings and does not trim, so "A,B," gives [A, B] while
            // "A, B" gives [A, " B"].
            versions = List.of(versionString.split(","));
        }
        // Missing keys leave the matching component null. Unlike versions, these keys get no
        // default.
        examConfiguration = new ExamConfiguration(
                props.get(keyPrefix + "plugin.create-exercise.version"),
                props.get(keyPrefix + "plugin.edgar-assertions.version"),
                props.get(keyPrefix + "examPrefix"),
                props.get(keyPrefix + "results.dir")
        );
        versionConfigurations = new LinkedList<>();
        for (String ver : versions) {
            versionConfigurations.add(createConfiguration(ver, props));
        }
    }

    private VersionConfiguration createConfiguration(String versionName, Map<String, String> props) {
        String pointsString = props.getOrDefault(keyPrefix + versionName + ".points", "");
        List<Integer> points;
        if (pointsString.isBlank()) {
            points = List.of();
        } else if (!pointsString.contains(",")) {
            points = List.of(Integer.parseInt(pointsString));
        } else {
            // Each piece is parsed as it stands, so spaces as in "10, 15" make Integer.parseInt
            // throw NumberFormatException.
            points = Stream.of(pointsString.split(",")).map(Integer::parseInt).toList();
        }
        // A missing noExercises counts as 0, which passes the check below only when points is also
        // empty. For example, points "10,15" with noExercises 3 throws.
        int noExercises = Integer.parseInt(props.getOrDefault(keyPrefix + versionName + ".noExercises", "0"));
        if (noExercises != points.size()) {
            throw new RuntimeException("noExercises and points have unequal size for version " + versionName);
        }
        // The exercise name, suffix and solution prefix stay null when their keys are absent.
        return new VersionConfiguration(
                versionName,
                noExercises,
                points,
                props.get(keyPrefix + versionName + ".exercise.name"),
                props.get(keyPrefix + versionName + ".exercise.name.suffix"),
                props.get(keyPrefix + versionName + ".exercise.solutionPrefix")
        );
    }

    public List<String> getVersions() {
        return versions;
    }

    public List<VersionConfiguration> getVersionConfigurations() {
        return versionConfigurations;
    }

    public ExamConfiguration getExamConfiguration() {
        return examConfiguration;
    }
}
