/*
 * Saves objects as indented JSON files under one directory and later checks new results against
 * those files, reporting a new snapshot, a match, a mismatch or an error. Every name-based method
 * goes through getSnapshotPath, so the same name always reaches the same file. compare reparses
 * both sides into trees and passes each through VolatileHeaderNormalizer before testing equality.
 * On a mismatch, generateDiffRecursive walks both trees and builds a text diff keyed by JSON
 * paths. update copies the old file to a backup before it overwrites it.
 */
package io.meldetro.replay.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Менеджер для работы со снимками результатов.
 * Позволяет сохранять результаты и сравнивать с сохранёнными снимками.
 */
public class SnapshotManager {

    private static final Logger log = LoggerFactory.getLogger(SnapshotManager.class);
    /**
     * One shared mapper serves saving and comparing. ORDER_MAP_ENTRIES_BY_KEYS sorts Map entries
     * by key, so equal map contents produce identical file text from run to run.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    /**
     * A relative directory, such as the default, is resolved against the process working directory
     * when files are accessed.
     */
    private final Path snapshotsDir;

    public SnapshotManager() {
        this("snapshots");
    }

    public SnapshotManager(String snapshotsDir) {
        this.snapshotsDir = Path.of(snapshotsDir);
    }

    /**
     * Сохраняет снимок или сравнивает с существующим.
     * 
     * @return результат: новый снимок, совпадение, расхождение или ошибка
     */
    public SnapshotResult compareOrSave(Object result, String snapshotName) {
        // The path is built outside the try block, so a null snapshotName throws from replaceAll
        // instead of becoming an error result.
        Path snapshotPath = getSnapshotPath(snapshotName);
        
        try {
            // The first call for a name records the result and reports a new snapshot. Later calls
            // compare against that file.
            if (Files.exists(snapshotPath)) {
                return compare(result, snapshotPath);
            } else {
                save(result, snapshotPath);
                return SnapshotResult.newSnapshot(snapshotPath);
            }
        } catch (Exception e) {
            log.error("Snapshot operation failed", e);
            return SnapshotResult.error(e.getMessage());
        }
    }

    /**
     * Сохраняет результат как новый снимок.
     */
    public void save(Object result, String snapshotName) throws IOException {
        save(result, getSnapshotPath(snapshotName));
    }

    /**
     * Сохраняет результат в указанный путь.
     */
    public void save(Object result, Path snapshotPath) throws IOException {
        // createDirectories makes missing parent folders and does nothing if they already exist,
        // so the first save into a new directory succeeds.
        Files.createDirectories(snapshotPath.getParent());
        
        String json = MAPPER.writeValueAsString(result);
        // With no open options, writeString creates the file or truncates and overwrites an
        // existing one, writing UTF-8.
        Files.writeString(snapshotPath, json);
        
        log.info("Snapshot saved: {}", snapshotPath);
    }

    /**
     * Сравнивает результат со снимком.
     */
    public SnapshotResult compare(Object result, String snapshotName) throws IOException {
        return compare(result, getSnapshotPath(snapshotName));
    }

    /**
     * Сравнивает результат со снимком по пути.
     */
    public SnapshotResult compare(Object result, Path snapshotPath) throws IOException {
        // If the file is missing, this throws, so callers of compare must check exists first
        // unless they want the IOException.
        String snapshotJson = Files.readString(snapshotPath);
        JsonNode snapshotNode = MAPPER.readTree(snapshotJson);
        // The result takes the same text round trip as the file, so a Long 7 is an int node on
        // both sides.
        String resultJson = MAPPER.writeValueAsString(result);
        JsonNode resultNode = MAPPER.readTree(resultJson);
        
        // Normalization runs on the trees only. The diff reflects the normalized trees, but the
        // expected and actual strings in a mismatch are the raw texts from before normalization.
        VolatileHeaderNormalizer.normalizeVolatileHeaders(snapshotNode);
        VolatileHeaderNormalizer.normalizeVolatileHeaders(resultNode);

        // JsonNode equality is deep. For objects it compares field maps, so field order does not
        // affect the result.
        if (snapshotNode.equals(resultNode)) {
            return SnapshotResult.match(snapshotPath);
        } else {
            String diff = generateDiff(snapshotNode, resultNode);
            return SnapshotResult.mismatch(snapshotPath, diff, snapshotJson, resultJson);
        }
    }

    /**
     * Обновляет снимок (перезаписывает существующий).
     */
    public void update(Object result, String snapshotName) throws IOException {
        Path snapshotPath = getSnapshotPath(snapshotName);
        
        // Создаём бэкап перед обновлением
        if (Files.exists(snapshotPath)) {
            // The backup name is the snapshotName with the same characters replaced as in the
            // snapshot's own name, so it stays beside the snapshot. For example "orders.json"
            // gives "orders.json.backup.json". Only one backup is kept, because each update
            // replaces the previous one.
            Path backupPath = snapshotPath.resolveSibling(
                snapshotName.replaceAll("[^a-zA-Z0-9_\\-.]", "_") + ".backup.json");
            // REPLACE_EXISTING is needed from the second update on. Without it, copying over the
            // earlier backup would throw.
            Files.copy(snapshotPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            log.info("Backup created: {}", backupPath);
        }
        
        // The backup copy runs first. If it fails, the IOException stops the method before the
        // snapshot is overwritten.
        save(result, snapshotPath);
    }

    /**
     * Удаляет снимок.
     */
    public void delete(String snapshotName) throws IOException {
        Path snapshotPath = getSnapshotPath(snapshotName);
        // A missing file is not an error here, and the deletion message is logged either way.
        Files.deleteIfExists(snapshotPath);
        log.info("Snapshot deleted: {}", snapshotPath);
    }

    /**
     * Проверяет существование снимка.
     */
    public boolean exists(String snapshotName) {
        return Files.exists(getSnapshotPath(snapshotName));
    }

    /**
     * Slashes and every character outside letters, digits, underscore, hyphen and dot become
     * underscores, so the name stays a single file directly under snapshotsDir. For example,
     * "user/orders v2" becomes "user_orders_v2.json". Distinct names can collide: "a b" and "a_b"
     * both map to "a_b.json". The suffix check is case-sensitive, so "x.JSON" becomes
     * "x.JSON.json".
     */
    private Path getSnapshotPath(String snapshotName) {
        // Нормализуем имя файла
        String safeName = snapshotName.replaceAll("[^a-zA-Z0-9_\\-.]", "_");
        if (!safeName.endsWith(".json")) {
            safeName += ".json";
        }
        return snapshotsDir.resolve(safeName);
    }

    private String generateDiff(JsonNode expected, JsonNode actual) {
        StringBuilder diff = new StringBuilder();
        diff.append("=== SNAPSHOT DIFF ===\n");
        // Paths start at "$", add ".field" for object members and "[i]" for array elements, giving
        // forms like "$.items[2].price".
        generateDiffRecursive(expected, actual, "$", diff);
        diff.append("=== END DIFF ===");
        return diff.toString();
    }

    /**
     * Lines starting with "+" mark values only in the actual result, "-" marks values only in the
     * snapshot, and "~" marks values that differ.
     */
    private void generateDiffRecursive(JsonNode expected, JsonNode actual, String path, StringBuilder diff) {
        // Nulls reach this method only from the array branch, for indexes beyond the shorter
        // array.
        if (expected == null && actual == null) {
            return;
        }
        
        if (expected == null) {
            diff.append("+ ").append(path).append(" = ").append(actual).append("\n");
            return;
        }
        
        if (actual == null) {
            diff.append("- ").append(path).append(" = ").append(expected).append("\n");
            return;
        }
        
        // When the node types differ, such as a number against a string, only the two types are
        // printed and the method does not descend further.
        if (expected.getNodeType() != actual.getNodeType()) {
            diff.append("~ ").append(path).append("\n");
            diff.append("  Expected type: ").append(expected.getNodeType()).append("\n");
            diff.append("  Actual type: ").append(actual.getNodeType()).append("\n");
            return;
        }
        
        // The first loop handles every field of expected, either reporting it missing or recursing
        // into it. The second loop reports only fields that exist solely in actual, so each field
        // appears once.
        if (expected.isObject()) {
            Iterator<String> fieldNames = expected.fieldNames();
            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                String fieldPath = path + "." + field;
                
                if (!actual.has(field)) {
                    diff.append("- ").append(fieldPath).append(" = ").append(expected.get(field)).append("\n");
                } else {
                    generateDiffRecursive(expected.get(field), actual.get(field), fieldPath, diff);
                }
            }
            
            fieldNames = actual.fieldNames();
            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                if (!expected.has(field)) {
                    diff.append("+ ").append(path).append(".").append(field).append(" = ").append(actual.get(field)).append("\n");
                }
            }
            return;
        }
        
        if (expected.isArray()) {
            // Elements are paired by index. Expected [1,2] against actual [0,1,2] gives "~ $[0]"
            // (1 vs 0), "~ $[1]" (2 vs 1) and "+ $[2] = 2".
            int maxSize = Math.max(expected.size(), actual.size());
            for (int i = 0; i < maxSize; i++) {
                String indexPath = path + "[" + i + "]";
                JsonNode expectedItem = i < expected.size() ? expected.get(i) : null;
                JsonNode actualItem = i < actual.size() ? actual.get(i) : null;
                generateDiffRecursive(expectedItem, actualItem, indexPath, diff);
            }
            return;
        }
        
        // Only scalar leaves of the same node type reach this point.
        if (!expected.equals(actual)) {
            diff.append("~ ").append(path).append("\n");
            diff.append("  Expected: ").append(expected).append("\n");
            diff.append("  Actual: ").append(actual).append("\n");
        }
    }

    /**
     * Результат операции со снимком.
     */
    public static class SnapshotResult {
        private final boolean newSnapshot;
        private final boolean match;
        private final Path path;
        private final String diff;
        private final String expected;
        private final String actual;
        private final String error;

        private SnapshotResult(boolean newSnapshot, boolean match, Path path, String diff, String expected, String actual, String error) {
            this.newSnapshot = newSnapshot;
            this.match = match;
            this.path = path;
            this.diff = diff;
            this.expected = expected;
            this.actual = actual;
            this.error = error;
        }

        public static SnapshotResult newSnapshot(Path path) {
            // A newly saved snapshot also sets match to true, so isMatch holds on the first run.
            return new SnapshotResult(true, true, path, null, null, null, null);
        }

        public static SnapshotResult match(Path path) {
            return new SnapshotResult(false, true, path, null, null, null, null);
        }

        public static SnapshotResult mismatch(Path path, String diff, String expected, String actual) {
            return new SnapshotResult(false, false, path, diff, expected, actual, null);
        }

        public static SnapshotResult error(String error) {
            // Error results carry no path, diff or texts. Only hasError and getError are
            // meaningful for them.
            return new SnapshotResult(false, false, null, null, null, null, error);
        }

        public boolean isNewSnapshot() { return newSnapshot; }
        public boolean isMatch() { return match; }
        public Path getPath() { return path; }
        public String getDiff() { return diff; }
        public String getExpected() { return expected; }
        public String getActual() { return actual; }
        public String getError() { return error; }
        public boolean hasError() { return error != null; }
    }
}
