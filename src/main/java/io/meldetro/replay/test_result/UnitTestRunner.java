package io.meldetro.replay.test_result;

import io.meldetro.replay.Plan;
import io.meldetro.replay.TestMode;
import io.meldetro.replay.TestPlan;
import io.meldetro.replay.agent.outgoing.NowRandomSpyCache;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.spring.RestTemplateReplaySupport;
import io.meldetro.replay.utils.ConfigurationPropertiesBinder;
import io.meldetro.replay.utils.InvocationMaterializer;
import io.meldetro.replay.utils.JsonConvert;
import io.meldetro.replay.utils.ValueConverter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class UnitTestRunner {

    private static final Logger log = LoggerFactory.getLogger(UnitTestRunner.class);

    /**
     * Cache for configuration classes discovered by package name.
     * Key: "classLoaderIdentity:packageName" to avoid cross-context collisions.
     */
    private static final Map<String, Set<Class<?>>> CONFIG_CLASSES_BY_PACKAGE_CACHE = new ConcurrentHashMap<>();

    /**
     * Cache for @Bean methods discovered per configuration class.
     */
    private static final Map<Class<?>, List<Method>> BEAN_METHODS_BY_CONFIG_CLASS_CACHE = new ConcurrentHashMap<>();

    /**
     * Read once, when the class is initialised. Changing the property later has no effect.
     */
    private static final boolean ENABLE_BEAN_METHOD_DISCOVERY =
            Boolean.parseBoolean(System.getProperty("meldetro.replay.beanDiscovery.enabled", "true"));

    /**
     * Read on every call instead of once, so this flag can be changed at runtime, unlike the
     * discovery switch above.
     */
    private static boolean preferBeanCreationOverMock() {
        return Boolean.parseBoolean(System.getProperty("meldetro.replay.beanDiscovery.preferBean", "false"));
    }

    /**
     * Set of class names that are never built as real dependencies.
     * These are core Java classes that are final or have other restrictions;
     * they always get a mock (or an Unsafe-allocated instance).
     */
    private static final Set<String> UNMOCKABLE_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.Class",
            "java.lang.ClassLoader",
            "java.lang.Module",
            "java.lang.Package"
    ));

    /**
     * Executes unit test (main method replay).
     * 
     * <p>All parameters are taken from plan:
     * <ul>
     *   <li>Installs agent (without daemon)</li>
     *   <li>Extracts class from plan.entrypoint.beanClass or resolves via abstractClassResolver</li>
     *   <li>Extracts args from plan.entrypoint.args</li>
     *   <li>Creates instance via constructor with injection of Spring dependencies (@Value, @Lazy, @ConfigurationProperties and other dependency fields)</li>
     *   <li>Creates stubs for dependencies</li>
     *   <li>Invokes business method</li>
     * </ul>
     *
     * @param plan testing plan with test parameters
     * @return Result of business method execution
     * @throws Throwable in case of error during test execution
     */
    public static Object execute(Plan plan) throws Throwable {
        // 1. Install agent (without daemon)
        io.meldetro.replay.agent.UnitAgent.initAgent();

        // 2. Extract class from plan.entrypoint
        if (plan.entrypoint == null) {
            throw new IllegalStateException("entrypoint is required for unit test");
        }

        // Get effective bean class name (from beanClass or resolve from abstractClassResolver)
        String effectiveBeanClassName = plan.entrypoint.effectiveBeanClass();
        if (effectiveBeanClassName == null) {
            throw new IllegalStateException("Either entrypoint.beanClass or entrypoint.abstractClassResolver is required for unit test");
        }
        // This resolves through the loader that defined this class, not the thread context loader
        // that the configuration discovery below uses.
        Class<?> beanClass = Class.forName(effectiveBeanClassName);

        // 3. Serve recorded outgoing HTTP calls via RestTemplate replay support;
        // the returned handle is closed after the invocation.
        try (AutoCloseable rtReplay = RestTemplateReplaySupport.install(RepositoryStubFactory.getTraceData())) {
            // 3.1. Load RANDOM traces into bootstrap NowRandomSpyCache for replay.
            loadRandomTracesForReplay();
            try {


            // 4. Create instance of bean class with all fields and dependencies
            Object instance = createInstance(beanClass, plan.testMode, plan.applicationEnvironment);

            // 5. Materialize arguments from plan.entrypoint.args
            InvocationMaterializer.MaterializedArgs mat = InvocationMaterializer.materializeArgs(plan.entrypoint.args);

            // 6. Find method(s), convert args, and invoke
            Method method = InvocationMaterializer.findMethod(beanClass, plan.entrypoint.method, mat.argTypes(), mat.args());
            // Varargs packing runs before per-parameter conversion, so the conversion step sees
            // the arguments already grouped in the method's declared shape.
            Object[] finalArgs = InvocationMaterializer.convertArgsForVarargs(method, mat.args());
            finalArgs = InvocationMaterializer.convertArgsToMethodTypes(method, finalArgs);

            MethodHandle methodHandle = MethodHandles.lookup().unreflect(method);
            // invokeWithArguments rethrows an exception from the business method as-is rather than
            // wrapping it in InvocationTargetException. This is why the declared type is
            // Throwable.
            return methodHandle.bindTo(instance).invokeWithArguments(finalArgs);
            } finally {
                // Clear RANDOM replay data so subsequent tests start fresh and don't accidentally
                // pick up stale traces.
                clearRandomReplayData();
            }
        }
    }

    /**
     * Creates instance of web component class with all injected components (service, DAO, etc.)
     * 
     * <p>This is a public alias for {@link #createInstance(Class, TestMode, Map)}
     * for clarity when creating web components.
     *
     * @param clazz class of web component for instantiation
     * @param testMode test mode
     * @param applicationEnvironment application environment variables for @Value injection
     * @return instance of web component with all dependencies injected
     */
    public static Object createInstanceForWeb(Class<?> clazz, TestMode testMode, Map<String, String> applicationEnvironment) throws Exception {
        return createInstance(clazz, testMode, applicationEnvironment);
    }

    /**
     * Creates instance of a class with all injected fields.
     * 
     * <p>Algorithm:
     * <ol>
     *   <li>@ConfigurationProperties classes are created and bound directly</li>
     *   <li>Classes with method trace data get a trace-based stub</li>
     *   <li>Otherwise constructors are tried, those with most parameters first</li>
     *   <li>For parameters which are dependencies (services, DAO) - create stubs/mocks</li>
     *   <li>For primitive types, String, arrays, collections - create default values</li>
     *   <li>Fields that are still unset are injected afterwards</li>
     * </ol>
     *
     * @param clazz class for instantiation
     * @param testMode test mode
     * @return instance of class with all dependencies injected
     */
    public static Object createInstance(Class<?> clazz, TestMode testMode, Map<String, String> applicationEnvironment) throws Exception {
        // Track the construction chain so that cyclic dependencies are mocked instead of recursing.
        return createInstance(clazz, testMode, applicationEnvironment, new HashSet<>());
    }

    private static Object createInstance(Class<?> clazz, TestMode testMode, Map<String, String> applicationEnvironment, Set<Class<?>> creatingTypes) throws Exception {
        // The root type is put in the chain so that a field or parameter of the same type gets a
        // mock instead of a second real instance. A nested call, such as the one for a
        // configuration class, continues its caller's chain.
        creatingTypes.add(clazz);

        // Check if class is @ConfigurationProperties first
        if (io.meldetro.replay.utils.ConfigurationPropertiesBinder.isConfigurationProperties(clazz)) {
            Object configProps = io.meldetro.replay.utils.ConfigurationPropertiesBinder.createAndBindConfigurationProperties(
                    clazz, applicationEnvironment);
            // A null result from the binder is not final: the class then goes through the
            // trace-stub and constructor paths like any other.
            if (configProps != null) {
                return configProps;
            }
        }
        
        // Check if we have method trace data for a concrete class with matching className
        // If found, we can use trace-based instantiation (no actual instance needed)
        if (hasMethodTraceForConcreteType(clazz)) {
            log.debug("Found trace data for main class {} - using trace-based instantiation", clazz.getName());
            Object instance = RepositoryStubFactory.createRepositoryStub(clazz);
            // When the stub cannot be built, construction falls through to the ordinary
            // constructor loop.
            if (instance != null) {
                // Inject field dependencies into the stub as well
                injectFieldDependencies(instance, testMode, creatingTypes, applicationEnvironment);
                return instance;
            }
        }

        // Get all constructors and sort by parameter count (descending) - prefer constructors with more parameters
        java.lang.reflect.Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        // The sort is stable, so constructors with equal parameter counts keep reflection order,
        // and the JVM does not specify that order. A no-arg constructor therefore sorts last and
        // is used only after every constructor with parameters has failed.
        java.util.Arrays.sort(constructors, (a, b) -> Integer.compare(b.getParameterCount(), a.getParameterCount()));
        
        // Try each constructor until we find one that works
        for (java.lang.reflect.Constructor<?> constructor : constructors) {
            try {
                // On a module-restricted class this throws InaccessibleObjectException, which is a
                // RuntimeException. It lands in the catch below, and the next constructor is
                // tried.
                constructor.setAccessible(true);
                Parameter[] params = constructor.getParameters();
                
                // If constructor has no parameters, just create instance
                if (params.length == 0) {
                    Object instance = constructor.newInstance();
                    injectFieldDependencies(instance, testMode, creatingTypes, applicationEnvironment);
                    return instance;
                }
                
                // Create dependencies for constructor parameters
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    // An argument may be null when no stub, mock, bean or allocated instance could
                    // be produced. The constructor is still invoked with it.
                    args[i] = createConstructorArg(params[i], testMode, creatingTypes, applicationEnvironment);
                }
                
                // Create instance using constructor with dependencies
                Object instance = constructor.newInstance(args);
                // Inject fields after instance creation (only if not already set)
                injectFieldDependencies(instance, testMode, creatingTypes, applicationEnvironment);
                return instance;
            } catch (Exception e) {
                // Try next constructor
                log.debug("Failed to create instance with constructor: {}", constructor, e);
            }
        }
        
        // All constructors failed
        throw new IllegalStateException("Failed to create instance of " + clazz.getName());
    }

    /**
     * Injects field dependencies into an instance.
     * 
     * <p>Only injects if the field value is not already set (null, or default value for primitives).
     * <p>For @Value fields - extracts property value from the application environment, falling back to a default value.
     * <p>For @ConfigurationProperties fields - creates and binds the properties object.
     * <p>For dependencies - creates stubs/mocks (only mocks for @Lazy fields).
     * <p>Other simple types (primitives, String, arrays, collections) are left untouched.
     *
     * @param instance instance to inject fields into
     * @param testMode test mode
     * @param applicationEnvironment application environment variables for @Value injection
     * @throws Exception if field injection fails
     */
    private static void injectFieldDependencies(Object instance, TestMode testMode, Set<Class<?>> creatingTypes, Map<String, String> applicationEnvironment) throws Exception {
        Class<?> clazz = instance.getClass();
        // Each class in the hierarchy is scanned separately, so private fields of superclasses,
        // including fields shadowed by name, are injected too.
        while (clazz != null && clazz != Object.class) {
            Field[] fields;
            try {
                fields = clazz.getDeclaredFields();
            } catch (TypeNotPresentException | LinkageError e) {
                // Some classes may have unresolvable generic signatures in class-file attributes.
                // In these cases we skip field-dependency injection for that class and continue.
                log.warn("Skipping field dependency injection for {} due to missing class in field signature: {}",
                        clazz.getName(), e.toString());
                clazz = clazz.getSuperclass();
                continue;
            }
            for (Field field : fields) {
                // Static fields are included. A null static dependency field gets a value that
                // every instance of the class then shares.
                field.setAccessible(true);
                Object currentValue = field.get(instance);
                
                // Check if field is already set (not null and not default for primitives)
                    if (!isAlreadySet(field, currentValue)) {
                        // Check for @Value annotation first (even if field type is a dependency)
                        Value valueFieldAnnotation = field.getAnnotation(Value.class);
                        if (valueFieldAnnotation != null) {
                            // If field is a dependency type, create a mock instead of extracting a property value
                            if (!isDependency(field.getType())) {
                                String valueExpression = valueFieldAnnotation.value();
                                log.debug("Processing @Value expression '{}' for field {} of type {}", 
                                         valueExpression, field.getName(), field.getType().getName());
                                
                                // @Value field - extract property value from application environment
                                String propertyValue = io.meldetro.replay.utils.ValueConverter
                                        .extractPropertyValue(valueExpression, applicationEnvironment != null ? applicationEnvironment : Map.of());
                                
                                if (propertyValue != null) {
                                    Object convertedValue = io.meldetro.replay.utils.ValueConverter
                                            .convertValue(propertyValue, field.getType());
                                    field.set(instance, convertedValue);
                                    log.debug("Injected @Value property {} into field {}", propertyValue, field.getName());
                                } else {
                                    // Property value not found - use default value instead of null to avoid null issues
                                    Object defaultValue = io.meldetro.replay.utils.ValueConverter.defaultValueFor(field.getType());
                                    field.set(instance, defaultValue);
                                    log.warn("Failed to extract property value from expression '{}' for field {} - using default value: {}", 
                                             valueExpression, field.getName(), defaultValue);
                                }
                            } else {
                                // Field is a dependency type - create mock
                                log.debug("Field '{}' (type {}) is annotated with @Value and is a dependency - creating mock", 
                                         field.getName(), field.getType().getName());
                                Object value = RepositoryStubFactory.createMockOrSpy(field.getType());
                                // Interfaces are never passed to the allocation fallback, because
                                // instances cannot be allocated for them.
                                if (value == null && !field.getType().isInterface()) {
                                    value = tryAllocateInstance(field.getType());
                                }
                                // When both attempts fail, the field is left untouched instead of
                                // being written with null.
                                if (value != null) {
                                    field.set(instance, value);
                                    log.debug("Injected mock for @Value dependency field {}", field.getName());
                                }
                            }
                        } else if (io.meldetro.replay.utils.ConfigurationPropertiesBinder.isConfigurationProperties(field.getType())) {
                            // Check for @ConfigurationProperties
                            Object configProps = io.meldetro.replay.utils.ConfigurationPropertiesBinder
                                    .createAndBindConfigurationProperties(field.getType(), applicationEnvironment);
                            // A null from the binder is written as-is, so the field stays null.
                            field.set(instance, configProps);
                            log.debug("Injected @ConfigurationProperties {} into field {}", field.getType().getName(), field.getName());
                        } else if (isDependency(field.getType())) {
                            // Check for @Lazy annotation - if present, always create mock, never real dependency
                            if (isLazyField(field)) {
                                // @Lazy field - create mock immediately, don't try to create real dependency
                                log.debug("Field '{}' (type {}) is annotated with @Lazy - creating mock", 
                                         field.getName(), field.getType().getName());
                                Object value = RepositoryStubFactory.createMockOrSpy(field.getType());
                                if (value == null && !field.getType().isInterface()) {
                                    value = tryAllocateInstance(field.getType());
                                }
                                // The value is written even when null. isDependency excludes
                                // primitives, so a null write cannot hit a primitive field here.
                                field.set(instance, value);
                            } else {
                                // Regular dependency field - create dependency normally
                                Object value = createDependency(field.getType(), testMode, creatingTypes, applicationEnvironment);
                                field.set(instance, value);
                                log.debug("Injected dependency {} into field {}", value != null ? value.getClass().getSimpleName() : "null", field.getName());
                            }
                        }
                        // For primitives, String, arrays, collections - no need to set (they already have default values)
                    }
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Creates a dependency instance (service, DAO, repository).
     * <p>RestTemplate gets a real instance; interfaces and traced classes get repository stubs;
     * other classes get a mock, an instance from a @Bean method or an Unsafe-allocated instance.
     * <p>Classes in UNMOCKABLE_CLASSES and cyclic dependencies always get a mock.
     *
     * @param type type of dependency
     * @param testMode test mode
     * @param creatingTypes types currently being created (for cycle detection)
     * @param applicationEnvironment application environment variables for @Value injection
     * @return dependency instance, or null if none could be created
     */
    private static Object createDependency(Class<?> type, TestMode testMode, Set<Class<?>> creatingTypes, Map<String, String> applicationEnvironment) {
        // A null chain is accepted, so callers that track no chain still get cycle detection from
        // this call downward.
        if (creatingTypes == null) {
            creatingTypes = new HashSet<>();
        }
        // RestTemplate gets a real instance created by its no-arg constructor.
        try {
            // The type is matched by name so that this class needs no compile-time reference to
            // RestTemplate. Only the exact type qualifies; subclasses go through the normal paths
            // below.
            if ("org.springframework.web.client.RestTemplate".equals(type.getName())) {
                Class<?> rtClass = Class.forName("org.springframework.web.client.RestTemplate");
                java.lang.reflect.Constructor<?> ctor = rtClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object rt = ctor.newInstance();
                log.debug("Created real RestTemplate instance for dependency {}", type.getName());
                return rt;
            }
        } catch (Throwable t) {
            // If the class is not on classpath or constructor is inaccessible, fall back to a mock.
            log.warn("Failed to create real RestTemplate instance, falling back to mock: {}", t.toString());
            return createMockWithFallback(type);
        }
        
        // Classes in the unmockable list always get a mock
        if (UNMOCKABLE_CLASSES.contains(type.getName()) || 
            type.getName().startsWith("java.lang.reflect.") ||
            type.getName().startsWith("jdk.internal.")) {
            log.debug("Class {} is in unmockable list - creating mock", type.getName());
            return createMockWithFallback(type);
        }
        
        // Cycle detection: if we're already creating this type in the current construction chain,
        // we must mock it (real instance would recursively try to create itself).
        if (creatingTypes.contains(type)) {
            log.warn("Circular dependency detected for type: {}. Creating mock instead.", type.getName());
            return createMockWithFallback(type);
        }

        // The type is added only for the duration of this call, and the finally block removes it.
        // Two sibling fields of the same type are therefore not mistaken for a cycle.
        creatingTypes.add(type);
        try {
            // FIRST, check if it's an interface - if so, create a repository stub
            if (type.isInterface()) {
                log.debug("Creating repository stub for interface: {}", type.getName());
                return RepositoryStubFactory.createRepositoryStub(type);
            }

            // SECOND, check if we have method trace data for this concrete class
            // and create a stub if available
            if (hasMethodTraceForConcreteType(type)) {
                log.debug("Found trace data for concrete class {} - creating trace-based stub", type.getName());
                Object stub = RepositoryStubFactory.createRepositoryStub(type);
                if (stub != null) {
                    return stub;
                }
                log.debug("Failed to create trace-based stub for {} - falling back to mock", type.getName());
            }

            // Optional mode: prefer @Bean creation before mock.
            if (ENABLE_BEAN_METHOD_DISCOVERY && preferBeanCreationOverMock()) {
                log.debug("Prefer @Bean creation enabled. Attempting to find @Bean method for type: {}", type.getName());
                Object fromBean = tryCreateFromBeanMethod(type, testMode, creatingTypes, applicationEnvironment);
                if (fromBean != null) {
                    log.info("Successfully created {} from @Bean method", type.getName());
                    return fromBean;
                }
            }

            // THIRD, try to create a mock
            Object mock = RepositoryStubFactory.createMockOrSpy(type);
            if (mock != null) {
                return mock;
            }

            // FOURTH, try to find and execute @Bean method as fallback (unless already preferred).
            if (ENABLE_BEAN_METHOD_DISCOVERY && !preferBeanCreationOverMock()) {
                log.debug("Attempting to find @Bean method for type: {}", type.getName());
                Object fromBean = tryCreateFromBeanMethod(type, testMode, creatingTypes, applicationEnvironment);
                if (fromBean != null) {
                    log.info("Successfully created {} from @Bean method", type.getName());
                    return fromBean;
                }
            }

            // Interface types can't be allocated via Unsafe
            if (type.isInterface()) {
                return null;
            }

            // LAST RESORT: allocate instance without constructors (Unsafe).
            // Fields stay at their default values.
            Object allocated = tryAllocateInstance(type);
            if (allocated != null) {
                log.debug("Allocated instance of {} using Unsafe (mocking + @Bean creation failed)", type.getName());
                return allocated;
            }

            return null;
        } finally {
            // This always runs, including after an early return, so the chain seen by the caller
            // matches what it passed in.
            creatingTypes.remove(type);
        }
    }
    
    /**
     * Creates a mock with fallback to Unsafe allocation if mocking fails.
     * 
     * @param type type to create mock for
     * @return mock instance or allocated instance via Unsafe
     */
    private static Object createMockWithFallback(Class<?> type) {
        Object mock = RepositoryStubFactory.createMockOrSpy(type);
        
        if (mock == null && !type.isInterface()) {
            mock = tryAllocateInstance(type);
            if (mock != null) {
                log.debug("Allocated instance of {} using Unsafe", type.getName());
            }
        }
        
        return mock;
    }
    
    /**
     * Attempts to allocate an instance without calling constructors using Unsafe reflection.
     * This is a fallback for classes that cannot be mocked or instantiated normally.
     * 
     * @param type type to allocate
     * @return allocated instance or null if allocation fails
     */
    private static Object tryAllocateInstance(Class<?> type) {
        try {
            // The Unsafe singleton is reached by reflection so that there is no compile-time link
            // to it. Any failure along the way returns null, including abstract classes, which
            // cannot be allocated.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafeField = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafeField.setAccessible(true);
            Object unsafeInstance = theUnsafeField.get(null);
            java.lang.reflect.Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocateInstance.invoke(unsafeInstance, type);
        } catch (Throwable e) {
            // Unsafe allocation failed - may not be available in this JVM version
            // or the class cannot be allocated. Return null.
            return null;
        }
    }

    /**
     * Checks if a field is already set (not null and not default for primitives).
     */
    private static boolean isAlreadySet(Field field, Object currentValue) {
        Class<?> t = field.getType();
        if (!t.isPrimitive()) {
            return currentValue != null;
        }
        // For primitives, check if value is not default
        if (t == boolean.class) {
            // For booleans only true counts as set, so a field deliberately set to false is
            // treated as unset.
            return (Boolean) currentValue;
        } else if (t == char.class) {
            return (Character) currentValue != '\0';
        } else if (t == byte.class) {
            return (Byte) currentValue != 0;
        } else if (t == short.class) {
            return (Short) currentValue != 0;
        } else if (t == int.class) {
            return (Integer) currentValue != 0;
        } else if (t == long.class) {
            return (Long) currentValue != 0L;
        } else if (t == float.class) {
            // The comparison uses ==, so -0.0f equals 0.0f and counts as unset, while NaN is never
            // equal to 0.0f and counts as set. The double case below behaves the same way.
            return (Float) currentValue != 0.0f;
        } else if (t == double.class) {
            return (Double) currentValue != 0.0;
        }
        return true; // Default case: assume it's set
    }

    /**
     * Determines if a type requires dependency injection.
     * Simple types (primitives, String, numbers, Boolean, Character), arrays, collections, maps
     * and @ConfigurationProperties classes are not dependencies; everything else is.
     */
    private static boolean isDependency(Class<?> type) {
        // Every Number subclass counts as a simple value, including BigDecimal and AtomicInteger.
        // Enums, Optional and java.time types fall through and count as dependencies.
        if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) ||
            type == Boolean.class || type == Character.class) {
            return false;
        }
        // Arrays and collections are not dependencies
        if (type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            return false;
        }
        // Check if it's a @ConfigurationProperties class (should not be treated as dependency)
        if (ConfigurationPropertiesBinder.isConfigurationProperties(type)) {
            return false;
        }
        // Otherwise, assume it's a dependency (service, DAO, etc.)
        return true;
    }

    /**
     * Creates a constructor parameter argument.
     * 
     * <p>For parameters that are dependencies (services, DAO) - creates stubs/mocks.
     * For primitive types, String, arrays, collections - creates default values.
     * For @Value parameters - extracts property value from the application environment.
     *
     * @param param constructor parameter
     * @param testMode test mode
     * @param creatingTypes types currently being created (for cycle detection)
     * @param applicationEnvironment application environment variables for @Value injection
     * @return created argument
     */
    private static Object createConstructorArg(Parameter param, TestMode testMode, Set<Class<?>> creatingTypes, Map<String, String> applicationEnvironment) {
        Class<?> type = param.getType();
        
        // @Lazy parameters always get a mock, never a real dependency
        if (isLazy(param)) {
            log.debug("Parameter '{}' (type {}) is annotated with @Lazy - creating mock", 
                     param.getName(), type.getName());
            Object value = RepositoryStubFactory.createMockOrSpy(type);
            if (value == null && !type.isInterface()) {
                value = tryAllocateInstance(type);
            }
            return value;
        }
        
        // Check for @Value annotation first (even if type is a dependency)
        Value valueParamAnnotation = param.getAnnotation(Value.class);
        if (valueParamAnnotation != null) {
            // If the type is not a dependency type, try to extract property value
            if (!isDependency(type)) {
                String valueExpression = valueParamAnnotation.value();
                
                // @Value parameter - extract property value from application environment
                String propertyValue = ValueConverter
                        .extractPropertyValue(valueExpression, applicationEnvironment != null ? applicationEnvironment : Map.of());
                
                if (propertyValue != null) {
                    return ValueConverter
                            .convertValue(propertyValue, type);
                } else {
                    // Property value not found - use default value instead of null to avoid null issues
                    Object defaultValue = ValueConverter.defaultValueFor(type);
                    log.warn("Missing @Value '{}' for parameter '{}' (type {}) - using default value: {}",
                            valueExpression, param.getName(), type.getName(), defaultValue);
                    return defaultValue;
                }
            } else {
                // Type is a dependency - create mock
                log.debug("Parameter '{}' (type {}) is annotated with @Value and is a dependency - creating mock", 
                         param.getName(), type.getName());
                Object value = RepositoryStubFactory.createMockOrSpy(type);
                if (value == null && !type.isInterface()) {
                    value = tryAllocateInstance(type);
                }
                return value;
            }
        }
        
        // Check for @ConfigurationProperties on constructor parameter
        if (ConfigurationPropertiesBinder.isConfigurationProperties(type)) {
            return ConfigurationPropertiesBinder
                    .createAndBindConfigurationProperties(type, applicationEnvironment);
        }
        
        // Use isDependency() to check if it's a dependency
        // If it's not a dependency (primitive, String, collection, etc.), return default value
        if (!isDependency(type)) {
            return ValueConverter.defaultValueFor(type);
        }
        
        // It's a dependency - create dependency normally
        return createDependency(type, testMode, creatingTypes, applicationEnvironment);
    }

    /**
     * Checks if we have method trace data for the given class.
     * Traces without a type, or of type METHOD, BD_DAO, METHOD_DB or SOAP, with a matching className count.
     * 
     * @param type class to check
     * @return true if we have trace data with matching className
     */
    private static boolean hasMethodTraceForConcreteType(Class<?> type) {
        try {
            java.util.List<TestPlan.TraceDefinition> allTraces = RepositoryStubFactory.getTraceData();
            if (allTraces == null || allTraces.isEmpty()) {
                return false;
            }
            
            String concreteClassName = type.getName();
            for (TestPlan.TraceDefinition td : allTraces) {
                if (td == null) {
                    continue;
                }
                
                // Check if this trace has no type or is for METHOD, BD_DAO, METHOD_DB, SOAP (types with className)
                if (td.typeTrace == null ||
                    td.typeTrace == TestPlan.TypeTrace.METHOD || 
                    td.typeTrace == TestPlan.TypeTrace.BD_DAO ||
                    td.typeTrace == TestPlan.TypeTrace.METHOD_DB ||
                    td.typeTrace == TestPlan.TypeTrace.SOAP) {
                    
                    // Check if className matches our concrete class
                    if (concreteClassName.equals(td.className)) {
                        return true;
                    }
                }
            }
            
            return false;
        } catch (Throwable t) {
            // Don't fail if we can't check - fall back to normal logic
            return false;
        }
    }

    /**
     * Checks if a constructor parameter is annotated with @Lazy.
     * 
     * @param param constructor parameter to check
     * @return true if parameter has @Lazy annotation
     */
    private static boolean isLazy(Parameter param) {
        if (param == null) {
            return false;
        }
        for (java.lang.annotation.Annotation ann : param.getAnnotations()) {
            if (ann != null && ann.annotationType() != null) {
                String name = ann.annotationType().getName();
                // Annotations are matched by name so that Spring need not be on the compile
                // classpath, and so that an annotation class from another loader still matches.
                if ("org.springframework.context.annotation.Lazy".equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks if a field is annotated with @Lazy.
     * 
     * @param field field to check
     * @return true if field has @Lazy annotation
     */
    private static boolean isLazyField(Field field) {
        if (field == null) {
            return false;
        }
        for (java.lang.annotation.Annotation ann : field.getAnnotations()) {
            if (ann != null && ann.annotationType() != null) {
                String name = ann.annotationType().getName();
                if ("org.springframework.context.annotation.Lazy".equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tries to find and execute a @Bean method from configuration classes to create the target type.
     *
     * <p>Strategy:
     * <ol>
     *   <li>Find configuration classes in the context package and related packages</li>
     *   <li>For each configuration class, instantiate it (using our own instantiation logic)</li>
     *   <li>Find all @Bean methods that return a compatible type</li>
     *   <li>Invoke the @Bean method with appropriate parameters (dependencies are injected recursively)</li>
     *   <li>Return the created bean</li>
     * </ol>
     *
     * @param targetType type to create
     * @param testMode test mode
     * @param applicationEnvironment application environment variables for @Value injection
     * @return created bean or null if not found
     */
    private static Object tryCreateFromBeanMethod(Class<?> targetType, TestMode testMode, Set<Class<?>> creatingTypes, Map<String, String> applicationEnvironment) {
        try {
            if (!ENABLE_BEAN_METHOD_DISCOVERY) {
                return null;
            }
            // Find configuration classes in the context package
            String packageName = resolveContextPackageName(creatingTypes, targetType);
            // findConfigurationClasses returns a new mutable set, never the cached one, so adding
            // to it here leaves the cache intact.
            Set<Class<?>> configClasses = findConfigurationClasses(packageName, targetType);

            // Also look in common configuration subpackages of the parent package
            if (!packageName.isEmpty()) {
                // For example, with context package com.example.app.service this probes
                // com.example.app.configuration, then config, then spring, then bean.
                String[] commonConfigPackageSuffixes = {"configuration", "config", "spring", "bean"};
                for (String suffix : commonConfigPackageSuffixes) {
                    String basePackage = extractBasePackage(packageName);
                    if (!basePackage.isEmpty()) {
                        String configPackage = basePackage + "." + suffix;
                        configClasses.addAll(findConfigurationClasses(configPackage, targetType));
                    }
                }
            }
            
            // For nested target types, check the enclosing class, its nested configuration classes
            // and the enclosing class's package
            if (targetType.getDeclaringClass() != null) {
                Class<?> enclosingClass = targetType.getDeclaringClass();
                // Check if enclosing class is a configuration class
                if (isConfigurationClass(enclosingClass)) {
                    configClasses.add(enclosingClass);
                }
                // Also check other nested classes in the enclosing class that are configurations
                Class<?>[] nestedClasses = enclosingClass.getDeclaredClasses();
                for (Class<?> nestedClass : nestedClasses) {
                    if (isConfigurationClass(nestedClass)) {
                        configClasses.add(nestedClass);
                    }
                }
                // For inner classes, also search in the enclosing class's package
                String enclosingPackage = enclosingClass.getPackage() != null ? enclosingClass.getPackage().getName() : "";
                if (!enclosingPackage.isEmpty()) {
                    configClasses.addAll(findConfigurationClasses(enclosingPackage, targetType));
                }
            }
            
            // Try to find configuration classes in test class inner types
            // This is a fallback for cases where configuration is defined in the test class itself
            try {
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                if (classLoader == null) {
                    classLoader = UnitTestRunner.class.getClassLoader();
                }
                // Try to find inner configuration classes by scanning the package
                findInnerConfigurationClassesInPackage(packageName, classLoader, configClasses);
            } catch (Exception e) {
                log.debug("Failed to find inner configuration classes in package {}: {}", packageName, e.getMessage());
            }

            // Also try to find configuration classes by common names in common packages
            configClasses.addAll(findConfigurationClassesByCommonNames(targetType));

            // Also try a few fixed configuration class names near the target type's package
            configClasses.addAll(findConfigurationNearTargetType(targetType));
            
            log.debug("Found {} configuration classes for target type {}", configClasses.size(), targetType.getName());
            
            // Try each configuration class
            for (Class<?> configClass : configClasses) {
                log.debug("Trying configuration class: {}", configClass.getName());
                // A configuration class already in the chain is skipped, because building it again
                // would re-enter the same @Bean search.
                if (creatingTypes.contains(configClass)) {
                    // Configuration class is already being created - skip to avoid cycles
                    continue;
                }
                
                // Try to create bean from this configuration class
                Object bean = tryCreateBeanFromConfigClass(configClass, targetType, testMode, creatingTypes, applicationEnvironment);
                if (bean != null) {
                    log.debug("Successfully created {} from @Bean method in {}", targetType.getName(), configClass.getName());
                    return bean;
                }
            }
            
        } catch (Exception e) {
            log.debug("Failed to find @Bean method for {}: {}", targetType.getName(), e.getMessage());
        }
        
        return null;
    }

    /**
     * The chain is a HashSet, so when it holds several application classes the package chosen
     * among them is not defined. The target type's own package is used only when none qualifies.
     */
    private static String resolveContextPackageName(Set<Class<?>> creatingTypes, Class<?> fallbackType) {
        // Prefer the package of an application class in the construction chain over
        // JDK, Spring and replay packages.
        try {
            if (creatingTypes != null) {
                for (Class<?> c : creatingTypes) {
                    if (c == null || c.getPackage() == null) continue;
                    String pkg = c.getPackage().getName();
                    if (pkg == null || pkg.isEmpty() ||
                        pkg.startsWith("java.") ||
                        pkg.startsWith("javax.") ||
                        pkg.startsWith("jakarta.") ||
                        pkg.startsWith("org.springframework.") ||
                        pkg.startsWith("io.meldetro.replay")) {
                        continue;
                    }
                    return pkg;
                }
            }
        } catch (Throwable ignored) {
        }
        // Types in the unnamed package, or with no Package object, give an empty name. The callers
        // treat an empty name as "search nothing here".
        return fallbackType != null && fallbackType.getPackage() != null ? fallbackType.getPackage().getName() : "";
    }
    
    /**
     * Extracts base package name from full package name.
     * For example, "com.example.app.model" -> "com.example.app"
     * 
     * @param packageName full package name
     * @return base package name
     */
    private static String extractBasePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return "";
        }
        int lastDot = packageName.lastIndexOf('.');
        // lastDot > 0 also rejects a leading dot. A single-segment package such as "app" has no
        // parent and yields "".
        if (lastDot > 0) {
            return packageName.substring(0, lastDot);
        }
        return "";
    }
    
    /**
     * Finds configuration classes by common names in common package patterns.
     * This is useful when configuration classes are in completely different packages
     * than the test classes that use them.
     * 
     * @param targetType type that we're trying to create
     * @return set of configuration classes found by common names
     */
    private static Set<Class<?>> findConfigurationClassesByCommonNames(Class<?> targetType) {
        Set<Class<?>> configClasses = new HashSet<>();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = UnitTestRunner.class.getClassLoader();
            }
            
            String basePackage = "";
            if (targetType.getPackage() != null) {
                basePackage = extractBasePackage(targetType.getPackage().getName());
            }
            
            // Common configuration class name patterns
            String[] commonConfigNames = {"MonitoringConfiguration", "ApplicationConfiguration", 
                                         "BeanConfiguration", "SpringConfiguration", "WebConfiguration",
                                         "Config", "Configuration"};
            
            // Try to find in common package patterns
            Set<String> packagesToSearch = new HashSet<>();
            if (!basePackage.isEmpty()) {
                packagesToSearch.add(basePackage);
                packagesToSearch.add(basePackage + ".configuration");
                packagesToSearch.add(basePackage + ".config");
                packagesToSearch.add(basePackage + ".spring");
            }
            
            // Also look in configuration packages under the first two package segments
            // For example, for "com.example.service.quote" try "com.example.configuration"
            if (!basePackage.isEmpty()) {
                // The root is taken from the parent package, not the target's own package. For
                // com.example.service.quote the parent is com.example.service, so the root is
                // com.example.
                String[] parts = basePackage.split("\\.");
                if (parts.length >= 2) {
                    String rootPackage = parts[0] + "." + parts[1];
                    packagesToSearch.add(rootPackage + ".configuration");
                    packagesToSearch.add(rootPackage + ".config");
                }
            }
            
            for (String pkg : packagesToSearch) {
                for (String configName : commonConfigNames) {
                    try {
                        String className = pkg + "." + configName;
                        // Passing false for initialize means that checking the annotations does
                        // not run the static initializers of candidate classes.
                        Class<?> clazz = Class.forName(className, false, classLoader);
                        if (isConfigurationClass(clazz)) {
                            configClasses.add(clazz);
                            log.debug("Found configuration class by common name: {}", className);
                        }
                    } catch (ClassNotFoundException e) {
                        // Ignore - class not found
                    }
                }
            }
            
        } catch (Exception e) {
            log.debug("Failed to find configuration classes by common names: {}", e.getMessage());
        }
        return configClasses;
    }
    
    /**
     * Finds configuration classes that might contain @Bean methods for the target type.
     * Looks for a few fixed configuration class names in the parent package of the target type
     * and its configuration subpackages.
     * 
     * @param targetType type that we're trying to create
     * @return set of configuration classes that might contain @Bean methods for targetType
     */
    private static Set<Class<?>> findConfigurationNearTargetType(Class<?> targetType) {
        Set<Class<?>> configClasses = new HashSet<>();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = UnitTestRunner.class.getClassLoader();
            }
            
            String targetTypeName = targetType.getSimpleName();
            String packageName = targetType.getPackage() != null ? targetType.getPackage().getName() : "";
            
            // Fixed configuration class names to try
            String[] possibleConfigNames = {
                "MonitoringConfiguration",
                "ApplicationConfiguration",
                "BeanConfiguration"
            };
            
            // Try to find in common package patterns
            Set<String> packagesToSearch = new HashSet<>();
            if (!packageName.isEmpty()) {
                // Extract base package
                String basePackage = extractBasePackage(packageName);
                if (!basePackage.isEmpty()) {
                    packagesToSearch.add(basePackage);
                    packagesToSearch.add(basePackage + ".configuration");
                    packagesToSearch.add(basePackage + ".config");
                }
            }
            
            for (String pkg : packagesToSearch) {
                for (String configName : possibleConfigNames) {
                    try {
                        String className = pkg + "." + configName;
                        Class<?> clazz = Class.forName(className, false, classLoader);
                        if (isConfigurationClass(clazz)) {
                            configClasses.add(clazz);
                            log.debug("Found configuration class {} for target type {} by name matching", className, targetTypeName);
                        }
                    } catch (ClassNotFoundException e) {
                        // Ignore - class not found
                    }
                }
            }
            
        } catch (Exception e) {
            log.debug("Failed to find configuration by target type name {}: {}", targetType.getName(), e.getMessage());
        }
        return configClasses;
    }
    
    /**
     * Finds configuration classes in the given package, up to three parent packages
     * and common configuration subpackages of the parent package.
     * Looks for classes with names ending with "Configuration", "Config", or matching common patterns.
     *
     * @param packageName package to search
     * @param targetType type that we're trying to create
     * @return set of configuration classes found
     */
    private static Set<Class<?>> findConfigurationClasses(String packageName, Class<?> targetType) {
        Set<Class<?>> configClasses = new HashSet<>();
        if (packageName == null || packageName.isEmpty()) {
            return configClasses;
        }

        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = UnitTestRunner.class.getClassLoader();
            }

            // The scan result depends only on the loader and the package. targetType plays no part
            // in it, which is why the key leaves it out.
            String cacheKey = System.identityHashCode(classLoader) + ":" + packageName;
            Set<Class<?>> cached = CONFIG_CLASSES_BY_PACKAGE_CACHE.get(cacheKey);
            if (cached != null) {
                // The caller receives a copy, because the cached set is unmodifiable and callers
                // add to what they get back.
                configClasses.addAll(cached);
                return configClasses;
            }

            Set<String> packagesToSearch = new HashSet<>();
            packagesToSearch.add(packageName);

            // Limit parent traversal to three levels.
            String currentPkg = packageName;
            // At most three parents are added. For a.b.c.d.e that is a.b.c.d, then a.b.c, then
            // a.b.
            for (int i = 0; i < 3 && currentPkg.contains("."); i++) {
                currentPkg = currentPkg.substring(0, currentPkg.lastIndexOf('.'));
                if (!currentPkg.isEmpty()) {
                    packagesToSearch.add(currentPkg);
                }
            }

            String[] commonConfigPackageSuffixes = {"config", "configuration", "spring"};
            String basePackage = packageName;
            int lastDot = basePackage.lastIndexOf('.');
            // Only a package with a dot has a parent for these suffixes. For a.b.c this adds
            // a.b.config, a.b.configuration and a.b.spring.
            if (lastDot > 0) {
                basePackage = basePackage.substring(0, lastDot);
                for (String suffix : commonConfigPackageSuffixes) {
                    packagesToSearch.add(basePackage + "." + suffix);
                }
            }

            for (String pkg : packagesToSearch) {
                if (pkg == null || pkg.isEmpty()) continue;
                try {
                    findClassesInPackage(pkg, classLoader, configClasses);
                } catch (Exception e) {
                    log.debug("Failed to scan package {}: {}", pkg, e.getMessage());
                }
            }

            // The result is cached even when some packages failed to scan, so those failures are
            // not retried for this loader and package. Only an exception thrown outside the
            // per-package loop prevents caching.
            CONFIG_CLASSES_BY_PACKAGE_CACHE.put(cacheKey, java.util.Collections.unmodifiableSet(new HashSet<>(configClasses)));
        } catch (Exception e) {
            log.debug("Failed to find configuration classes: {}", e.getMessage());
        }

        return configClasses;
    }
    
    /**
     * Attempts to find classes in a package by trying common naming patterns.
     * This is a simple approach instead of a full package scan.
     * 
     * @param packageName package to search
     * @param classLoader class loader to use
     * @param result set to add found classes to
     */
    private static void findClassesInPackage(String packageName, ClassLoader classLoader, Set<Class<?>> result) {
        try {
            // Try to find configuration classes by common naming patterns
            String[] suffixes = {"Configuration", "Config", "BeanConfiguration", "BeanConfig"};
            // Six prefixes times four suffixes give 24 probes per package, from "Configuration" up
            // to names such as "MonitoringBeanConfig".
            String[] prefixes = {"", "App", "Application", "Spring", "Web", "Monitoring"};
            
            for (String prefix : prefixes) {
                for (String suffix : suffixes) {
                    try {
                        String className = prefix.isEmpty() 
                            ? packageName + "." + suffix
                            : packageName + "." + prefix + suffix;
                        Class<?> clazz = Class.forName(className, false, classLoader);
                        if (isConfigurationClass(clazz)) {
                            result.add(clazz);
                            log.debug("Found configuration class: {}", className);
                        }
                    } catch (ClassNotFoundException e) {
                        // Ignore - class not found
                    }
                }
            }
            
            // Also try to find inner configuration classes in test classes of this package
            findInnerConfigurationClassesInPackage(packageName, classLoader, result);
        } catch (Exception e) {
            log.debug("Failed to find classes in package {}: {}", packageName, e.getMessage());
        }
    }
    
    /**
     * Finds inner configuration classes in test classes within the given package.
     * This is a fallback for cases where configuration is defined in the test class itself.
     * 
     * @param packageName package to search
     * @param classLoader class loader to use
     * @param result set to add found classes to
     */
    private static void findInnerConfigurationClassesInPackage(String packageName, ClassLoader classLoader, Set<Class<?>> result) {
        try {
            // Try to find test classes that might contain inner configuration classes
            // Common test class name patterns
            String[] testClassSuffixes = {"Test", "Tests", "BeanMethodTest", "ConfigurationTest"};
            
            for (String suffix : testClassSuffixes) {
                try {
                    // The suffix is used as the whole simple name, so this looks for classes
                    // literally named Test, Tests and so on in the package.
                    String testClassName = packageName + "." + suffix;
                    Class<?> testClass = Class.forName(testClassName, false, classLoader);
                    
                    // Scan inner classes
                    Class<?>[] innerClasses = testClass.getDeclaredClasses();
                    for (Class<?> innerClass : innerClasses) {
                        if (isConfigurationClass(innerClass)) {
                            result.add(innerClass);
                            log.debug("Found inner configuration class {} in test class {}", innerClass.getName(), testClass.getName());
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // Ignore - test class not found
                }
            }
        } catch (Exception e) {
            log.debug("Failed to find inner configuration classes in package {}: {}", packageName, e.getMessage());
        }
    }
    
    /**
     * Checks if a class is a Spring configuration class.
     * 
     * @param clazz class to check
     * @return true if class is a configuration class
     */
    private static boolean isConfigurationClass(Class<?> clazz) {
        if (clazz == null || clazz.isInterface() || clazz.isAnnotation() || clazz.isEnum()) {
            return false;
        }
        // Check for @Configuration or @AutoConfiguration annotation
        for (java.lang.annotation.Annotation ann : clazz.getAnnotations()) {
            if (ann != null && ann.annotationType() != null) {
                String name = ann.annotationType().getName();
                if ("org.springframework.context.annotation.Configuration".equals(name) ||
                    "org.springframework.boot.autoconfigure.AutoConfiguration".equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tries to create a bean from a configuration class by executing its @Bean methods.
     * 
     * @param configClass configuration class
     * @param targetType type to create
     * @param testMode test mode
     * @param creatingTypes types currently being created (for cycle detection)
     * @param applicationEnvironment application environment variables
     * @return created bean or null
     */
    private static Object tryCreateBeanFromConfigClass(Class<?> configClass, Class<?> targetType, TestMode testMode, Set<Class<?>> creatingTypes, Map<String, String> applicationEnvironment) {
        try {
            // Add configuration class to creatingTypes to prevent cycles
            creatingTypes.add(configClass);
            try {
                // Create instance of configuration class (using our own logic with DI)
                Object configInstance = createInstance(configClass, testMode, applicationEnvironment, creatingTypes);
                if (configInstance == null) {
                    return null;
                }
                
                // Get all @Bean methods from configuration class
                List<Method> beanMethods = BEAN_METHODS_BY_CONFIG_CLASS_CACHE.computeIfAbsent(configClass, cls -> {
                    List<Method> methods = new ArrayList<>();
                    for (Method m : cls.getDeclaredMethods()) {
                        if (isBeanMethod(m)) {
                            methods.add(m);
                        }
                    }
                    return java.util.Collections.unmodifiableList(methods);
                });

                log.debug("Searching for @Bean methods in {} that return {}", configClass.getName(), targetType.getName());
                
                for (Method method : beanMethods) {
                    if (!isBeanMethod(method)) {
                        continue;
                    }
                    
                    log.debug("Found @Bean method: {} returning {}", method.getName(), method.getReturnType().getName());
                    
                    // Check if method returns a compatible type (either direction of assignability, or same name)
                    boolean isCompatible = targetType.isAssignableFrom(method.getReturnType()) || 
                                          method.getReturnType().isAssignableFrom(targetType) ||
                                          (targetType.getName().equals(method.getReturnType().getName()));
                    
                    log.debug("Type compatibility check: targetType={}, returnType={}, isAssignableFrom={}, reverse={}, nameEquals={}", 
                             targetType.getName(), method.getReturnType().getName(),
                             targetType.isAssignableFrom(method.getReturnType()),
                             method.getReturnType().isAssignableFrom(targetType),
                             targetType.getName().equals(method.getReturnType().getName()));
                    
                    if (!isCompatible) {
                        log.debug("@Bean method {} returns {} which is not compatible with {}", 
                                 method.getName(), method.getReturnType().getName(), targetType.getName());
                        continue;
                    }
                    
                    log.debug("@Bean method {} returns compatible type {} for target {}", 
                             method.getName(), method.getReturnType().getName(), targetType.getName());
                    
                    // Found a matching @Bean method - invoke it
                    try {
                        method.setAccessible(true);
                        
                        // Get method parameters and create arguments (dependencies)
                        Parameter[] params = method.getParameters();
                        Object[] args = new Object[params.length];
                        
                        // Create dependencies for method parameters recursively
                        for (int i = 0; i < params.length; i++) {
                            // @Bean parameters follow the same rules as constructor parameters:
                            // @Lazy, @Value, @ConfigurationProperties, then default or dependency.
                            args[i] = createConstructorArg(params[i], testMode, creatingTypes, applicationEnvironment);
                        }
                        
                        log.debug("Invoking @Bean method {} with {} parameters", method.getName(), args.length);
                        
                        // Invoke the @Bean method
                        Object bean = method.invoke(configInstance, args);
                        
                        // The result must be an instance of the target type as loaded here. A
                        // class with the same name from another loader passes the name check above
                        // but is rejected at this point.
                        if (bean != null && targetType.isAssignableFrom(bean.getClass())) {
                            log.info("Successfully created {} from @Bean method {} in {}", 
                                    targetType.getName(), method.getName(), configClass.getName());
                            return bean;
                        } else {
                            log.warn("@Bean method {} returned null or incompatible type: {}", 
                                    method.getName(), bean != null ? bean.getClass().getName() : "null");
                        }
                    } catch (Exception e) {
                        log.warn("Failed to invoke @Bean method {} in {}: {}", 
                                method.getName(), configClass.getName(), e.getMessage(), e);
                        // Continue to next method
                    }
                }
                
                log.debug("No suitable @Bean method found in {} for {}", configClass.getName(), targetType.getName());
                return null;
            } finally {
                // Remove configuration class from creatingTypes
                creatingTypes.remove(configClass);
            }
        } catch (Exception e) {
            log.debug("Failed to create bean from config class {}: {}", configClass.getName(), e.getMessage());
            return null;
        }
    }
    
    /**
     * Checks if a method is annotated with @Bean.
     * 
     * @param method method to check
     * @return true if method is annotated with @Bean
     */
    private static boolean isBeanMethod(Method method) {
        if (method == null) {
            return false;
        }
        for (java.lang.annotation.Annotation ann : method.getAnnotations()) {
            if (ann != null && ann.annotationType() != null) {
                String name = ann.annotationType().getName();
                if ("org.springframework.context.annotation.Bean".equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }


    // ─── RANDOM replay helpers ──────────────────────────────────────────────

    /**
     * Public API: loads RANDOM traces from the trace data into the bootstrap NowRandomSpyCache
     * so they are available during replay.
     * Does NOT clear after the call; caller must call {@link #clearRandomReplayTraces()} when done.
     */
    public static void installRandomReplayTraces() {
        // This loads traces without clearing anything first, so it replaces whatever list is
        // currently in the cache.
        loadRandomTracesForReplay();
    }

    /**
     * Public API: clears the RANDOM replay traces from the bootstrap cache.
     * Call after the replay session completes.
     */
    public static void clearRandomReplayTraces() {
        clearRandomReplayData();
    }


    /**
     * Loads RANDOM traces from the trace data, parses their string JSON representations
     * into proper Java objects, and pushes them into the bootstrap
     * {@code NowRandomSpyCache.RANDOM_REPLAY_TRACES} so that recorded values can be
     * injected during replay.
     *
     * <p>Each entry is {placeClassName, placeMethod, className, method, parsedValue, order}.
     */
    private static void loadRandomTracesForReplay() {
        java.util.List<io.meldetro.replay.TestPlan.TraceDefinition> allTraces = RepositoryStubFactory.getTraceData();
        if (allTraces == null || allTraces.isEmpty()) {
            return;
        }

        java.util.List<Object[]> randomTraces = new java.util.ArrayList<>();
        for (io.meldetro.replay.TestPlan.TraceDefinition td : allTraces) {
            if (td.typeTrace != io.meldetro.replay.TestPlan.TypeTrace.RANDOM) {
                continue;
            }
            // A trace without a call site gets empty strings rather than nulls for its place
            // fields.
            String placeClassName = td.placeCall != null ? td.placeCall.className : "";
            String placeMethod = td.placeCall != null ? td.placeCall.method : "";
            Object parsedValue = parseRandomReturnValue(td.returnValue, td.className, td.method);
            // The element order must match the layout in the method comment, because entries are
            // plain arrays with no field names.
            randomTraces.add(new Object[]{placeClassName, placeMethod, td.className, td.method, parsedValue, td.order});
        }

        // When no trace is of type RANDOM, the cache is not written at all, and any list already
        // there is kept.
        if (randomTraces.isEmpty()) {
            log.debug("No RANDOM traces found in trace data");
            return;
        }

        log.info("Parsed {} RANDOM traces for replay", randomTraces.size());

        // Push into the bootstrap-loaded NowRandomSpyCache (loaded by null classloader),
        // not into the application CL version.
        try {
            // A null class loader in Class.forName means the bootstrap loader, so this reaches the
            // copy of NowRandomSpyCache loaded there, not the copy the application loader sees.
            // The two copies are separate classes with separate static fields. Passing false for
            // initialize looks up the class without running its static initializers.
            Class<?> bootstrapCache = Class.forName(
                    "io.meldetro.replay.agent.outgoing.NowRandomSpyCache", false, null);
            java.lang.reflect.Field field = bootstrapCache.getDeclaredField("RANDOM_REPLAY_TRACES");
            field.setAccessible(true);
            // This replaces the whole list rather than appending to it, so traces from an earlier
            // load are dropped. The same static field is shared by everything that reads the
            // bootstrap copy.
            field.set(null, randomTraces);
            log.info("Loaded {} RANDOM traces into bootstrap NowRandomSpyCache", randomTraces.size());
        } catch (Throwable e) {
            log.warn("Failed to load RANDOM traces into bootstrap CL version: {}. "
                    + "Trying application CL version as fallback.", e.getMessage());
            // Fallback: try the application-loaded version
            try {
                // This branch runs only when the bootstrap lookup or the reflective write fails.
                // It writes to whatever NowRandomSpyCache this class was linked against, which may
                // be a different copy from the one read during replay.
                NowRandomSpyCache.RANDOM_REPLAY_TRACES = randomTraces;
            } catch (Throwable fallbackError) {
                log.error("Failed to load RANDOM traces for replay: {}", fallbackError.getMessage());
            }
        }
    }

    /**
     * Clears the RANDOM replay traces and session from the bootstrap NowRandomSpyCache.
     * Called after test execution (or on error) to ensure clean state.
     */
    private static void clearRandomReplayData() {
        try {
            Class<?> bootstrapCache = Class.forName(
                    "io.meldetro.replay.agent.outgoing.NowRandomSpyCache", false, null);
            java.lang.reflect.Field tracesField = bootstrapCache.getDeclaredField("RANDOM_REPLAY_TRACES");
            tracesField.setAccessible(true);
            // The traces are nulled before the session is cleared. If the lookup of
            // clearRandomReplaySession fails, the traces are already gone, and the fallback then
            // clears the application-loader copy as well.
            tracesField.set(null, null);

            java.lang.reflect.Method clearMethod = bootstrapCache.getDeclaredMethod("clearRandomReplaySession");
            clearMethod.setAccessible(true);
            clearMethod.invoke(null);
        } catch (Throwable e) {
            // Fallback to the application-loaded version
            try {
                NowRandomSpyCache.RANDOM_REPLAY_TRACES = null;
                NowRandomSpyCache.clearRandomReplaySession();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Parses a string representation of a RANDOM call return value back to the proper Java type.
     *
     * <p>The traces store values as JSON (e.g. {@code "123e4567-e89b-12d3-a456-426614174000"}
     * for java.util.UUID). We parse this to produce the appropriate Java object.
     *
     * @param returnValueStr raw JSON string from TraceDefinition.returnValue
     * @param className fully qualified class name from TraceDefinition.className
     * @param methodName method name from TraceDefinition.method (used for the Random classes)
     * @return parsed Java object (UUID, number, boolean, date/time, or the raw string)
     */
    private static Object parseRandomReturnValue(String returnValueStr, String className, String methodName) {
        if (returnValueStr == null || returnValueStr.trim().isEmpty()) {
            return null;
        }

        // First try typed JSON
        String trimmed = returnValueStr.trim();
        try {
            Object parsed = JsonConvert.objectFromJsonWithType(trimmed);
            // The typed result is used only when it fits the trace's class. Otherwise a bare
            // number could be taken as a value of some other type, and text parsing decides
            // instead.
            if (parsed != null && isExpectedRandomType(parsed, className)) {
                return parsed;
            }
        } catch (Exception ignored) {
            // Not valid JSON or type mismatch - try text interpretation
        }
        // Handle JSON-escaped strings like "\"uuid\""
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
            // Unescape common JSON escapes
            trimmed = trimmed.replace("\\\"", "\"").replace("\\\\", "\\");
        }

        try {
            // A null className makes this switch throw. The catch below then logs the problem and
            // returns the raw text.
            switch (className) {
                case "java.util.UUID":
                    return UUID.fromString(trimmed);
                case "java.util.Random":
                case "java.util.concurrent.ThreadLocalRandom":
                case "java.util.SplittableRandom":
                    return parseRandomMethodReturnValue(trimmed, methodName);
                case "java.time.Instant":
                    return parseInstant(trimmed);
                case "java.time.LocalDate":
                    return parseLocalDate(trimmed);
                case "java.time.LocalTime":
                    return parseLocalTime(trimmed);
                case "java.time.LocalDateTime":
                    return parseLocalDateTime(trimmed);
                case "java.time.ZonedDateTime":
                    return parseZonedDateTime(trimmed);
                case "java.time.OffsetDateTime":
                    return parseOffsetDateTime(trimmed);
                default:
                    // Fallback: return as String
                    log.warn("Unknown RANDOM trace className: {}. Returning raw string.", className);
                    return trimmed;
            }
        } catch (Exception e) {
            log.warn("Failed to parse RANDOM returnValue '{}' for {}.{}: {}",
                    returnValueStr, className, methodName, e.getMessage());
            return trimmed;
        }
    }

    /**
     * Parses a {@code java.util.Random}, {@code ThreadLocalRandom}, or {@code SplittableRandom}
     * method call return value based on the method name.
     * Returns the matching type (double, int, long, boolean, float).
     */
    private static Object parseRandomMethodReturnValue(String value, String methodName) {
        if (methodName == null || value == null) {
            return value;
        }
        try {
            switch (methodName) {
                case "nextDouble":
                case "nextGaussian":
                    return Double.parseDouble(value);
                case "nextInt":
                    return Integer.parseInt(value);
                case "nextLong":
                    return Long.parseLong(value);
                case "nextBoolean":
                    // parseBoolean never throws: "true" in any letter case gives true, and
                    // everything else gives false.
                    return Boolean.parseBoolean(value);
                case "nextFloat":
                    return Float.parseFloat(value);
                default:
                    // Unknown methods: try a number, otherwise return the raw string
                    try {
                        // Unknown methods are guessed from the text: "3.5" gives a Double, "42"
                        // gives a Long, and "abc" stays a String.
                        if (value.contains(".")) {
                            return Double.parseDouble(value);
                        }
                        return Long.parseLong(value);
                    } catch (NumberFormatException nfe) {
                        return value;
                    }
            }
        } catch (NumberFormatException e) {
            log.warn("Failed to parse Random.{}() value '{}': {}", methodName, value, e.getMessage());
            return value;
        }
    }

    private static Instant parseInstant(String trimmed) {
        try {
            return Instant.parse(trimmed);
        } catch (Exception e) {
            try {
                // A bare integer is read as epoch milliseconds, so "1500" is 1.5 seconds after the
                // epoch.
                return Instant.ofEpochMilli(Long.parseLong(trimmed));
            } catch (Exception e2) {
                try {
                    int dot = trimmed.indexOf('.');
                    if (dot > 0) {
                        long seconds = Long.parseLong(trimmed.substring(0, dot));
                        String frac = trimmed.substring(dot + 1);
                        int nanos;
                        // The fraction is right-padded to nine digits. For "10.5", "5" is
                        // multiplied by ten eight times, giving 500000000 ns after second 10.
                        if (frac.length() < 9) {
                            nanos = frac.isEmpty() ? 0 : Integer.parseInt(frac);
                            for (int i = frac.length(); i < 9; i++) nanos *= 10;
                        } else {
                            // Digits past the ninth are dropped, not rounded, so "10.1234567891"
                            // keeps 123456789 ns.
                            nanos = Integer.parseInt(frac.substring(0, 9));
                        }
                        return Instant.ofEpochSecond(seconds, nanos);
                    }
                } catch (Exception e3) {
                    log.warn("Cannot parse Instant from '{}': {}", trimmed, e3.getMessage());
                    return null;
                }
                // Reached when the text has no dot after its first character, so it is neither ISO
                // nor epoch milliseconds nor seconds with a fraction.
                log.warn("Cannot parse Instant from '{}': {}", trimmed, e2.getMessage());
                return null;
            }
        }
    }

    private static int[] parseBracketIntArray(String s) {
        if (s == null || !s.startsWith("[") || !s.endsWith("]")) {
            return null;
        }
        String inner = s.substring(1, s.length() - 1).trim();
        if (inner.isEmpty()) {
            return new int[0];
        }
        // Whitespace around commas is allowed, so "[1, 2, 3]" parses. Any part that is not an int
        // makes the whole array null.
        String[] parts = inner.split("\\s*,\\s*");
        int[] out = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Integer.parseInt(parts[i].trim());
            }
            return out;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LocalDate parseLocalDate(String trimmed) {
        try {
            return LocalDate.parse(trimmed);
        } catch (Exception e) {
            int[] a = parseBracketIntArray(trimmed);
            if (a != null && a.length >= 3) {
                // At least three ints are read as year, month and day. Any extra elements are
                // ignored.
                return LocalDate.of(a[0], a[1], a[2]);
            }
            // When the bracket form does not fit, the original ISO parse exception is rethrown. It
            // is logged by the caller, which keeps the raw text.
            throw e;
        }
    }

    private static LocalTime parseLocalTime(String trimmed) {
        try {
            return LocalTime.parse(trimmed);
        } catch (Exception e) {
            int[] a = parseBracketIntArray(trimmed);
            if (a != null && a.length >= 4) {
                // Four or more ints are read as hour, minute, second and nanosecond, and exactly
                // three as hour, minute and second. Fewer than three rethrow.
                return LocalTime.of(a[0], a[1], a[2], a[3]);
            }
            if (a != null && a.length == 3) {
                return LocalTime.of(a[0], a[1], a[2]);
            }
            throw e;
        }
    }

    private static LocalDateTime parseLocalDateTime(String trimmed) {
        try {
            return LocalDateTime.parse(trimmed);
        } catch (Exception e) {
            int[] a = parseBracketIntArray(trimmed);
            // All seven components, through nanoseconds, are required. A six-element array
            // rethrows the ISO parse exception.
            if (a != null && a.length >= 7) {
                return LocalDateTime.of(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
            }
            throw e;
        }
    }

    private static OffsetDateTime parseOffsetDateTime(String trimmed) {
        try {
            return OffsetDateTime.parse(trimmed);
        } catch (Exception e) {
            Instant instant = parseInstant(trimmed);
            if (instant != null) {
                // Without an ISO offset the instant is pinned to UTC, so the result does not
                // depend on the machine.
                return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
            }
            throw e;
        }
    }

    private static ZonedDateTime parseZonedDateTime(String trimmed) {
        try {
            return ZonedDateTime.parse(trimmed);
        } catch (Exception e) {
            Instant instant = parseInstant(trimmed);
            if (instant != null) {
                // This fallback uses the JVM's default zone, so the same trace can give a
                // different zone on another machine.
                return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
            }
            throw e;
        }
    }

    /**
     * Checks if the parsed result matches the expected type from the trace className.
     * Prevents misinterpretation where a number gets parsed as a date component.
     */
    private static boolean isExpectedRandomType(Object result, String className) {
        if (result == null) return false;
        switch (className) {
            case "java.util.Random":
            case "java.util.concurrent.ThreadLocalRandom":
            case "java.util.SplittableRandom":
                // Random methods return numbers or booleans, not dates/UUIDs/objects
                return result instanceof Number || result instanceof Boolean;
            case "java.util.UUID":
                return result instanceof UUID;
            case "java.time.Instant":
                return result instanceof Instant;
            case "java.time.LocalDate":
                return result instanceof LocalDate;
            case "java.time.LocalTime":
                return result instanceof LocalTime;
            case "java.time.LocalDateTime":
                return result instanceof LocalDateTime;
            case "java.time.ZonedDateTime":
                return result instanceof ZonedDateTime;
            case "java.time.OffsetDateTime":
                return result instanceof OffsetDateTime;
            default:
                // Unknown classes never accept the typed JSON result, so they always take the text
                // path and end up as a raw string.
                return false;
        }
    }
}
