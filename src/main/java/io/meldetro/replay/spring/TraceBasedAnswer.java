/*
 * Answers calls on a Mockito mock by replaying recorded results. Each call is looked up by the
 * invoked method's simple name, then filtered by the calling class and method found on the live
 * stack and by argument comparison. A matching entry either rethrows its recorded exception or has
 * its return value adapted to the method's declared return type (void, Optional, primitives,
 * numeric wrappers). When nothing matches, or rethrowing is switched off by a system property, the
 * call falls back to Mockito's RETURNS_SMART_NULLS. The trace map is only read here and entries
 * are never removed, so identical calls from the same place get the same entry each time.
 */
package io.meldetro.replay.spring;

import io.meldetro.replay.utils.TestUtils;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.util.introspection.IntrospectionError;
import org.mockito.Answers;
import org.mockito.exceptions.misusing.WrongTypeOfReturnValue;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceBasedAnswer implements Answer<Object> {

    private static final Logger log = LoggerFactory.getLogger(TraceBasedAnswer.class);
    /**
     * Read once when the class loads from the system property
     * meldetro.replay.trace.throwRecordedExceptions, defaulting to true. Any value other than a
     * case-insensitive "true" turns recorded exceptions into smart-null answers.
     */
    private static final boolean THROW_RECORDED_EXCEPTIONS =
            Boolean.parseBoolean(System.getProperty("meldetro.replay.trace.throwRecordedExceptions", "true"));
    /**
     * Maps a mocked method's simple name to its recorded calls. Overloads with the same name share
     * one list, and list order decides which entry wins when several match.
     */
    private final Map<String, List<TraceEntry>> traceData;


    /**
     * Class-name prefix excluded from the call-site search in getPlaceCall. Nested and
     * lambda-generated classes whose names start with it are skipped as well.
     */
    private final String currentClassName;

    public TraceBasedAnswer(Map<String, List<TraceEntry>> traceData, String currentClassName) {
        // A null trace map is replaced by an empty one, so every lookup misses and all calls fall
        // back to smart nulls.
        this.traceData = traceData != null ? traceData : Collections.emptyMap();
        this.currentClassName = currentClassName;
    }

    /**
     * Имена стандартных методов класса Object
     */
    private static final Set<String> OBJECT_STANDARD_METHODS = Set.of(
            "toString", "hashCode", "equals", "getClass", "clone", "finalize",
            "notify", "notifyAll", "wait"
    );

    /**
     * True only when the name is in OBJECT_STANDARD_METHODS and the method is declared by Object
     * itself, so a toString declared on the mocked type does not count. Used only to decide
     * whether a miss is logged.
     */
    private boolean isObjectStandardMethod(String methodName, Method method) {
        // Проверяем Object стандартные методы через переданный Method объект
        if (OBJECT_STANDARD_METHODS.contains(methodName) && method.getDeclaringClass() == Object.class) {
            return true;
        }
        return false;
    }

    /**
     * Walks the current thread's stack from the top and takes the first frame outside Mockito, the
     * JDK, this library's packages, this class and the currentClassName prefix. It returns that
     * frame's class and its method name with any lambda wrapper stripped. If every frame is
     * filtered out, the pair is two empty strings, which then matches only entries recorded with
     * empty place names.
     */
    private Pair<String, String> getPlaceCall() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement caller = Arrays.stream(stackTrace)
                .filter(el -> !el.getClassName().startsWith("org.mockito.") &&
                        !el.getClassName().startsWith("java.lang.reflect.") &&
                        !el.getClassName().startsWith("java.") &&
                        !el.getClassName().startsWith("io.meldetro.replay.") &&
                        !el.getClassName().equals(this.getClass().getName()) &&
                        !el.getClassName().startsWith(currentClassName))
                .findFirst()
                .orElse(null);
        if (caller != null) {
            // Нормализуем имя метода (особенно для lambda$...$N формата)
            String methodName = caller.getMethodName();
            methodName = normalizeMethodNameFromLambda(methodName);
            return Pair.of(caller.getClassName(), methodName);
        }
        return Pair.of("", "");
    }

    /**
     * Нормализует имя метода из lambda$ формата
     * Преобразует lambda$enhanceCommand$1 -> enhanceCommand
     * Если это не lambda$, возвращает исходное имя
     */
    private static String normalizeMethodNameFromLambda(String methodName) {
        // A null method name is treated as an empty one.
        if (methodName == null) {
            return "";
        }
        if (!methodName.startsWith("lambda$")) {
            return methodName;
        }
        // Убираем префикс "lambda$"
        String rest = methodName.substring("lambda$".length());
        // Ищем позицию первого '$' в оставшейся части
        int dollarIdx = rest.indexOf('$');
        // For "lambda$$0" the '$' sits at index 0 and the name is kept whole. For
        // "lambda$enhanceCommand$1" the rest is "enhanceCommand$1" with '$' at index 14, giving
        // "enhanceCommand".
        if (dollarIdx <= 0) {
            // Нет '$' или он стоит в начале — возвращаем имя как есть
            return methodName;
        }
        // Возвращаем часть между "lambda$" и следующим '$'
        String enclosing = rest.substring(0, dollarIdx);
        // Names such as "lambda$null$0" carry no usable enclosing method, so the raw name is kept
        // rather than returning "null".
        if (enclosing.isBlank() || "null".equals(enclosing)) {
            return methodName;
        }
        return enclosing;
    }

    /**
     * Mockito calls this for each invocation on a mock configured with it. Preference order is the
     * recorded exception, then the adapted recorded value, then Mockito's smart-null default.
     */
    public Object answer(InvocationOnMock invocation) throws Throwable {
        Pair<String, String> placeCall = getPlaceCall();
        String methodName = invocation.getMethod().getName();

        // Ключом трейс-данных служит только имя метода, независимо от имени
        // мока-переменной, через которую был произведен вызов.
        Optional<TraceEntry> traceEntryOpt = findTraceEntry(methodName, invocation.getArguments(), placeCall);

        if (traceEntryOpt.isPresent()) {
            TraceEntry traceEntry = traceEntryOpt.get();

            // Если в трейсе зафиксировано исключение — пробрасываем его в точке вызова.
            if (traceEntry.throwableObject != null) {
                // The flag only chooses between rethrowing and answering with smart nulls; the
                // recorded return value of such an entry is not used either way.
                if (THROW_RECORDED_EXCEPTIONS) {
                    log.debug("Throwing traced exception for {}.{}() from {}.{} (order={})",
                            invocation.getMethod().getDeclaringClass().getSimpleName(),
                            methodName,
                            traceEntry.placeClassName,
                            traceEntry.placeMethodName,
                            traceEntry.order);
                    // The same Throwable instance is thrown on every matching call, because
                    // entries are not consumed.
                    throw traceEntry.throwableObject;
                } else {
                    log.warn("Ignoring traced exception for {}.{}() from {}.{} (order={}) due to -Dbitdive.replay.trace.throwRecordedExceptions=false",
                            invocation.getMethod().getDeclaringClass().getSimpleName(),
                            methodName,
                            traceEntry.placeClassName,
                            traceEntry.placeMethodName,
                            traceEntry.order);
                    return Answers.RETURNS_SMART_NULLS.answer(invocation);
                }
            }

            Object traced = traceEntry.returnValue;
            Class<?> returnType = invocation.getMethod().getReturnType();

            log.debug("Returning traced data for: {}.{}() -> {} (may be null)",
                    invocation.getMethod().getDeclaringClass().getSimpleName(),
                    methodName,
                    returnType.getSimpleName());
            // Converts the raw recorded value into something the method signature can return. A
            // mismatch it cannot bridge raises WrongTypeOfReturnValue at the call site.
            return adaptReturnValue(invocation, traced);
        }

        // Если данные не найдены, делегируем Mockito по умолчанию (SmartNulls)
        if (!isObjectStandardMethod(methodName, invocation.getMethod())) {
            log.debug("No trace data found for: {}.{}(), using Mockito default",
                    invocation.getMethod().getDeclaringClass().getSimpleName(),
                    methodName);
        }

        // Smart nulls give empty values for collections, Optional and primitives. Other types get
        // a placeholder that fails with a descriptive error when used.
        return Answers.RETURNS_SMART_NULLS.answer(invocation);
    }

    /**
     * Адаптирует сохранённое значение под возвращаемый тип метода.
     * Особенно важно для методов, возвращающих Optional<...>, а в трейсе сохранён «чистый» тип.
     */
    private Object adaptReturnValue(InvocationOnMock invocation, Object traced) throws Throwable {
        // Checks run in a fixed order: void first, then Optional wrapping, then type mismatches. A
        // null traced value for any other return type is returned unchanged.
        Class<?> returnType = invocation.getMethod().getReturnType();
        log.debug("returnType: {} , traced: {}", returnType, traced);

        // void
        if (returnType == void.class) {
            return null;
        }

        // Optional<?>
        if (returnType == Optional.class) {
            // Example: for a method declared as Optional<User> whose trace holds a bare User, the
            // result is Optional.of(user). A null trace gives Optional.empty(), and an already
            // wrapped Optional passes through.
            if (traced == null) {
                return Optional.empty();
            }
            if (traced instanceof Optional<?> o) {
                return o;
            }
            return Optional.of(traced);
        }

        // Если тип возвращаемого значения совпадает или traced == null — вернём как есть
        if (traced != null && !returnType.isInstance(traced)) {
            // примитивные типы и их обёртки
            if (returnType.isPrimitive()) {
                // A primitive Class never reports isInstance as true, so every non-null value for
                // a primitive return type goes through the converter.
                return convertWrapperToPrimitive(returnType, traced, invocation);
            }

            // Приводим числа к нужной обёртке
            if (traced instanceof Number n) {
                // Numbers are converted by Number's own methods: an Integer 5 for a Long return
                // becomes 5L, while a Long 300 for a Byte return becomes 44 by truncation. Targets
                // not listed here, such as BigDecimal, fall through to the error below.
                if (returnType == Long.class) return n.longValue();
                if (returnType == Integer.class) return n.intValue();
                if (returnType == Short.class) return n.shortValue();
                if (returnType == Byte.class) return n.byteValue();
                if (returnType == Double.class) return n.doubleValue();
                if (returnType == Float.class) return n.floatValue();
            }

            // Другие несовпадения — явно сигнализируем понятной ошибкой
            throw new WrongTypeOfReturnValue(
                    "Traced value type mismatch for " + invocation.getMethod() +
                            ": expected " + returnType.getName() + " but got " + traced.getClass().getName() +
                            ". Consider adapting stored trace value to method return type."
            );
        }
        // Reached when the value already fits the return type or is null.
        return traced;
    }

    /**
     * Конвертирует значение обёртки (например, Boolean, Long, Integer) в примитивный тип
     */
    private Object convertWrapperToPrimitive(Class<?> primitiveType, Object traced, InvocationOnMock invocation) {
        if (traced == null) {
            // Для примитивных типов null означает значение по умолчанию
            return getDefaultPrimitiveValue(primitiveType);
        }
        if (primitiveType == boolean.class) {
            if (traced instanceof Boolean) return ((Boolean) traced).booleanValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive boolean but got " + traced.getClass().getName());
        }
        if (primitiveType == byte.class) {
            if (traced instanceof Byte) return ((Byte) traced).byteValue();
            // Any other Number is narrowed with Number.byteValue, so a Double 3.9 becomes 3.
            if (traced instanceof Number) return ((Number) traced).byteValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive byte but got " + traced.getClass().getName());
        }
        if (primitiveType == short.class) {
            if (traced instanceof Short) return ((Short) traced).shortValue();
            if (traced instanceof Number) return ((Number) traced).shortValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive short but got " + traced.getClass().getName());
        }
        if (primitiveType == int.class) {
            if (traced instanceof Integer) return ((Integer) traced).intValue();
            // Out-of-range values wrap: a Long 4294967297 becomes 1.
            if (traced instanceof Number) return ((Number) traced).intValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive int but got " + traced.getClass().getName());
        }
        if (primitiveType == long.class) {
            if (traced instanceof Long) return ((Long) traced).longValue();
            // Fractions are dropped, so a Double 2.7 becomes 2L.
            if (traced instanceof Number) return ((Number) traced).longValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive long but got " + traced.getClass().getName());
        }
        if (primitiveType == float.class) {
            if (traced instanceof Float) return ((Float) traced).floatValue();
            if (traced instanceof Number) return ((Number) traced).floatValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive float but got " + traced.getClass().getName());
        }
        if (primitiveType == double.class) {
            if (traced instanceof Double) return ((Double) traced).doubleValue();
            if (traced instanceof Number) return ((Number) traced).doubleValue();
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive double but got " + traced.getClass().getName());
        }
        if (primitiveType == char.class) {
            if (traced instanceof Character) return ((Character) traced).charValue();
            // Only a one-character String such as "x" is accepted for char; empty or longer
            // strings are rejected.
            if (traced instanceof String && ((String) traced).length() == 1) {
                return ((String) traced).charAt(0);
            }
            throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                    ": expected primitive char but got " + traced.getClass().getName());
        }
        throw new WrongTypeOfReturnValue("Traced value type mismatch for " + invocation.getMethod() +
                ": expected primitive " + primitiveType.getName() + " but got " + traced.getClass().getName());
    }

    /**
     * Возвращает значение по умолчанию для примитивного типа
     */
    private Object getDefaultPrimitiveValue(Class<?> primitiveType) {
        // Returns the Java zero value for each primitive, the same value an uninitialized field
        // holds. Any other type gives null.
        if (primitiveType == boolean.class) return false;
        if (primitiveType == byte.class) return (byte) 0;
        if (primitiveType == short.class) return (short) 0;
        if (primitiveType == int.class) return 0;
        if (primitiveType == long.class) return 0L;
        if (primitiveType == float.class) return 0.0f;
        if (primitiveType == double.class) return 0.0d;
        if (primitiveType == char.class) return '\0';
        return null;
    }

    /**
     * Takes the list for the method name and keeps entries whose recorded call site equals the
     * current one exactly. It then compares recorded and actual arguments with
     * TestUtils.comparableObjects and returns the first survivor in list order. The parameter
     * carries only the method's simple name, not a full signature.
     */
    private Optional<TraceEntry> findTraceEntry(String methodSignature, Object[] args, Pair<String, String> placeCall) {
        List<TraceEntry> entries = traceData.get(methodSignature);
        if (entries == null || entries.isEmpty()) {
            // Misses for Object's standard method names are not logged.
            if (!OBJECT_STANDARD_METHODS.contains(methodSignature)) {
                log.debug("No trace entries found for method: {}", methodSignature);
            }
            return Optional.empty();
        }

        return entries.stream()
                .filter(traceEntry -> traceEntry.placeClassName.equals(placeCall.getKey()) &&
                        traceEntry.placeMethodName.equals(placeCall.getValue()))
                .filter(traceEntry -> {
                    try {
                        return TestUtils.comparableObjects(traceEntry.arguments, args);
                    } catch (IntrospectionError | InaccessibleObjectException e) {
                        // Если не удалось сравнить аргументы через рефлексию (например, из-за модулей Java),
                        // пропускаем эту запись
                        log.debug("Skipping trace entry comparison due to introspection error: {}", e.getMessage());
                        // An entry whose arguments cannot be compared reflectively counts as
                        // non-matching instead of failing the whole call, so a later entry may
                        // still match.
                        return false;
                    }
                })
                .findFirst();
    }

    /**
     * One recorded call: its arguments, its outcome (a return value or a Throwable) and the class
     * and method that made it. The fields are public and mutable, and within this class order
     * appears only in log messages.
     */
    public static class TraceEntry {
        public Object[] arguments;
        public Object returnValue;
        public Throwable throwableObject;
        public Integer order;
        public String placeClassName;
        public String placeMethodName;

        public TraceEntry(Object[] arguments, Object returnValue, String placeClassName, String placeMethodName, Integer order, Throwable throwableObject) {
            this.arguments = arguments;
            this.returnValue = returnValue;
            this.placeClassName = placeClassName;
            this.placeMethodName = placeMethodName;
            this.throwableObject = throwableObject;
            this.order = order;
        }
    }
}
