/*
 * Holds the model of a replay test plan read from JSON by Jackson. fromJson turns a file into a
 * TestPlan with the shared MAPPER. Each TestDefinition can state its verification settings at top
 * level or inside a nested Verification block. Its getters resolve each setting by taking the
 * top-level value first and the block's value second, and getVerificationMode ranks the resolved
 * values to pick one mode.
 */
package io.meldetro.replay;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Test plan model: a set of test definitions with their recorded traces and verification settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestPlan {

    /**
     * Picked by getVerificationMode; BASIC is the fallback when no expected result, non-empty
     * assertions or enabled snapshot is resolved.
     */
    public enum VerificationMode {
        BASIC,
        EXPECTED_RESULT,
        ASSERTIONS,
        SNAPSHOT
    }

    public enum TypeTrace {
        METHOD,
        WEB_REQUEST,
        BD,
        BD_DAO,
        RANDOM,
        SOAP,
        METHOD_DB
    }

    /**
     * Shared by fromJson and getExpectedResult. Dates are written as text rather than numeric
     * timestamps, and the nanoseconds flag governs how numeric timestamps are read into java.time
     * types.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, true);

    // top-level fields
    public UUID idScriptData;
    public Plan.Context context;
    public Map<String, Plan.Datastore> datastores;
    public TestMode testMode;
    public List<TestDefinition> tests;

    /**
     * Any failure, such as a missing file or malformed JSON, is rethrown unchecked with the path
     * in the message.
     */
    public static TestPlan fromJson(Path path) {
        try {
            return MAPPER.readValue(path.toFile(), TestPlan.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse test plan: " + path, e);
        }
    }

    /**
     * Lombok skips generating an accessor wherever a method of the same name is written below, so
     * the fallback getters replace the plain ones. The private enabled flag is reachable only
     * through the generated getEnabled and setEnabled.
     */
    @Setter
    @Getter
    public static class TestDefinition {
        public UUID id;
        public String name;
        public String description;
        public TestConfig testConfig;
        public Plan.Entrypoint entrypoint;
        public List<TraceDefinition> traces;

        // service/module context
        public String moduleName;
        public String serviceName;

        // enabled flag
        private Boolean enabled;

        // top-level verification fields
        public Object expectedResult;
        public List<Assertion> assertions;
        public Boolean useSnapshot;
        public String snapshotPath;

        public String expectedType;
        public Integer expectedSize;
        public Boolean expectNull;
        public String expectException;
        public ExpectedException expectedError;
        public String jsonCompareMode;

        // verification block, consulted when the top-level field is not set
        public Verification verification;

        public Map<String, String> applicationEnvironment;

        /**
         * Unlike the getters, this checks all three sources at once, so a test expects an
         * exception if any of them is set.
         */
        public boolean expectsException() {
            return expectException != null
                    || expectedError != null
                    || (verification != null && verification.expectedError != null);
        }

        public String getExpectedResult() {
            if (expectedResult != null) {
                // A string is returned as is, while any other value is serialized to JSON text.
                // For example, a map holding a with the value 1 becomes {"a":1}.
                return expectedResult instanceof String text ? text : MAPPER.valueToTree(expectedResult).toString();
            }
            if (verification != null && verification.expectedResult != null) {
                return verification.expectedResult;
            }
            return null;
        }

        /**
         * The top-level list wins even when it is empty, so an empty top-level list hides the
         * block's assertions.
         */
        public List<Assertion> getAssertions() {
            if (assertions != null) {
                return assertions;
            }
            if (verification != null) {
                return verification.assertions;
            }
            return null;
        }

        public Boolean getUseSnapshot() {
            if (useSnapshot != null) {
                return useSnapshot;
            }
            if (verification != null) {
                return verification.useSnapshot;
            }
            return null;
        }

        public String getSnapshotPath() {
            if (snapshotPath != null) {
                return snapshotPath;
            }
            if (verification != null) {
                return verification.snapshotPath;
            }
            return null;
        }

        public ExpectedException getExpectedError() {
            if (expectedError != null) {
                return expectedError;
            }
            if (verification != null) {
                return verification.expectedError;
            }
            return null;
        }

        /**
         * Precedence is expected result, then non-empty assertions, then a snapshot flag that is
         * exactly true. For example, with no expected result, an empty assertion list and
         * useSnapshot true, the result is SNAPSHOT.
         */
        public VerificationMode getVerificationMode() {
            Object expected = getExpectedResult();
            List<Assertion> asserts = getAssertions();
            Boolean snapshot = getUseSnapshot();

            if (expected != null) {
                return VerificationMode.EXPECTED_RESULT;
            }
            if (asserts != null && !asserts.isEmpty()) {
                return VerificationMode.ASSERTIONS;
            }
            if (Boolean.TRUE.equals(snapshot)) {
                return VerificationMode.SNAPSHOT;
            }
            return VerificationMode.BASIC;
        }
    }

    public static class Assertion {
        public String type;
        public String path;
        /**
         * Holds whatever JSON type the plan gives: string, number, map or list.
         */
        public Object value;
        public String message;
    }

    /**
     * Jackson reaches errorJson only through the Lombok getter and setter.
     */
    @Setter
    @Getter
    public static class ExpectedException {
        /**
         * Expected error as JSON.
         */
        private String errorJson;
    }

    /**
     * Read only by the TestDefinition getters, and only when the matching top-level field is null.
     * Its expectedResult is already text, so it is returned unconverted.
     */
    public static class Verification {
        public String expectedResult;
        public List<Assertion> assertions;
        public Boolean useSnapshot;
        public String snapshotPath;
        public ExpectedException expectedError;
    }

    public static class TestConfig {
        public TestMode mode;
        public TestCallType callType;
        public CallTestType callTestType;
    }

    /**
     * Arguments, return values and REST headers and bodies are kept as raw strings, not parsed
     * objects.
     */
    public static class TraceDefinition {
        public PlaceCall placeCall;
        public TypeTrace typeTrace;
        public String className;
        public String method;
        public Integer order;
        public String arguments;
        public String returnValue;

        // REST-specific fields
        public String restUri;
        public String restMethod;
        public String restRequestHeaders;
        public String restRequestBody;
        public String restResponseStatusCode;
        public String restResponseHeaders;
        public String restResponseBody;
        public Long timestamp;
        public String error;
    }

    /**
     * Names a call site by class and method, separate from the trace's own className and method.
     */
    public static class PlaceCall {
        public String className;
        public String method;
    }
}
