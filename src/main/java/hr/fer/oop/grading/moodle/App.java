/*
 * Grades student submissions for an exam. The main method takes a data directory and a worker
 * count, and run loads exam.properties and then grades each configured version in turn. For each
 * version it reads the submission CSV and builds one task per student per exercise. It then drops
 * tasks that already have a stored result and unpacks each remaining solution zip into its own
 * directory together with the test jar. The prepared tasks go to a parallel runner, whose success
 * and failure callbacks record points through the version's GradingResultSaver. That saver is
 * finished once the runner has run.
 */
package hr.fer.oop.grading.moodle;

import hr.fer.oop.grading.moodle.docker.GradeInDockerException;
import hr.fer.oop.grading.moodle.docker.RunParallelGrading;
import hr.fer.oop.grading.moodle.files.ExamConfiguration;
import hr.fer.oop.grading.moodle.files.ExamFileStructure;
import hr.fer.oop.grading.moodle.files.ExamPropertiesLoader;
import hr.fer.oop.grading.moodle.files.GradedResultsLoader;
import hr.fer.oop.grading.moodle.files.GradingResultSaver;
import hr.fer.oop.grading.moodle.files.GradingResultsFileLoader;
import hr.fer.oop.grading.moodle.files.MoodleGradingCsvLoader;
import hr.fer.oop.grading.moodle.files.StudentSubmission;
import hr.fer.oop.grading.moodle.files.VersionConfiguration;
import hr.fer.oop.grading.moodle.files.ZipFileCompressUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Path dataPath;
    private int noThreads;
    /**
     * Filled by loadExamProperties together with examConfiguration; run calls that before building
     * examFileStructure or looping over versions.
     */
    private List<VersionConfiguration> versionConfigurations;
    private ExamConfiguration examConfiguration;
    private ExamFileStructure examFileStructure;
    /**
     * Replaced at the start of each version in gradeOneVersion; the preparation loop and both
     * runner callbacks write through whichever instance is current.
     */
    private GradingResultSaver gradingResultSaver;

    public App(Path dataPath, int noThreads) {
        log.info("Starting grading");
        this.dataPath = dataPath;
        this.noThreads = noThreads;
    }

    /**
     * Any argument count other than two prints usage and returns without grading; a non-numeric
     * thread count makes parseInt throw NumberFormatException.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Arguments: path threads\n" +
                    "  path - path to data directory\n" +
                    "  threads - number of threads that will grade\n");

            return;
        }
        // Made absolute so paths later resolved against dataPath do not depend on the working
        // directory.
        Path dataPath = Path.of(args[0]).toAbsolutePath();
        App app = new App(dataPath, Integer.parseInt(args[1]));
        app.run();
    }


    public void run() throws IOException {
        long startTime = System.currentTimeMillis();

        loadExamProperties();

        examFileStructure = new ExamFileStructure(examConfiguration, dataPath);

        for (VersionConfiguration version : versionConfigurations) {
            gradeOneVersion(version);
        }
        log.info("Total grading time {} ms", System.currentTimeMillis() - startTime);
    }


    /**
     * The order matters: submissions and existing grades are loaded and the saver is created
     * before filtering, so failed preparations can already be recorded by the saver.
     */
    private void gradeOneVersion(VersionConfiguration config) throws IOException {
        long startTime = System.currentTimeMillis();
        Path versionPath = examFileStructure.configDirectoryPath(config);
        List<StudentSubmission> submissions = loadStudentSubmissions(versionPath);
        List<GradingTask> allTasks = Grading.generateGradingTasks(config, submissions);
        GradingResults gradingResults = loadGrades(config, versionPath);
        gradingResultSaver = new GradingResultSaver(versionPath, gradingResults);
        // Only tasks with no stored result stay, so rerunning after a partial run grades only what
        // is missing.
        List<GradingTask> notGradedTasks = Grading.excludeGradedTasks(allTasks, gradingResults);

        for (Iterator<GradingTask> iterator = notGradedTasks.iterator(); iterator.hasNext(); ) {
            GradingTask gt = iterator.next();
            try {
                // Called first only to check that a path can be computed for the task; if it
                // throws, the outer catch drops the task without recording any result.
                examFileStructure.solutionDirectoryPath(gt);
                try {
                    perpareGradingTaskDirectory(gt);
                } catch (RuntimeException e) {
                    // Removing through the iterator is what lets the list be edited while looping;
                    // on preparation failure the task is also recorded with a null result.
                    iterator.remove();
                    logCanNotGrade(examFileStructure.solutionDirectoryPath(gt) + ": " + e.getMessage(), gt);
                    gradingResultSaver.saveResultFor(gt.studentSubmission().jmbag(), gt.taskNumber(), null);
                }
            } catch (RuntimeException e) {
                iterator.remove();
                logCanNotGrade(e.getMessage(), gt);
            }
        }
        // Counted after failed preparations are removed; e.g. 10 tasks with 2 failures gives 8,
        // and a total of 4000 ms, which includes preparation, reports 500 ms average.
        int noTasksToGrade = notGradedTasks.size();
        gradeTasks(notGradedTasks, noThreads);
        long totalTime = System.currentTimeMillis() - startTime;

        log.info(
                "Grading version '{}' (noTasks: {}, time: {} ms, averageGradingTime: {} ms)",
                config.name(), noTasksToGrade, totalTime,
                (noTasksToGrade == 0) ? "N/A" : ((double) totalTime / noTasksToGrade)
        );
    }

    private void logCanNotGrade(String message, GradingTask gt) {
        log.info(message + " " + gt);
    }

    private void gradeTasks(List<GradingTask> notGradedTasks, int noOfWorkers) {

        RunParallelGrading<GradingTask> parallelRunner = new RunParallelGrading<>();
        parallelRunner.setNoWorkers(noOfWorkers);
        // Each task is registered under its solution directory path, the same path its result is
        // later read from.
        notGradedTasks.stream().forEach(gt -> parallelRunner.addTask(examFileStructure.solutionDirectoryPathForTask(gt), gt));
        parallelRunner.setOnSucessfullGrading(this::saveGradingResult);
        parallelRunner.setOnFailedGrading(this::logFailedGrading);
        parallelRunner.run();
        // Called after the runner's run returns, so results recorded by the callbacks can be
        // flushed for this version.
        gradingResultSaver.finishSaving();
    }

    private void perpareGradingTaskDirectory(GradingTask task) {
        Path solutionZipPath = examFileStructure.solutionZipPath(task);
        if (!Files.exists(solutionZipPath)) {
            // This exception reaches the inner catch in gradeOneVersion, which records a null
            // result for the task.
            throw new RuntimeException("No solution zip " + examFileStructure.solutionZipPath(task));
        }

        Path solutionDirectoryPath = dataPath.resolve(examFileStructure.solutionDirectoryPathForTask(task));

        try {
            // Any directory left from an earlier run is wiped and recreated so the zip is
            // extracted into an empty directory.
            FileUtils.deleteDirectory(solutionDirectoryPath.toFile());
            Files.createDirectory(solutionDirectoryPath);
        } catch (IOException e1) {
            throw new RuntimeException("Can not delete and create temporary task solution directory", e1);
        }

        ZipFileCompressUtils zipFileCompressUtils = new ZipFileCompressUtils();
        zipFileCompressUtils.extractZip(solutionZipPath, solutionDirectoryPath);
        try {
            try {
                // The parent directory of the student test jar is cleared and recreated; a failure
                // here is only printed and the copy below is still attempted.
                Path libsDir = examFileStructure.studentTestJarPath(task).getParent();
                FileUtils.deleteDirectory(libsDir.toFile());
                Files.createDirectory(libsDir);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Files.copy(examFileStructure.testJarPath(task), examFileStructure.studentTestJarPath(task),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("This should not happen. Can not copy testJar to student solution dir.", e);
        }
        try {
            Path studentBuildGradle = examFileStructure.studentBuildGradlePath(task);
            // The line is appended only when the student project has a build file; the leading
            // newline keeps it on its own line if the file lacks a final newline.
            if (Files.exists(studentBuildGradle)) {
                String content = "\n" +
                        "compileJava.options.failOnError = false\n";
                // With failOnError false, Gradle's Java compile does not fail the build on
                // compilation errors.
                Files.writeString(studentBuildGradle, content, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            log.error("This should not happen. Can not append to gradle.build in student solution dir.", e);
        }
    }

    private GradingResults loadGrades(VersionConfiguration config, Path versionPath) throws IOException {
        Path results = versionPath.resolve("graded_result.csv");
        // Without this file every task of the version counts as ungraded, because the empty
        // results are sized to the version's exercise count.
        if (Files.exists(results)) {
            try (Reader reader = Files.newBufferedReader(results, StandardCharsets.UTF_8)) {
                GradedResultsLoader loader = new GradedResultsLoader(reader, config.noExercises());
                return loader.getGradingResults();
            }
        } else {
            return new GradingResults(config.noExercises());
        }
    }

    private List<StudentSubmission> loadStudentSubmissions(Path versionPath) throws IOException {
        Path submissionCsv = versionPath.resolve("ocjene.csv");
        MoodleGradingCsvLoader loader = new MoodleGradingCsvLoader(submissionCsv);
        loader.load();
        return loader.getStudentSubmissions();
    }

    /**
     * Must run before anything else in run, since it fills versionConfigurations and
     * examConfiguration.
     */
    private void loadExamProperties() throws IOException {
        Path examPath = dataPath.resolve("exam.properties");
        ExamPropertiesLoader loader = new ExamPropertiesLoader();
        loader.loadAndParseConfiguration(examPath);
        versionConfigurations = loader.getVersionConfigurations();
        examConfiguration = loader.getExamConfiguration();
    }

    private void saveGradingResult(GradingTask gradingTask) {
        log.debug("Sucessful grading: {}", gradingTask);
        Path solutionPath = dataPath.resolve(examFileStructure.solutionDirectoryPathForTask(gradingTask));
        try {
            GradingResultsFileLoader loader = new GradingResultsFileLoader(solutionPath);
            loader.load();
            // The points list is 0-based while task numbers start at 1; e.g. 75 percent on task 2
            // with points [10, 20] gives 75 * 20 / 100 = 15.0.
            double grade = loader.getTotalPercent() *
                    gradingTask.config().points().get(gradingTask.taskNumber() - 1) / 100.0;
            gradingResultSaver.saveResultFor(gradingTask.studentSubmission().jmbag(), gradingTask.taskNumber(), grade);
        } catch (IOException e) {
            log.info("Can not load gradded results from {}", solutionPath);
            // A missing or unreadable results file scores the task as 0.0 rather than leaving it
            // ungraded.
            gradingResultSaver.saveResultFor(gradingTask.studentSubmission().jmbag(), gradingTask.taskNumber(), 0.0);
        }
    }

    private void logFailedGrading(GradeInDockerException exception, GradingTask gradingTask) {
        log.debug(String.format("Grading FAILED %s", gradingTask), exception);
        log.info("Grading FAILED " + gradingTask + "\n" + exception);
        // Prints a shell command that opens the container's build log with DEBUG lines filtered
        // out, for the directory carried by the exception.
        log.info("  cd \"{}\"; cat gradleBuild.log | grep -v DEBUG", exception.getProjectDirectory());
        // A failed container run also scores 0.0, so the task is not picked up again on a rerun.
        gradingResultSaver.saveResultFor(gradingTask.studentSubmission().jmbag(), gradingTask.taskNumber(), 0.0);
    }


}
