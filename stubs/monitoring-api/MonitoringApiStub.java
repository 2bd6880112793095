// Stand-in for the monitoring API server, which can't be had here: it serves the test configurations
// stored in its data folder and stores the test results posted to it. JDK only, bound to loopback.
// Start: java stubs/monitoring-api/MonitoringApiStub.java <port, 0 for a free one> <data folder> <token>
// Data folder: <module>/<test id>.json holds one stored configuration as JSON text,
//   {"idScriptData": ..., "planJsonContent": ..., "traceJsonContent": ..., "description": ...};
//   <module>/results/*.json holds each body posted to putLogsCallTest, as it came.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MonitoringApiStub {
    private static final String PREFIX = "/monitoring-api/testing/data-for-test/";
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final AtomicLong RESULT_SEQ = new AtomicLong();

    interface Answer {
        String answer(Path moduleDir, String body) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java MonitoringApiStub.java <port> <data folder> <token>");
            System.exit(2);
        }
        Path data = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PREFIX + "getAllDataUnitTest", ex -> handle(ex, args[2], data, MonitoringApiStub::configurations));
        server.createContext(PREFIX + "putLogsCallTest", ex -> handle(ex, args[2], data, MonitoringApiStub::storeResults));
        server.start();
        System.out.println("Monitoring API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", data in " + data);
    }

    private static void handle(HttpExchange ex, String token, Path data, Answer handler) throws IOException {
        try {
            String module = ex.getRequestHeaders().getFirst("X-MeldeTro-Method-Module-Name");
            int status = 200;
            String answer;
            if (!token.equals(ex.getRequestHeaders().getFirst("X-MeldeTro-Access-Token"))) {
                status = 401;
                answer = "{\"error\":\"wrong or missing X-MeldeTro-Access-Token\"}";
            } else if (module == null || !data.equals(data.resolve(module).normalize().getParent())) {
                // The module is one folder of the data folder.
                status = 400;
                answer = "{\"error\":\"missing or bad X-MeldeTro-Method-Module-Name\"}";
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = handler.answer(data.resolve(module), body);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    // getAllDataUnitTest: the module's stored configurations whose ids the body's JSON array lists; all with no body.
    private static String configurations(Path moduleDir, String body) throws IOException {
        Set<String> ids = QUOTED.matcher(body).results().map(m -> m.group(1) + ".json").collect(Collectors.toSet());
        List<String> found = new ArrayList<>();
        if (Files.isDirectory(moduleDir)) {
            try (Stream<Path> files = Files.list(moduleDir)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    if (body.isBlank() ? file.toString().endsWith(".json") : ids.contains(file.getFileName().toString())) {
                        found.add(Files.readString(file));
                    }
                }
            }
        }
        return "[" + String.join(",", found) + "]";
    }

    // putLogsCallTest: the posted map idScriptData -> list of TestResultDTO, kept as it came.
    private static String storeResults(Path moduleDir, String body) throws IOException {
        Path dir = Files.createDirectories(moduleDir.resolve("results"));
        Files.writeString(dir.resolve(System.currentTimeMillis() + "-" + RESULT_SEQ.incrementAndGet() + ".json"), body);
        return "{}";
    }
}
