package hr.fer.oop.grading.moodle;

import com.github.dockerjava.api.model.Frame;

import java.util.List;

/**
 * A container whose command ended with a non-zero exit code; the message names the container and
 * the last line it logged.
 */
public class ContainerExitedWithError extends Exception {

    public ContainerExitedWithError(String containerId, List<Frame> frames) {
        super("Container " + containerId + " exited with error" +
                (frames.isEmpty() ? "" : ": " + frames.get(frames.size() - 1)));
    }
}
