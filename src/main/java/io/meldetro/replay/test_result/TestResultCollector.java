/*
 * Keeps one process-wide static map from a UUID to its list of test results, read through a
 * Lombok-generated static getter.
 */
package io.meldetro.replay.test_result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

public class TestResultCollector {
    @Getter
    @JsonProperty("TestResults")
    private static Map<UUID, List<TestResultDTO>> MapTestResultDTO = new HashMap<>();
}
