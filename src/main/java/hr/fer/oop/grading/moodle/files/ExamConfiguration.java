/*
 * Holds exam-wide settings: plugin versions, exam name prefix, results directory.
 */
package hr.fer.oop.grading.moodle.files;

public record ExamConfiguration(
        String pluginCreateExerciseVersion,
        String pluginEdgarAssertionsVersion,
        String examPrefix,
        String resultsDir
) {

}
