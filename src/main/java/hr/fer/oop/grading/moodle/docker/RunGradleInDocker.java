/*
 * Runs the gradle grade task for one project inside a gradle:jdk17 container, with the project
 * directory and a shared Gradle cache volume mounted. The run method creates and starts the
 * container and attaches a following log stream. It then waits on an Exchanger until the log
 * callback hands over an empty Optional on success or the error. When the stream completes, the
 * callback checks the container's exit code and writes the captured output to gradleBuild.log in
 * the project directory before the hand-off. If run's wait times out, it stops and removes the
 * container and throws GradeInDockerException. The project directory, cache volume name and
 * running time are read unchecked by run, so they are set through the setters first.
 */
package hr.fer.oop.grading.moodle.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LogContainerCmd;
import com.github.dockerjava.api.command.StartContainerCmd;
import com.github.dockerjava.api.model.AccessMode;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.jaxrs.JerseyDockerHttpClient;
import com.github.dockerjava.transport.DockerHttpClient;

import hr.fer.oop.grading.moodle.ContainerExitedWithError;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunGradleInDocker implements Runnable {

    private Logger log = LoggerFactory.getLogger(getClass());
    private DockerClient dockerClient;
    private String projectDir;
    private String gradleCacheVolumeName;
    /**
     * When true, --debug is added to the gradle command, producing the DEBUG lines found in
     * gradleBuild.log.
     */
    private boolean debug = false;
    /**
     * Bounds both run's wait for the result and the callback's hand-off wait.
     */
    private int maximalTime;
    private TimeUnit maximalTimeUnit;


    /**
     * Creates a new instance for running gradle build in docker.
     * <p>
     * Docker configuration is taken from the default docker-java configuration.
     */
    public RunGradleInDocker() {
        // One client is created per instance and reused for every container command this instance
        // issues.
        dockerClient = createDockerClient();
    }

    private DockerClient createDockerClient() {
        DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder().build();

        // The Docker host and SSL settings from the default configuration are passed to the Jersey
        // HTTP transport.
        DockerHttpClient httpClient = new JerseyDockerHttpClient.Builder()
                .dockerHost(config.getDockerHost())
                .sslConfig(config.getSSLConfig())
                .build();
        return DockerClientImpl.getInstance(config, httpClient);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setProjectDir(String dir) {
        this.projectDir = dir;
    }

    public void setGradleCacheVolumeName(String name) {
        gradleCacheVolumeName = name;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        log.debug("Start running gradle from dir: {}", projectDir);

        CreateContainerResponse container = createContainer();
        startContainer(container);

        // Both sides must call exchange: run offers null and receives the callback's Optional, so
        // nothing reaches run until the log stream reports completion or an error.
        Exchanger<Optional<Throwable>> exchenger = new Exchanger<>();

        // Registers the callback and returns, so run proceeds to the exchange while output is
        // still streaming.
        logExecutionAndWaitForFinishing(container, exchenger);

        try {
            // waits for the log callback to report completion or an error
            Optional<Throwable> errorResult = exchenger.exchange(null, maximalTime, maximalTimeUnit);
            // Example: with a limit of 5 minutes, a build still running after 5 minutes ends in
            // the TimeoutException branch instead.
            if (containerFinishedSucessfully(errorResult)) {
                log.trace("uspješan završetak ocjenjivanja");
                removeContainer(container);
                log.trace("kontejner obrisan");
            } else {
                // On this path the container is left in place and the exception carries
                // projectDir, from which App prints the command to read gradleBuild.log.
                Throwable cause = errorResult.get();
                throw new GradeInDockerException("Error in container execution", projectDir, cause);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException te) {
            // The container is stopped before removal because Docker refuses to remove a running
            // container without forcing.
            stopContainer(container);
            removeContainer(container);
            throw new GradeInDockerException("Timeout running contaioner", projectDir, te);
        }

        log.debug("Vrijeme: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private CreateContainerResponse createContainer() {

        List<String> cmd = new LinkedList<>();
        // List.of is immutable, so its contents are copied into a mutable list that --debug can be
        // appended to.
        cmd.addAll(List.of("gradle", "grade"));
        if (debug) {
            cmd.add("--debug");
        }

        // The project directory is bound over the working directory so gradle builds the student's
        // files, and the cache volume is mounted read-write so downloaded dependencies can be
        // reused across containers.
        CreateContainerResponse container = dockerClient.createContainerCmd("gradle:jdk17")
                .withCmd(cmd)
                .withWorkingDir("/home/gradle/project")
                .withHostConfig(
                        HostConfig.newHostConfig()
                                .withCpuPeriod(100_000L).withCpuQuota(100_000L) //limit to one core (or CPU)
                                .withMemory(500L * 1024 * 1024) //memory limit to 500MiB
                                .withBinds(
                                        Bind.parse(projectDir + ":/home/gradle/project"),
                                        new Bind(gradleCacheVolumeName, new Volume("/home/gradle/.gradle/caches"), AccessMode.rw)
                                )
                )
                .exec();
        log.debug("created container with id: " + container.getId());

        return container;
    }

    private void startContainer(CreateContainerResponse container) {
        StartContainerCmd startContainerCmd = dockerClient.startContainerCmd(container.getId());
        startContainerCmd.exec();
        log.trace("started container");
    }

    private void stopContainer(CreateContainerResponse container) {
        dockerClient.stopContainerCmd(container.getId()).exec();
    }

    private void removeContainer(CreateContainerResponse container) {
        dockerClient.removeContainerCmd(container.getId()).exec();
    }

    private void logExecutionAndWaitForFinishing(CreateContainerResponse container, Exchanger<Optional<Throwable>> exchenger) {

        // Holds every output frame; it feeds both the error built on a non-zero exit and the log
        // file.
        List<Frame> frameLog = new LinkedList<>();
        LogContainerCmd logContainerCmd = dockerClient.logContainerCmd(container.getId());
        // Following the stream keeps it open until the container exits, which is why onComplete
        // serves as the finished signal.
        logContainerCmd
                .withStdOut(true).withStdErr(true).withFollowStream(true)
                .exec(new ResultCallback<Frame>() {
                          @Override
                          public void close() throws IOException {
                              log.trace("Finished");
                          }

                          @Override
                          public void onStart(Closeable closeable) {
                              log.trace("On start");
                          }

                          @Override
                          public void onNext(Frame frame) {
                              log.trace("onNext: " + frame);
                              frameLog.add(frame);
                          }

                          @Override
                          public void onError(Throwable throwable) {
                              try {
                                  // A stream error is passed to run as a non-empty Optional, which
                                  // run wraps in GradeInDockerException.
                                  exchenger.exchange(Optional.of(throwable), maximalTime, maximalTimeUnit);
                              } catch (InterruptedException e) {
                                  e.printStackTrace();
                              } catch (TimeoutException e) {
                                  // run() has timed out and no longer waits
                              }
                          }

                          @Override 
                          public void onComplete() {
                              log.trace("završio kontejner");
                              // The exit code is read by inspecting the container after the stream
                              // ends; e.g. exit code 1 produces a ContainerExitedWithError
                              // carrying the collected frames, while 0 leaves the error null.
                              InspectContainerResponse inspectResponse = dockerClient.inspectContainerCmd(container.getId()).exec();

                              Long exitCode = inspectResponse.getState().getExitCodeLong();
                              Throwable resultExecption = null;
                              if (exitCode != 0) {
                                  resultExecption = new ContainerExitedWithError(container.getId(), frameLog);
                              }
                              Path gradleBuildLog = Path.of(projectDir, "gradleBuild.log");

                              try {
                                  // Frames are joined one per line and written before the
                                  // hand-off, so the file is in place by the time run gets its
                                  // result.
                                  CharSequence content = frameLog.stream().map(f -> f.toString()).collect(Collectors.joining("\n"));
                                  Files.writeString(gradleBuildLog, content,
                                          StandardCharsets.UTF_8,
                                          StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                              } catch (IOException e) {
                                  log.error("Can not write gradle build log to " + gradleBuildLog, e);
                              }

                              try {
                                  // ofNullable turns a null error into an empty Optional, which
                                  // run treats as success.
                                  exchenger.exchange(Optional.ofNullable(resultExecption), maximalTime, maximalTimeUnit);
                              } catch (InterruptedException e) {
                                  new RuntimeException("This should never happen!", e).printStackTrace();
                              } catch (TimeoutException e) {
                                  // run() has timed out and no longer waits
                              }
                          }
                      }
                );
    }

    private boolean containerFinishedSucessfully(Optional<Throwable> errorResult) {
        return errorResult.isEmpty();
    }

    /**
     * Sets the limit for the exchange waits in run() and in the log callback. When run()'s wait
     * expires, the container is stopped and removed.
     */
    public void setMaximalRunningTime(int maximalTime, TimeUnit maximalTimeUnit) {
        this.maximalTime = maximalTime;
        this.maximalTimeUnit = maximalTimeUnit;
    }
}
