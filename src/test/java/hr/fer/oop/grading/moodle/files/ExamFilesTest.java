/*
 * Unit tests for the file-side classes: prefixed exam properties, the Moodle CSV identifier,
 * locating a student's submission folder and the paths inside it, and a missing grading results
 * file. Each test works in a fresh temporary folder.
 */
package hr.fer.oop.grading.moodle.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hr.fer.oop.grading.moodle.GradingTask;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExamFilesTest {

    @TempDir
    Path dir;

    @Test
    void examPropertiesWithKeyPrefix() {
        ExamPropertiesLoader loader = new ExamPropertiesLoader();
        loader.setKeyPrefix("exam-1.");
        // Only keys with the prefix count, so the bare versions key is ignored and the versions
        // stay A and B.
        loader.parseConfiguration(Map.of(
                "exam-1.versions", "A,B", "exam-1.examPrefix", "ex", "exam-1.results.dir", "results",
                "exam-1.A.noExercises", "2", "exam-1.A.points", "10,20", "exam-1.A.exercise.name", "task",
                "versions", "X"));
        assertEquals(List.of("A", "B"), loader.getVersions());
        // Keys that are not given come back as null, such as the first two exam fields and A's
        // suffix and solution prefix.
        assertEquals(new ExamConfiguration(null, null, "ex", "results"), loader.getExamConfiguration());
        assertEquals(new VersionConfiguration("A", 2, List.of(10, 20), "task", null, null),
                loader.getVersionConfigurations().get(0));
        // Version B has no keys at all and still yields a configuration, with 0 exercises.
        assertEquals(0, loader.getVersionConfigurations().get(1).noExercises());

        ExamPropertiesLoader unequal = new ExamPropertiesLoader();
        // Three exercises with only two point values must be rejected.
        assertThrows(RuntimeException.class, () -> unequal.parseConfiguration(
                Map.of("versions", "A", "A.noExercises", "3", "A.points", "10,20")));
    }

    @Test
    void moodleCsvIdentifierIsFromTheFirstDigit() throws IOException {
        Path csv = dir.resolve("ocjene.csv");
        Files.writeString(csv, "Identifier,Full name,ID number,Email address\n"
                + "Participant 12345,Ana A,0036000001,ana@x.hr\n");
        MoodleGradingCsvLoader loader = new MoodleGradingCsvLoader(csv);
        loader.load();
        // The identifier keeps only the number after Participant; a row without a number must
        // throw.
        assertEquals(List.of(new StudentSubmission("12345", "Ana A", "0036000001", "ana@x.hr")),
                loader.getStudentSubmissions());

        Files.writeString(csv, "Identifier,Full name,ID number,Email address\nParticipant,Bo,1,b@x.hr\n");
        assertThrows(RuntimeException.class, new MoodleGradingCsvLoader(csv)::load);
    }

    @Test
    void submissionFolderIsFoundByItsIdBetweenUnderscores() throws IOException {
        VersionConfiguration config = new VersionConfiguration("A", 1, List.of(10), "task", "s", "sol");
        ExamFileStructure files = new ExamFileStructure(new ExamConfiguration(null, null, "ex", "results"), dir);
        Path versionDir = Files.createDirectories(dir.resolve("results/A"));
        // Ana_123_file_ holds 12 only as the start of 123, so the search for id 12 must not match
        // it and finds nothing.
        Files.createDirectory(versionDir.resolve("Ana_123_file_"));
        GradingTask task12 = new GradingTask(config, new StudentSubmission("12", "Bo", "2", ""), 1);
        assertThrows(RuntimeException.class, () -> files.solutionDirectoryPath(task12));

        Files.createDirectory(versionDir.resolve("Bo_12_file_"));
        // The zip name joins examPrefix, version, solutionPrefix, exercise name with its number,
        // and suffix: ex_A_sol_task1_s.zip.
        assertEquals(versionDir.resolve("Bo_12_file_/ex_A_sol_task1_s.zip"), files.solutionZipPath(task12));
        assertEquals(versionDir.resolve("Bo_12_file_/ex_A_task1/libs/ex_A_task1-grading-tests.jar"),
                files.studentTestJarPath(task12));
        // The cast works only on Unix-like JVMs; a hundred lookups leaving fewer than 50 new
        // descriptors shows the directory listings are closed.
        var system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openBefore = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            files.solutionDirectoryPath(task12);
        }
        assertTrue(system.getOpenFileDescriptorCount() - openBefore < 50, "directory listings left open");

        // A second folder whose name also holds _12_ makes the match ambiguous, which must throw.
        Files.createDirectory(versionDir.resolve("Bo_12_file_again"));
        assertThrows(RuntimeException.class, () -> files.solutionDirectoryPath(task12));
    }

    @Test
    void missingResultsFileThrows() {
        assertThrows(IOException.class, new GradingResultsFileLoader(dir)::load);
    }
}
