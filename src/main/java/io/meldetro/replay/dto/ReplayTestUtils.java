/*
 * Turns test suites into a list of ReplayTestConfiguration objects, from local JSON files or from
 * a REST endpoint. fromFiles reads each path through fromFile and parseFromFileContent, which
 * accepts a list of plan-file paths, a list of config objects, a single REST-style config, or a
 * bare plan file. Plan paths go through createConfigurationsFromPlanPaths, which pairs each plan
 * with a sibling "-traces.json" file if one exists. The REST path loads connection settings from
 * config-profiling-api.yml or from its arguments and posts the requested test ids. Both entry
 * points first store the packed-scanner list in TestUtils, a static setting shared with the rest
 * of the replay code.
 */
package io.meldetro.replay.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.meldetro.core.parserConfig.ConfigForServiceDTO;
import io.meldetro.core.utils.ByteBuddyConfigLoader;
import io.meldetro.replay.Plan;
import io.meldetro.replay.rest.HttpRequestBuilder;
import io.meldetro.replay.rest.HttpRequestExecutor;
import io.meldetro.replay.rest.ReplayTestConfigurationRest;
import io.meldetro.replay.rest.RestApiConfig;
import io.meldetro.replay.utils.TestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Lombok;

import org.springframework.http.HttpStatus;
import org.yaml.snakeyaml.Yaml;

/**
 * Класс для загрузки тестов из JSON файлов.
 * <p>
 * Требования к JSON:
 * <p>
 * 1) Файл с массивом конфигураций тестов (JSON-массив объектов):
 * <pre>
 * [
 *   {
 *     "planJson": "...",
 *     "traceJson": "...",
 *     "description": "..."
 *   },
 *   {
 *     "planJsonContent": ...,
 *     "traceJsonContent": ...,
 *     "description": "..."
 *   }
 * ]
 * </pre>
 *
 * 2) Файл с массивом путей к файлам с планами (JSON-массив строк):
 * <pre>
 * [
 *   "file_name1.json",
 *   "file_name2.json"
 * ]
 * </pre>
 */
public class ReplayTestUtils {

    /**
     * Читает тесты из JSON файла(ов), содержащих массив путей к plan-файлам.
     * <p>
     * Рекомендуемый формат файла (массив строк):
     * <pre>
     * ["file_name1.json", "file_name2.json"]
     * </pre>
     */
    public static List<ReplayTestConfiguration> fromFiles(List<String> packedScanner,String... planJsonPaths) {
        // One inner list per input path, flattened at the end, so the result keeps the order of
        // the paths and of the entries within each file.
        List<List<ReplayTestConfiguration>> fileList = new ArrayList<>();
        // Set before any file is parsed, so the scanner list is in place while the configs are
        // built.
        TestUtils.setPackedScanner(packedScanner);
        for (String path : planJsonPaths) {
            fileList.add(fromFile(path));
        }
        return fileList.stream()
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Читает один JSON файл + трансформирует в список конфигов.
     */
    private static List<ReplayTestConfiguration> fromFile(String jsonFilePath) {
        // A null path fails here with a NullPointerException naming the parameter, before
        // Paths.get is reached.
        Objects.requireNonNull(jsonFilePath, "jsonFilePath");
        Path filePath = Paths.get(jsonFilePath);

        // Directories and missing paths are rejected the same way, so only a regular file gets
        // read.
        if (!Files.exists(filePath) || !Files.isRegularFile(filePath)) {
            throw new IllegalArgumentException("Файл не найден: " + jsonFilePath);
        }

        String content;
        try {
            content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrows the IOException unchanged but without a checked declaration, so callers see
            // the original exception type.
            throw Lombok.sneakyThrow(e);
        }
        return parseFromFileContent(filePath, content);
    }

    private static List<ReplayTestConfiguration> parseFromFileContent(Path sourceFile, String json) {
        try {
            // Shares the Plan mapper, so suite items are read with the same settings as plans.
            ObjectMapper mapper = Plan.MAPPER;
            JsonNode root = mapper.readTree(json);

            // 1) Массив — это либо список путей к plan-файлам, либо список тестов/плоских конфигов
            if (root != null && root.isArray()) {
                // Список путей
                if (!root.isEmpty() && root.get(0).isTextual()) {
                    // Chosen only when the first element is a string; later elements that are not
                    // strings, or are blank, are skipped rather than rejected.
                    List<String> planPaths = new ArrayList<>();
                    for (JsonNode n : root) {
                        if (n == null || !n.isTextual()) continue;
                        String p = n.asText();
                        if (p == null || p.trim().isEmpty()) continue;
                        // Relative entries resolve against the suite file's own directory, not the
                        // working directory.
                        planPaths.add(resolveAgainst(sourceFile.getParent(), p)); // поддержка относительных путей
                    }
                    return createConfigurationsFromPlanPaths(planPaths);
                }

                // Список конфигов/тестов (ReplayTestConfiguration / ReplayTestConfigurationRest)
                List<ReplayTestConfiguration> configs = new ArrayList<>();
                // Also reached for an empty array, which yields an empty list; null elements are
                // skipped, while numbers, strings or arrays here abort the whole file.
                for (JsonNode item : root) {
                    if (item == null || item.isNull()) continue;
                    if (!item.isObject()) {
                        throw new IllegalArgumentException("Unsupported suite item in " + sourceFile + ": " + item);
                    }

                    // REST-формат: planJsonContent/traceJsonContent
                    if (item.has("planJsonContent") || item.has("traceJsonContent")) {
                        // Either content key marks the REST format, even if the item also has
                        // planJson.
                        ReplayTestConfigurationRest rest = mapper.treeToValue(item, ReplayTestConfigurationRest.class);
                        configs.add(rest.toReplayTestConfiguration());
                    } else {
                        // File-based формат: planJson/traceJson/description
                        configs.add(mapper.treeToValue(item, ReplayTestConfiguration.class));
                    }
                }
                // Plan and trace paths read from a file-based item are returned as written; they
                // are not resolved against the suite directory.
                return configs;
            }

            // 2) Один объект — либо REST-конфиг, либо сам plan-файл
            if (root != null && root.isObject()) {
                // REST (planJsonContent/traceJsonContent)
                if (root.has("planJsonContent") || root.has("traceJsonContent")) {
                    ReplayTestConfigurationRest rest = mapper.treeToValue(root, ReplayTestConfigurationRest.class);
                    return List.of(rest.toReplayTestConfiguration());
                }

                // Иначе это "planJson" файл: соответствующие трейсы берём рядом (<имя>-traces.json)
                return createConfigurationsFromPlanPaths(List.of(sourceFile.toString()));
            }

            // Reached for a root that is neither an array nor an object, such as a bare string or
            // number.
            throw new IllegalArgumentException("Unsupported JSON format");

        } catch (IOException e) {
            // Jackson parse and mapping errors extend IOException and are wrapped here; the
            // IllegalArgumentExceptions above are not IOExceptions and pass through unwrapped.
            throw new RuntimeException("Ошибка при чтении JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Example: base "/suite" and "plans/a.json" give "/suite/plans/a.json"; "/abs/b.json" stays
     * "/abs/b.json"; a suite file with no parent directory leaves the path relative and only
     * normalized.
     */
    private static String resolveAgainst(Path baseDir, String pathStr) {
        if (pathStr == null) return null;
        Path p = Paths.get(pathStr);
        if (p.isAbsolute() || baseDir == null) return p.normalize().toString();
        return baseDir.resolve(p).normalize().toString();
    }

    /**
     * Each non-blank path becomes a file-based config; the plan file itself is not checked for
     * existence here.
     */
    private static List<ReplayTestConfiguration> createConfigurationsFromPlanPaths(List<String> planJsonFiles) {
        List<ReplayTestConfiguration> configs = new ArrayList<>();
        for (String planJson : planJsonFiles) {
            if (planJson == null || planJson.trim().isEmpty()) continue;

            Path planPath = Paths.get(planJson);
            String planFileName = planPath.getFileName().toString();
            // Example: "orders-replay.json" gives baseName "orders", so the trace file looked for
            // is "orders-traces.json" and the description is "Тест: orders". Every occurrence of
            // either substring is removed, not just a suffix.
            String baseName = planFileName.replace(".json", "").replace("-replay", "");

            // traces рядом с planJson
            Path tracePath = planPath.getParent() != null
                    ? planPath.getParent().resolve(baseName + "-traces.json")
                    : Paths.get(baseName + "-traces.json");

            // A missing trace file leaves traceJson null, which is the plan-only form of the
            // configuration.
            String traceJson = Files.exists(tracePath) ? tracePath.toString() : null;
            String description = "Тест: " + baseName;

            configs.add(new ReplayTestConfiguration(planJson, traceJson, description));
        }

        return configs;
    }
    /**
     * Loads the file from the classpath through the class loader of ByteBuddyConfigLoader, and
     * maps the nested section onto ConfigForServiceDTO.
     */
    private static ConfigForServiceDTO readYaml()  {
        try (InputStream in = ByteBuddyConfigLoader.class
                .getClassLoader()
                .getResourceAsStream("config-profiling-api.yml")) {

            // getResourceAsStream returns null for a resource it cannot find, so this turns that
            // case into a clear error instead of a failure inside the YAML parser.
            if (in == null) {
                throw new IllegalStateException("Файл config-profiling-api.yml не найден");
            }

            Yaml yaml = new Yaml();

            Map<String, Object> root =
                    yaml.load(in);

            // Expects the settings under meldetro.monitoring. Any missing level or failed
            // conversion surfaces as the RuntimeException below.
            Map<String, Object> meldetro =
                    (Map<String, Object>) root.get("meldetro");

            Map<String, Object> monitoring =
                    (Map<String, Object>) meldetro.get("monitoring");
            // A fresh mapper, not Plan.MAPPER, converts the raw YAML map; keys must match
            // ConfigForServiceDTO properties under this mapper's default rules.
            ObjectMapper mapper = new ObjectMapper();

            return mapper.convertValue(monitoring,
                    ConfigForServiceDTO.class);

        } catch (Exception e) {
            throw new RuntimeException("Ошибка чтения YAML", e);
        }
    }

    /**
     * Builds the token and module-name headers from the YAML settings and delegates, so the server
     * URL, credentials and scanner list all come from config-profiling-api.yml.
     */
    public static List<ReplayTestConfiguration> fromRestApiWithJsonContentConfigFile(List<String> testsId) {
        ConfigForServiceDTO configForServiceDTO = readYaml();
        return fromRestApiWithJsonContent(configForServiceDTO.getServerUrl(), new HashMap<>() {{
            put(RestApiConfig.HEADER_ACCESS_TOKEN, configForServiceDTO.getToken());
            put(RestApiConfig.HEADER_ACCESS_MODULE_NAME, configForServiceDTO.getModuleName());
        }}, testsId, configForServiceDTO.getPackedScanner());

    }

    /**
     * Читает тесты из REST API с включенным JSON контентом.
     * <p>
     * Адрес endpoint'а определяется через RestApiConfig по переданному baseUrl.
     * Ожидаемый формат ответа — JSON-массив.
     *
     * @param baseUrl базовый URL сервера
     * @return список конфигураций тестов
     */
    public static List<ReplayTestConfiguration> fromRestApiWithJsonContent(String baseUrl, Map<String, String> headers, List<String> testsId, List<String> packedScanner) {
        try {
            // RestApiConfig is updated statically, so the base URL, and the token and module name
            // below, stay set for later REST calls after this method returns.
            RestApiConfig.setBaseUrl(baseUrl);
            String url = RestApiConfig.getTestConfigurationEndpoint();
            TestUtils.setPackedScanner(packedScanner);
            ObjectMapper mapper = Plan.MAPPER;
            // A null id list sends a POST with no body; an empty list is sent as "[]".
            String bodyJson = testsId == null ? null : mapper.writeValueAsString(testsId);
            // Only the two known header keys update RestApiConfig; every header, known or not, is
            // still sent with the request below.
            if (headers != null) {
                headers.forEach((key, value) -> {
                    if (key != null && key.equals(RestApiConfig.HEADER_ACCESS_TOKEN)) {
                        RestApiConfig.setAccessToken(value);
                    }
                    if (key != null && key.equals(RestApiConfig.HEADER_ACCESS_MODULE_NAME)) {
                        RestApiConfig.setModuleName(value);
                    }

                });
            }
            var requestBuilder = HttpRequestBuilder.post(url)
                    .withJsonHeaders();
            if (bodyJson != null) {
                requestBuilder.jsonBody(bodyJson);
            }
            if (headers != null && !headers.isEmpty()) {
                requestBuilder.headers(headers);
            }
            HttpResponse<String> response = requestBuilder.execute(new HttpRequestExecutor());

            // Any status other than exactly 200, including other 2xx codes, is treated as a
            // failure.
            if (response.statusCode() != HttpStatus.OK.value()) {
                throw new RuntimeException(
                        "Failed to load tests from " + url + ". Status: " + response.statusCode());
            }

            // Parsed with the shared Plan mapper, like the file-based path.
            JsonNode root = mapper.readTree(response.body());

            // Основной ожидаемый формат: массив элементов (тестов/сценариев)
            if (root == null || !root.isArray()) {
                throw new IllegalArgumentException("REST response must be JSON array, got: " + root);
            }

            List<ReplayTestConfiguration> configs = new ArrayList<>();
            for (JsonNode item : root) {
                if (item == null || item.isNull()) continue;
                // Unlike the file path, every non-null item is mapped as the REST form, whatever
                // keys it has.
                ReplayTestConfigurationRest rest = mapper.treeToValue(item, ReplayTestConfigurationRest.class);
                configs.add(rest.toReplayTestConfiguration());
            }
            return configs;
        } catch (Exception e) {
            // Every failure, including the status and format errors thrown above, reaches the
            // caller wrapped in this exception with the original as its cause.
            throw new RuntimeException("Failed to load test data from " + baseUrl, e);
        }
    }
}
