package hr.fer.oop.grading.moodle;

/**
 * One student's points, one value per task; null where the task has no result.
 */
public class GradingResult {

    private Double[] tasks;

    public GradingResult(int noExercises) {
        tasks = new Double[noExercises];
    }

    public Double getTask(int taskNumber) {
        return tasks[taskNumber - 1];
    }

    public void setTask(int taskNumber, Double points) {
        tasks[taskNumber - 1] = points;
    }
}
