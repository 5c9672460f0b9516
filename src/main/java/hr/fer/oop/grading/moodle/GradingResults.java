package hr.fer.oop.grading.moodle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of one exam version, by the student's jmbag, in the order they were added.
 */
public class GradingResults {

    private int noExercises;
    private Map<String, GradingResult> results = new LinkedHashMap<>();

    public GradingResults(int noExercises) {
        this.noExercises = noExercises;
    }

    public int getNoExercises() {
        return noExercises;
    }

    /**
     * @return null for a student with no results
     */
    public GradingResult getResultFor(String jmbag) {
        return results.get(jmbag);
    }

    public void setResultFor(String jmbag, int taskNumber, Double points) {
        results.computeIfAbsent(jmbag, j -> new GradingResult(noExercises)).setTask(taskNumber, points);
    }

    public Map<String, GradingResult> getResults() {
        return results;
    }
}
