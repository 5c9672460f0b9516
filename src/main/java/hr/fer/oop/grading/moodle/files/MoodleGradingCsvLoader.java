/*
 * Loads a grading CSV into StudentSubmission objects, one for each data row, reading the first
 * four columns by position. load must run before getStudentSubmissions, which returns null until
 * then.
 */
package hr.fer.oop.grading.moodle.files;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class MoodleGradingCsvLoader {

    private Path path;
    private List<StudentSubmission> submissions;

    public MoodleGradingCsvLoader(Path path) {
        this.path = path;
    }

    public List<StudentSubmission> getStudentSubmissions() {
        return submissions;
    }

    public void load() throws IOException {
        // First columns: identifier, full name, ID number, email address
        submissions = new LinkedList<>();
        // The first row is taken as the header and is not returned as a record. Columns are still
        // read by index, so the header names do not matter.
        CSVFormat format = CSVFormat.Builder.create(CSVFormat.DEFAULT)
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8);
             CSVParser parser = format.parse(reader)) {
            for (CSVRecord record : parser) {
                // A row with fewer than four columns makes record.get throw.
                String id = extarctIdentifier(record.get(0));
                String name = record.get(1);
                String jmbag = record.get(2);
                String email = record.get(3);
                submissions.add(new StudentSubmission(id, name, jmbag, email));
            }
        }
    }

    /**
     * For example, "Participant 4521" gives "4521" and "a12b" gives "12b". Text with no digit
     * throws.
     */
    private String extarctIdentifier(String text) {
        // submissionId is the rest of the string starting at the first digit
        for(int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return text.substring(i);
            }
        }
        throw new RuntimeException("Can not parse submission id. Expecting '" + text + "' to have number id at the end");
    }
}
