package hr.fer.oop.grading.moodle.files;

/**
 * One row of the Moodle grading CSV.
 */
public record StudentSubmission(
        String submissionId,
        String name,
        String jmbag,
        String email
) {

}
