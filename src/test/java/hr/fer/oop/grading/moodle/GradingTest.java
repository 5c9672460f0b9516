package hr.fer.oop.grading.moodle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hr.fer.oop.grading.moodle.files.StudentSubmission;
import hr.fer.oop.grading.moodle.files.VersionConfiguration;

import java.util.List;

import org.junit.jupiter.api.Test;

class GradingTest {

    @Test
    void onlyTasksWithoutAResultAreLeftToGrade() {
        VersionConfiguration config = new VersionConfiguration("A", 2, List.of(10, 20), "task", "s", "sol");
        StudentSubmission graded = new StudentSubmission("1", "Ana", "0036000001", "");
        StudentSubmission halfGraded = new StudentSubmission("2", "Bo", "0036000002", "");
        StudentSubmission notGraded = new StudentSubmission("3", "Cy", "0036000003", "");
        List<GradingTask> all = Grading.generateGradingTasks(config, List.of(graded, halfGraded, notGraded));

        GradingResults results = new GradingResults(2);
        results.setResultFor("0036000001", 1, 10.0);
        results.setResultFor("0036000001", 2, 0.0);
        results.setResultFor("0036000002", 1, 5.0);
        results.setResultFor("0036000002", 2, null);

        assertEquals(List.of(new GradingTask(config, halfGraded, 2), new GradingTask(config, notGraded, 1),
                new GradingTask(config, notGraded, 2)), Grading.excludeGradedTasks(all, results));
    }
}
