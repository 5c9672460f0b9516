/*
 * Spreads Docker grading of queued project folders over a fixed pool of noWorkers threads, each
 * folder getting its own RunGradleInDocker with a shared named Gradle cache volume and a
 * ten-minute limit. The callbacks run on pool threads, up to noWorkers at once. Set the worker
 * count and both callbacks before run(), which blocks until the pool ends.
 */
package hr.fer.oop.grading.moodle.docker;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Grades the added projects with RunGradleInDocker on noWorkers threads and reports each task to
 * the successful or the failed callback. run() returns when every task has been reported.
 */
public class RunParallelGrading<T> {

    private static final String GRADLE_CACHE_VOLUME_NAME = "moodle-grading-gradle-cache";
    private static final int MAXIMAL_RUNNING_MINUTES = 10;

    private int noWorkers = 1;
    /**
     * Keyed by folder: adding a folder again replaces its value but keeps its first place in the
     * run order.
     */
    private Map<Path, T> tasks = new LinkedHashMap<>();
    private Consumer<T> onSucessfullGrading;
    private BiConsumer<GradeInDockerException, T> onFailedGrading;

    public void setNoWorkers(int noWorkers) {
        this.noWorkers = noWorkers;
    }

    public void addTask(Path projectDir, T task) {
        tasks.put(projectDir, task);
    }

    public void setOnSucessfullGrading(Consumer<T> onSucessfullGrading) {
        this.onSucessfullGrading = onSucessfullGrading;
    }

    public void setOnFailedGrading(BiConsumer<GradeInDockerException, T> onFailedGrading) {
        this.onFailedGrading = onFailedGrading;
    }

    public void run() {
        // Fewer than one worker makes newFixedThreadPool throw IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(noWorkers);
        tasks.forEach((projectDir, task) -> executor.execute(() -> grade(projectDir, task)));
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            // On interruption, running builds are interrupted and queued ones dropped, and the
            // flag is set again so the caller can see it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void grade(Path projectDir, T task) {
        RunGradleInDocker runner = new RunGradleInDocker();
        runner.setProjectDir(projectDir.toAbsolutePath().toString());
        runner.setGradleCacheVolumeName(GRADLE_CACHE_VOLUME_NAME);
        runner.setMaximalRunningTime(MAXIMAL_RUNNING_MINUTES, TimeUnit.MINUTES);
        try {
            runner.run();
        } catch (GradeInDockerException e) {
            onFailedGrading.accept(e, task);
            return;
        }
        // Called outside the try, so an exception from the success callback is not passed to the
        // failure callback; any exception from run() other than GradeInDockerException reaches
        // neither callback.
        onSucessfullGrading.accept(task);
    }
}
