package hr.fer.oop.grading.moodle.files;

import hr.fer.oop.grading.moodle.GradingResult;
import hr.fer.oop.grading.moodle.GradingResults;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Keeps the results of one version in versionPath/graded_result.csv: a header row, then the jmbag
 * and one column of points per task, empty where there is no result. The file is written on every
 * save, so an interrupted run keeps what it graded.
 */
public class GradingResultSaver {

    private Path resultsPath;
    private GradingResults results;

    public GradingResultSaver(Path versionPath, GradingResults results) {
        this.resultsPath = versionPath.resolve("graded_result.csv");
        this.results = results;
    }

    public synchronized void saveResultFor(String jmbag, int taskNumber, Double points) {
        results.setResultFor(jmbag, taskNumber, points);
        write();
    }

    public synchronized void finishSaving() {
        write();
    }

    private void write() {
        List<String> header = new ArrayList<>(List.of("jmbag"));
        for (int i = 1; i <= results.getNoExercises(); i++) {
            header.add("task" + i);
        }
        try (Writer writer = Files.newBufferedWriter(resultsPath, StandardCharsets.UTF_8);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            printer.printRecord(header);
            for (Map.Entry<String, GradingResult> entry : results.getResults().entrySet()) {
                List<Object> row = new ArrayList<>(List.of(entry.getKey()));
                for (int i = 1; i <= results.getNoExercises(); i++) {
                    Double points = entry.getValue().getTask(i);
                    row.add(points == null ? "" : points);
                }
                printer.printRecord(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Can not write " + resultsPath, e);
        }
    }
}
