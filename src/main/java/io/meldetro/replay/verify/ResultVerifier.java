/*
 * Checks a replayed call's outcome against a TestPlan test definition and reports every mismatch
 * through JUnit Assertions, so a failed check ends the test by throwing. A returned value enters
 * through verify, which applies the null, type and size expectations and then hands off to plain,
 * expected-result, JsonPath-assertion or snapshot comparison. A thrown exception enters through
 * verifyException, which matches it by recorded exception chain and message, or else by type name.
 * Most comparisons first pass both sides through normalizeForComparison, which unwraps Optionals,
 * converts values to Jackson trees and blanks or rewrites parts that vary between runs, and many
 * also through canonicalizeNumbers. One shared ObjectMapper does all parsing, tree conversion and
 * printing, and the static switches are read once from system properties when the class loads.
 */
package io.meldetro.replay.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import io.meldetro.replay.TestCallType;
import io.meldetro.replay.TestPlan;
import io.meldetro.replay.utils.JsonConvert;
import io.meldetro.replay.utils.ThrowableDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Проверяет результат выполнения метода на соответствие ожиданиям.
 * 
 * <p>Поддерживает различные режимы проверки:
 * <ul>
 *   <li>Сравнение с ожидаемым результатом</li>
 *   <li>Проверка типа и размера</li>
 *   <li>Выполнение assertions</li>
 *   <li>Сравнение со snapshot</li>
 * </ul>
 * 
 */
public class ResultVerifier {
    
    private static final Logger log = LoggerFactory.getLogger(ResultVerifier.class);
    /** Нормализация JSON и парсинг expectedResult для сравнения */
    private static final ObjectMapper VERIFY_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    /**
     * Включает/выключает эмодзи в логах (по умолчанию выключено).
     * Можно включить флагом: -Dbitdive.replay.emojiLogs=true
     */
    private static final boolean EMOJI_LOGS = Boolean.getBoolean("meldetro.replay.emojiLogs");

    /**
     * Chosen once, when the class loads, from EMOJI_LOGS; every success, data and snapshot log
     * line uses these prefixes, so changing the property later in a running JVM has no effect.
     */
    private static final String OK_TAG = EMOJI_LOGS ? "✅" : "[OK]";
    private static final String DATA_TAG = EMOJI_LOGS ? "📊" : "[DATA]";
    private static final String SNAPSHOT_TAG = EMOJI_LOGS ? "📸" : "[SNAPSHOT]";
    /**
     * Containers with more than this many direct children (array elements or object fields) get a
     * counting summary instead of a full pretty-printed dump in mismatch messages. At the default
     * of 100, a 101-element array is summarized and a 100-element one is printed in full. A
     * non-numeric property value falls back to 100.
     */
    private static final int LARGE_CONTAINER_THRESHOLD = Integer.getInteger("meldetro.replay.largeLogThreshold", 100);

    /**
     * Если true — не нормализуем/не вырезаем служебную сортировку из Spring Page JSON
     * (полезно для максимально строгой верификации).
     */
    private static final boolean COMPARE_PAGE_SORT = Boolean.getBoolean("meldetro.replay.comparePageSort");

    /**
     * Если true — отключаем попытку “исправить mojibake” (например, когда UTF-8 байты
     * были ошибочно декодированы как ISO-8859-1/windows-1252).
     */
    private static final boolean DISABLE_MOJIBAKE_FIX = Boolean.getBoolean("meldetro.replay.disableMojibakeFix");
    
    /**
     * Each verifier owns one SnapshotManager; verifySnapshot is its only user here, and the two
     * constructors differ only in which directory it is built with.
     */
    private final SnapshotManager snapshotManager;

    /**
     * Used by normalizeSoapOraExceptionMessage, where two back-to-back copies of this exact text,
     * trailing colon and space included, are collapsed into one.
     */
    private static final String SOAP_FAULT_PREFIX = "Client received SOAP Fault from server: ";
    
    /**
     * Uses SnapshotManager's own default location.
     */
    public ResultVerifier() {
        this.snapshotManager = new SnapshotManager();
    }
    
    /**
     * Snapshots are read and written under the given directory.
     */
    public ResultVerifier(String snapshotsDir) {
        this.snapshotManager = new SnapshotManager(snapshotsDir);
    }
    
    /**
     * Checks a returned value. The order matters because each Assertions call throws on failure,
     * so the first unmet expectation ends the check. A null expectation returns right after its
     * check and skips every other mode, and the type and size checks run before the mode switch
     * whatever the mode is.
     */
    public void verify(Object result, TestPlan.TestDefinition test) {
        log.debug("Verifying result for test: {}", test.name);
        
        // Getting any value, null included, when an exception was expected is a failure; fail
        // throws, so nothing below runs.
        if (test.expectsException()) {
            Assertions.fail("Expected exception " + test.expectedError.getErrorJson() + " but got result: " + result);
        }

        // 1. Проверка null-ожиданий
        if (Boolean.TRUE.equals(test.expectNull)) {
            Assertions.assertNull(result, "Expected null result for test: " + test.name);
            log.info("{} Test '{}': Result is null as expected", OK_TAG, test.name);
            return;
        }
        
        // 2. Базовые проверки (тип, размер)
        if (test.expectedType != null) {
            verifyType(result, test.expectedType, test.name);
        }
        
        if (test.expectedSize != null) {
            verifySize(result, test.expectedSize, test.name);
        }
        
        // 3. Определяем режим проверки
        TestPlan.VerificationMode mode = test.getVerificationMode();
        
        log.debug("Verification mode: {}", mode);
        
        // BASIC adds nothing beyond the type and size checks already made above.
        switch (mode) {
            case BASIC:
                // Базовая проверка пройдена выше
                log.info("{} Test '{}': Basic verification passed", OK_TAG, test.name);
                break;
                
            case EXPECTED_RESULT:
                verifyExpectedResult(result, test);
                break;
                
            case ASSERTIONS:
                verifyAssertions(result, test);
                break;
                
            case SNAPSHOT:
                verifySnapshot(result, test);
                break;
        }
    }

    
    /**
     * Парсит режим сравнения JSONAssert из строки.
     * @param modeStr Режим в виде строки или null
     * @return Соответствующий JSONCompareMode
     */
    private JSONCompareMode parseJsonCompareMode(String modeStr) {
        // The mapping is case-insensitive through toUpperCase, so 'lenient' and 'Lenient' both
        // select LENIENT. Null, empty and unknown names all fall back to STRICT, the last one with
        // a warning.
        if (modeStr == null || modeStr.isEmpty()) {
            return JSONCompareMode.STRICT;
        }
        
        switch (modeStr.toUpperCase()) {
            case "STRICT":
                return JSONCompareMode.STRICT;
            case "LENIENT":
                return JSONCompareMode.LENIENT;
            case "NON_EXTENSIBLE":
                return JSONCompareMode.NON_EXTENSIBLE;
            case "STRICT_ORDER":
                return JSONCompareMode.STRICT_ORDER;
            default:
                log.warn("Unknown JSON compare mode '{}', using STRICT", modeStr);
                return JSONCompareMode.STRICT;
        }
    }
    
    /**
     * Проверяет результат с использованием JSONAssert в указанном режиме сравнения.
     */
    private void verifyExpectedResultWithJsonAssert(Object result, TestPlan.TestDefinition test, 
                                                   JSONCompareMode mode) {
        // Unlike the plain expected-result path, this one normalizes both sides but does not run
        // canonicalizeNumbers, so numeric forms and key order are left to JSONAssert and the
        // chosen mode.
        log.debug("Verifying with JSONAssert ({}) for test: {}", mode, test.name);
        
        // The actual class steers parsing of the expected JSON toward the same type; for null or
        // ResponseEntity results no type is passed, so parseExpectedResult falls back to generic
        // Map, List or scalar values.
        Class<?> resultTypeForExpected = (result == null || result instanceof ResponseEntity<?>)
                ? null : result.getClass();
        Object expected = parseExpectedResult(test.getExpectedResult(), resultTypeForExpected);

        try {
            JsonNode expectedNode = normalizeForComparison(expected);
            JsonNode actualNode = normalizeForComparison(result);
            
            // Используем JSONAssert для гибкого сравнения
            String expectedJson = VERIFY_MAPPER.writeValueAsString(expectedNode);
            String actualJson = VERIFY_MAPPER.writeValueAsString(actualNode);
            
            // JSONAssert reports a mismatch with an AssertionError, which is an Error and not an
            // Exception, so it passes through the catch below unchanged; only serialization
            // problems turn into the 'comparison failed' message.
            JSONAssert.assertEquals(expectedJson, actualJson, mode);
            
            log.info("{} Test '{}': JSONAssert ({}) verification passed", OK_TAG, test.name, mode);
        } catch (Exception e) {
            Assertions.fail("JSONAssert comparison failed for test '" + test.name + 
                          "' (" + mode + "): " + e.getMessage());
        }
    }

    /**
     * Проверяет исключение, которое было выброшено.
     * 
     * @param exception исключение, которое было выброшено
     * @param test тест-определение
     */
    public void verifyException(Throwable exception, TestPlan.TestDefinition test) {
        // An exception that the test did not expect fails immediately with its class and message;
        // everything after this point assumes expectsException() is true.
        if (!test.expectsException()) {
            Assertions.fail("Unexpected exception: " + exception.getClass().getName() + 
                          " - " + exception.getMessage());
        }
        
        // Особый случай: при WEB вызове исключение контроллера приходит клиенту как HTTP ошибка.
        // Получение такой ошибки считается ожидаемым результатом.
        if (test.testConfig != null && 
            test.testConfig.callType == TestCallType.WEB && 
            isHttpErrorException(exception)) {
            // For WEB calls any HTTP error recognized by isHttpErrorException is accepted without
            // checking the expected type or message; the lines below only log what was expected
            // next to what arrived.
            log.info("{} Test '{}': WEB callType - HTTP error exception received (controller threw exception): {}", 
                OK_TAG, test.name, exception.getClass().getSimpleName());
            log.info("   Expected exception type: {}", 
                test.expectException != null ? test.expectException : 
                (test.expectedError != null ? test.expectedError.getErrorJson() : "any"));
            log.info("   Actual HTTP error: {}: {}", exception.getClass().getName(), exception.getMessage());
            return;
        }
        
        // Приоритет: сначала проверяем expectedError (восстанавливаем исключение), потом expectException
        TestPlan.ExpectedException expectedError = test.getExpectedError();
        // A recorded expectedError takes precedence; expectException, a class name, is consulted
        // only when no recorded error exists.
        if (expectedError != null) {
            verifyExpectedException(exception, expectedError, test.name);
        } else {
            // Проверяем тип исключения (по классу исключения)
            verifyExceptionType(exception, test.expectException, test.name);
        }
        
        log.info("{} Test '{}': Exception verified - {}: {}", 
            OK_TAG, test.name, exception.getClass().getName(), exception.getMessage());
    }
    
    /**
     * Проверяет, является ли исключение HTTP ошибкой Spring RestTemplate
     * (HttpServerErrorException, HttpClientErrorException, HttpStatusCodeException)
     * либо исключением с сообщением о том, что ожидаемое исключение произошло на сервере.
     *
     * @param exception исключение, полученное клиентом
     * @return {@code true} если это HTTP ошибка
     */
    private boolean isHttpErrorException(Throwable exception) {
        // A null throwable is never an HTTP error.
        if (exception == null) {
            return false;
        }
        
        // Names are compared as text. startsWith also accepts nested status-specific classes such
        // as HttpClientErrorException$NotFound, while HttpStatusCodeException itself must match
        // exactly.
        String className = exception.getClass().getName();
        
        // Проверяем, что это HTTP ошибка (HttpServerErrorException, HttpClientErrorException и т.д.)
        if (className.startsWith("org.springframework.web.client.HttpServerErrorException") ||
            className.startsWith("org.springframework.web.client.HttpClientErrorException") ||
            className.equals("org.springframework.web.client.HttpStatusCodeException")) {
            return true;
        }
        
        // Также проверяем по сообщению
        String msg = exception.getMessage();
        // The fallback needs both phrases: the message must start with 'Server returned HTTP ' and
        // also mention that the expected exception occurred server-side; a message with only one
        // of them is rejected.
        if (msg != null) {
            // Если сообщение указывает на HTTP ошибку и содержит информацию об ожидаемом исключении
            if (msg.startsWith("Server returned HTTP ") && 
                msg.contains("expected exception occurred server-side")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Проверяет исключение из expectedError (сравнивает свойства восстановленного исключения).
     * 
     * @param exception фактическое исключение
     * @param expectedError ожидаемое исключение из trace
     * @param testName имя теста
     */
    private void verifyExpectedException(Throwable exception, TestPlan.ExpectedException expectedError, String testName) {
        // Восстанавливаем ожидаемое исключение из JSON
        Throwable expectedThrowable = ThrowableDeserializer.deserialize(expectedError.getErrorJson());
        // ThrowableDeserializer rebuilds the expected throwable from the recorded JSON; if it
        // yields null the test fails here, before any chain or message comparison.
        Assertions.assertNotNull(expectedThrowable,
            "Failed to restore expected exception from expectedError for test '" + testName + "'");

        // Фактическое исключение может быть обёрткой над ожидаемым, поэтому не требуем строгого
        // равенства типа корневого исключения, а проверяем, что в цепочках причин есть общий тип.
        if (!hasCommonThrowableTypeInChain(exception, expectedThrowable)) {
            // Chains are compared by class name only, so an actual exception that wraps the
            // expected one, or is wrapped by the same type, still passes this step.
            Assertions.fail("Expected exception (from trace) does not match actual exception for test '" + testName + "'.\n" +
                          "Expected chain: " + formatThrowableChain(expectedThrowable) + "\n" +
                          "Actual chain:   " + formatThrowableChain(exception));
        }
        
        // Сообщения сравниваем только если типы корневых исключений совпадают
        // и cause не относится к org.apache.
        if (exception != null && expectedThrowable != null &&
            exception.getClass().getName().equals(expectedThrowable.getClass().getName())) {
            // Messages are compared only when both outermost classes have the same name and the
            // actual exception's direct cause is not in an org.apache package; otherwise a chain
            // match alone is enough. With no cause, the type is the empty string, which never
            // contains org.apache.
            String causeType = exception.getCause() != null ? exception.getCause().getClass().getName() : "";
            if (!causeType.contains("org.apache")) {
                String expectedMsg = expectedThrowable.getMessage();
                String actualMsg = exception.getMessage();

                // Для SOAP/ORA используем нормализованное сравнение (без повторных префиксов и SQL command).
                if (expectedMsg != null && actualMsg != null && isSoapOrOraStyleMessage(expectedMsg)) {
                    // Only the expected message decides whether SOAP/ORA normalization applies;
                    // both sides are then cleaned the same way before the equality check.
                    String normExpected = normalizeSoapOraExceptionMessage(expectedMsg);
                    String normActual = normalizeSoapOraExceptionMessage(actualMsg);
                    Assertions.assertEquals(
                        normExpected,
                        normActual,
                        "Exception message mismatch for test '" + testName + "' (SOAP/ORA normalized)");
                } else {
                    // Plain messages must be identical, null included: a null expected message
                    // equals a null actual message and nothing else.
                    Assertions.assertEquals(
                        expectedMsg,
                        actualMsg,
                        "Exception message mismatch for test '" + testName + "'");
                }
            }
        }
        
        // Reached only after every check above passed; these lines log both types and chains for
        // the test report.
        log.info("{} Exception Expected: {}", DATA_TAG, expectedThrowable.getClass().getName());
        log.info("{} Exception Actual: {}", DATA_TAG, exception != null ? exception.getClass().getName() : "null");
        log.info("{} Expected chain: {}", DATA_TAG, formatThrowableChain(expectedThrowable));
        log.info("{} Actual chain: {}", DATA_TAG, formatThrowableChain(exception));
    }

    /**
     * Определяет, похоже ли сообщение на SOAP Fault или ошибку Oracle/SQL,
     * для которых используется нормализованное сравнение.
     */
    private static boolean isSoapOrOraStyleMessage(String message) {
        // Null and empty messages never take the normalized path.
        if (message == null || message.isEmpty()) {
            return false;
        }
        // Any one of the four markers is enough; each test is a plain substring search, so a
        // marker may appear anywhere in the message.
        return message.contains("SOAP Fault")
            || message.contains("ORA-")
            || message.contains("SQLState(")
            || message.contains("SQL command that caused error");
    }

    /**
     * Returns null for null. Otherwise it trims, collapses repeated SOAP fault prefixes and cuts
     * off the SQL command text, so two messages that differ only in those parts compare equal.
     */
    private static String normalizeSoapOraExceptionMessage(String message) {
        if (message == null) {
            return null;
        }
        // Убираем повторяющиеся префиксы и хвост с текстом SQL команды.
        String s = message.trim();

        // Схлопываем повторяющийся префикс "Client received SOAP Fault from server:".
        String p = SOAP_FAULT_PREFIX;
        // replace works on non-overlapping pairs, so the loop repeats until no pair is left: three
        // copies P+P+P become P+P after one pass and P after the second.
        while (s.contains(p + p)) {
            s = s.replace(p + p, p);
        }

        // Обрезаем по маркеру с текстом SQL команды.
        String marker = " SQL command that caused error ";
        // Everything from the first marker onward is dropped and the rest trimmed; a message
        // without the marker keeps its full trimmed text.
        int idx = s.indexOf(marker);
        if (idx >= 0) {
            s = s.substring(0, idx).trim();
        } else {
            // Маркер может идти после перевода строки.
            idx = s.indexOf("\n SQL command that caused error ");
            if (idx >= 0) {
                s = s.substring(0, idx).trim();
            }
        }
        return s;
    }
    
    /**
     * Проверяет, что в цепочках причин обоих исключений есть хотя бы один общий тип.
     */
    private boolean hasCommonThrowableTypeInChain(Throwable actual, Throwable expected) {
        // A null on either side counts as having no common type.
        if (actual == null || expected == null) {
            return false;
        }
        // Class names from up to 50 links of the actual chain go into a set; the expected chain,
        // also capped at 50, is then scanned for the first name found in that set. Example: an
        // actual RuntimeException caused by IllegalStateException and an expected
        // IllegalStateException share IllegalStateException, so the result is true.
        java.util.HashSet<String> actualTypes = new java.util.HashSet<>();
        for (Throwable t : throwableChain(actual, 50)) {
            actualTypes.add(t.getClass().getName());
        }
        for (Throwable t : throwableChain(expected, 50)) {
            if (actualTypes.contains(t.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows getCause from t, starting with t itself, until it reaches null, maxDepth entries or
     * a throwable already seen. The identity map stops looping cause chains: A caused by B caused
     * by A yields [A, B]. Null input gives an empty list.
     */
    private java.util.List<Throwable> throwableChain(Throwable t, int maxDepth) {
        java.util.ArrayList<Throwable> chain = new java.util.ArrayList<>();
        if (t == null) {
            return chain;
        }
        java.util.IdentityHashMap<Throwable, Boolean> seen = new java.util.IdentityHashMap<>();
        int depth = 0;
        Throwable cur = t;
        while (cur != null && depth < maxDepth && !seen.containsKey(cur)) {
            seen.put(cur, Boolean.TRUE);
            chain.add(cur);
            cur = cur.getCause();
            depth++;
        }
        return chain;
    }

    /**
     * Builds a one-line description: simple class names of up to 12 chain links joined by ' -> ',
     * then the first non-blank message found along the chain. For example, 'RuntimeException ->
     * SQLException (msg: ...)' appears when only the cause carries a message. Null gives the text
     * 'null'.
     */
    private String formatThrowableChain(Throwable t) {
        if (t == null) {
            return "null";
        }
        List<Throwable> chain = throwableChain(t, 12);
        if (chain.isEmpty()) {
            return t.getClass().getName();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chain.size(); i++) {
            if (i > 0) {
                sb.append(" -> ");
            }
            sb.append(chain.get(i).getClass().getSimpleName());
        }
        // Добавим сообщение первого уровня, у которого оно непустое.
        for (Throwable x : chain) {
            String msg = x.getMessage();
            if (msg != null && !msg.isBlank()) {
                sb.append(" (msg: ").append(msg).append(")");
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Проверяет тип исключения.
     */
    private void verifyExceptionType(Throwable exception, String expectedType, String testName) {
        // expectedType may be a full or a simple class name; a direct match on the thrown
        // exception ends the method without logging.
        String actualClass = exception.getClass().getName();
        String actualSimpleName = exception.getClass().getSimpleName();
        
        // Проверяем, совпадает ли тип (с учетом полного или простого имени)
        boolean match = actualClass.equals(expectedType) || 
                       actualSimpleName.equals(expectedType);
        
        // Если не совпадает напрямую, ищем тип в цепочке причин
        if (!match) {
            // Walks the chain starting with the thrown exception itself, up to 50 links, and
            // accepts a full or simple name match at any level.
            for (Throwable t : throwableChain(exception, 50)) {
                String cls = t.getClass().getName();
                String simple = t.getClass().getSimpleName();
                if (cls.equals(expectedType) || simple.equals(expectedType)) {
                    return;
                }
            }
            
            // Также проверяем через Class.forName
            try {
                // Last resort: when the name loads as a class, only the outermost exception is
                // tested with isInstance, so a superclass or interface name matches it. A name
                // that cannot be loaded fails with the same message text.
                Class<?> expectedClass = Class.forName(expectedType);
                Assertions.assertTrue(expectedClass.isInstance(exception),
                    "Expected exception " + expectedType + " but got " + actualClass + 
                    " for test '" + testName + "'");
            } catch (ClassNotFoundException e) {
                // Класс не найден и имена не совпали
                Assertions.fail("Expected exception " + expectedType + " but got " + actualClass + 
                    " for test '" + testName + "'");
            }
        }
    }
    
    /**
     * Проверяет assertions для исключения.
     * Исключение конвертируется в JSON для проверки через JsonPath.
     */
    private void verifyExceptionAssertions(Throwable exception, List<TestPlan.Assertion> assertions, String testName) {
        // Конвертируем исключение в Map для проверки через JsonPath
        Map<String, Object> exceptionMap = new java.util.LinkedHashMap<>();
        // The map gives JsonPath a fixed shape to query: $.type, $.simpleName, $.message and
        // $.localizedMessage are always present, and a null message is written as JSON null.
        exceptionMap.put("type", exception.getClass().getName());
        exceptionMap.put("simpleName", exception.getClass().getSimpleName());
        exceptionMap.put("message", exception.getMessage());
        exceptionMap.put("localizedMessage", exception.getLocalizedMessage());
        
        // Only the direct cause is described, as $.cause.type, $.cause.simpleName and
        // $.cause.message; deeper causes are not included.
        if (exception.getCause() != null) {
            Map<String, Object> causeMap = new java.util.LinkedHashMap<>();
            causeMap.put("type", exception.getCause().getClass().getName());
            causeMap.put("simpleName", exception.getCause().getClass().getSimpleName());
            causeMap.put("message", exception.getCause().getMessage());
            exceptionMap.put("cause", causeMap);
        }
        
        // Suppressed exceptions appear as a $.suppressed array of type and message pairs, and only
        // when there is at least one.
        if (exception.getSuppressed().length > 0) {
            List<Map<String, Object>> suppressedList = new ArrayList<>();
            for (Throwable s : exception.getSuppressed()) {
                Map<String, Object> sMap = new java.util.LinkedHashMap<>();
                sMap.put("type", s.getClass().getName());
                sMap.put("message", s.getMessage());
                suppressedList.add(sMap);
            }
            exceptionMap.put("suppressed", suppressedList);
        }
        
        // Добавляем длину stack trace и первый элемент
        StackTraceElement[] stackTrace = exception.getStackTrace();
        // An empty stack trace leaves out both keys, so a path such as $.stackTraceLength is then
        // not found.
        if (stackTrace.length > 0) {
            exceptionMap.put("stackTraceLength", stackTrace.length);
            exceptionMap.put("firstStackElement", stackTrace[0].toString());
        }
        
        // Конвертируем в JSON для JsonPath
        Object jsonResult;
        try {
            // Round-tripping through JSON text gives JsonPath its own parsed structure, the same
            // form verifyAssertions works on.
            String json = VERIFY_MAPPER.writeValueAsString(exceptionMap);
            jsonResult = JsonPath.parse(json).json();
        } catch (Exception e) {
            Assertions.fail("Failed to convert exception to JSON for assertions: " + e.getMessage());
            return;
        }
        
        // Выполняем assertions
        for (TestPlan.Assertion assertion : assertions) {
            // Each assertion runs in order, and the first one that fails throws, ending the loop.
            verifyAssertion(jsonResult, assertion, testName + " (exception)");
        }
    }
    
    /**
     * Проверяет результат с использованием expectedResult.
     * 
     * <p>Сравнивает результат с ожидаемым значением, десериализованным из JSON.
     * <ul>
     *   <li>Если jsonCompareMode указан - использует JSONAssert для гибкого сравнения</li>
     *   <li>Если jsonCompareMode не указан - использует жесткое сравнение через JSON</li>
     * </ul>
     * 
     * <p>Особый случай: если результат является ResponseEntity, сравнивает status code и body отдельно.
     * 
     * @param result фактический результат
     * @param test тест-определение
     */
    private void verifyExpectedResult(Object result, TestPlan.TestDefinition test) {
        log.debug("Verifying with expectedResult for test: {}", test.name);
        
        // Same type-hint rule as the JSONAssert path. It matters mostly for scalar and bean
        // expectations, which tryConvertExpectedNodeToType can then build as the result's own
        // class.
        Class<?> resultTypeForExpected = (result == null || result instanceof ResponseEntity<?>)
                ? null : result.getClass();
        Object expected = parseExpectedResult(test.getExpectedResult(), resultTypeForExpected);
        
        // Если результат - ResponseEntity, сравниваем status code и body отдельно
        if (result instanceof ResponseEntity) {
            // ResponseEntity results bypass every other branch, jsonCompareMode included, and are
            // compared by status and body in verifyResponseEntity.
            verifyResponseEntity((ResponseEntity<?>) result, expected, test.name);
            return;
        }

        // Scalars on both sides (numbers, strings, booleans, characters) are compared by value.
        // For example, an Integer 42 expected against a Long 42 result passes through the numeric
        // branch of verifySimpleType.
        if (isSimpleType(result) && isSimpleType(expected)) {
            verifySimpleType(result, expected, test.name);
            return;
        }
        
        // Если указан jsonCompareMode, используем JSONAssert для гибкого сравнения
        if (test.jsonCompareMode != null && !test.jsonCompareMode.isEmpty()) {
            // Any non-empty jsonCompareMode switches to JSONAssert; even an unknown mode name
            // takes this path and then runs as STRICT.
            JSONCompareMode mode = parseJsonCompareMode(test.jsonCompareMode);
            verifyExpectedResultWithJsonAssert(result, test, mode);
            return;
        }
        
        try {
            // Both sides go through the same normalization and number canonicalization, and the
            // trees are compared with equals. ObjectNode equality ignores field order, and the key
            // sorting in canonicalizeNumbers makes the printed JSON of both sides line up; array
            // order is significant.
            JsonNode expectedNode = canonicalizeNumbers(normalizeForComparison(expected));
            JsonNode actualNode = canonicalizeNumbers(normalizeForComparison(result));
            // Large containers put only a count summary into the failure message and the log,
            // instead of both full dumps.
            if (shouldSummarizeContainerComparison(expectedNode, actualNode)) {
                String summary = buildContainerComparisonSummary(expectedNode, actualNode);
                Assertions.assertEquals(expectedNode, actualNode,
                    "Result mismatch for test '" + test.name + "':\n" + summary);
                log.info("{} Test '{}': Result matches expectedResult", OK_TAG, test.name);
                log.info("{} {}", DATA_TAG, summary);
            } else {
                String expectedJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(expectedNode);
                String actualJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(actualNode);

                Assertions.assertEquals(expectedNode, actualNode,
                    "Result mismatch for test '" + test.name + "':\nExpected: " + expectedJson +
                    "\nActual: " + actualJson);

                log.info("{} Test '{}': Result matches expectedResult", OK_TAG, test.name);
                log.info("{} Expected:\n{}", DATA_TAG, expectedJson);
                log.info("{} Actual:\n{}", DATA_TAG, actualJson);
            }
        } catch (Exception e) {
            // Only exceptions from serialization land here; the AssertionFailedError thrown by a
            // mismatch is an Error, so it escapes this catch with its detailed message.
            Assertions.fail("Failed to compare results for test '" + test.name + "': " + e.getMessage());
        }
    }
    
    /**
     * Специальная проверка для ResponseEntity: сравнивает status code и body отдельно.
     * 
     * <p>Поддерживает три формата expectedResult:
     * <ul>
     *   <li>ResponseEntity объект (после десериализации) - сравнивает через getStatusCodeValue() и getBody()</li>
     *   <li>Map с полями statusCode/statusCodeValue и body (из JSON) - сравнивает через эти поля</li>
     *   <li>Любое другое значение - сравнивается только с body</li>
     * </ul>
     * 
     * <p>Body парсится как JSON, если это строка, начинающаяся с { или [.
     * 
     * @param actual фактический ResponseEntity
     * @param expected ожидаемый результат
     * @param testName имя теста
     */
    private void verifyResponseEntity(ResponseEntity<?> actual, Object expected, String testName) {
        log.debug("Special ResponseEntity verification for test: {}", testName);
        
        // Вариант 1: expectedResult - это ResponseEntity объект (после десериализации)
        if (expected instanceof ResponseEntity<?>) {
            // Variant 1: status codes must be equal as integers, then the bodies are compared
            // after JSON-looking strings are turned into trees.
            ResponseEntity<?> expectedEntity = (ResponseEntity<?>) expected;
            
            // Проверяем HTTP status code
            Assertions.assertEquals(
                expectedEntity.getStatusCodeValue(),
                actual.getStatusCodeValue(),
                "HTTP status code mismatch for test '" + testName + 
                "': expected " + expectedEntity.getStatusCodeValue() + 
                " but got " + actual.getStatusCodeValue()
            );
            
            // Сравниваем body (null-safe сравнение), строковый JSON парсим
            try {
                Object expectedBodyObj = parseJsonStringBody(expectedEntity.getBody());
                Object actualBodyObj = parseJsonStringBody(actual.getBody());
                
                // Null, empty strings, empty collections and empty maps count as empty. A parsed
                // '{}' is a JsonNode, which isEmpty does not treat as empty, so it still goes
                // through the node comparison.
                if (isEmptyOrNull(expectedBodyObj) && isEmptyOrNull(actualBodyObj)) {
                    // Оба body пустые или null - считаем, что они совпадают
                    log.info("{} Test '{}': ResponseEntity matches (status: {}, both bodies are empty/null)", 
                        OK_TAG, testName, actual.getStatusCodeValue());
                    return;
                }
                
                JsonNode expectedBody = canonicalizeNumbers(normalizeForComparison(expectedBodyObj));
                JsonNode actualBody = canonicalizeNumbers(normalizeForComparison(actualBodyObj));

                if (shouldSummarizeContainerComparison(expectedBody, actualBody)) {
                    String summary = buildContainerComparisonSummary(expectedBody, actualBody);
                    Assertions.assertEquals(expectedBody, actualBody,
                        "Response body mismatch for test '" + testName + "':\n" + summary);
                    log.info("{} Test '{}': ResponseEntity matches (status: {})",
                        OK_TAG, testName, actual.getStatusCodeValue());
                    log.info("{} Expected status: {}", DATA_TAG, expectedEntity.getStatusCodeValue());
                    log.info("{} Actual status: {}", DATA_TAG, actual.getStatusCodeValue());
                    log.info("{} {}", DATA_TAG, summary);
                    return;
                }

                String expectedBodyJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(expectedBody);
                String actualBodyJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(actualBody);

                Assertions.assertEquals(
                    expectedBody,
                    actualBody,
                    "Response body mismatch for test '" + testName + "':\n" +
                    "Expected body: " + expectedBodyJson + "\n" +
                    "Actual body: " + actualBodyJson
                );

                log.info("{} Test '{}': ResponseEntity matches (status: {})",
                    OK_TAG, testName, actual.getStatusCodeValue());
                log.info("{} Expected status: {}", DATA_TAG, expectedEntity.getStatusCodeValue());
                log.info("{} Actual status: {}", DATA_TAG, actual.getStatusCodeValue());
                log.info("{} Expected body:\n{}", DATA_TAG, expectedBodyJson);
                log.info("{} Actual body:\n{}", DATA_TAG, actualBodyJson);
            } catch (Exception e) {
                Assertions.fail("Failed to compare ResponseEntity bodies for test '" + testName + "': " + e.getMessage());
            }
            // Stops the Map and body-only variants below from running as well.
            return;
        }
        
        // Вариант 2: expectedResult - это Map с полями statusCode/statusCodeValue и body (из JSON)
        if (expected instanceof Map<?, ?> expectedMap && (expectedMap.containsKey("statusCode")
                || expectedMap.containsKey("statusCodeValue") || expectedMap.containsKey("body"))) {
            
            // Проверяем status code (если указан)
            if (expectedMap.containsKey("statusCode") || expectedMap.containsKey("statusCodeValue")) {
                // statusCode wins over statusCodeValue; the latter is read only when statusCode is
                // missing or null, and when both are null no status check is made at all.
                Object expectedStatus = expectedMap.get("statusCode");
                if (expectedStatus == null) {
                    expectedStatus = expectedMap.get("statusCodeValue");
                }
                if (expectedStatus != null) {
                    int expectedStatusCode;
                    // Numbers are used directly, so 200 and 200.0 both become 200.
                    if (expectedStatus instanceof Number) {
                        expectedStatusCode = ((Number) expectedStatus).intValue();
                    } else if (expectedStatus instanceof String) {
                        // Пытаемся извлечь код из строки (например, "200" или "OK")
                        try {
                            // HttpStatus.valueOf(String) is the enum name lookup, so 'OK' resolves
                            // to 200 while '200' throws and is then parsed as an integer. A string
                            // that is neither, such as 'ok', makes parseInt throw
                            // NumberFormatException out of this method instead of failing an
                            // assertion.
                            HttpStatus status = HttpStatus.valueOf(expectedStatus.toString());
                            expectedStatusCode = status.value();
                        } catch (Exception e) {
                            // Пытаемся распарсить как число
                            expectedStatusCode = Integer.parseInt(expectedStatus.toString());
                        }
                    } else {
                        // Any other value type becomes -1, which no real status code equals, so
                        // the assertion below fails.
                        expectedStatusCode = -1;
                    }
                    
                    Assertions.assertEquals(
                        expectedStatusCode,
                        actual.getStatusCodeValue(),
                        "HTTP status code mismatch for test '" + testName + 
                        "': expected " + expectedStatusCode + 
                        " but got " + actual.getStatusCodeValue()
                    );
                    
                    log.debug("Status code verification passed: {}", actual.getStatusCodeValue());
                }
            }
            
            // Сравниваем body (если указан) - парсим как JSON
            if (expectedMap.containsKey("body")) {
                // The body is compared only when a 'body' key is present; a map carrying just a
                // status leaves the body unchecked, and an explicit null body counts as empty.
                Object expectedBody = expectedMap.get("body");
                
                // Если body - это строка, начинающаяся с { или [, парсим её как JSON для корректного сравнения
                expectedBody = parseJsonStringBody(expectedBody);
                Object actualBody = parseJsonStringBody(actual.getBody());
                
                try {
                    if (isEmptyOrNull(expectedBody) && isEmptyOrNull(actualBody)) {
                        // Оба body пустые или null - считаем, что они совпадают
                        log.info("{} Body verification passed (both bodies are empty/null)", DATA_TAG);
                    } else {
                        JsonNode expectedBodyNode = canonicalizeNumbers(normalizeForComparison(expectedBody));
                        JsonNode actualBodyNode = canonicalizeNumbers(normalizeForComparison(actualBody));
                        if (shouldSummarizeContainerComparison(expectedBodyNode, actualBodyNode)) {
                            String summary = buildContainerComparisonSummary(expectedBodyNode, actualBodyNode);
                            Assertions.assertEquals(expectedBodyNode, actualBodyNode,
                                "Response body mismatch for test '" + testName + "':\n" + summary);
                            log.info("{} {}", DATA_TAG, summary);
                        } else {
                            String expectedBodyJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(expectedBodyNode);
                            String actualBodyJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(actualBodyNode);

                            Assertions.assertEquals(
                                expectedBodyNode,
                                actualBodyNode,
                                "Response body mismatch for test '" + testName + "':\n" +
                                "Expected body: " + expectedBodyJson + "\n" +
                                "Actual body: " + actualBodyJson
                            );

                            log.info("{} Expected body:\n{}", DATA_TAG, expectedBodyJson);
                            log.info("{} Actual body:\n{}", DATA_TAG, actualBodyJson);
                        }
                    }
                } catch (Exception e) {
                    Assertions.fail("Failed to compare response bodies for test '" + testName + "': " + e.getMessage());
                }
            }
            
            log.info("{} Test '{}': ResponseEntity matches expectedResult (status: {})", 
                OK_TAG, testName, actual.getStatusCodeValue());
        } else {
            // Вариант 3: expectedResult - это просто body (без ResponseEntity обертки)
            // Используем стандартное сравнение только для body
            try {
                // Парсим actual body если это строка JSON
                Object actualBody = actual.getBody();
                // Variant 3: the whole expected value is treated as the body, and the status code
                // is not checked at all.
                actualBody = parseJsonStringBody(actualBody);
                
                JsonNode expectedNode = canonicalizeNumbers(normalizeForComparison(expected));
                JsonNode actualNode = canonicalizeNumbers(normalizeForComparison(actualBody));
                
                if (shouldSummarizeContainerComparison(expectedNode, actualNode)) {
                    String summary = buildContainerComparisonSummary(expectedNode, actualNode);
                    Assertions.assertEquals(expectedNode, actualNode,
                        "Response body mismatch for test '" + testName + "':\n" + summary);
                    log.info("{} {}", DATA_TAG, summary);
                } else {
                    String expectedJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(expectedNode);
                    String actualJson = VERIFY_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(actualNode);

                    Assertions.assertEquals(
                        expectedNode,
                        actualNode,
                        "Response body mismatch for test '" + testName + "':\n" +
                        "Expected body: " + expectedJson + "\n" +
                        "Actual body: " + actualJson
                    );

                    log.info("{} Expected body:\n{}", DATA_TAG, expectedJson);
                    log.info("{} Actual body:\n{}", DATA_TAG, actualJson);
                }
                log.info("{} Test '{}': ResponseEntity body matches expectedResult (status: {})", 
                    OK_TAG, testName, actual.getStatusCodeValue());
            } catch (Exception e) {
                Assertions.fail("Failed to compare ResponseEntity body for test '" + testName + "': " + e.getMessage());
            }
        }
    }
    
    /**
     * Парсит строку body как JSON, если она начинается с { и заканчивается } (или [ и ]).
     */
    private Object parseJsonStringBody(Object body) {
        // Only String bodies are candidates: the text is trimmed and must start and end with
        // matching braces or brackets. A parse failure, such as '{not json}', returns the original
        // untrimmed string, and any non-String body is returned unchanged.
        if (body instanceof String) {
            String s = ((String) body).trim();
            if ((s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]"))) {
                try {
                    return VERIFY_MAPPER.readTree(s);
                } catch (Exception e) {
                    // Если не удалось распарсить как JSON, оставляем как строку
                    return body;
                }
            }
        }
        return body;
    }
    
    /**
     * Проверяет результат с использованием assertions.
     * 
     * @param result фактический результат
     * @param test тест-определение
     */
    private void verifyAssertions(Object result, TestPlan.TestDefinition test) {
        List<TestPlan.Assertion> assertions = test.getAssertions();
        
        log.debug("Verifying with {} assertions for test: {}", assertions.size(), test.name);
        
        // Конвертируем результат в JSON для JsonPath проверок
        Object jsonResult;
        try {
            // The result is serialized once, after unwrapping an Optional, and every assertion
            // reads from that one parsed structure. It does not pass through
            // normalizeForComparison, so byte, image and date fields keep their raw serialized
            // form.
            String json = VERIFY_MAPPER.writeValueAsString(unwrapOptionalValue(result));
            jsonResult = JsonPath.parse(json).json();
        } catch (Exception e) {
            Assertions.fail("Failed to convert result to JSON for test '" + test.name + "': " + e.getMessage());
            return;
        }
        
        // Выполняем каждый assertion
        int passed = 0;
        // Assertions run in list order and the first failure throws, so passed reaches the list
        // size only when all of them hold.
        for (TestPlan.Assertion assertion : assertions) {
            verifyAssertion(jsonResult, assertion, test.name);
            passed++;
        }
        
        log.info("{} Test '{}': All {} assertions passed", OK_TAG, test.name, passed);
    }
    
    /**
     * Выполняет один assertion.
     */
    private void verifyAssertion(Object jsonResult, TestPlan.Assertion assertion, String testName) {
        // A missing path defaults to '$', the whole result, and a missing type to notnull. The
        // type is lowercased, so 'isNull' and 'ISNULL' both select isnull.
        String path = assertion.path != null ? assertion.path : "$";
        String type = assertion.type != null ? assertion.type.toLowerCase() : "notnull";
        String message = assertion.message != null ? assertion.message : 
            "Assertion '" + type + "' failed at path '" + path + "'";
        
        // Извлекаем значение по пути
        Object value;
        try {
            // With JsonPath's default configuration, a path that cannot be found throws
            // PathNotFoundException instead of returning null.
            value = JsonPath.read(jsonResult, path);
        } catch (PathNotFoundException e) {
            // Путь не найден - для некоторых assertions это нормально
            if ("isnull".equals(type) || "notexists".equals(type)) {
                // isnull and notexists both pass on a missing path. notexists has no case in the
                // switch below, so a path that is found sends it to the default branch, which
                // fails.
                return; // Это нормально
            }
            // Для других типов assertions это ошибка
            Assertions.fail(message + " - Path not found: " + path);
            return;
        }
        
        // Выполняем assertion по типу
        switch (type) {
            case "equals":
                // Both sides are turned into Jackson trees before equals, so a Map and an
                // equivalent JSON object compare equal. Number node types still differ, so an
                // Integer and a Long with the same value are not equal.
                assertEqualsJson(assertion.value, value, message);
                log.info("  ✓ {} = {} (expected: {})", path, formatValue(value), formatValue(assertion.value));
                break;
                
            case "notequals":
                assertNotEqualsJson(assertion.value, value, message);
                log.info("  ✓ {} != {} (not expected: {})", path, formatValue(value), formatValue(assertion.value));
                break;
                
            case "isnull":
                Assertions.assertNull(value, message);
                log.info("  ✓ {} = null", path);
                break;
                
            case "notnull":
                Assertions.assertNotNull(value, message);
                log.info("  ✓ {} = {} (notNull)", path, formatValue(value));
                break;
                
            case "istrue":
                // Only a real Boolean passes; the string 'true' does not.
                Assertions.assertEquals(Boolean.TRUE, value, message);
                break;
            case "isfalse":
                Assertions.assertEquals(Boolean.FALSE, value, message);
                break;
            case "contains":
                // contains checks a collection element by JSON equality, a string by substring and
                // a map by key or value; any other value type makes it false.
                Assertions.assertTrue(contains(value, assertion.value), message);
                log.info("  ✓ {} contains {}", path, formatValue(assertion.value));
                break;
            case "notcontains":
                Assertions.assertFalse(contains(value, assertion.value), message);
                log.info("  ✓ {} does not contain {}", path, formatValue(assertion.value));
                break;
            case "matches":
                // assertion.value must be a String, and the value is converted with
                // String.valueOf, so null is matched as 'null'. The pattern must cover the whole
                // text: \d+ matches 123 but not a123.
                String pattern = (String) assertion.value;
                Assertions.assertTrue(Pattern.matches(pattern, String.valueOf(value)), message);
                log.info("  ✓ {} = \"{}\" matches pattern \"{}\"", path, value, pattern);
                break;
                
            case "isempty":
                // isEmpty counts null, empty strings, empty collections, empty maps and empty
                // object arrays as empty; numbers and booleans never are.
                Assertions.assertTrue(isEmpty(value), message);
                log.info("  ✓ {} is empty", path);
                break;
                
            case "isnotempty":
                Assertions.assertFalse(isEmpty(value), message);
                log.info("  ✓ {} is not empty (value: {})", path, formatValue(value));
                break;
                
            case "size":
                // assertion.value must be numeric. getSize returns -1 for values it cannot
                // measure, such as a number, so size 0 or minsize 0 fails for them while maxsize 0
                // passes.
                int expectedSize = ((Number) assertion.value).intValue();
                int actualSize = getSize(value);
                Assertions.assertEquals(expectedSize, actualSize, message);
                log.info("  ✓ {}.size = {} (expected: {})", path, actualSize, expectedSize);
                break;
                
            case "minsize":
                int minSize = ((Number) assertion.value).intValue();
                int actualMinSize = getSize(value);
                Assertions.assertTrue(actualMinSize >= minSize, message);
                log.info("  ✓ {}.size = {} (>= {})", path, actualMinSize, minSize);
                break;
                
            case "maxsize":
                int maxSize = ((Number) assertion.value).intValue();
                int actualMaxSize = getSize(value);
                Assertions.assertTrue(actualMaxSize <= maxSize, message);
                log.info("  ✓ {}.size = {} (<= {})", path, actualMaxSize, maxSize);
                break;
                
            case "greaterthan":
                // Both sides are cast to Number and compared as doubles. A non-numeric value at
                // the path throws ClassCastException instead of an assertion failure, and integers
                // above 2^53 can round to the same double.
                double gtExpected = ((Number) assertion.value).doubleValue();
                double gtActual = ((Number) value).doubleValue();
                Assertions.assertTrue(gtActual > gtExpected, message);
                log.info("  ✓ {} = {} > {}", path, gtActual, gtExpected);
                break;
                
            case "lessthan":
                double ltExpected = ((Number) assertion.value).doubleValue();
                double ltActual = ((Number) value).doubleValue();
                Assertions.assertTrue(ltActual < ltExpected, message);
                log.info("  ✓ {} = {} < {}", path, ltActual, ltExpected);
                break;
                
            case "greaterorequalto":
                double geExpected = ((Number) assertion.value).doubleValue();
                double geActual = ((Number) value).doubleValue();
                Assertions.assertTrue(geActual >= geExpected, message);
                log.info("  ✓ {} = {} >= {}", path, geActual, geExpected);
                break;
                
            case "lessorequalto":
                double leExpected = ((Number) assertion.value).doubleValue();
                double leActual = ((Number) value).doubleValue();
                Assertions.assertTrue(leActual <= leExpected, message);
                log.info("  ✓ {} = {} <= {}", path, leActual, leExpected);
                break;
                
            case "isinstance":
                // The type name matches by full or simple class name, or by one of the aliases
                // that isInstanceOf knows.
                String expectedType = (String) assertion.value;
                Assertions.assertTrue(isInstanceOf(value, expectedType), message);
                break;
                
            case "hasfield":
                // For maps the name is looked up as a key; any other value is converted to a tree
                // first, where only objects have named fields.
                String fieldName = (String) assertion.value;
                Assertions.assertTrue(hasField(value, fieldName), message);
                break;
                
            default:
                // Unknown type names fail the test instead of being skipped.
                Assertions.fail("Unknown assertion type: " + type);
        }
    }
    
    /**
     * Проверяет результат со snapshot.
     */
    private void verifySnapshot(Object result, TestPlan.TestDefinition test) {
        log.debug("Verifying with snapshot for test: {}", test.name);
        
        // The snapshot key is the test's snapshot path when one is set, otherwise the test name.
        String snapshotPath = test.getSnapshotPath() != null ? 
            test.getSnapshotPath() : test.name;

        // The normalized tree is what SnapshotManager stores or compares, so byte data, images,
        // @class tags and the other normalized parts never enter a snapshot.
        SnapshotManager.SnapshotResult snapshotResult = snapshotManager.compareOrSave(normalizeForComparison(result), snapshotPath);
        
        if (snapshotResult.isNewSnapshot()) {
            // Новый снимок сохранен - тест считается пройденным
            log.info("{} Test '{}': New snapshot saved to {}", SNAPSHOT_TAG, test.name, snapshotResult.getPath());
        } else if (snapshotResult.isMatch()) {
            // Снимок совпадает - тест пройден
            log.info("{} Test '{}': Result matches snapshot", OK_TAG, test.name);
        } else {
            // Снимок не совпадает - тест провалился
            Assertions.fail("Snapshot mismatch for test '" + test.name + "':\n" + 
                snapshotResult.getDiff());
        }
    }
    
    /**
     * Готовит объект к сериализации: коллекции, Map и массивы копируются с нормализованными элементами,
     * изображения заменяются на null, а в полях объектов коллекции строк приводятся к enum'ам,
     * если generic-тип поля — enum.
     * 
     * @param value объект для нормализации
     * @return нормализованный объект
     */
    private Object normalizeObjectForSerialization(Object value) {
        // Each top-level call gets a fresh identity map, so cycle tracking never spans two
        // separate values.
        return normalizeObjectForSerialization(value, new IdentityHashMap<>());
    }

    /**
     * Rebuilds containers with normalized elements: collections become ArrayLists, maps become
     * LinkedHashMaps with the original keys, and arrays become Object[] of boxed elements, so a
     * byte[] ends up as a JSON number array instead of base64 text. Plain objects are returned as
     * themselves, after their collection fields have had enum names converted in place.
     */
    private Object normalizeObjectForSerialization(Object value, IdentityHashMap<Object, Object> processed) {
        value = unwrapOptionalValue(value);
        if (value == null) {
            return null;
        }

        // Защита от циклических ссылок
        if (processed.containsKey(value)) {
            // A value met again returns what was recorded for it: the value itself while it is
            // still being processed, which breaks cycles, or its finished copy afterwards, so
            // shared references map to one normalized object.
            return processed.get(value);
        }
        // Registering before the recursion is what makes a container that holds itself stop at its
        // second visit.
        processed.put(value, value);

        // Обработка Collection
        if (value instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) value;
            List<Object> normalized = new ArrayList<>();
            for (Object elem : collection) {
                normalized.add(normalizeObjectForSerialization(elem, processed));
            }
            processed.put(value, normalized);
            // Set semantics are dropped: a Set comes back as an ArrayList in its iteration order.
            return normalized;
        }

        // Обработка Map
        if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            Map<Object, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                normalized.put(entry.getKey(), normalizeObjectForSerialization(entry.getValue(), processed));
            }
            processed.put(value, normalized);
            return normalized;
        }

        // Обработка массивов
        if (value.getClass().isArray()) {
            // java.lang.reflect.Array also reads primitive arrays, which is why every element is
            // boxed.
            int length = java.lang.reflect.Array.getLength(value);
            Object[] normalized = new Object[length];
            for (int i = 0; i < length; i++) {
                normalized[i] = normalizeObjectForSerialization(java.lang.reflect.Array.get(value, i), processed);
            }
            processed.put(value, normalized);
            return normalized;
        }

        // Enum - не обрабатываем, Jackson сам их сериализует
        if (value instanceof Enum<?>) {
            return value;
        }

        // Изображения не сравниваем (проверка по имени класса)
        String clsName = value.getClass().getName();
        // Images are detected by class name text: anything in java.awt.image, names starting with
        // java.awt.Image, or any class whose name contains BufferedImage or RenderedImage is
        // replaced by null.
        if (clsName.startsWith("java.awt.image.") || clsName.startsWith("java.awt.Image") 
                || clsName.contains("BufferedImage") || clsName.contains("RenderedImage")) {
            log.debug("Nulling image object {} for comparison", clsName);
            processed.put(value, null);
            return null;
        }

        // Простые типы и строки возвращаем как есть
        if (isSimpleType(value) || value instanceof String) {
            return value;
        }

        try {
            Class<?> clazz = value.getClass();
            // Every declared field up the superclass chain is visited, static ones included, and
            // the recursive results are discarded. Only the enum conversion below is written back,
            // and it changes the caller's object itself.
            Field[] fields = getAllFields(clazz);
            for (Field field : fields) {
                // Any reflection failure, for example setAccessible refused at a module boundary,
                // lands in the catch, leaves the remaining fields untouched and returns the object
                // as it is.
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null) {
                    // Если поле является Collection - обрабатываем его с учетом generic-типа
                    if (fieldValue instanceof Collection && Collection.class.isAssignableFrom(field.getType())) {
                        Object normalizedCollection = normalizeCollectionWithEnum((Collection<?>) fieldValue, field);
                        // Reference comparison: a different object comes back only when an enum
                        // conversion actually happened.
                        if (normalizedCollection != fieldValue) {
                            // Устанавливаем нормализованную коллекцию обратно (для enum'ов)
                            field.set(value, normalizedCollection);
                            fieldValue = normalizedCollection;
                        }
                    }
                    normalizeObjectForSerialization(fieldValue, processed);
                }
            }
            return value;
        } catch (Exception e) {
            log.debug("Could not normalize object {}: {}", value.getClass().getName(), e.getMessage());
            return value; // Если не удалось нормализовать, возвращаем исходный объект
        }
    }
    
    /**
     * Нормализует коллекцию, преобразуя строки в enum'ы, если generic-тип элемента поля — enum.
     * <p>
     * Коллекция enum'ов может оказаться коллекцией строк; этот метод по generic-типу поля
     * восстанавливает коллекцию с enum'ами.
     * </p>
     * 
     * @param collection коллекция для нормализации
     * @param field поле, для которого обрабатывается коллекция (для проверки generic type)
     * @return нормализованная коллекция (может быть той же самой, если enum'ы не нужны)
     */
    private Object normalizeCollectionWithEnum(Collection<?> collection, Field field) {
        // Null and empty collections are returned as they are, and so are collections holding
        // anything other than strings. Conversion happens only when every element is a String and
        // the field's first type argument is an enum class.
        if (collection == null || collection.isEmpty()) {
            return collection;
        }
        
        // Проверяем, содержит ли коллекция строки (потенциально enum'ы)
        boolean allStrings = true;
        for (Object elem : collection) {
            if (!(elem instanceof String)) {
                allStrings = false;
                break;
            }
        }
        
        if (!allStrings) {
            // Коллекция не содержит только строки - не нужно преобразовывать
            return collection;
        }
        
        // Проверяем generic type поля
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            ParameterizedType paramType = (ParameterizedType) genericType;
            Type[] actualTypes = paramType.getActualTypeArguments();
            // Wildcard or type-variable arguments, as in List<? extends E> or List<T>, are not
            // Class instances and leave the collection unchanged.
            if (actualTypes.length > 0 && actualTypes[0] instanceof Class) {
                Class<?> elementClass = (Class<?>) actualTypes[0];
                
                // Если элемент коллекции - enum, преобразуем строки в enum'ы
                if (elementClass.isEnum()) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Enum> enumClass = (Class<? extends Enum>) elementClass;
                    
                    // Создаем новую коллекцию того же типа, что и оригинальная
                    Collection<Object> convertedCollection = createCollectionForField(field.getType());
                    for (Object elem : collection) {
                        if (elem instanceof String) {
                            // Exact constant names are tried first, then a case-insensitive match;
                            // a string that matches neither stays in the new collection as a
                            // String. Example: for an enum with constant ACTIVE, 'ACTIVE' and
                            // 'active' both become ACTIVE, while 'gone' stays text.
                            try {
                                @SuppressWarnings("unchecked")
                                Object enumValue = Enum.valueOf(enumClass, (String) elem);
                                convertedCollection.add(enumValue);
                            } catch (IllegalArgumentException e) {
                                // Пытаемся найти enum по имени (case-insensitive)
                                String str = (String) elem;
                                boolean found = false;
                                for (Object enumConstant : enumClass.getEnumConstants()) {
                                    if (((Enum<?>) enumConstant).name().equalsIgnoreCase(str)) {
                                        convertedCollection.add(enumConstant);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // Если не нашли, оставляем строку
                                    convertedCollection.add(elem);
                                }
                            }
                        } else {
                            convertedCollection.add(elem);
                        }
                    }
                    // The returned collection is always new, so the caller sees a different
                    // reference and writes it into the field.
                    return convertedCollection;
                }
            }
        }
        
        return collection;
    }
    
    /**
     * Создает новую коллекцию того же типа, что и указанный класс коллекции.
     */
    private Collection<Object> createCollectionForField(Class<?> collectionType) {
        // Interface types get an ArrayList for List and plain Collection, and a LinkedHashSet for
        // Set; concrete types are built through their no-argument constructor.
        if (collectionType.isInterface()) {
            // Если это интерфейс, создаем реализацию по умолчанию
            if (List.class.isAssignableFrom(collectionType)) {
                return new ArrayList<>();
            } else if (Set.class.isAssignableFrom(collectionType)) {
                return new LinkedHashSet<>();
            } else {
                return new ArrayList<>(); // По умолчанию
            }
        } else {
            // Пытаемся создать экземпляр класса
            try {
                @SuppressWarnings("unchecked")
                Collection<Object> collection = (Collection<Object>) collectionType.getDeclaredConstructor().newInstance();
                // Для TreeSet нужен Comparable, поэтому используем LinkedHashSet
                if (collection instanceof TreeSet) {
                    // Any TreeSet, subclasses included, is replaced by a LinkedHashSet that keeps
                    // insertion order.
                    return new LinkedHashSet<>();
                }
                return collection;
            } catch (Exception e) {
                // Abstract classes and classes without an accessible no-argument constructor fall
                // back to an ArrayList.
                return new ArrayList<>(); // Fallback
            }
        }
    }
    
    /**
     * Получает все поля класса, включая унаследованные поля из родительских классов.
     */
    private Field[] getAllFields(Class<?> clazz) {
        // Fields are collected subclass first, then each superclass in turn, up to but not
        // including Object.
        List<Field> fields = new ArrayList<>();
        while (clazz != null && clazz != Object.class) {
            try {
                fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            } catch (NoClassDefFoundError e) {
                // A field type may be missing from the classpath.
                // Skip fields of this class and continue with superclass fields.
                log.debug("Skipping declared fields for {} due to missing dependency: {}", clazz.getName(), e.toString());
            }
            clazz = clazz.getSuperclass();
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * Returns the contained value, or null for an empty Optional, OptionalInt, OptionalLong or
     * OptionalDouble; primitive optionals come back boxed. Only one level is unwrapped, so an
     * Optional inside an Optional yields the inner Optional.
     */
    private Object unwrapOptionalValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Optional<?>) {
            return ((java.util.Optional<?>) value).orElse(null);
        }
        if (value instanceof java.util.OptionalInt) {
            java.util.OptionalInt optInt = (java.util.OptionalInt) value;
            return optInt.isPresent() ? optInt.getAsInt() : null;
        }
        if (value instanceof java.util.OptionalLong) {
            java.util.OptionalLong optLong = (java.util.OptionalLong) value;
            return optLong.isPresent() ? optLong.getAsLong() : null;
        }
        if (value instanceof java.util.OptionalDouble) {
            java.util.OptionalDouble optDouble = (java.util.OptionalDouble) value;
            return optDouble.isPresent() ? optDouble.getAsDouble() : null;
        }
        return value;
    }
    
    /**
     * Нормализует результат для сравнения: конвертирует в JsonNode и убирает/приводит
     * к единому виду нестабильные части (байты, изображения, @class, sort в Page, даты и т.п.).
     */
    private JsonNode normalizeForComparison(Object value) {
        // The steps run in a fixed order on one mutable tree. Unwrapping and object normalization
        // come first, then conversion to JsonNode. Image nulling must run before
        // removeClassMetadata because isImageLikeNode reads @class, and date shortening runs after
        // type-info arrays have become ISO text, so those dates are shortened too.
        value = unwrapOptionalValue(value);
        Object normalizedValue = normalizeObjectForSerialization(value);

        // JsonObject из внешних JSON-библиотек (Gson, JSON-P) не является POJO,
        // поэтому берём его JSON через toString() и парсим в JsonNode.
        JsonNode node;
        // Gson and JSON-P objects are recognized by class and package name only, and are read back
        // from their toString text.
        if (normalizedValue != null && looksLikeExternalJsonObject(normalizedValue)) {
            try {
                String json = normalizedValue.toString();
                if (json == null || json.isBlank()) {
                    // A blank toString gives a JSON null; a parse failure falls back to Jackson's
                    // bean view of the same object.
                    node = com.fasterxml.jackson.databind.node.NullNode.getInstance();
                } else {
                    node = VERIFY_MAPPER.readTree(json);
                }
            } catch (Exception e) {
                log.debug("Failed to parse external JsonObject via toString(), falling back to valueToTree: {}", e.toString());
                node = VERIFY_MAPPER.valueToTree(normalizedValue);
            }
        } else {
            node = VERIFY_MAPPER.valueToTree(normalizedValue);
        }

        // A top-level binary node or base64-looking string turns the whole value into a JSON null;
        // for example, a String result 'abc=' compares as null. The later steps only reach strings
        // inside objects and arrays, so a top-level plain string skips mojibake and date handling.
        if (isByteArrayLikeNode(node)) {
            return com.fasterxml.jackson.databind.node.NullNode.getInstance();
        }

        // Зануляем байтовые поля
        nullOutByteArrayLikeNodes(node);
        // Jackson может сериализовать полиморфные типы как массив ["FQCN", value].
        // Для дат такие массивы приводятся к строке (ISO date), иначе к самому значению.
        resolveJacksonTypeInfoArrays(node);
        nullOutImageLikeNodes(node);
        // Убираем служебные поля @class
        removeClassMetadata(node);

        // Spring Page JSON может содержать служебное поле sort/pageable.sort.
        // Если не используется строгий режим, вырезаем его.
        if (!COMPARE_PAGE_SORT) {
            normalizePageSortNodes(node);
        }

        // Иногда строки могут попадать как UTF-8 байты, но ошибочно декодируются как
        // ISO-8859-1 / windows-1252 (mojibake). Попробуем аккуратно исправить такие случаи.
        if (!DISABLE_MOJIBAKE_FIX) {
            fixMojibakeStrings(node);
        }

        // Dates at midnight with zero fractional seconds, e.g. "2025-12-09T00:00:00.000Z"
        // or "2025-12-09T00:00:00.000+00:00", are reduced to "2025-12-09".
        normalizeDateStrings(node);

        // Убираем заголовки, которые меняются между запусками
        VolatileHeaderNormalizer.normalizeVolatileHeaders(node);

        return node;
    }

    /**
     * True only for a class whose simple name is JsonObject and whose package starts with
     * com.google.gson, jakarta.json or javax.json; a same-named class elsewhere is serialized as a
     * bean.
     */
    private boolean looksLikeExternalJsonObject(Object value) {
        Class<?> cls = value.getClass();
        String simpleName = cls.getSimpleName();
        if (!"JsonObject".equals(simpleName)) {
            return false;
        }
        Package pkg = cls.getPackage();
        String pkgName = pkg != null ? pkg.getName() : "";
        // JsonObject из Gson или JSON-P (jakarta/javax)
        return pkgName.startsWith("com.google.gson")
                || pkgName.startsWith("jakarta.json")
                || pkgName.startsWith("javax.json");
    }
    
    private void removeClassMetadata(JsonNode node) {
        if (node == null) return;
        
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            
            // Удаляем поле @class если оно есть
            if (obj.has("@class")) {
                obj.remove("@class");
                log.debug("Removed @class metadata from object for comparison");
            }
            
            // Рекурсивно обрабатываем все поля
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = it.next();
                JsonNode fieldValue = entry.getValue();
                if (fieldValue != null && fieldValue.isContainerNode()) {
                    removeClassMetadata(fieldValue);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode element = arr.get(i);
                if (element != null && element.isContainerNode()) {
                    removeClassMetadata(element);
                }
            }
        }
    }

    /**
     * Replaces each two-element [class name, value] array found in an object field or array slot
     * by its resolved value, and searches everything else recursively. A replaced value is not
     * searched again, so type-info arrays nested inside it stay as they are.
     */
    private void resolveJacksonTypeInfoArrays(JsonNode node) {
        if (node == null) return;

        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            // Field names are gathered first and replaced after the loop, which keeps the writes
            // out of the field iteration.
            List<String> fieldsToResolve = new ArrayList<>();
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = it.next();
                if (isJacksonTypeInfoArray(entry.getValue())) {
                    fieldsToResolve.add(entry.getKey());
                } else if (entry.getValue() != null && entry.getValue().isContainerNode()) {
                    resolveJacksonTypeInfoArrays(entry.getValue());
                }
            }
            for (String fieldName : fieldsToResolve) {
                JsonNode resolved = resolveTypeInfoArray((ArrayNode) obj.get(fieldName));
                if (resolved != null) {
                    obj.set(fieldName, resolved);
                    log.debug("Resolved Jackson type-info array for field '{}': {}", fieldName, resolved);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode element = arr.get(i);
                if (isJacksonTypeInfoArray(element)) {
                    JsonNode resolved = resolveTypeInfoArray((ArrayNode) element);
                    if (resolved != null) {
                        arr.set(i, resolved);
                    }
                } else if (element != null && element.isContainerNode()) {
                    resolveJacksonTypeInfoArrays(element);
                }
            }
        }
    }

    /**
     * Detection is purely structural: exactly two elements, and the first is a string with a dot
     * and no space. So ['x.y', 5] becomes 5, and a pair of ordinary strings such as ['v1.2',
     * 'beta'] also collapses to 'beta'.
     */
    private boolean isJacksonTypeInfoArray(JsonNode node) {
        if (node == null || !node.isArray() || node.size() != 2) {
            return false;
        }
        JsonNode first = node.get(0);
        if (!first.isTextual()) {
            return false;
        }
        // Первый элемент - полное имя класса
        String className = first.asText();
        return className.contains(".") && !className.contains(" ");
    }

    /**
     * Date, sql.Date and Timestamp entries that hold epoch milliseconds become ISO text through
     * VERIFY_MAPPER, which writes dates as text, and the quotes added by writeValueAsString are
     * stripped. Any other class name, or a non-numeric date value, simply yields the second
     * element.
     */
    private JsonNode resolveTypeInfoArray(ArrayNode arr) {
        String className = arr.get(0).asText();
        JsonNode value = arr.get(1);

        switch (className) {
            case "java.util.Date":
            case "java.sql.Date":
            case "java.sql.Timestamp":
                // Дата сериализована как [class, timestamp]
                if (value.isNumber()) {
                    try {
                        java.util.Date date = new java.util.Date(value.longValue());
                        String isoDate = VERIFY_MAPPER.writeValueAsString(date);
                        // Убираем кавычки, так как это будет TextNode
                        if (isoDate.startsWith("\"") && isoDate.endsWith("\"")) {
                            isoDate = isoDate.substring(1, isoDate.length() - 1);
                        }
                        return TextNode.valueOf(isoDate);
                    } catch (Exception e) {
                        log.debug("Failed to convert date timestamp {}: {}", value, e.getMessage());
                        return value;
                    }
                }
                return value;
            default:
                return value;
        }
    }
    
    /**
     * Objects judged image-like by isImageLikeNode are replaced with JSON null wherever they sit
     * in an object or array; other containers are searched recursively.
     */
    private void nullOutImageLikeNodes(JsonNode node) {
        if (node == null) return;

        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = it.next();
                String fieldName = entry.getKey();
                JsonNode fieldValue = entry.getValue();
                if (isImageLikeNode(fieldValue)) {
                    obj.set(fieldName, com.fasterxml.jackson.databind.node.NullNode.getInstance());
                    log.debug("Nulling image-like field '{}' for comparison", fieldName);
                } else if (fieldValue != null && fieldValue.isContainerNode()) {
                    nullOutImageLikeNodes(fieldValue);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode element = arr.get(i);
                if (isImageLikeNode(element)) {
                    arr.set(i, com.fasterxml.jackson.databind.node.NullNode.getInstance());
                } else if (element != null && element.isContainerNode()) {
                    nullOutImageLikeNodes(element);
                }
            }
        }
    }

    /**
     * "Image-like" — объекты изображений, определяемые по полям @Type или @class;
     * при сравнении они зануляются.
     */
    private boolean isImageLikeNode(JsonNode node) {
        // Non-objects are never image-like.
        if (node == null || !node.isObject()) {
            return false;
        }

        JsonNode typeNode = node.get("@Type");
        if (typeNode != null && typeNode.isTextual()) {
            String type = typeNode.asText();
            // Any '@Type' text that contains 'Image' counts, so a type such as 'ProfileImage' is
            // nulled too.
            if (type.contains("RenderedImage") || type.contains("BufferedImage") || type.contains("Image")) {
                return true;
            }
        }

        // Проверка по полю @class
        JsonNode classNode = node.get("@class");
        if (classNode != null && classNode.isTextual()) {
            // The '@class' test is narrower: only BufferedImage, RenderedImage or the
            // java.awt.image package match.
            String className = classNode.asText();
            if (className.contains("BufferedImage") || className.contains("RenderedImage")
                    || className.startsWith("java.awt.image.")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Каноникализирует числа для сравнения JSON:
     * - целые всегда приводятся к long
     * - десятичные всегда приводятся к BigDecimal с отсеченными незначащими нулями
     * Это устраняет различия между "45.00" и "45.0" в разных сериализаторах.
     */
    private JsonNode canonicalizeNumbers(JsonNode n) {
        // Builds a new tree instead of editing the input; Java null and JSON null both give a
        // NullNode.
        if (n == null || n.isNull()) return com.fasterxml.jackson.databind.node.NullNode.getInstance();

        if (n.isObject()) {
            // Keys are sorted alphabetically so that both sides print in the same field order.
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            // Сортируем ключи для детерминированного порядка
            java.util.List<String> names = new java.util.ArrayList<>();
            n.fieldNames().forEachRemaining(names::add);
            java.util.Collections.sort(names);
            for (String name : names) {
                JsonNode v = canonicalizeNumbers(n.get(name));
                out.set(name, v);
            }
            return out;
        }

        if (n.isArray()) {
            ArrayNode out = JsonNodeFactory.instance.arrayNode();
            for (JsonNode ch : n) {
                out.add(canonicalizeNumbers(ch));
            }
            return out;
        }

        // Числа
        if (n.isIntegralNumber()) {
            // Every integer node becomes a LongNode, so int 7 and long 7 compare equal. A
            // BigInteger outside the long range is narrowed by longValue and loses its high bits.
            return new LongNode(n.longValue());
        }

        if (n.isFloatingPointNumber()) {
            // Приводим к десятичной норме: убираем хвостовые нули
            BigDecimal bd = n.decimalValue().stripTrailingZeros();
            // stripTrailingZeros gives one form per value: 45.00, 45.0 and 45.000 all become a
            // DecimalNode of 45, while 450.0 becomes 4.5E+2. Such a DecimalNode still differs from
            // the LongNode made from the integer 45.
            return new DecimalNode(bd);
        }

        // Если строка выглядит как десятичное число, приводим к BigDecimal
        if (n.isTextual()) {
            // Strings of the form digits, dot, digits, with an optional minus, become DecimalNodes
            // too, so the text '12.50' equals the number 12.5 after canonicalization; '12', '.5'
            // and '1e3' stay strings.
            String text = n.asText();
            if (text != null) {
                String trimmed = text.trim();
                // Проверяем, выглядит ли строка как десятичное число
                // Паттерн: optional minus, digits, decimal point with digits
                if (trimmed.contains(".") && trimmed.matches("-?\\d+\\.\\d+")) {
                    try {
                        BigDecimal bd = new BigDecimal(trimmed).stripTrailingZeros();
                        return new DecimalNode(bd);
                    } catch (NumberFormatException e) {
                        // Не удалось распарсить — возвращаем как есть
                        return n;
                    }
                }
            }
        }

        // Строки, bool — как есть
        return n;
    }

    /**
     * Нормализация служебных полей Spring Page JSON, чтобы сравнение не зависело от sort.
     * Удаляем:
     * - верхнеуровневый "sort"
     * - pageable.sort
     *
     * Важно: не трогаем ключ "sort", если объект НЕ похож на Spring Page,
     * чтобы случайно не удалить бизнес-поле sort.
     */
    private void normalizePageSortNodes(JsonNode node) {
        // Removes the top-level 'sort' and 'pageable.sort' from every object at any depth that
        // passes looksLikeSpringPageJson, then keeps searching inside it, so nested pages are
        // handled as well.
        if (node == null) return;

        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;

            if (looksLikeSpringPageJson(obj)) {
                obj.remove("sort");

                JsonNode pageable = obj.get("pageable");
                if (pageable != null && pageable.isObject()) {
                    ((ObjectNode) pageable).remove("sort");
                }
            }

            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> e = it.next();
                JsonNode v = e.getValue();
                if (v != null && v.isContainerNode()) {
                    normalizePageSortNodes(v);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode v = arr.get(i);
                if (v != null && v.isContainerNode()) {
                    normalizePageSortNodes(v);
                }
            }
        }
    }

    /**
     * Requires all of these: an array content, an object pageable with pageNumber and pageSize,
     * and numeric number, size and totalElements. An object with a 'sort' field but no 'content'
     * array, for example, keeps its sort.
     */
    private boolean looksLikeSpringPageJson(ObjectNode obj) {
        // Spring Page обычно содержит эти ключи
        if (!(obj.has("content") && obj.get("content").isArray())) return false;
        if (!(obj.has("pageable") && obj.get("pageable").isObject())) return false;
        if (!(obj.has("number") && obj.get("number").isNumber())) return false;
        if (!(obj.has("size") && obj.get("size").isNumber())) return false;
        if (!(obj.has("totalElements") && obj.get("totalElements").isNumber())) return false;

        // И обязательно pageable.pageNumber / pageable.pageSize
        JsonNode pageable = obj.get("pageable");
        if (pageable == null || !pageable.isObject()) return false;
        return pageable.has("pageNumber") && pageable.has("pageSize");
    }

    // =====================
    // Mojibake (кракозябры) в строках
    // =====================

    private static final java.nio.charset.Charset[] MOJIBAKE_SOURCE_CHARSETS = new java.nio.charset.Charset[] {
            StandardCharsets.ISO_8859_1,
            java.nio.charset.Charset.forName("windows-1252")
    };

    /**
     * Rewrites string values inside objects and arrays at any depth with maybeFixMojibake and
     * replaces only those that actually changed; object keys are not touched.
     */
    private void fixMojibakeStrings(JsonNode node) {
        if (node == null) return;
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> e = it.next();
                String k = e.getKey();
                JsonNode v = e.getValue();
                if (v != null && v.isTextual()) {
                    String s = v.asText();
                    String fixed = maybeFixMojibake(s);
                    if (!Objects.equals(s, fixed)) {
                        obj.put(k, fixed);
                    }
                } else if (v != null && v.isContainerNode()) {
                    fixMojibakeStrings(v);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode v = arr.get(i);
                if (v != null && v.isTextual()) {
                    String s = v.asText();
                    String fixed = maybeFixMojibake(s);
                    if (!Objects.equals(s, fixed)) {
                        arr.set(i, TextNode.valueOf(fixed));
                    }
                } else if (v != null && v.isContainerNode()) {
                    fixMojibakeStrings(v);
                }
            }
        }
    }

    /**
     * Пытаемся "исправить" частый паттерн кракозябр:
     * UTF-8 байты ошибочно декодированы как ISO-8859-1 / windows-1252.
     *
     * Строка обрабатывается только если в ней есть признаки mojibake (символы 0x80..0x9F),
     * либо несколько символов 0x80..0xFF при отсутствии кириллицы.
     * Перекодированный вариант принимается, только если его оценка качества заметно лучше.
     */
    private String maybeFixMojibake(String s) {
        // Null and empty strings, and strings that fail the shouldTryUtf8Repair filter, are
        // returned unchanged.
        if (s == null || s.isEmpty()) return s;
        if (!shouldTryUtf8Repair(s)) return s;

        int originalScore = textQualityScore(s);
        String best = s;
        int bestScore = originalScore;

        // Each source charset re-encodes the string to bytes and decodes them as UTF-8; a
        // candidate wins only if its score is at least 6 below the best so far. Example: with an
        // original score of 10, a candidate at 4 is taken but one at 5 is not, since 5 + 5 is not
        // below 10.
        for (java.nio.charset.Charset src : MOJIBAKE_SOURCE_CHARSETS) {
            String candidate = tryDecodeAsUtf8(s, src);
            if (candidate == null || candidate.equals(s)) continue;
            int candidateScore = textQualityScore(candidate);
            // только если заметно лучше, чем исходник (иначе не рискуем портить нормальные строки).
            if (candidateScore + 5 < bestScore) {
                bestScore = candidateScore;
                best = candidate;
            }
        }

        if (!best.equals(s)) {
            log.debug("Fixed mojibake string: '{}' -> '{}'", s, best);
        }
        return best;
    }

    /**
     * Cheap gate before any re-decoding: pure ASCII strings never qualify.
     */
    private static boolean shouldTryUtf8Repair(String s) {
        // Быстрый фильтр: если нет ни одного символа > 127 — UTF-8 проблем не будет.
        boolean hasNonAscii = false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                hasNonAscii = true;
                break;
            }
        }
        if (!hasNonAscii) return false;

        // Признаки mojibake:
        // - не менее двух символов 0x80..0xFF при отсутствии cyrillic (0x0400..0x04FF)
        // - присутствие символов 0x80..0x9F (C1 control)
        int latin1ish = 0;
        int cyrillic = 0;
        int c1Controls = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x80 && c <= 0xFF) latin1ish++;
            if (c >= 0x80 && c <= 0x9F) c1Controls++;
            if (c >= 0x0400 && c <= 0x04FF) cyrillic++;
        }
        // Any C1 control character qualifies on its own. Otherwise two or more characters in
        // 0x80..0xFF qualify only when no Cyrillic character is present, so text that contains
        // Cyrillic is left alone unless it also has a C1 control.
        if (c1Controls > 0) return true;
        // "похоже на кракозябры": несколько latin-1 символов и нет cyrillic
        if (latin1ish >= 2 && cyrillic == 0) return true;
        return false;
    }

    /**
     * Any char above 0xFF cannot be a single byte, so null is returned and that charset is
     * skipped. Invalid UTF-8 byte sequences decode to U+FFFD, which textQualityScore penalizes
     * heavily, so a wrong guess loses the comparison.
     */
    private static String tryDecodeAsUtf8(String s, java.nio.charset.Charset sourceBytesCharset) {
        // Проверяем, что все символы укладываются в 0..255 (иначе "байты" не существуют в этой кодировке)
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) return null;
        }
        byte[] bytes = s.getBytes(sourceBytesCharset);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Lower is better. Each letter, digit or whitespace subtracts 1, each U+FFFD adds 100, and
     * each control or C1 character adds 25. Two extra penalties of 10 apply when there are fewer
     * than min(3, length) normal characters or when more than half the characters are odd.
     * Example: 'abc' scores -3.
     */
    private static int textQualityScore(String s) {
        // Чем меньше — тем лучше.
        int score = 0;
        int lettersDigitsSpaces = 0;
        int weird = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0xFFFD) { // replacement char
                score += 100;
                weird++;
                continue;
            }
            // управляющие и c1-control — плохой знак
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || (c >= 0x80 && c <= 0x9F)) {
                score += 25;
                weird++;
                continue;
            }
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                lettersDigitsSpaces++;
                score -= 1;
            } else {
                weird++;
            }
        }
        // if not enough normal symbols---something is wrong
        if (lettersDigitsSpaces < Math.min(3, s.length())) {
            score += 10;
        }
        // big part strange symbols---something is wrong
        if (s.length() > 0 && weird * 2 > s.length()) {
            score += 10;
        }
        return score;
    }
    
    /**
     * Shortens textual object field values of the form yyyy-MM-ddT00:00:00.0... to their first ten
     * characters; the form needs at least one zero fraction digit and allows an optional Z or
     * +00:00. Strings sitting directly in an array are not shortened, because the array branch
     * recurses into each item and a text item is neither an object nor an array.
     */
    private void normalizeDateStrings(JsonNode node) {
        if (node == null) return;

        if (node.isObject()) {
            node.fields().forEachRemaining(entry -> {
                JsonNode value = entry.getValue();
                if (value.isTextual()) {
                    String text = value.asText();
                    if (text != null && text.matches("\\d{4}-\\d{2}-\\d{2}T00:00:00\\.0+(\\+00:00|Z)?")) {
                        // Оставляем только дату: 2025-12-09
                        String normalized = text.substring(0, 10);
                        ((ObjectNode) node).put(entry.getKey(), normalized);
                    }
                } else {
                    normalizeDateStrings(value);
                }
            });
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                normalizeDateStrings(item);
            }
        }
    }
    
    /**
     * Рекурсивно обходит JSON-узел и зануляет все поля, содержащие массивы байтов (byte[]).
     * Это позволяет пропустить сравнение бинарных данных.
     * 
     * @param node JSON-узел для обработки
     */
    private void nullOutByteArrayLikeNodes(JsonNode node) {
        if (node == null) {
            return;
        }
        
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            
            // Обрабатываем все поля объекта
            java.util.Iterator<java.util.Map.Entry<String, JsonNode>> it = obj.fields();
            while (it.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = it.next();
                String fieldName = entry.getKey();
                JsonNode fieldValue = entry.getValue();
                
                if (isByteArrayLikeNode(fieldValue)) {
                    // Байтовые поля (binary / base64) не сравниваем, поэтому зануляем такие узлы.
                    obj.set(fieldName, com.fasterxml.jackson.databind.node.NullNode.getInstance());
                    log.debug("Nulling byte[] field '{}' for comparison", fieldName);
                } else if (fieldValue != null && fieldValue.isContainerNode()) {
                    // Рекурсивно обрабатываем вложенные объекты и массивы
                    nullOutByteArrayLikeNodes(fieldValue);
                }
            }
        } else if (node.isArray()) {
            ArrayNode arr = (ArrayNode) node;
            for (int i = 0; i < arr.size(); i++) {
                JsonNode element = arr.get(i);
                if (isByteArrayLikeNode(element)) {
                    arr.set(i, com.fasterxml.jackson.databind.node.NullNode.getInstance());
                } else if (element != null && element.isContainerNode()) {
                    nullOutByteArrayLikeNodes(element);
                }
            }
        }
    }
    
    /**
     * Определяет байтовый узел: binary или строка, похожая на base64.
     * Содержимое таких узлов не сравнивается.
     */
    private boolean isByteArrayLikeNode(JsonNode node) {
        if (node == null) {
            return false;
        }

        // 1) Нативно binary
        if (node.isBinary()) {
            return true;
        }

        // 2) Строка, похожая на base64
        if (node.isTextual() && looksLikeBase64(node.asText())) {
            return true;
        }

        return false;
    }

    /**
     * Judges by the text alone: the length must be at least 4 and a multiple of 4, with only
     * base64 alphabet characters and at most two trailing '='. Strings of 44 or more such
     * characters always count, shorter ones only if they contain '=', '/' or '+'. So 'abcd' is
     * kept, 'ab+/' is nulled, and a 44-letter identifier is nulled too.
     */
    private boolean looksLikeBase64(String value) {
        if (value == null || value.length() < 4) {
            return false;
        }
        // Длина должна быть кратна 4
        if (value.length() % 4 != 0) {
            return false;
        }
        // Только валидные base64-символы
        if (!value.matches("^[A-Za-z0-9+/]*={0,2}$")) {
            return false;
        }
        // Достаточно длинные строки считаем base64
        if (value.length() >= 44) {
            return true;
        }
        // Если короче, но содержит типичные base64-символы, считаем это base64
        return value.contains("=") || value.contains("/") || value.contains("+");
    }
    
    /**
     * A loadable class name is checked with isInstance, so superclasses and interfaces match and a
     * null result fails. When the name does not load, it must equal the result's simple class
     * name, with 'null' used for a null result; for example, 'Order' passes for any class whose
     * simple name is Order.
     */
    private void verifyType(Object result, String expectedType, String testName) {
        try {
            Class<?> expectedClass = Class.forName(expectedType);
            Assertions.assertTrue(expectedClass.isInstance(result),
                "Type mismatch for test '" + testName + "': expected " + expectedType + 
                " but got " + (result != null ? result.getClass().getName() : "null"));
            log.debug("Type verification passed: {}", expectedType);
        } catch (ClassNotFoundException e) {
            // Если класс не найден, пробуем сравнить имена
            String actualType = result != null ? result.getClass().getSimpleName() : "null";
            Assertions.assertEquals(expectedType, actualType,
                "Type mismatch for test '" + testName + "'");
        }
    }
    
    /**
     * getSize gives -1 for unsupported types, so a size expectation on a number or a primitive
     * array always fails.
     */
    private void verifySize(Object result, int expectedSize, String testName) {
        int actualSize = getSize(result);
        
        Assertions.assertEquals(expectedSize, actualSize,
            "Size mismatch for test '" + testName + "': expected " + expectedSize + 
            " but got " + actualSize);
        
        log.debug("Size verification passed: {}", expectedSize);
    }
    
    /**
     * Measures collections, maps, string length, object arrays and ArrayNodes; anything else,
     * primitive arrays and null included, gives -1.
     */
    private int getSize(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        } else if (value instanceof String) {
            return ((String) value).length();
        } else if (value instanceof Object[]) {
            return ((Object[]) value).length;
        } else if (value instanceof ArrayNode) {
            return ((ArrayNode) value).size();
        } else if (value instanceof List) {
            return ((List<?>) value).size();
        }
        return -1;
    }
    
    /**
     * Null counts as empty; values of types not listed here, JsonNode and primitive arrays
     * included, never do.
     */
    private boolean isEmpty(Object value) {
        if (value == null) return true;
        if (value instanceof Collection) return ((Collection<?>) value).isEmpty();
        if (value instanceof Map) return ((Map<?, ?>) value).isEmpty();
        if (value instanceof String) return ((String) value).isEmpty();
        if (value instanceof Object[]) return ((Object[]) value).length == 0;
        return false;
    }
    
    /**
     * Проверяет, является ли значение пустым или null.
     * Используется для сравнения response bodies в ResponseEntity, 
     * где пустое тело может быть null или пустой строкой/коллекцией.
     */
    private boolean isEmptyOrNull(Object value) {
        // Delegates entirely to isEmpty, so its rules apply unchanged.
        return isEmpty(value);
    }

    /**
     * Collections are searched by JSON equality of each element after Optional unwrapping. Strings
     * are searched for the substring String.valueOf(element), so a null element looks for 'null'.
     * Maps match by key or value with plain equals, and other containers never contain anything.
     */
    private boolean contains(Object container, Object element) {
        if (container instanceof Collection<?>) {
            Collection<?> collection = (Collection<?>) container;
            JsonNode elementNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(element));
            for (Object item : collection) {
                JsonNode itemNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(item));
                if (elementNode.equals(itemNode)) {
                    return true;
                }
            }
            return false;
        }
        if (container instanceof String) {
            return ((String) container).contains(String.valueOf(element));
        }
        if (container instanceof Map) {
            return ((Map<?, ?>) container).containsKey(element) || 
                   ((Map<?, ?>) container).containsValue(element);
        }
        return false;
    }
    
    /**
     * Compares through Jackson trees after unwrapping Optionals, so structurally equal maps, lists
     * and beans match whatever their Java classes.
     */
    private void assertEqualsJson(Object expected, Object actual, String message) {
        JsonNode expectedNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(expected));
        JsonNode actualNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(actual));
        Assertions.assertEquals(expectedNode, actualNode, message);
    }
    
    /**
     * Mirror of assertEqualsJson: passes only when the two trees differ.
     */
    private void assertNotEqualsJson(Object expected, Object actual, String message) {
        JsonNode expectedNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(expected));
        JsonNode actualNode = VERIFY_MAPPER.valueToTree(unwrapOptionalValue(actual));
        Assertions.assertNotEquals(expectedNode, actualNode, message);
    }
    
    /**
     * Null is never an instance. An exact full or simple class name wins first; otherwise the
     * lowercased name is matched against aliases, so 'Number' accepts an Integer and 'list'
     * accepts any List, while an unknown name gives false.
     */
    private boolean isInstanceOf(Object value, String typeName) {
        if (value == null) return false;
        if (value.getClass().getName().equals(typeName)) return true;
        if (value.getClass().getSimpleName().equals(typeName)) return true;
        
        // Проверяем базовые типы
        switch (typeName.toLowerCase()) {
            case "string":
            case "java.lang.string":
                return value instanceof String;
            case "number":
            case "java.lang.number":
                return value instanceof Number;
            case "integer":
            case "java.lang.integer":
                return value instanceof Integer;
            case "long":
            case "java.lang.long":
                return value instanceof Long;
            case "double":
            case "java.lang.double":
                return value instanceof Double;
            case "boolean":
            case "java.lang.boolean":
                return value instanceof Boolean;
            case "list":
            case "java.util.list":
                return value instanceof List;
            case "map":
            case "java.util.map":
                return value instanceof Map;
            case "collection":
            case "java.util.collection":
                return value instanceof Collection;
            default:
                return false;
        }
    }
    
    /**
     * Map values are checked by key; any other value is converted to a tree, where only objects
     * have named fields.
     */
    private boolean hasField(Object value, String fieldName) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).containsKey(fieldName);
        }
        JsonNode node = VERIFY_MAPPER.valueToTree(value);
        return node.has(fieldName);
    }
    
    /**
     * Shortens values for logs: strings over 100 characters keep 97 plus '...', and JSON over 200
     * characters keeps 197 plus '...', so they stay at 100 and 200 characters before quotes.
     * Serialization errors fall back to toString.
     */
    private String formatValue(Object value) {
        if (value == null) {
            return "null";
        }
        try {
            if (value instanceof String) {
                String str = (String) value;
                if (str.length() > 100) {
                    return "\"" + str.substring(0, 97) + "...\"";
                }
                return "\"" + str + "\"";
            } else if (value instanceof Number || value instanceof Boolean) {
                return value.toString();
            } else {
                // Для сложных объектов используем JSON представление
                String json = VERIFY_MAPPER.writeValueAsString(value);
                if (json.length() <= 200) {
                    return json;
                }
                return json.substring(0, 197) + "...";
            }
        } catch (Exception e) {
            return value.toString();
        }
    }

    /**
     * True only when both nodes are containers and at least one has more than
     * LARGE_CONTAINER_THRESHOLD children; a scalar against a huge array still gets the full dump.
     */
    private boolean shouldSummarizeContainerComparison(JsonNode expected, JsonNode actual) {
        if (expected == null || actual == null) {
            return false;
        }
        boolean expectedLarge = expected.isContainerNode() && expected.size() > LARGE_CONTAINER_THRESHOLD;
        boolean actualLarge = actual.isContainerNode() && actual.size() > LARGE_CONTAINER_THRESHOLD;
        return expected.isContainerNode() && actual.isContainerNode() && (expectedLarge || actualLarge);
    }

    /**
     * Produces counts only, never content.
     */
    private String buildContainerComparisonSummary(JsonNode expected, JsonNode actual) {
        if (expected == null || actual == null) {
            return "Container comparison summary: one of values is null";
        }
        if (!expected.isContainerNode() || !actual.isContainerNode()) {
            return "Container comparison summary: expectedType=" + expected.getNodeType()
                    + ", actualType=" + actual.getNodeType();
        }

        if (expected.isArray() && actual.isArray()) {
            int expectedSize = expected.size();
            int actualSize = actual.size();
            // Arrays are compared position by position over the shorter length. Example: 120
            // expected and 118 actual elements with 3 differing positions give compared=118,
            // matched=115, mismatched=3, extraExpected=2, extraActual=0.
            int compared = Math.min(expectedSize, actualSize);
            int matched = 0;
            for (int i = 0; i < compared; i++) {
                JsonNode e = expected.get(i);
                JsonNode a = actual.get(i);
                if (Objects.equals(e, a)) {
                    matched++;
                }
            }
            int mismatched = compared - matched;
            int extraExpected = Math.max(0, expectedSize - compared);
            int extraActual = Math.max(0, actualSize - compared);
            return "Large collection comparison: compared=" + compared
                    + ", matched=" + matched
                    + ", mismatched=" + mismatched
                    + " (expectedSize=" + expectedSize + ", actualSize=" + actualSize
                    + ", extraExpected=" + extraExpected + ", extraActual=" + extraActual + ")";
        }

        if (expected.isObject() && actual.isObject()) {
            int expectedSize = expected.size();
            int actualSize = actual.size();
            // Objects are compared over the expected side's field names. extraActual is the actual
            // field count minus the expected one, clamped at 0, so 101 expected and 103 actual
            // fields give extraActualFields=2 whatever the names are.
            int matched = 0;
            int compared = 0;
            java.util.Iterator<String> fieldNames = expected.fieldNames();
            while (fieldNames.hasNext()) {
                String field = fieldNames.next();
                compared++;
                if (actual.has(field) && Objects.equals(expected.get(field), actual.get(field))) {
                    matched++;
                }
            }
            int mismatched = compared - matched;
            int extraActual = Math.max(0, actualSize - compared);
            return "Large object comparison: comparedFields=" + compared
                    + ", matchedFields=" + matched
                    + ", mismatchedFields=" + mismatched
                    + " (expectedFields=" + expectedSize + ", actualFields=" + actualSize
                    + ", extraActualFields=" + extraActual + ")";
        }

        // Reached when one side is an array and the other an object.
        return "Container comparison summary: expectedType=" + expected.getNodeType()
                + " (size=" + expected.size() + "), actualType=" + actual.getNodeType()
                + " (size=" + actual.size() + ")";
    }
    
    /**
     * Парсит expectedResult из JSON строки в объект.
     * 
     * <p>Сначала пробует JsonConvert (формат с типами), затем обычный разбор JSON
     * с попыткой привести значение к типу фактического результата.</p>
     * 
     * @param expectedResultStr строка с JSON
     * @param resultType тип фактического результата или null
     * @return распарсенный объект или исходная строка при ошибке
     */
    private Object parseExpectedResult(String expectedResultStr, Class<?> resultType) {
        // Null, empty or all-whitespace text means there is no expected value and gives null.
        if (expectedResultStr == null || expectedResultStr.trim().isEmpty()) {
            return null;
        }
        
        try {
            // JsonConvert's typed format is tried first, and its result is used as is; the plain
            // Jackson parsing below runs only when it throws.
            return JsonConvert.objectFromJsonWithType(expectedResultStr);
        } catch (Exception e) {
            try {
                ObjectMapper mapper = VERIFY_MAPPER;
                JsonNode node = mapper.readTree(expectedResultStr);

                // With a usable result type the JSON is first converted to that class; a failed or
                // null conversion falls through to the generic shapes.
                if (resultType != null && !ResponseEntity.class.isAssignableFrom(resultType)) {
                    Object typed = tryConvertExpectedNodeToType(node, resultType, mapper);
                    if (typed != null) {
                        return typed;
                    }
                }
                // Scalars become Jackson's default Java values: Integer, Long or BigInteger,
                // Double, String, Boolean, or null.
                if (node.isBoolean() || node.isNumber() || node.isTextual() || node.isNull()) {
                    return mapper.treeToValue(node, Object.class);
                }
                if (node.isObject() && !node.has("@class")) {
                    return mapper.treeToValue(node, Map.class);
                }
                // Массив вида ["type", value] обрабатывается ниже как обычный объект
                if (node.isArray() && (node.size() != 2 || !node.get(0).isTextual())) {
                    // Arrays other than two-element ones starting with a string are tried as date
                    // arrays first, then read as a List.
                    Object parsedValue = tryParseDateArray(node, mapper);
                    if (parsedValue != null) {
                        return parsedValue;
                    }
                    return mapper.treeToValue(node, List.class);
                }
                // Объект с @class разбираем как Map без этого поля
                if (node.isObject() && node.has("@class")) {
                    // The tree is copied before '@class' is removed, and the object is read as a
                    // Map without it.
                    ObjectNode objNode = (ObjectNode) node;
                    ObjectNode objWithoutClass = objNode.deepCopy();
                    objWithoutClass.remove("@class");
                    log.debug("Removed @class from expectedResult for parsing as Map");
                    return mapper.treeToValue(objWithoutClass, Map.class);
                }
                // The remaining case, a two-element array starting with a string, is read as a
                // plain List of both elements.
                return mapper.treeToValue(node, Object.class);
            } catch (Exception e2) {
                log.warn("Failed to parse expectedResult: {}. Error: {}", expectedResultStr, e2.getMessage());
                // When even plain JSON parsing fails, the raw text is returned, so the comparison
                // proceeds against a string.
                return expectedResultStr;
            }
        }
    }

    private Object tryConvertExpectedNodeToType(JsonNode node, Class<?> resultType, ObjectMapper mapper) {
        if (node == null || resultType == null) {
            return null;
        }
        try {
            if (node.isBoolean() || node.isNumber() || node.isTextual() || node.isNull()) {
                return mapper.treeToValue(node, resultType);
            }
            if (node.isArray() && (resultType.isArray() || Collection.class.isAssignableFrom(resultType))) {
                return mapper.treeToValue(node, resultType);
            }
            if (node.isObject() && !node.has("@class")
                    && !Map.class.isAssignableFrom(resultType)
                    && !Collection.class.isAssignableFrom(resultType)) {
                return mapper.treeToValue(node, resultType);
            }
        } catch (Exception ex) {
            log.debug("Failed to convert expectedResult JSON to type {}: {}", resultType.getName(), ex.getMessage());
        }
        return null;
    }
    
    /**
     * Проверяет, является ли массив массивом даты [year, month, day] или [year, month, day, hour, min, sec, ...].
     * Возвращает LocalDate или LocalDateTime, если это массив даты, иначе null.
     */
    private Object tryParseDateArray(JsonNode node, ObjectMapper mapper) {
        // Only all-number arrays of 3, or of 6 or more, elements qualify: 3 gives a LocalDate, 6
        // or more a LocalDateTime, and 4 or 5 numbers give null. Only the shape is checked, so [1,
        // 2, 3] is read as a LocalDate of year 1, month 2, day 3, while [10, 20, 30] fails on
        // month 20 and stays a List.
        if (!node.isArray() || node.size() < 3) {
            return null;
        }
        
        // Проверяем, что все элементы - числа
        for (JsonNode element : node) {
            if (!element.isNumber()) {
                return null;
            }
        }
        
        try {
            // Если 3 элемента - это LocalDate: [year, month, day]
            // Если 6 и больше - это LocalDateTime: [year, month, day, hour, minute, second, nanoOfSecond]
            if (node.size() == 3) {
                // LocalDate
                return mapper.treeToValue(node, LocalDate.class);
            } else if (node.size() >= 6) {
                // LocalDateTime
                return mapper.treeToValue(node, LocalDateTime.class);
            }
        } catch (Exception e) {
            // Если не удалось распарсить как дату, возвращаем null
            log.debug("Array is not a date array: {}", node);
        }
        
        return null;
    }
    
    /**
     * Проверяет, является ли значение простым типом:
     * - Все числовые типы (Integer, Long, Double, BigInteger, etc.)
     * - String
     * - Boolean
     * - Character
     */
    private boolean isSimpleType(Object value) {
        // Uses exact class comparisons: boxed numbers, BigInteger, BigDecimal, String, Boolean and
        // Character qualify, while other Number subclasses such as AtomicInteger do not.
        if (value == null) {
            return false;
        }
        Class<?> clazz = value.getClass();
        
        // Числовые типы
        if (clazz == Integer.class || clazz == int.class ||
            clazz == Long.class || clazz == long.class ||
            clazz == Double.class || clazz == double.class ||
            clazz == Float.class || clazz == float.class ||
            clazz == Short.class || clazz == short.class ||
            clazz == Byte.class || clazz == byte.class) {
            return true;
        }
        
        // BigInteger и BigDecimal также считаем простыми типами
        if (clazz.getName().equals("java.math.BigInteger") ||
            clazz.getName().equals("java.math.BigDecimal")) {
            return true;
        }
        
        // String и Boolean
        if (clazz == String.class) {
            return true;
        }
        if (clazz == Boolean.class || clazz == boolean.class) {
            return true;
        }
        
        // Char тоже можно считать простым типом
        if (clazz == Character.class || clazz == char.class) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Проверяет простой тип с учетом возможных различий в типах чисел.
     * Сравнивает значения, а не объекты.
     */
    private void verifySimpleType(Object result, Object expected, String testName) {
        // Called only when both values passed isSimpleType, so neither of them is null.
        log.debug("Verifying simple type for test: {}", testName);
        
        // Для числовых типов сравниваем значения, а не объекты
        if (result.getClass() == expected.getClass()) {
            // Точно такой же тип - можно использовать assertEquals
            Assertions.assertEquals(expected, result,
                "Simple type mismatch for test '" + testName + 
                "': expected " + expected + " but got " + result);
            log.info("{} Test '{}': Simple type matches - {}", OK_TAG, testName, result);
            return;
        }
        
        // Если типы разные, но оба числовые - сравниваем как числа
        if (result instanceof Number && expected instanceof Number) {
            // Different numeric classes are compared as doubles with exact equality. Integer 42
            // against Long 42 passes; 0.1f against 0.1 fails because the float widens to
            // 0.10000000149011612; and BigDecimal digits beyond double precision are lost.
            Number resultNum = (Number) result;
            Number expectedNum = (Number) expected;
            
            // Сравниваем значения, конвертируя в double
            double resultValue = resultNum.doubleValue();
            double expectedValue = expectedNum.doubleValue();
            
            Assertions.assertEquals(expectedValue, resultValue,
                "Numeric value mismatch for test '" + testName + 
                "': expected " + expected + " (" + expectedValue + 
                ") but got " + result + " (" + resultValue + ")");
            
            log.info("{} Test '{}': Numeric value matches - {} (expected type: {}, actual type: {})", 
                OK_TAG, testName, resultValue, expected.getClass().getSimpleName(), result.getClass().getSimpleName());
            return;
        }
        
        // Для не-числовых простых типов используем обычное сравнение
        Assertions.assertEquals(expected, result,
            "Simple type mismatch for test '" + testName + 
            "': expected " + expected + " (type: " + expected.getClass().getSimpleName() + 
            ") but got " + result + " (type: " + result.getClass().getSimpleName() + ")");
        log.info("{} Test '{}': Simple type matches - {}", OK_TAG, testName, result);
    }
}
