package io.meldetro.replay;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.meldetro.replay.agent.UnitAgent;
import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.spring.RestTemplateReplaySupport;
import io.meldetro.replay.spring.TraceBasedAnswer;
import io.meldetro.replay.test_result.TestResultCollector;
import io.meldetro.replay.test_result.TestResultDTO;
import io.meldetro.replay.test_result.TestResultSender;
import io.meldetro.replay.test_result.UnitTestRunner;
import io.meldetro.replay.test_result.VerifyMessage;
import io.meldetro.replay.trace.TraceDataProvider;
import io.meldetro.replay.utils.TestUtils;
import io.meldetro.replay.utils.ThrowableDeserializer;
import io.meldetro.replay.verify.ResultVerifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicContainer;
import org.junit.jupiter.api.DynamicNode;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * Базовый класс для data-driven тестов с поддержкой unit, component и integration режимов.
 * 
 * Позволяет запускать тесты из plan.json файлов.
 * 
 * Пример использования:
 * <pre>
 * public class OrderServiceReplayTest extends ReplayTestBase {
 *     @Override
 *     protected List<ReplayTestConfiguration> getTestConfigurations() {
 *         return List.of(
 *             ReplayTestConfiguration.builder()
 *                 .planJson("plans/service-ban/test-planObject.json")
 *                 .description("BAN check: unauthorized user")
 *                 .build(),
 *             ReplayTestConfiguration.builder()
 *                 .planJson("plans/service-ban/test-planObject2.json")
 *                 .description("BAN check: another scenario")
 *                 .build()
 *         );
 *     }
 * }
 * </pre>
 */
public abstract class ReplayTestBase {
    
    private static final Logger log = LoggerFactory.getLogger(ReplayTestBase.class);

    /**
     * createResultVerifier, and getSnapshotsDirectory through it, run while this base class is being
     * constructed, before subclass fields are initialised. An override must not read its own
     * instance fields.
     */
    protected final ResultVerifier resultVerifier = createResultVerifier();


    /**
     * Создаёт экземпляр ResultVerifier для проверки результатов.
     *
     * @return ResultVerifier для проверки результатов тестов
     */
    protected ResultVerifier createResultVerifier() {
        return new ResultVerifier(getSnapshotsDirectory());
    }

    
    /**
     * Возвращает директорию со снимками для снимочного тестирования.
     *
     * @return относительный путь к директории со снимками
     */
    protected String getSnapshotsDirectory() {
        return "snapshots";
    }

    
    /**
     * Возвращает список конфигураций тестов для выполнения.
     *
     * @return список конфигураций тестов
     */
    protected abstract List<ReplayTestConfiguration> getTestConfigurations();

    
    /**
     * Генерирует и возвращает тесты для выполнения (file-based или object-based).
     *
     * @return поток dynamic тестов или контейнеров
     */
    @TestFactory
    public Stream<DynamicNode> generateTests() {
        // The collector is cleared first so that results left over from an earlier factory run in
        // the same JVM are not sent again with this run.
        TestResultCollector.getMapTestResultDTO().clear();
        List<ReplayTestConfiguration> configs = getTestConfigurations();
        if (configs == null || configs.isEmpty()) {
            // With no configurations, onClose is never attached and nothing is sent.
            return Stream.empty();
        }
        Stream<DynamicNode> stream = configs.stream().map(config -> {
            String fileName = extractFileName(config.getPlanJson());
            String containerName = config.getDescription() != null && !config.getDescription().isEmpty()
                    ? config.getDescription() : fileName;
            Stream<DynamicTest> tests;
            if (config.isTestPlan()) {
                // Передаём idScriptData в TestPlan перед генерацией тестов
                config.getTestPlanObject().idScriptData = config.getIdScriptData();
                tests = generateTestsFromTestPlanObject(config.getTestPlanObject());
            } else if (config.isFileBased() && isTestPlanFormat(config.getPlanJson())) {
                // Only files whose top level holds a "tests" array are split into one dynamic test
                // per entry. Any other file runs as a single Plan through executeTest.
                tests = generateTestsFromTestPlan(config.getPlanJson());
            } else {
                // A plain Plan config, whether file-based or object-based, becomes exactly one
                // dynamic test.
                DynamicTest test = DynamicTest.dynamicTest(containerName, () -> executeTest(config));
                tests = Stream.of(test);
            }
            return DynamicContainer.dynamicContainer(containerName, tests);
        });
        // JUnit closes the stream returned by a TestFactory after its dynamic tests have run. The
        // results collected by every test are therefore sent once, here, at the end.
        return stream.onClose(() -> {
            log.debug("All tests completed, sending accumulated test results");
            TestResultSender.sendTestResults();
        });
    }

    
    /**
     * Извлекает имя файла без расширения для имени контейнера.
     *
     * @param filePath путь к файлу
     * @return имя файла без расширения
     */
    private String extractFileName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "UnnamedTest";
        }
        Path path = Path.of(filePath);
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(".json")) {
            // This strips the five-character ".json" suffix, so
            // "plans/service-ban/test-planObject.json" gives "test-planObject". Other extensions
            // are kept.
            fileName = fileName.substring(0, fileName.length() - 5);
        }
        return fileName;
    }

    
    /**
     * Проверяет, является ли файл плана тестирования в формате TestPlan.
     *
     * @param planJsonPath путь к файлу плана
     * @return {@code true}, если файл в формате TestPlan, иначе {@code false}
     */
    private boolean isTestPlanFormat(String planJsonPath) {
        try {
            Path path = Path.of(planJsonPath);
            if (!Files.exists(path)) {
                return false;
            }
            // A missing file, or any read or parse error, yields false. Such a file then falls
            // back to running as a single Plan instead of failing here.
            Map<String, Object> json = TestPlan.MAPPER.readValue(path.toFile(), Map.class);
            
            // Формат TestPlan: должен быть массив "tests".
            return json.containsKey("tests")
                    && json.get("tests") instanceof List;
        } catch (Exception e) {
            return false;
        }
    }

    
    /**
     * Генерирует поток динамических тестов из объекта TestPlan.
     *
     * @param testPlan объект плана тестирования
     * @return поток динамических тестов
     */
    private Stream<DynamicTest> generateTestsFromTestPlanObject(TestPlan testPlan) {
        if (testPlan == null || testPlan.tests == null || testPlan.tests.isEmpty()) {
            return Stream.empty();
        }
        return testPlan.tests.stream()
            .map(test -> {
                String testName = test.name != null ? test.name : test.description;
                return DynamicTest.dynamicTest(testName, () -> executeTestFromTestPlan(testPlan, test));
            });
    }

    
    /**
     * Генерирует поток динамических тестов из файла TestPlan.
     *
     * @param planJsonPath путь к файлу плана
     * @return поток динамических тестов
     */
    private Stream<DynamicTest> generateTestsFromTestPlan(String planJsonPath) {
        try {
            Path path = Path.of(planJsonPath);
            TestPlan testPlan = TestPlan.fromJson(path);
            return generateTestsFromTestPlanObject(testPlan);
        } catch (Exception e) {
            // A plan that cannot be parsed fails test generation, with the path in the message,
            // rather than producing an empty container.
            throw new RuntimeException("Failed to generate tests from TestPlan: " + planJsonPath, e);
        }
    }

    
    /**
     * Выполняет один тест из TestPlan-файла.
     *
     * @param testPlan объект плана тестирования
     * @param test описание конкретного теста
     * @throws Throwable при ошибке выполнения теста
     */
    private void executeTestFromTestPlan(TestPlan testPlan, TestPlan.TestDefinition test) throws Throwable {
        log.info("▶️ Executing test: {} ({})", test.name, test.getVerificationMode());
        
        Plan plan = new Plan();
        // Наследуем настройки из testPlan (могут быть переопределены в test)
        plan.idScriptData = testPlan.idScriptData;
        plan.context = testPlan.context;
        // Если datastores отсутствуют в testPlan, создаём пустую Map
        plan.datastores = testPlan.datastores != null ? testPlan.datastores : new LinkedHashMap<>();
        
        // Переопределяем настройки из test если они указаны
        plan.entrypoint = test.entrypoint;
        plan.applicationEnvironment = test.applicationEnvironment;
        // The test's own mode wins, and the plan-level mode applies otherwise. When the test has
        // no testConfig, callTestType is null.
        plan.testMode = test.testConfig != null && test.testConfig.mode != null 
            ? test.testConfig.mode 
            : testPlan.testMode;
        // Without a test-level callType the value is METHOD. For unit tests this means
        // UnitTestRunner, since only WEB switches to WebTestRunner.
        plan.callType = test.testConfig != null && test.testConfig.callType != null
            ? test.testConfig.callType
            : TestCallType.METHOD;
        plan.callTestType = test.testConfig != null ? test.testConfig.callTestType : null;
        
        // Валидация плана
        validatePlan(plan);
        
        // Выполнение теста
        executeTestByMode(plan, test);
    }

    
    /**
     * Выполняет один тест по конфигурации (файлы или объекты).
     *
     * @param config конфигурация теста
     * @throws Throwable при ошибке выполнения
     */
    protected void executeTest(ReplayTestConfiguration config) throws Throwable {
        // Создаём TestDefinition из config для verifyTestResult
        TestPlan.TestDefinition test = new TestPlan.TestDefinition();
        // This definition carries only a name and expects no exception. It serves to label and
        // record the result.
        test.name = config.getDescription();
        test.description = config.getDescription();
        
        Plan plan;
        
        if (config.isObjectBased()) {
            if (config.getTestPlanObject() != null) {
                TestPlan testPlan = config.getTestPlanObject();
                // Every definition runs in turn inside this single dynamic test, and the first
                // failure stops the rest.
                for (TestPlan.TestDefinition testDef : testPlan.tests) {
                    executeTestFromTestPlan(testPlan, testDef);
                }
                return;
            }
            // Режим с объектами
            if (config.getPlanObject() == null) {
                throw new IllegalStateException("Config is object-based but has no objects");
            }
            plan = config.getPlanObject();
            
            // Если есть traceData, устанавливаем его в RepositoryStubFactory
            if (config.getTracesObject() != null && !config.getTracesObject().isEmpty()) {
                // Object-based traces are passed on only when non-empty. Otherwise this method
                // does not replace stub data set earlier.
                RepositoryStubFactory.setTraceData(config.getTracesObject());
            }
        } else {
            // Режим с файлами
            // Загрузка trace данных для моков
            if (config.getTraceJson() != null && !config.getTraceJson().isEmpty()) {
                // The call fails the test when the trace file yields no entries. Its traces then
                // answer the mocks, as object-based traces do.
                RepositoryStubFactory.setTraceData(loadTraceData(config.getTraceJson()).getTraceDefinitions());
            }
            Path path = Path.of(config.getPlanJson());
            plan = Plan.fromJson(path);
        }
        
        // Валидация плана
        validatePlan(plan);
        
        // Определение режима выполнения
        executeTestByMode(plan, test);
    }

    
    /**
     * Выбирает нужный режим выполнения теста (unit, component, integration).
     *
     * @param plan объект плана
     * @param test объект теста
     * @throws Throwable при ошибке выполнения
     */
    protected void executeTestByMode(Plan plan, TestPlan.TestDefinition test) throws Throwable {
        switch (plan.testMode) {
            case UNIT:
                executeUnitTest(plan, test);
                break;
            case COMPONENT:
                executeComponentTest(plan, test);
                break;
            case INTEGRATION:
                executeIntegrationTest(plan, test);
                break;
            default:
                throw new IllegalArgumentException("Unknown test mode: " + plan.testMode);
        }
    }

    
    /**
     * Выполняет unit-тест через UnitAgent и рефлексивный вызов метода.
     *
     * @param plan объект плана
     * @param test объект теста
     * @throws Throwable при ошибке выполнения
     */
    protected void executeUnitTest(Plan plan, TestPlan.TestDefinition test) throws Throwable {
        // Инициализация Unit Agent
        UnitAgent.initAgent();

        // Валидация entrypoint для unit test (нужен beanClass)
        if (plan.entrypoint == null) {
            throw new IllegalStateException("entrypoint is required for unit test");
        }
        // This is checked again here because executeUnitTest is protected and can be reached
        // without validatePlan.
        if (plan.entrypoint.effectiveBeanClass() == null) {
            throw new IllegalStateException("Either entrypoint.beanClass or entrypoint.abstractClassResolver is required for unit test");
        }

        // Установка trace данных
        if (test.traces != null) {
            // Without traces in the test, this method leaves stub data set earlier in place.
            RepositoryStubFactory.setTraceData(test.traces);
        }

        Object result = null;
        Throwable exception = null;
        
        // The REST replay is closed before verifyTestResult runs. An exception from closing it
        // leaves this method without any verification.
        try (AutoCloseable restReplay = RestTemplateReplaySupport.install(test.traces)) {
            try {
                // Выполнение через WebTestRunner (Servlet) или UnitTestRunner (STANDARD)
                if (plan.callType == TestCallType.WEB) {
                    result = WebTestRunner.executeUnit(plan);
                } else {
                    result = UnitTestRunner.execute(plan);
                }
            } catch (InvocationTargetException e) {
                // The reflective wrapper is unwrapped so that verification sees the exception
                // thrown by the target method itself.
                exception = e.getTargetException();
            } catch (Throwable e) {
                String className = e.getClass().getName();
                // The class is compared by name so that neither servlet API has to be on the
                // classpath. The javax and jakarta variants are unwrapped the same way.
                if (className.equals("javax.servlet.ServletException")
                        || className.equals("jakarta.servlet.ServletException")) {
                    try {
                        // getRootCause is called reflectively for the same reason. If it returns
                        // null or the call fails, the servlet exception itself is verified.
                        Method getRootCause = e.getClass().getMethod("getRootCause");
                        Throwable rootCause = (Throwable) getRootCause.invoke(e);
                        exception = rootCause != null ? rootCause : e;
                    } catch (Exception ignored) {
                        exception = e;
                    }
                } else {
                    exception = e;
                }
            }
        }

        verifyTestResult(result, exception, test, plan, null);
    }

    
    /**
     * Выполняет component-тест через Spring Boot Replay (поднимает контекст).
     *
     * @param plan объект плана
     * @param test объект теста
     * @throws Throwable при ошибке выполнения
     */
    protected void executeComponentTest(Plan plan, TestPlan.TestDefinition test) throws Throwable {
        UnitAgent.initAgent();
        // Для datastores без явного режима по умолчанию используем NOOP
        if (plan.datastores != null) {
            // Datastores with no mode are switched to NOOP in place, so the plan object keeps that
            // mode afterwards.
            plan.datastores.values().forEach(ds -> {
                if (ds.mode == null) {
                    ds.mode = Plan.DatastoreMode.NOOP;
                }
            });
        }
        // Установка trace данных
        if (test.traces != null) {
            RepositoryStubFactory.setTraceData(test.traces);
        }
        // Устанавливаем replay-трейсы на время выполнения теста
        UnitTestRunner.installRandomReplayTraces();
        
        Object result = null;
        Throwable exception = null;
        
        // Запуск Spring контекста
        ReplayLauncher launcher = new ReplayLauncher(plan);
        // Random replay traces are installed before the context starts and cleared in the finally
        // after the entrypoint call. They therefore cover both startup and the call; a failed
        // start clears them in the outer finally.
        try {
            launcher.start();
            // Проверка контекста
            Assertions.assertNotNull(launcher.getContext(), "Spring context должен быть создан");

            // Выполнение entrypoint (в try-with-resources для install на время вызова; с трейсами из теста)
            try (AutoCloseable restReplay = RestTemplateReplaySupport.install(test.traces)) {
                try {
                    // Any Throwable from the call is kept for verification instead of propagating.
                    result = launcher.invoke();
                } catch (Throwable t) {
                    exception = t;
                }
            } finally {
                UnitTestRunner.clearRandomReplayTraces();
            }

            // MockMvc/HTTP возвращает 4xx/5xx вместо throw — преобразуем в exception для verify
            if (exception == null && result instanceof ResponseEntity<?> resp) {
                int statusCode = resp.getStatusCodeValue();
                // A 4xx or 5xx response counts as an exception only when the test expects one. For
                // example, a 404 becomes a RuntimeException whose message starts "Server returned
                // HTTP 404". Without an expected exception, the ResponseEntity goes to verify as a
                // normal result.
                if (statusCode >= 400 && statusCode < 600 && test.expectsException()) {
                    Object body = resp.getBody();
                    String bodyStr = body != null ? body.toString() : "";
                    exception = new RuntimeException("Server returned HTTP " + statusCode
                            + " (expected exception occurred server-side). Body: " + bodyStr);
                }
            }

            // Верификация результата (включая ожидаемые исключения)
            verifyTestResult(result, exception, test, plan, launcher);
        } finally {
            // The context is closed even when startup or verification throws.
            UnitTestRunner.clearRandomReplayTraces();
            launcher.close();
        }
    }

    
    /**
     * Выполняет integration-тест (пока не реализовано, запускает как component).
     *
     * @param plan объект плана
     * @param test объект теста
     * @throws Throwable при ошибке выполнения
     */
    protected void executeIntegrationTest(Plan plan, TestPlan.TestDefinition test) throws Throwable {
        // Пока используем component тесты как fallback
        log.warn("Integration test mode is not fully implemented yet. Running as component test.");
        // Integration tests run exactly the component path.
        executeComponentTest(plan, test);
    }

    
    /**
     * Универсальный метод верификации результата теста (result, exception).
     *
     * @param result результат выполнения теста
     * @param exception исключение, если произошло
     * @param test объект теста
     * @param plan объект плана
     * @param launcher объект лаунчера Spring контекста
     * @throws Throwable при ошибке верификации
     */
    protected void verifyTestResult(Object result, Throwable exception, TestPlan.TestDefinition test, Plan plan, ReplayLauncher launcher) throws Throwable {
        if (test == null) {
            log.warn("verifyTestResult called with null test definition");
            return;
        }
        
        log.debug("verifyTestResult called for test: {}", test.name);
        
        // Создаём TestResultDTO для отправки результата
        TestResultDTO testResult = new TestResultDTO();
        testResult.setTestCallId(TestUtils.getTestCallId());
        testResult.setCallTime(OffsetDateTime.now());
        
        // Устанавливаем id из TestDefinition
        testResult.setId(test.id);
        log.debug("Test result DTO created with id: {}", test.id);
        
        try {
            // There are four outcomes: expected and thrown, expected but not thrown, an unexpected
            // exception, and a normal result. Each one records its own TestResultDTO before
            // rethrowing.
            if (test.expectsException()) {
                if (exception != null) {
                    try {
                        resultVerifier.verifyException(exception, test);
                        log.info("✅ Test '{}': Expected exception verified", test.name);
                        
                        // Отправка успешного результата
                        testResult.setIsSuccess(true);
                        // Results are grouped by the plan's idScriptData.
                        collectTestResult(plan.getIdScriptData(), testResult);
                        return;
                    } catch (AssertionError e) {
                        // Извлекаем expected и actual из стандартного JUnit сообщения
                        testResult.setIsSuccess(false);
                        testResult.setVerifyMessage(extractVerifyMessageFromAssertionError(e, exception, test));
                        collectTestResult(plan.getIdScriptData(), testResult);
                        throw e;
                    }
                } else {
                    // Исключение ожидалось, но не было выброшено
                    String expectedExceptionDesc = test.expectedError != null 
                        ? test.expectedError.getErrorJson() 
                        : (test.expectException != null ? test.expectException : "unknown");
                    String errorMessage = "Expected exception " + expectedExceptionDesc + " but test completed successfully with result: " + result;
                    
                    testResult.setIsSuccess(false);
                    testResult.setVerifyMessage(createVerifyMessage(expectedExceptionDesc, resultToString(result), errorMessage));
                    collectTestResult(plan.getIdScriptData(), testResult);
                    Assertions.fail(errorMessage);
                }
            } else {
                // Ожидается успешное выполнение
                if (exception != null) {
                    log.error("❌ Test '{}': Unexpected exception - {}: {}", test.name, exception.getClass().getName(), exception.getMessage());
                    
                    // Отправка результата с ошибкой
                    testResult.setIsSuccess(false);
                    testResult.setError(exceptionToString(exception));
                    collectTestResult(plan.getIdScriptData(), testResult);
                    // The original exception is rethrown, so JUnit reports it with its own type.
                    throw exception;
                } else {
                    try {
                        resultVerifier.verify(result, test);
                        
                        // Отправка успешного результата
                        testResult.setIsSuccess(true);
                        collectTestResult(plan.getIdScriptData(), testResult);
                    } catch (AssertionError e) {
                        // JUnit AssertionError содержит сообщение в формате "expected: <...> but was: <...>"
                        testResult.setIsSuccess(false);
                        testResult.setVerifyMessage(extractVerifyMessageFromAssertionError(e, result, test));
                        collectTestResult(plan.getIdScriptData(), testResult);
                        throw e;
                    }
                }
            }
        } catch (Throwable t) {
            // Если результат ещё не был записан, отправляем результат с ошибкой
            if (!(t instanceof AssertionError) && testResult.getIsSuccess() == null) {
                // Only failures that no branch above has recorded reach this point, such as a
                // non-assertion exception thrown by the verifier. Assertion errors are skipped,
                // and so are branches that already set isSuccess, so a test is never recorded
                // twice. Assertions.fail throws an AssertionError subclass, so it also passes
                // through without a second entry.
                testResult.setIsSuccess(false);
                testResult.setError(exceptionToString(t));
                collectTestResult(plan.getIdScriptData(), testResult);
            }
            throw t;
        }
    }


    /**
     * Преобразует исключение в строковое представление для логирования.
     *
     * @param exception исключение для преобразования
     * @return строковое представление исключения, или {@code null}
     */
    private String exceptionToString(Throwable exception) {
        if (exception == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(exception.getClass().getName());
        if (exception.getMessage() != null) {
            sb.append(": ").append(exception.getMessage());
        }
        StackTraceElement[] stackTrace = exception.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            // Only the top two stack frames are kept, for example
            // "java.lang.IllegalStateException: boom\n\tat A.b(A.java:10)\n\tat C.d(C.java:20)".
            sb.append("\n\tat ").append(stackTrace[0]);
            if (stackTrace.length > 1) {
                sb.append("\n\tat ").append(stackTrace[1]);
            }
        }
        return sb.toString();
    }

    
    /**
     * Преобразует результат в строку (JSON).
     *
     * @param result результат любого типа
     * @return строковое представление результата
     */
    private String resultToString(Object result) {
        if (result == null) {
            return "null";
        }
        
        try {
            // A new mapper with JavaTimeModule is built on every call so that java.time values
            // serialise as JSON. Anything Jackson cannot write falls back to toString().
            ObjectMapper mapper = new ObjectMapper()
                    .registerModule(new JavaTimeModule());
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
        } catch (Exception e) {
            return result.toString();
        }
    }

    
    /**
     * Извлекает ожидаемое значение из TestDefinition для отображения.
     *
     * @param test объект теста
     * @return строка с ожидаемым значением или {@code null}
     */
    private String getExpectedValue(TestPlan.TestDefinition test) {
        // expectedResult takes priority, then expectedError, then expectException.
        if (test.expectedResult != null) {
            try {
                ObjectMapper mapper = new ObjectMapper()
                        .registerModule(new JavaTimeModule());
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(test.expectedResult);
            } catch (Exception e) {
                return String.valueOf(test.expectedResult);
            }
        } else if (test.expectedError != null) {
            return test.expectedError.getErrorJson();
        } else if (test.expectException != null) {
            return test.expectException;
        }
        return null;
    }

    
    /**
     * Создаёт VerifyMessage из ошибки верификации.
     *
     * @param expected ожидаемое значение
     * @param actual фактическое значение
     * @param message сообщение об ошибке
     * @return объект VerifyMessage
     */
    private VerifyMessage createVerifyMessage(String expected, String actual, String message) {
        return new VerifyMessage(expected, actual, message);
    }

    
    
    /**
     * Извлекает VerifyMessage из AssertionError.
     * 
     * Expected берётся из TestDefinition (expectedError, expectException или ожидаемый результат),
     * а при отсутствии — из сообщения AssertionError. Actual извлекается из сообщения AssertionError,
     * а если это не удалось — из переданного фактического значения. Message — полное сообщение AssertionError.
     *
     * @param e AssertionError для извлечения
     * @param actualValue фактическое значение (результат теста - result или exception)
     * @param test TestDefinition с данными об ожидаемом значении из JSON
     * @return VerifyMessage с полями expected, actual, message
     */
    private VerifyMessage extractVerifyMessageFromAssertionError(AssertionError e, Object actualValue, TestPlan.TestDefinition test) {
        String errorMessage = e.getMessage();
        String expected = null;
        String actual = null;
        
        // 1. Извлекаем expected из TestDefinition
        if (test.expectedError != null) {
            // Пытаемся восстановить исключение из errorJson и взять его сообщение
            try {
                // The expected text is the restored exception's message when errorJson can be
                // turned back into a Throwable that has a message. Otherwise the raw errorJson is
                // used. getExpectedValue is reached only when expectedError and expectException
                // are both null, so there it can only yield the expectedResult JSON.
                Throwable restored = ThrowableDeserializer.deserialize(test.expectedError.getErrorJson());
                if (restored != null && restored.getMessage() != null) {
                    expected = restored.getMessage();
                    log.debug("Extracted expected from restored exception: {}", expected);
                } else {
                    // Если не удалось восстановить, используем как есть
                    expected = test.expectedError.getErrorJson();
                    log.debug("Using expectedError.getErrorJson() as expected: {}", expected);
                }
            } catch (Exception ex) {
                // Если не удалось десериализовать, используем errorJson как есть
                log.warn("Failed to deserialize expectedError, using JSON as is: {}", ex.getMessage());
                expected = test.expectedError.getErrorJson();
            }
        } else if (test.expectException != null) {
            expected = test.expectException;
            log.debug("Using expectException as expected: {}", expected);
        } else {
            // Fallback: используем getExpectedValue
            expected = getExpectedValue(test);
            log.debug("Using getExpectedValue as expected: {}", expected);
        }
        
        // 2. Извлекаем actual из сообщения AssertionError
        if (errorMessage != null) {
            // Ищем "but was" или "Actual" и извлекаем фактическое значение из AssertionError
            int actualIndex = errorMessage.toLowerCase().indexOf("but was");
            // "but was" is matched case-insensitively, while "Actual" only matches with a capital
            // A. For "expected: <1> but was: <2>", the text between the first '<' and '>' after
            // the match gives "2".
            if (actualIndex < 0) {
                actualIndex = errorMessage.indexOf("Actual");
            }
            if (actualIndex >= 0) {
                int actualStart = errorMessage.indexOf('<', actualIndex);
                if (actualStart >= 0) {
                    // Ищем закрывающую скобку, но для больших JSON может быть много строк
                    int actualEnd = errorMessage.indexOf('>', actualStart + 1);
                    // Если скобки нет или значение длиннее 2000 символов, возможно это часть большого JSON
                    // Тогда ищем до конца сообщения или до маркера "<Click"
                    if (actualEnd < 0 || (actualEnd - actualStart) > 2000) {
                        // This applies when no '>' follows or the value spans more than 2000
                        // characters. The end is then the last '>' before a "<Click" marker, or
                        // before the end of the message, so a multi-line JSON value that contains
                        // '>' is not cut at its first '>'.
                        int searchEnd = errorMessage.length();
                        // Ищем маркер "<Click" (если есть)
                        int clickIndex = errorMessage.indexOf("<Click", actualStart);
                        if (clickIndex > actualStart && clickIndex < searchEnd) {
                            searchEnd = clickIndex;
                        }
                        // Ищем последний ">" перед маркером или до конца
                        actualEnd = errorMessage.lastIndexOf('>', searchEnd);
                        // If that last '>' lies at or before the start, the first '>' after '<' is
                        // used after all.
                        if (actualEnd <= actualStart) {
                            actualEnd = errorMessage.indexOf('>', actualStart + 1);
                        }
                    }
                    if (actualEnd > actualStart) {
                        // The angle brackets themselves are excluded and the surrounding
                        // whitespace is trimmed.
                        actual = errorMessage.substring(actualStart + 1, actualEnd).trim();
                        log.debug("Extracted actual from AssertionError (length: {}): {}", 
                            actual != null ? actual.length() : 0, 
                            actual != null && actual.length() > 100 ? actual.substring(0, 100) + "..." : actual);
                    }
                }
            }
            // Пробуем другие форматы "Actual:" или "actual:"
            if (actual == null) {
                // This handles messages with a line such as "Actual: 42". The value is the text
                // after the first colon on the first such line, here "42".
                String[] lines = errorMessage.split("\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("Actual") || line.startsWith("actual")) {
                        int colonIndex = line.indexOf(':');
                        if (colonIndex >= 0) {
                            actual = line.substring(colonIndex + 1).trim();
                            log.debug("Extracted actual from multiline format: {}", 
                                actual != null && actual.length() > 100 ? actual.substring(0, 100) + "..." : actual);
                            break;
                        }
                    }
                }
            }
        }
        
        // Если actual не удалось извлечь из AssertionError, используем параметр actualValue (фактический результат)
        if (actual == null) {
            // When the message gives no actual value, a thrown exception is shown by its message,
            // or by its class name when the message is null. Any other value is shown as JSON.
            if (actualValue instanceof Throwable) {
                Throwable ex = (Throwable) actualValue;
                actual = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
                log.debug("Extracted actual from exception parameter: {}", actual);
            } else {
                actual = resultToString(actualValue);
                log.debug("Extracted actual from result parameter: {}", 
                    actual != null && actual.length() > 100 ? actual.substring(0, 100) + "..." : actual);
            }
        }
        
        // 3. Если expected не удалось получить, пытаемся извлечь из AssertionError как fallback
        if (errorMessage != null && expected == null) {
            // This is reached only when the test definition gives no expected value. For
            // "expected: <1> but was: <2>", the text runs from the '<' after "expected" to the
            // last '>' before "but was", giving "1". An empty extract leaves expected null.
            int expectedIndex = errorMessage.toLowerCase().indexOf("expected");
            if (expectedIndex >= 0) {
                int expectedStart = errorMessage.indexOf('<', expectedIndex);
                if (expectedStart >= 0) {
                    // Ищем закрывающую скобку перед "but was" или "Actual"
                    int butWasIndex = errorMessage.toLowerCase().indexOf("but was", expectedStart);
                    if (butWasIndex < 0) {
                        butWasIndex = errorMessage.indexOf("Actual", expectedStart);
                    }
                    int expectedEnd;
                    if (butWasIndex > expectedStart && butWasIndex < errorMessage.length()) {
                        // Ищем последнюю ">" перед "but was" (может быть много строк)
                        expectedEnd = errorMessage.lastIndexOf('>', butWasIndex);
                    } else {
                        // Если нет "but was", ищем первую > после <
                        expectedEnd = errorMessage.indexOf('>', expectedStart + 1);
                    }
                    if (expectedEnd > expectedStart) {
                        String extractedExpected = errorMessage.substring(expectedStart + 1, expectedEnd).trim();
                        if (!extractedExpected.isEmpty()) {
                            expected = extractedExpected;
                            log.debug("Extracted expected from AssertionError: {}", expected);
                        }
                    }
                }
            }
        }
        
        // 4. Создаём VerifyMessage с полным сообщением ошибки
        return new VerifyMessage(expected, actual, errorMessage);
    }

    
    
    /**
     * Добавляет результат теста в коллектор.
     *
     * @param testGroupId идентификатор группы тестов
     * @param result результат теста для добавления
     */
    private void collectTestResult(UUID testGroupId, TestResultDTO result) {
        // Используем ключ testGroupId для группировки результатов по группам тестов
        List<TestResultDTO> results = TestResultCollector.getMapTestResultDTO()
                .computeIfAbsent(testGroupId, k -> Collections.synchronizedList(new ArrayList<>()));
        // Nothing is sent here. Each group keeps a synchronised list so that adds from
        // concurrently running tests are not lost, and TestResultSender sends the whole map when
        // the factory stream closes.
        results.add(result);
    }

    
    
    /**
     * Загружает trace данные для конкретного теста (для моков).
     *
     * @param traceJsonPath путь к файлу с trace данными
     * @return TraceDataProvider с загруженными данными
     */
    protected TraceDataProvider loadTraceData(String traceJsonPath) {
        TraceDataProvider traceProvider = new TraceDataProvider();
        Path tracePath = Path.of(traceJsonPath);
        traceProvider.loadTracesFromFile(tracePath);
        
        Map<String, List<TraceBasedAnswer.TraceEntry>> traceData = traceProvider.getTraceData();
        // An empty trace file fails the test, with its path in the message.
        Assertions.assertFalse(traceData.isEmpty(), "Trace data должна быть загружена из " + traceJsonPath);
        
        return traceProvider;
    }

    
    /**
     * Валидирует план теста перед выполнением.
     *
     * @param plan объект плана
     */
    protected void validatePlan(Plan plan) {
        Assertions.assertNotNull(plan.entrypoint, "Entrypoint не должен быть null");
        
        // Для component/integration тестов context нужен (если packedScanner не указан)
        if (plan.testMode != TestMode.UNIT) {
            // Проверяем, что указан либо packedScanner, либо context.mainClass
            List<String> packedScanner = TestUtils.getPackedScanner();
            boolean hasPackedScanner = packedScanner != null && !packedScanner.isEmpty();
            // A blank mainClass counts as missing. Component and integration plans need either a
            // non-empty packedScanner from TestUtils or a mainClass.
            boolean hasMainClass = plan.context != null && plan.context.mainClass != null && !plan.context.mainClass.isBlank();
            
            if (!hasPackedScanner && !hasMainClass) {
                // Ни packedScanner, ни mainClass не заданы — это ошибка
                Assertions.assertNotNull(plan.context, "Context не должен быть null");
                Assertions.fail("mainClass должен быть задан (или укажите packedScanner для поиска по пакетам)");
            }
        }
        
        // Валидация entrypoint (нужен beanClass)
        if (plan.testMode == TestMode.UNIT) {
            // Unit tests need a resolvable bean class, while other modes accept either a bean
            // class or a bean instance.
            Assertions.assertNotNull(plan.entrypoint.effectiveBeanClass(), "Either entrypoint.beanClass or entrypoint.abstractClassResolver is required for unit test");
        } else {
            if (plan.entrypoint.beanClass == null && plan.entrypoint.bean == null) {
                Assertions.fail("Either entrypoint.beanClass or entrypoint.bean must be set");
            }
        }
        // Every mode requires the method name.
        Assertions.assertNotNull(plan.entrypoint.method, "entrypoint.method должен быть задан");
    }

    
    /**
     * Проверяем результат выполнения.
     *
     * @param result результат выполнения
     * @param plan объект плана теста
     * @param launcher лаунчер Spring для теста
     */
    protected void assertResult(Object result, Plan plan, ReplayLauncher launcher) {
        Assertions.assertNotNull(result, "Результат вызова entrypoint не должен быть null");
    }
}
