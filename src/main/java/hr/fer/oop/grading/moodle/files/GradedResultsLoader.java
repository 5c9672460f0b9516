/*
 * Rebuilds a GradingResults from a CSV whose first line is a header: column 0 is the jmbag and
 * columns 1 to noExercises hold the points of that task.
 */
package hr.fer.oop.grading.moodle.files;

import hr.fer.oop.grading.moodle.GradingResults;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads back what GradingResultSaver writes; an empty cell stays null. The caller closes the reader.
 */
public class GradedResultsLoader {

    private GradingResults gradingResults;

    public GradedResultsLoader(Reader reader, int noExercises) throws IOException {
        gradingResults = new GradingResults(noExercises);
        CSVFormat format = CSVFormat.Builder.create(CSVFormat.DEFAULT)
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
        for (CSVRecord record : format.parse(reader)) {
            for (int i = 1; i <= noExercises; i++) {
                // The row 0036000002,0.0, gives task1 0.0 and task2 null; a row with too few
                // columns makes get throw, and non-numeric points throw NumberFormatException.
                String points = record.get(i);
                gradingResults.setResultFor(record.get(0), i, points.isEmpty() ? null : Double.valueOf(points));
            }
        }
    }

    public GradingResults getGradingResults() {
        return gradingResults;
    }
}
