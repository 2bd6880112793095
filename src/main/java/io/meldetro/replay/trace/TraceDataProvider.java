/*
 * Loads recorded method traces from a JSON file or string into two in-memory views: a map from the
 * "method" string to its trace entries, and a list of the trace definitions in read order. Each
 * object in the top-level "traces" array has its arguments and return value parsed by
 * RepositoryStubFactory, is stored as a definition, and is then added as an entry. Loads
 * accumulate across calls until clearTraces empties both views. A failing load is logged and
 * swallowed, keeping whatever traces were stored before the failure.
 */
package io.meldetro.replay.trace;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.spring.TraceBasedAnswer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceDataProvider {
    
    private static final Logger log = LoggerFactory.getLogger(TraceDataProvider.class);
    /**
     * Entries keep insertion order per key; a trace with no "method" value is stored under a null
     * key, which HashMap allows.
     */
    private final Map<String, List<TraceBasedAnswer.TraceEntry>> traceData = new HashMap<>();
    /**
     * The entries as read, in file order, for RepositoryStubFactory.setTraceData.
     */
    private final List<TestPlan.TraceDefinition> traceDefinitions = new ArrayList<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Загружает трассы из JSON файла
     */
    public void loadTracesFromFile(Path tracePath) {
        try {
            // A missing file is only a warning: the method returns with nothing loaded and both
            // views unchanged.
            if (!Files.exists(tracePath)) {
                log.warn("Trace file not found: {}", tracePath);
                return;
            }
            
            String json = Files.readString(tracePath);
            // Read as an untyped map; a top-level JSON array or malformed text throws and ends up
            // in the catch below.
            Map<String, Object> traceJson = objectMapper.readValue(json, Map.class);
            
            // Unchecked cast: a "traces" value that is not a list, or list items that are not
            // objects, throw ClassCastException, which the catch below logs.
            List<Map<String, Object>> traces = (List<Map<String, Object>>) traceJson.get("traces");
            if (traces == null) {
                log.warn("No traces found in file: {}", tracePath);
                return;
            }
            
            for (Map<String, Object> trace : traces) {
                String method = (String) trace.get("method");
                // "arguments" and "returnValue" hold typed-JSON text, read as the traces of a plan
                // are. An absent "arguments" becomes an empty array.
                Object[] arguments = RepositoryStubFactory.parseArguments((String) trace.get("arguments"));
                Object returnValue = RepositoryStubFactory.parseReturnValue((String) trace.get("returnValue"));
                long timestamp = trace.get("timestamp") != null ? 
                    ((Number) trace.get("timestamp")).longValue() : 0;
                // If this conversion throws, the loop stops here: earlier traces stay in both
                // views, while this one and all later ones are dropped.
                traceDefinitions.add(objectMapper.convertValue(trace, TestPlan.TraceDefinition.class));
                addTraceEntry(method, arguments, returnValue);
            }
            
            // The count is the number of distinct method keys across all loads so far, not the
            // traces in this file; three traces for two methods log 2.
            log.info("Loaded {} trace entries from: {}", traceData.size(), tracePath);
            
        } catch (Exception e) {
            log.error("Failed to load trace data from: {}", tracePath, e);
        }
    }
    
    /**
     * Загружает трассы из JSON строки
     */
    public void loadTracesFromJson(String json) {
        // Same per-trace handling as the file loader, without the existence check; unreadable JSON
        // is logged and ignored.
        try {
            Map<String, Object> traceJson = objectMapper.readValue(json, Map.class);
            
            List<Map<String, Object>> traces = (List<Map<String, Object>>) traceJson.get("traces");
            if (traces == null) {
                log.warn("No traces found in JSON");
                return;
            }
            
            for (Map<String, Object> trace : traces) {
                String method = (String) trace.get("method");
                Object[] arguments = RepositoryStubFactory.parseArguments((String) trace.get("arguments"));
                Object returnValue = RepositoryStubFactory.parseReturnValue((String) trace.get("returnValue"));
                long timestamp = trace.get("timestamp") != null ? 
                    ((Number) trace.get("timestamp")).longValue() : 0;
                traceDefinitions.add(objectMapper.convertValue(trace, TestPlan.TraceDefinition.class));
                addTraceEntry(method, arguments, returnValue);
            }
            
            log.info("Loaded {} trace entries from JSON", traceData.size());
            
        } catch (Exception e) {
            log.error("Failed to load trace data from JSON", e);
        }
    }
    
    /**
     * Добавляет трассу напрямую
     */
    public void addTraceEntry(String methodSignature, Object[] arguments, Object returnValue) {
        // Only arguments and return value are set; the other four constructor slots are null.
        // Entries added directly here do not appear in traceDefinitions, so the two views can
        // differ in size.
        traceData.computeIfAbsent(methodSignature, k -> new ArrayList<>())
                .add(new TraceBasedAnswer.TraceEntry(arguments, returnValue, null, null, null, null));
        log.debug("Added trace entry for: {}", methodSignature);
    }
    
    /**
     * Возвращает загруженные трассы
     */
    public Map<String, List<TraceBasedAnswer.TraceEntry>> getTraceData() {
        // A read-only view of the live map, so later loads show through it; the lists inside it
        // can still be modified.
        return Collections.unmodifiableMap(traceData);
    }
    
    /**
     * Возвращает трассы для конкретного метода
     */
    public List<TraceBasedAnswer.TraceEntry> getTraceEntries(String methodSignature) {
        // For a known signature this is the live, mutable list; for an unknown one it is an
        // immutable empty list, so callers must not add to the result.
        return traceData.getOrDefault(methodSignature, Collections.emptyList());
    }
    
    /**
     * Возвращает трассы в том виде, в каком они прочитаны (для RepositoryStubFactory)
     */
    public List<TestPlan.TraceDefinition> getTraceDefinitions() {
        return Collections.unmodifiableList(traceDefinitions);
    }
    
    /**
     * Очищает загруженные трассы
     */
    public void clearTraces() {
        traceData.clear();
        // Both views are cleared together so neither keeps traces from an earlier load.
        traceDefinitions.clear();
        log.debug("Cleared all trace data");
    }
}
