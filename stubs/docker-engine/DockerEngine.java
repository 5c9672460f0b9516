// Stand-in for a Docker engine, for machines where none runs. Not Docker: it serves only the
// Engine API calls that RunGradleInDocker makes (create, start, logs with follow, inspect, stop,
// remove) and runs a container's Cmd as a local process in the host folder that its WorkingDir is
// bound to. CPU and memory limits and named volumes are accepted and not enforced.
// Run: java stubs/docker-engine/DockerEngine.java <port>  (0 takes a free port; the first line
// printed is "listening on <port>"). Clients point DOCKER_HOST at tcp://127.0.0.1:<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class DockerEngine {

    static final String IMAGE = "gradle:jdk17";

    static class Container {
        /**
         * Ids here are 32 hex characters where Docker gives 64, and a container is found only by
         * its full id, while Docker also accepts its name or a unique id prefix.
         */
        final String id = UUID.randomUUID().toString().replace("-", "");
        List<String> cmd;
        String workingDir;
        List<String> binds;
        Process process;
        final List<byte[]> frames = new ArrayList<>();
        int openStreams = 2;
        Integer exitCode;
    }

    static final Map<String, Container> containers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DockerEngine::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
            String[] parts = path.split("/");
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/containers/create")) {
                create(ex);
                return;
            }
            Container c = parts.length >= 3 && parts[1].equals("containers") ? containers.get(parts[2]) : null;
            if (c == null) {
                reply(ex, 404, "{\"message\":\"No such container or path: " + path + "\"}");
                return;
            }
            String action = parts.length > 3 ? parts[3] : "";
            if (method.equals("POST") && action.equals("start")) {
                start(ex, c);
            } else if (method.equals("GET") && action.equals("logs")) {
                logs(ex, c);
            } else if (method.equals("GET") && action.equals("json")) {
                synchronized (c) {
                    boolean running = c.process != null && c.exitCode == null;
                    String status = running ? "running" : c.exitCode != null ? "exited" : "created";
                    reply(ex, 200, "{\"Id\":\"" + c.id + "\",\"State\":{\"Status\":\"" + status + "\",\"Running\":"
                            + running + ",\"ExitCode\":" + (c.exitCode == null ? 0 : c.exitCode) + "}}");
                }
            } else if (method.equals("POST") && action.equals("stop")) {
                // Stop only calls destroy on the process and its descendants and answers 204 at
                // once, also for a container that is not running; Docker waits for the container
                // to stop, kills it after a grace period, and answers 304 when it was not running.
                if (c.process != null) {
                    c.process.descendants().forEach(ProcessHandle::destroy);
                    c.process.destroy();
                }
                reply(ex, 204, null);
            } else if (method.equals("DELETE") && action.isEmpty()) {
                // The container is dropped even while its process runs, and that process is left
                // alone; Docker refuses to remove a running container without force.
                containers.remove(c.id);
                reply(ex, 204, null);
            } else {
                reply(ex, 404, "{\"message\":\"Not served: " + method + " " + path + "\"}");
            }
        } catch (RuntimeException | InterruptedException e) {
            reply(ex, 500, "{\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    static void create(HttpExchange ex) throws IOException {
        Map<String, Object> body = (Map<String, Object>) new Json(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).value();
        // Only gradle:jdk17 counts as a present image; any other gets the 404 that Docker gives
        // for an image that is not available locally.
        if (!IMAGE.equals(body.get("Image"))) {
            reply(ex, 404, "{\"message\":\"No such image: " + body.get("Image") + "\"}");
            return;
        }
        Container c = new Container();
        c.cmd = (List<String>) body.get("Cmd");
        c.workingDir = (String) body.get("WorkingDir");
        Map<String, Object> hostConfig = (Map<String, Object>) body.getOrDefault("HostConfig", Map.of());
        c.binds = (List<String>) hostConfig.getOrDefault("Binds", List.of());
        containers.put(c.id, c);
        reply(ex, 201, "{\"Id\":\"" + c.id + "\",\"Warnings\":[]}");
    }

    /** Runs Cmd in the host folder that WorkingDir maps to through a bind of a host path. */
    static void start(HttpExchange ex, Container c) throws IOException {
        Path hostDir = null;
        for (String bind : c.binds) {
            String[] b = bind.split(":");
            if (b[0].startsWith("/") && (c.workingDir + "/").startsWith(b[1] + "/")) {
                hostDir = Path.of(b[0] + c.workingDir.substring(b[1].length()));
            }
        }
        if (hostDir == null) {
            reply(ex, 500, "{\"message\":\"WorkingDir " + c.workingDir + " is not in a bound host folder\"}");
            return;
        }
        synchronized (c) {
            c.process = new ProcessBuilder(c.cmd).directory(hostDir.toFile()).start();
        }
        pump(c, c.process.getInputStream(), 1);
        pump(c, c.process.getErrorStream(), 2);
        reply(ex, 204, null);
    }

    /** Turns each line of a process stream into a multiplexed log frame: type, 3 zero bytes, size. */
    static void pump(Container c, InputStream in, int streamType) {
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    byte[] payload = (line + "\n").getBytes(StandardCharsets.UTF_8);
                    byte[] frame = ByteBuffer.allocate(8 + payload.length)
                            .put((byte) streamType).put(new byte[3]).putInt(payload.length).put(payload).array();
                    synchronized (c) {
                        c.frames.add(frame);
                        c.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process was stopped
            }
            synchronized (c) {
                if (--c.openStreams == 0) {
                    try {
                        c.exitCode = c.process.waitFor();
                    } catch (InterruptedException e) {
                        c.exitCode = -1;
                    }
                }
                c.notifyAll();
            }
        }).start();
    }

    /** Streams the frames as they come and ends after the process has exited. */
    static void logs(HttpExchange ex, Container c) throws IOException, InterruptedException {
        // Query parameters such as follow, stdout, stderr and tail are ignored: both streams are
        // always sent and always followed until the process exits, unlike Docker, which honours
        // them.
        ex.getResponseHeaders().set("Content-Type", "application/vnd.docker.multiplexed-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int next = 0; ; next++) {
            byte[] frame;
            synchronized (c) {
                while (next >= c.frames.size() && c.exitCode == null) {
                    c.wait();
                }
                if (next >= c.frames.size()) {
                    break;
                }
                frame = c.frames.get(next);
            }
            out.write(frame);
            out.flush();
        }
        out.close();
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                for (skipSpace(); s.charAt(i) != '}'; skipSpace()) {
                    String key = (String) value();
                    skipSpace();
                    i++; // ':'
                    map.put(key, value());
                    skipSpace();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return map;
            }
            if (ch == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                for (skipSpace(); s.charAt(i) != ']'; skipSpace()) {
                    list.add(value());
                    skipSpace();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return list;
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        switch (c) {
                            case 'n' -> c = '\n';
                            case 't' -> c = '\t';
                            case 'r' -> c = '\r';
                            case 'b' -> c = '\b';
                            case 'f' -> c = '\f';
                            case 'u' -> {
                                c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                                i += 4;
                            }
                            default -> { }
                        }
                    }
                    sb.append(c);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> Double.valueOf(word);
            };
        }

        void skipSpace() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
