package hr.fer.oop.grading.moodle;

import hr.fer.oop.grading.moodle.files.StudentSubmission;
import hr.fer.oop.grading.moodle.files.VersionConfiguration;

/**
 * One exercise of one student's submission; taskNumber counts from 1.
 */
public record GradingTask(
        VersionConfiguration config,
        StudentSubmission studentSubmission,
        int taskNumber
) {

}
