/*
 * Builds file names and paths for an exam's grading layout from the exam settings, a version
 * configuration and a task number. The names share the base form
 * examPrefix_versionName_exerciseNameN, which the solution name, the project names and the test
 * jar name all extend. Paths are resolved under dataPath, either in the results tree
 * (resultsDir/versionName/submission entry) or directly under dataPath/versionName. Student-side
 * paths first find the one submission entry whose name holds the submission id, so they read the
 * file system and throw when that entry is missing or ambiguous.
 */
package hr.fer.oop.grading.moodle.files;

import hr.fer.oop.grading.moodle.GradingTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class ExamFileStructure {
    private ExamConfiguration examConfiguration;
    private Path dataPath;

    /**
     * With this constructor dataPath is null, so only the methods that build names without
     * resolving against dataPath can be used.
     */
    public ExamFileStructure(ExamConfiguration examConfiguration) {
        this.examConfiguration = examConfiguration;
    }

    public ExamFileStructure(ExamConfiguration examConfig, Path dataPath) {
        this.examConfiguration = examConfig;
        this.dataPath = dataPath;
    }

    public Path solutionZipPath(GradingTask task) {
        VersionConfiguration config = task.config();
        // With examPrefix "ex", version "A", solutionPrefix "sol", exerciseName "task", task 2 and
        // suffix "s", this resolves ex_A_sol_task2_s.zip inside the submission entry.
        return solutionDirectoryPath(task).resolve(
                examConfiguration.examPrefix() + "_" +
                config.name() + "_" +
                config.exerciseSolutionPrefix() +
                "_" +
                config.exerciseName() + task.taskNumber() +
                "_" +
                config.exerciseNameSuffix() +
                ".zip"
        );
    }

    public Path configDirectoryPath(VersionConfiguration config) {
        return dataPath.resolve(examConfiguration.resultsDir()).resolve(config.name());
    }

    public Path solutionDirectoryPath(GradingTask task) {
        Path configPath = configDirectoryPath(task.config());
        // Try-with-resources closes the listing stream. It lists every entry of
        // resultsDir/versionName, and the underscores around the id keep id 12 from matching an
        // entry named x_123_y.
        try (Stream<Path> directories = Files.list(configPath)) {
            List<Path> list = directories
                    .filter((p) -> p.getFileName().toString().contains(
                            "_" + task.studentSubmission().submissionId() + "_"
                    )).toList();
            if (list.size() == 0) {
                throw new RuntimeException("Can not found directory with submissionId: " + task.studentSubmission().submissionId() + " - " + task);
            }
            if (list.size() > 1) {
                throw new RuntimeException("Found more directories with submissionId: " + task.studentSubmission().submissionId() + " " + list + " - " + task);
            }
            return list.get(0);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers see no IOException in the signature.
            throw new RuntimeException("", e);
        }
    }

    public Path solutionDirectoryPathForTask(GradingTask task) {
        String solutionName = getSolutionName(task);
        return solutionDirectoryPath(task)
                .resolve(solutionName);
    }

    public String getSolutionName(GradingTask task) {
        VersionConfiguration config = task.config();
        return examConfiguration.examPrefix() + "_" +
                config.name() + "_" +
                config.exerciseName() + task.taskNumber();
    }

    public String getAssigningProjectName(VersionConfiguration config, int taskNumber) {
        return getBaseProjectName(config, taskNumber) + "_" + config.exerciseNameSuffix();
    }

    public String getStudentProjectName(VersionConfiguration config, int taskNumber) {
        return getBaseProjectName(config, taskNumber);
    }

    private String getBaseProjectName(VersionConfiguration config, int taskNumber) {
        return examConfiguration.examPrefix() + "_" +
                config.name() + "_" +
                config.exerciseName() +
                taskNumber;
    }

    public Path getAssigningProjectDir(VersionConfiguration config, int taskNumber) {
        // Unlike the results tree, assigning projects sit directly under dataPath/versionName, for
        // example dataPath/A/ex_A_task2_s.
        return dataPath.resolve(config.name()).resolve(getAssigningProjectName(config, taskNumber));
    }

    public Path testJarPath(GradingTask task) {
        VersionConfiguration config = task.config();
        // With the example names this gives
        // dataPath/A/ex_A_task2/build/exercise/task2/libs/ex_A_task2-grading-tests.jar.
        return dataPath.resolve(config.name()).resolve(getSolutionName(task)).resolve("build")
                .resolve("exercise").resolve(config.exerciseName() + task.taskNumber())
                .resolve("libs").resolve(testJarName(task));
    }

    private String testJarName(GradingTask task) {
        VersionConfiguration config = task.config();
        return examConfiguration.examPrefix() + "_" +
                config.name() + "_" +
                config.exerciseName() + task.taskNumber() +
                "-grading-tests.jar";
    }

    /**
     * The same jar name, in the libs directory of the task's project.
     */
    public Path studentTestJarPath(GradingTask task) {
        return solutionDirectoryPathForTask(task).resolve("libs").resolve(testJarName(task));
    }

    public Path resultsPath() {
        return dataPath.resolve(examConfiguration.resultsDir());
    }

    public Path studentBuildGradlePath(GradingTask task) {
        return solutionDirectoryPathForTask(task).resolve("build.gradle");
    }

}
