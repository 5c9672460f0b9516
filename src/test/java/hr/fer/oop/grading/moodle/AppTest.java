package hr.fer.oop.grading.moodle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    @TempDir
    Path data;

    @Test
    void otherThanTwoArgumentsPrintsUsageAndRunsNothing() throws IOException {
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
}
