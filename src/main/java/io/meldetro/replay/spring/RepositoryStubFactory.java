package io.meldetro.replay.spring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.utils.InvocationMaterializer;
import io.meldetro.replay.utils.JsonConvert;
import io.meldetro.replay.utils.ThrowableDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.mockito.Answers;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Helper class to create Mockito stubs from traces.
 */
public class RepositoryStubFactory {

    private static final Logger log = LoggerFactory.getLogger(RepositoryStubFactory.class);

    /**
     * Pluggable provider for creating mocks. If set, this will be used to create mocks/spies.
     */
    @FunctionalInterface
    public interface MockProvider {
        <T> T createMock(Class<T> type);
        /** Optional: spy creation; default delegates to createMock. */
        default <T> T createMockOrSpy(Class<T> type) {
            // Providers that only implement createMock therefore return a plain mock wherever a
            // spy might be requested.
            return createMock(type);
        }
    }

    /**
     * Stored as the caller's list reference, not copied. Null or empty selects plain Mockito mode
     * in every factory method. Volatile so a thread that creates stubs sees the latest assignment.
     */
    private static volatile List<TestPlan.TraceDefinition> traceData = null;

    /**
     * Null means mocks are built with Mockito directly. Read on every non-trace mock creation, so
     * swapping it affects only mocks created afterwards.
     */
    private static volatile MockProvider mockProvider = null;

    /**
     * Sets trace data for repository mocks.
     * @param data list of trace definitions
     */
    public static void setTraceData(List<TestPlan.TraceDefinition> data) {
        // Later changes to this list by the caller are visible to stubs created afterwards.
        traceData = data;
        if (data != null && !data.isEmpty()) {
            log.info("Trace data configured with {} entries - repositories will use trace-based mode", data.size());
        } else {
            log.info("Trace data cleared - repositories will use Mockito mode");
        }
    }

    /**
     * Gets current trace data.
     * @return list of trace definitions, or null
     */
    public static List<TestPlan.TraceDefinition> getTraceData() {
        return traceData;
    }

    /**
     * Configure a custom MockProvider. Pass null to clear.
     */
    public static void setMockProvider(MockProvider provider) {
        mockProvider = provider;
        if (provider != null) {
            log.info("Custom mock provider configured: {}", provider.getClass().getName());
        } else {
            log.info("Mock provider cleared; using default Mockito");
        }
    }

    /**
     * Creates a Mockito stub for a repository interface using trace data.
     * If trace data is not configured, delegates to {@link #createMockOrSpy(Class)}.
     * @param repositoryInterface the repository interface class
     * @param <T> type of repository
     * @return Mockito mock with trace-based answers, or the result of createMockOrSpy if no trace data
     */
    @SuppressWarnings("unchecked")
    public static <T> T createRepositoryStub(Class<T> repositoryInterface) {
        // With no trace data this behaves exactly like createMockOrSpy, including its prefix and
        // final-class handling.
        if (traceData == null || traceData.isEmpty()) {
            return createMockOrSpy(repositoryInterface);
        }
        try {
            // Filter traces for this specific type, skip global steps (typeTrace=GLOBAL)
            // Match by class name, or by a trace class implementing the requested interface
            Map<String, List<TraceBasedAnswer.TraceEntry>> traceForMock = traceData.stream()
                    .filter(td -> {
                        // Accept traces with typeTrace=METHOD, BD, BD_DAO, SOAP, METHOD_DB or null
                        if (td.typeTrace != null && 
                            td.typeTrace != TestPlan.TypeTrace.METHOD && 
                            td.typeTrace != TestPlan.TypeTrace.BD && 
                            td.typeTrace != TestPlan.TypeTrace.BD_DAO &&
                            td.typeTrace != TestPlan.TypeTrace.SOAP &&
                            td.typeTrace != TestPlan.TypeTrace.METHOD_DB) {
                            return false; // Skip GLOBAL steps and other unknown types
                        }
                        // Classes match only by exact name. Interfaces also match any loadable
                        // trace class that implements them. Traces with a null or empty class name
                        // never match.
                        return matchesInterfaceOrClass(td.className, repositoryInterface);
                    })
                    .collect(Collectors.groupingBy(td -> td.method,
                                    Collectors.mapping(td -> new TraceBasedAnswer.TraceEntry(
                                            parseArguments(td.arguments),
                                            parseReturnValue(td.returnValue),
                                            td.placeCall.className,
                                            td.placeCall.method,
                                            td.order,
                                            Optional.ofNullable(td.error).filter(ObjectUtils::isNotEmpty).map(ThrowableDeserializer::deserialize).orElse(null)
                                    ),
                                            Collectors.toList())));
            // No matching traces: fall back to all accepted traces regardless of class
            if (traceForMock.isEmpty()) {
                // Same type filter without the class check, so this stub answers with the recorded
                // calls of every class in the plan. Grouping is by method name only, so same-named
                // methods of different classes share one list.
                traceForMock = traceData.stream()
                        .filter(td -> {
                            // Accept traces with typeTrace=METHOD, BD, BD_DAO, SOAP, METHOD_DB or null
                            if (td.typeTrace != null && 
                                td.typeTrace != TestPlan.TypeTrace.METHOD && 
                                td.typeTrace != TestPlan.TypeTrace.BD && 
                                td.typeTrace != TestPlan.TypeTrace.BD_DAO &&
                                td.typeTrace != TestPlan.TypeTrace.SOAP &&
                                td.typeTrace != TestPlan.TypeTrace.METHOD_DB) {
                                return false; // Skip GLOBAL steps and other unknown types
                            }
                            return true;
                        })
                        .collect(Collectors.groupingBy(td -> td.method,
                                Collectors.mapping(td -> new TraceBasedAnswer.TraceEntry(
                                                parseArguments(td.arguments),
                                                parseReturnValue(td.returnValue),
                                                td.placeCall.className,
                                                td.placeCall.method,
                                                td.order,
                                                Optional.ofNullable(td.error).filter(ObjectUtils::isNotEmpty).map(ThrowableDeserializer::deserialize).orElse(null)
                                        ),
                                        Collectors.toList())));
            }
            
            // Overloads of one method name share a single entry list, kept in stream order. A
            // blank error string counts as no error.
            return Mockito.mock(repositoryInterface, new TraceBasedAnswer(traceForMock, repositoryInterface.getName()));
        } catch (Exception e) {
            // Unlike createMockOrSpy, any failure here is fatal. Parse or deserialization errors
            // thrown inside the stream are also reported with this message.
            String msg = "Failed to create trace-based Mockito stub for type " + repositoryInterface.getName()
                    + ". This typically happens when Mockito inline mock-maker cannot instrument the class (e.g. non-modifiable bytecode/module restrictions/final JVM constraints). "
                    + "If this type is a concrete class and you run in UNIT mode, prefer constructing the real instance recursively or refactor the dependency to an interface.";
            log.error(msg, e);
            throw new IllegalStateException(msg, e);
        }
    }

    /**
     * Parses string arguments to Object array using common utils
     */
    public static Object[] parseArguments(String arguments) {
        InvocationMaterializer.MaterializedArgs mat = InvocationMaterializer.materializeArgs(arguments);
        return mat.args();
    }

    /**
     * Parses return value string to Object using common utils.
     * Handles null, empty, or invalid return values gracefully, falling back to Jackson if JsonConvert fails.
     */
    public static Object parseReturnValue(String returnValue) {
        // Blank input gives null, the same result as a recorded null or a value that cannot be
        // parsed.
        if (returnValue == null || returnValue.trim().isEmpty()) {
            return null;
        }
        try {
            ObjectMapper mapper = JsonConvert.mapper;
            JsonNode node = mapper.readTree(returnValue);
            // Simple values
            if (node.isTextual() || node.isNumber() || node.isBoolean() || node.isNull()) {
                // Scalars keep Jackson's natural types: "abc" becomes a String, 42 an Integer,
                // true a Boolean.
                return mapper.treeToValue(node, Object.class);
            }
            // Objects without type info
            if (node.isObject() && !node.has("@class")) {
                // An object without an "@class" field becomes a plain Map, so callers expecting a
                // domain type receive a Map instead.
                return mapper.treeToValue(node, Map.class);
            }
            // Arrays that are not a [typeName, value] pair
            if (node.isArray() && (node.size() != 2 || !node.get(0).isTextual())) {
                return mapper.treeToValue(node, List.class);
            }
            // Parse using JsonConvert (Jackson with type info)
            return JsonConvert.objectFromJsonWithType(returnValue);
        } catch (Exception e) {
            try {
                return JsonConvert.objectFromJsonWithType(returnValue);
            } catch (Exception e2) {
                // Fallback: try to parse with Jackson using @class information if present
                try {
                    ObjectMapper mapper = JsonConvert.mapper;
                    JsonNode node = mapper.readTree(returnValue);
                    if (node.isObject() && node.has("@class")) {
                        String className = node.get("@class").asText();
                        try {
                            // Class.forName initializes the named class, so its static
                            // initializers run during parsing.
                            Class<?> clazz = Class.forName(className);
                            // Try to deserialize with Jackson using the class from @class info
                            Object result = mapper.treeToValue(node, clazz);
                            log.debug("Successfully parsed returnValue using Jackson fallback for class: {}", className);
                            return result;
                        } catch (ClassNotFoundException cnfe) {
                            log.debug("Class {} not found on classpath, cannot use Jackson fallback", className);
                        } catch (Exception jacksonEx) {
                            log.debug("Jackson fallback also failed for class {}: {}", className, jacksonEx.getMessage());
                        }
                    }
                } catch (Exception fallbackEx) {
                    // Ignore and fall through to final error logging
                    log.debug("Fallback parsing attempt failed: {}", fallbackEx.getMessage());
                }
                
                // All fallbacks failed - log the error with full context
                String errorMsg = e2.getMessage();
                Throwable cause = e2.getCause();
                if (cause != null) {
                    errorMsg += " (caused by: " + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")";
                }
                // Log first 500 characters of returnValue to help debug
                String returnValuePreview = returnValue.length() > 500 ? returnValue.substring(0, 500) + "..." : returnValue;
                log.error("Failed to parse returnValue (length: {}). Preview: {}. Error: {}", 
                        returnValue.length(), returnValuePreview, errorMsg);
                if (log.isDebugEnabled()) {
                    log.debug("Full exception stack trace for returnValue parsing failure:", e2);
                }
                // Callers cannot tell a failed parse from a recorded null.
                return null;
            }
        }
    }

    /**
     * Checks if traceClassName matches the required type (interface or class).
     * For interfaces, also checks inheritance chain using reflection.
     * 
     * @param traceClassName the className from trace
     * @param requestedType the requested interface/class type
     * @return true if traces match this type
     */
    private static boolean matchesInterfaceOrClass(String traceClassName, Class<?> requestedType) {
        if (traceClassName == null || traceClassName.isEmpty()) {
            return false;
        }
        
        // Direct match by name
        if (traceClassName.equals(requestedType.getName())) {
            return true;
        }
        
        // Only interfaces are checked further: does the trace class implement requestedType?
        if (!requestedType.isInterface()) {
            return false;
        }
        
        // For interfaces, try to load the class from traceClassName and check if it implements the interface
        try {
            // Trace classes that cannot be loaded simply do not match. Loading initializes the
            // class.
            Class<?> traceClass = Class.forName(traceClassName);
            // Check if the trace class implements the requested interface
            if (requestedType.isAssignableFrom(traceClass)) {
                log.debug("Found trace class {} that implements interface {}", 
                        traceClassName, requestedType.getName());
                return true;
            }
        } catch (ClassNotFoundException e) {
            log.debug("Could not load trace class {} to check interface implementation: {}", 
                    traceClassName, e.getMessage());
        } catch (Exception e) {
            log.debug("Error checking if {} implements {}: {}", 
                    traceClassName, requestedType.getName(), e.getMessage());
        }
        
        return false;
    }

    public static <T> T createMockOrSpy(Class<T> type) {
        String typeName = type.getName();
        
        // Skip trace-based mocking for problematic classes
        if (typeName.startsWith("brave.")) {
            return createMockOrSpyWithoutTrace(type);

        }
        
        // If we have trace data, try to create a trace-based mock first
        if (traceData != null && !traceData.isEmpty()) {
            try {
                // Identical selection to createRepositoryStub. Keep the accepted type list in step
                // in all four filters.
                Map<String, List<TraceBasedAnswer.TraceEntry>> traceForMock = traceData.stream()
                        .filter(td -> {
                            // Accept traces with typeTrace=METHOD, BD, BD_DAO, SOAP, METHOD_DB or null
                            if (td.typeTrace != null && 
                                td.typeTrace != TestPlan.TypeTrace.METHOD && 
                                td.typeTrace != TestPlan.TypeTrace.BD && 
                                td.typeTrace != TestPlan.TypeTrace.BD_DAO &&
                                td.typeTrace != TestPlan.TypeTrace.SOAP &&
                                td.typeTrace != TestPlan.TypeTrace.METHOD_DB) {
                                return false; // Skip GLOBAL steps and other unknown types
                            }
                            return matchesInterfaceOrClass(td.className, type);
                        })
                        .collect(Collectors.groupingBy(td -> td.method,
                                Collectors.mapping(td -> new TraceBasedAnswer.TraceEntry(
                                                parseArguments(td.arguments),
                                                parseReturnValue(td.returnValue),
                                                td.placeCall.className,
                                                td.placeCall.method,
                                                td.order,
                                                Optional.ofNullable(td.error).filter(ObjectUtils::isNotEmpty).map(ThrowableDeserializer::deserialize).orElse(null)
                                        ),
                                        Collectors.toList())));
                // No matching traces: fall back to all accepted traces regardless of class
                if(traceForMock.isEmpty()) {
                    traceForMock = traceData.stream()
                            .filter(td -> {
                                // Accept traces with typeTrace=METHOD, BD, BD_DAO, SOAP, METHOD_DB or null
                                if (td.typeTrace != null && 
                                    td.typeTrace != TestPlan.TypeTrace.METHOD && 
                                    td.typeTrace != TestPlan.TypeTrace.BD && 
                                    td.typeTrace != TestPlan.TypeTrace.BD_DAO &&
                                    td.typeTrace != TestPlan.TypeTrace.SOAP &&
                                    td.typeTrace != TestPlan.TypeTrace.METHOD_DB) {
                                    return false; // Skip GLOBAL steps and other unknown types
                                }
                                return true;
                            })
                            .collect(Collectors.groupingBy(td -> td.method,
                                    Collectors.mapping(td -> new TraceBasedAnswer.TraceEntry(
                                                    parseArguments(td.arguments),
                                                    parseReturnValue(td.returnValue),
                                                    td.placeCall.className,
                                                    td.placeCall.method,
                                                    td.order,
                                                    Optional.ofNullable(td.error).filter(ObjectUtils::isNotEmpty).map(ThrowableDeserializer::deserialize).orElse(null)
                                            ),
                                            Collectors.toList())));
                }
                // Trace data with no accepted entries falls through to an ordinary mock instead of
                // an empty trace answer.
                if (!traceForMock.isEmpty()) {

                    log.debug("Creating trace-based mock for: {} with {} method traces", type.getName(), traceForMock.size());
                    return Mockito.mock(type, new TraceBasedAnswer(traceForMock, type.getName()));
                }
            } catch (Exception e) {
                // If trace-based mock creation fails (e.g., final class), fall back to standard mock
                log.debug("Failed to create trace-based mock for {}, falling back to standard mock: {}", 
                         type.getName(), e.getMessage());
            }
        }

        return createMockOrSpyWithoutTrace(type);

    }

    /**
     * Never trace-based, even when trace data is set.
     */
    public static <T> T createSpringBeanMock(Class<T> type) {
        return createMockOrSpyWithoutTrace(type);
    }

    private static <T> T createMockOrSpyWithoutTrace(Class<T> type) {
        // Any RestTemplate type gets a real instance of that type, not a mock; while
        // RestTemplateReplaySupport.install is in force its calls are answered from the traces.
        if (RestTemplate.class.isAssignableFrom(type)) {
            return BeanUtils.instantiateClass(type);
        }
        String typeName = type.getName();

        boolean isFinal = Modifier.isFinal(type.getModifiers());
        // These prefixes, and final classes, bypass both the custom provider and Mockito.
        boolean hasProblematicPrefix = typeName.startsWith("brave.") || typeName.startsWith("io.swagger.") || typeName.startsWith("org.mockito.") || typeName.startsWith("net.bytebuddy.") || typeName.startsWith("java.lang.ref.");
        if (isFinal || hasProblematicPrefix) {
            // Skip Mockito and go straight to dynamic proxy or allocateInstance
            log.debug("Skipping Mockito for type {} (final/problematic); using fallback stub instead", typeName);
            return createFallbackMock(type);
        }

        // If custom provider is set, use it; otherwise create a pure mock that doesn't call real methods
        if (mockProvider != null) {
            log.debug("Creating mock for: {} using custom provider", type.getName());
            try {
                // Provider failures other than missing classes propagate to the caller unchanged.
                return mockProvider.createMockOrSpy(type);
            } catch (Exception e) {
                // If custom provider fails due to missing dependencies, try fallback
                if (isMissingDependencyError(e)) {
                    log.warn("Custom mock provider failed for {} due to missing dependencies. Trying fallback.", type.getName());
                    return createFallbackMock(type);
                }
                throw e;
            }
        } else {
            // Create pure mock without calling real methods
            log.debug("Creating pure mock for: {} (no real methods will be called)", type.getName());
            try {
                // stubOnly records no invocations, so verify() cannot be used on these mocks.
                // RETURNS_MOCKS returns nested mocks instead of null where it can.
                return Mockito.mock(type, Mockito.withSettings()
                        .defaultAnswer(Answers.RETURNS_MOCKS)
                        .serializable()
                        .stubOnly());
            } catch (Exception e) {
                // If Mockito fails due to final class or unsupported settings, try simpler settings
                if (e.getMessage() != null && (e.getMessage().contains("final") || e.getMessage().contains("Unsupported settings"))) {
                    log.debug("Failed to create Mockito mock with full settings for {} (likely a final class). Trying simpler mock configuration.", type.getName());
                    try {
                        return Mockito.mock(type, Mockito.withSettings()
                                .defaultAnswer(Answers.RETURNS_MOCKS));
                    } catch (Exception e2) {
                        // Last resort: try with minimal settings
                        log.warn("Failed to create Mockito mock for {} even with simple settings. Falling back to basic mock.", type.getName());
                        // Default answers apply here: null for most object returns instead of
                        // nested mocks.
                        return Mockito.mock(type);
                    }
                }
                
                // Check if error is due to missing dependencies (NoClassDefFoundError, ClassNotFoundException, etc.)
                boolean isMissingDependencyError = isMissingDependencyError(e);
                
                // Only Exceptions are caught above. A bare NoClassDefFoundError propagates, so
                // this matches such errors only when wrapped as a cause or named in a message.
                if (isMissingDependencyError) {
                    log.warn("Failed to create Mockito mock for {} due to missing classpath dependencies (e.g., org.json.simple.JSONArray). " +
                            "This typically happens when the class references optional dependencies not available at test time. " +
                            "Using fallback mechanism.", type.getName());
                    return createFallbackMock(type);
                }
                
                // Try again with default settings; warn with full stack trace
                log.warn("Failed to create Mockito mock with settings for {}. Falling back to a simple mock. Cause: {}", type.getName(), e.toString(), e);
                try {
                    // A failure that is not about missing classes ends in IllegalStateException
                    // that carries both the first and the second error.
                    return Mockito.mock(type, Answers.RETURNS_MOCKS);
                } catch (Exception e2) {
                    // If even fallback fails due to missing dependencies, try dynamic proxy or allocated instance
                    if (isMissingDependencyError(e2)) {
                        log.warn("Fallback Mockito mock also failed due to missing dependencies for {}. Using alternative fallback.", type.getName());
                        return createFallbackMock(type);
                    }
                    throw new IllegalStateException("Failed to create mock for " + type.getName() + " even with fallback. Original error: " + e.getMessage(), e2);
                }
            }
        }
    }

    /**
     * Checks if the exception is caused by missing class dependencies.
     * This includes NoClassDefFoundError, ClassNotFoundException, and similar errors
     * that occur when optional dependencies are not available on the classpath.
     */
    private static boolean isMissingDependencyError(Throwable e) {
        Throwable cause = e;
        int depth = 0;
        // Bounds the cause walk, which also guards against chains that loop back on themselves.
        final int MAX_DEPTH = 10; // Prevent infinite loops
        
        while (cause != null && depth < MAX_DEPTH) {
            if (cause instanceof NoClassDefFoundError || cause instanceof ClassNotFoundException) {
                return true;
            }
            
            String message = cause.getMessage();
            if (message != null) {
                // Message matching also catches wrapped class-loading failures whose type was
                // replaced by another exception.
                if (message.contains("NoClassDefFoundError") ||
                    message.contains("ClassNotFoundException") ||
                    message.contains("Could not modify all classes")) {
                    return true;
                }
            }
            
            cause = cause.getCause();
            depth++;
        }
        
        return false;
    }

    /**
     * Creates a fallback mock instance when Mockito fails (e.g., missing dependencies).
     * For interfaces, creates a dynamic proxy. For concrete classes, tries to instantiate
     * without calling constructors using Unsafe if available, otherwise returns null.
     */
    private static <T> T createFallbackMock(final Class<T> type) {
        // For interfaces, create a dynamic proxy
        if (type.isInterface()) {
            // equals, hashCode and toString also go through this handler: toString gives null,
            // hashCode 0, equals false.
            log.debug("Creating dynamic proxy for interface: {}", type.getName());
            @SuppressWarnings("unchecked")
            final T proxy = (T) Proxy.newProxyInstance(
                    type.getClassLoader(),
                    new Class<?>[]{type},
                    (proxy1, method, args) -> {
                        if (method.getReturnType() == void.class) {
                            return null;
                        }
                        // Primitive return types get their default values
                        if (method.getReturnType().isPrimitive()) {
                            Class<?> returnType = method.getReturnType();
                            if (returnType == boolean.class) return false;
                            if (returnType == char.class) return '\0';
                            // Each default must be boxed as the exact wrapper type. Returning
                            // Integer 0 for a long method would make the proxy throw.
                            if (returnType == byte.class) return (byte) 0;
                            if (returnType == short.class) return (short) 0;
                            if (returnType == int.class) return 0;
                            if (returnType == long.class) return 0L;
                            if (returnType == float.class) return 0.0f;
                            if (returnType == double.class) return 0.0;
                        }
                        // For object types, return null
                        return null;
                    }
            );
            return proxy;
        }
        
        // For concrete classes, try to allocate an instance without calling constructors
        log.debug("Attempting to allocate instance without constructor for: {}", type.getName());
        // No constructor or field initializer runs, so every field stays null, zero or false.
        // Methods that touch those fields may throw.
        final Object unsafeInstance = tryAllocateInstanceWithoutConstructor(type);
        if (unsafeInstance != null) {
            log.debug("Successfully allocated instance without constructor for: {}", type.getName());
            @SuppressWarnings("unchecked")
            final T result = (T) unsafeInstance;
            return result;
        }
        
        // If we can't allocate, return null
        log.warn("Could not create fallback mock for concrete class: {}. Returning null. " +
                "This dependency may need to be provided explicitly or the missing dependency should be added to classpath.",
                type.getName());
        // Callers must handle a null dependency; no exception signals this case.
        return null;
    }
    
    /**
     * Tries to allocate an instance of a class without calling its constructor.
     * Uses Unsafe.allocateInstance() if available.
     */
    private static Object tryAllocateInstanceWithoutConstructor(Class<?> type) {
        try {
            // Looked up reflectively, so a JVM without this class or denying access produces null
            // instead of failing.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocateInstance.invoke(unsafe, type);
        } catch (Throwable t) {
            log.debug("Failed to allocate instance without constructor for {}: {}", type.getName(), t.getMessage());
            return null;
        }
    }
}
