/*
 * Builds and filters the grading tasks used by App: generateGradingTasks makes one task per
 * submission and exercise number, and excludeGradedTasks keeps only those with no stored result.
 */
package hr.fer.oop.grading.moodle;

import hr.fer.oop.grading.moodle.files.StudentSubmission;
import hr.fer.oop.grading.moodle.files.VersionConfiguration;

import java.util.LinkedList;
import java.util.List;

public class Grading {

    public static List<GradingTask> generateGradingTasks(VersionConfiguration config, List<StudentSubmission> submissions) {
        List<GradingTask> tasks = new LinkedList<>();
        for (StudentSubmission submission : submissions) {
            // Exercise numbers start at 1, so 2 submissions with 3 exercises give 6 tasks,
            // numbered 1 to 3 for each student.
            for (int i = 1; i <= config.noExercises(); i++) {
                tasks.add(new GradingTask(config, submission, i));
            }
        }
        return tasks;
    }

    public static List<GradingTask> excludeGradedTasks(List<GradingTask> allTasks, GradingResults gradingResults) {
        List<GradingTask> result = new LinkedList<>();
        for (GradingTask task : allTasks) {
            GradingResult gradingResult = gradingResults.getResultFor(task.studentSubmission().jmbag());
            // A student missing from the results, or present without this task number, is kept for
            // grading.
            if (gradingResult == null || gradingResult.getTask(task.taskNumber()) == null) {
                result.add(task);
            }
        }
        return result;
    }
}
