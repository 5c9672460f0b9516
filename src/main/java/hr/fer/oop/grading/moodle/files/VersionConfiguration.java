package hr.fer.oop.grading.moodle.files;

import java.util.List;

/**
 * One exam version. points holds one value per exercise, so its size equals noExercises.
 */
public record VersionConfiguration(
        String name,
        int noExercises,
        List<Integer> points,
        String exerciseName,
        String exerciseNameSuffix,
        String exerciseSolutionPrefix
) {

}
