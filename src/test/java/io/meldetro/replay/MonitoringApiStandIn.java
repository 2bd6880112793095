/*
 * JUnit extension that serves stored replay configurations to a test class. It writes the
 * configurations registered through withTestPlan and withSinglePlan as JSON files into a fresh
 * folder under target. It then starts a separate JVM running the monitoring API program on that
 * folder and reads the server's URL from the process's first output line. Registration must finish
 * before beforeAll, which is the only place files are written. Tests then use baseUrl and, through
 * postedResults, the files the server wrote to the module's results folder, and afterAll ends the
 * process.
 */
package io.meldetro.replay;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import io.meldetro.replay.rest.RestApiConfig;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs the monitoring API stand-in (stubs/monitoring-api) for a test class, on a free loopback port,
 * with the given configurations stored in its data folder as the server holds them.
 */
final class MonitoringApiStandIn implements BeforeAllCallback, AfterAllCallback {
    static final String TOKEN = "test-token";
    static final String MODULE = "shop-module";
    static final Map<String, String> HEADERS = Map.of(
            RestApiConfig.HEADER_ACCESS_TOKEN, TOKEN, RestApiConfig.HEADER_ACCESS_MODULE_NAME, MODULE);

    private static final String ARGS_ID_7 = ReplayFixtures.json(UnitReplayTest.ARGS_ID_7);
    private static final String ENTRYPOINT = """
            "entrypoint":{"beanClass":"com.example.shop.PriceService","method":"total","args":%s}"""
            .formatted(ARGS_ID_7);
    /**
     * One METHOD trace: findPrice called from PriceService.total with the id-7 arguments returns
     * the Long 40.
     */
    private static final String TRACES = """
            [{"typeTrace":"METHOD","className":"com.example.shop.PriceRepository","method":"findPrice",
              "placeCall":{"className":"com.example.shop.PriceService","method":"total"},
              "arguments":%s,"returnValue":%s,"order":1}]"""
            .formatted(ARGS_ID_7, ReplayFixtures.json("[\"java.lang.Long\",40]"));

    /**
     * Insertion order decides the order in which files are written; registering an id twice keeps
     * only the last content.
     */
    private final Map<UUID, String> configurations = new LinkedHashMap<>();
    private Path data;
    private Process process;
    /**
     * Null until beforeAll has read the server's first line.
     */
    String baseUrl;

    /** Stores a TestPlan content whose one test expects the total the trace gives. */
    MonitoringApiStandIn withTestPlan(UUID id) {
        // 80 is the traced price 40 doubled by PriceService.total.
        configurations.put(id, """
                "planJsonContent":{"testMode":"UNIT","tests":[{"name":"total of 7",%s,
                  "traces":%s,"verification":{"expectedResult":"80"}}]}""".formatted(ENTRYPOINT, TRACES));
        return this;
    }

    /** Stores a single plan with its traces beside it. */
    MonitoringApiStandIn withSinglePlan(UUID id) {
        // With no tests array, the entrypoint sits directly in the plan and the traces go in
        // traceJsonContent instead.
        configurations.put(id, """
                "planJsonContent":{"testMode":"UNIT",%s},"traceJsonContent":%s""".formatted(ENTRYPOINT, TRACES));
        return this;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        data = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "monitoring-api");
        Path moduleDir = Files.createDirectories(data.resolve(MODULE));
        for (Map.Entry<UUID, String> c : configurations.entrySet()) {
            // After the explicit %1$s, the plain %s still takes the next ordinary argument, the
            // content, so the one id fills both idScriptData and description.
            Files.writeString(moduleDir.resolve(c.getKey() + ".json"),
                    "{\"idScriptData\":\"%s\",\"description\":\"%1$s\",%s}".formatted(c.getKey(), c.getValue()));
        }
        // Runs the current JDK's java launcher on the source file with port 0, the data folder and
        // the token; stderr is merged so a startup error shows up as the first line.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/monitoring-api/MonitoringApiStub.java", "0", data.toString(), TOKEN)
                .redirectErrorStream(true).start();
        // readLine blocks until the process prints a line or exits; at exit it gives null, which
        // String.valueOf turns into "null" so the match just fails.
        String firstLine = process.inputReader().readLine();
        // The URL is taken up to the first comma on the line.
        Matcher url = Pattern.compile("http://[^,]+").matcher(String.valueOf(firstLine));
        if (!url.find()) {
            process.destroy();
            throw new IllegalStateException("The monitoring API stand-in did not start: " + firstLine);
        }
        baseUrl = url.group();
    }

    /** The bodies posted to putLogsCallTest for the module. */
    List<JsonNode> postedResults() throws IOException {
        List<JsonNode> posted = new ArrayList<>();
        Path dir = data.resolve(MODULE).resolve("results");
        // Before any post the folder does not exist, and the result is an empty list.
        if (Files.isDirectory(dir)) {
            // try-with-resources closes the directory stream; Files.list gives no fixed order, so
            // callers should not rely on the order of the posts.
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    posted.add(Plan.MAPPER.readTree(file.toFile()));
                }
            }
        }
        return posted;
    }

    @Override
    public void afterAll(ExtensionContext context) {
        process.destroy();
    }
}
