package hr.fer.oop.grading.moodle.docker;

/**
 * A Gradle build in Docker that failed, timed out or lost its log stream.
 */
public class GradeInDockerException extends RuntimeException {

    private String projectDirectory;

    public GradeInDockerException(String message, String projectDirectory, Throwable cause) {
        super(message + " (" + projectDirectory + ")", cause);
        this.projectDirectory = projectDirectory;
    }

    public String getProjectDirectory() {
        return projectDirectory;
    }
}
