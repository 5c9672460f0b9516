/*
 * Runs App.main end to end on a temporary data folder: exam.properties, a version folder with the
 * Moodle CSV, a grading test jar per task, and one folder per submitting student holding zipped
 * solutions. The first test grades, checks graded_result.csv, then changes inputs and runs again
 * to show that only tasks without a result are graded anew; the second checks the argument count.
 */
package hr.fer.oop.grading.moodle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Grades through App.main against the Docker engine stand-in that stubs/with-docker starts.
 */
class AppTest {

    private static final String OK = "public class Ok {}";

    @TempDir
    Path data;

    @Test
    void gradesThenResumesOnlyWhatHasNoResult() throws IOException {
        Files.writeString(data.resolve("exam.properties"), """
                versions=A
                examPrefix=ex
                results.dir=results
                A.noExercises=2
                A.points=10,20
                A.exercise.name=task
                A.exercise.name.suffix=s
                A.exercise.solutionPrefix=sol
                """);
        Path version = Files.createDirectories(data.resolve("results/A"));
        // Di's No submission row gets no folder and never shows up in the results; the other three
        // match folders by their Participant number.
        Files.writeString(version.resolve("ocjene.csv"), """
                Identifier,Full name,ID number,Email address,Status
                Participant 101,Ana A,0036000001,ana@x.hr,Submitted
                Participant 102,Bo B,0036000002,bo@x.hr,Submitted
                Participant 103,Cy C,0036000003,cy@x.hr,Submitted
                Participant 104,Di D,0036000004,di@x.hr,No submission
                """);
        for (int n = 1; n <= 2; n++) {
            Path jar = data.resolve("A/ex_A_task" + n + "/build/exercise/task" + n + "/libs/ex_A_task" + n + "-grading-tests.jar");
            Files.createDirectories(jar.getParent());
            Files.writeString(jar, "tests");
        }
        Path ana = Files.createDirectory(version.resolve("Ana A_101_assignsubmission_file_"));
        Path bo = Files.createDirectory(version.resolve("Bo B_102_assignsubmission_file_"));
        Path cy = Files.createDirectory(version.resolve("Cy C_103_assignsubmission_file_"));
        // Ana's task1 compiles and her task2 has a file that does not; Bo's task1 lacks
        // build.gradle and his task2 is absent; Cy's task1 is not a zip at all.
        zip(ana.resolve("ex_A_sol_task1_s.zip"), Map.of("build.gradle", "", "src/main/java/Ok.java", OK));
        zip(ana.resolve("ex_A_sol_task2_s.zip"), Map.of("build.gradle", "", "src/main/java/Ok.java", OK,
                "src/main/java/Bad.java", "public class Bad { x }"));
        zip(bo.resolve("ex_A_sol_task1_s.zip"), Map.of("src/main/java/Ok.java", OK));
        Files.writeString(cy.resolve("ex_A_sol_task1_s.zip"), "not a zip");

        // Relative to the JVM's working directory, so the first run covers a relative path
        // argument and the second an absolute one.
        String relativeData = Path.of("").toAbsolutePath().relativize(data).toString();
        App.main(new String[] {relativeData, "2"});

        // Bo's missing build.gradle gives 0.0 with the reason in his gradleBuild.log, while Cy's
        // broken archive and Bo's absent task2 leave empty cells; the row order is part of the
        // check.
        assertEquals(List.of("jmbag,task1,task2", "0036000002,0.0,", "0036000003,,", "0036000001,10.0,10.0"),
                Files.readAllLines(version.resolve("graded_result.csv")));
        assertTrue(Files.readString(bo.resolve("ex_A_task1/gradleBuild.log")).contains("no build.gradle"));

        // Overwriting a graded zip with junk shows the second run does not reopen a task that
        // already has a result.
        Files.writeString(ana.resolve("ex_A_sol_task1_s.zip"), "graded already, not looked at again");
        zip(bo.resolve("ex_A_sol_task2_s.zip"), Map.of("build.gradle", "", "src/main/java/Ok.java", OK));
        App.main(new String[] {data.toString(), "1"});

        // Only Bo's task2 changes, to the full 20.0; Cy stays empty because the archive is still
        // broken.
        assertEquals(List.of("jmbag,task1,task2", "0036000002,0.0,20.0", "0036000003,,", "0036000001,10.0,10.0"),
                Files.readAllLines(version.resolve("graded_result.csv")));
    }

    @Test
    void otherThanTwoArgumentsPrintsUsageAndRunsNothing() throws IOException {
        // Kept so finally can restore the real stream even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            App.main(new String[] {data.toString()});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Arguments: path threads"));
        assertFalse(Files.exists(data.resolve("results")));
    }

    private static void zip(Path zip, Map<String, String> files) throws IOException {
        // Only file entries are written, never folder entries, so extraction must create parent
        // folders itself.
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes());
            }
        }
    }
}
