package io.meldetro.replay.utils;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Generated;

import org.assertj.core.api.recursive.comparison.RecursiveComparisonConfiguration;
import org.assertj.core.api.recursive.comparison.RecursiveComparisonDifferenceCalculator;
import org.assertj.core.util.introspection.IntrospectionError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUtils {

    private static final UUID testCallId = UUID.randomUUID();

    private static String headerRest;
    private static List<String> packedScanner;
    private static final Logger log = LoggerFactory.getLogger(TestUtils.class);

    private static final RecursiveComparisonConfiguration CONFIG = new RecursiveComparisonConfiguration();
    private static final RecursiveComparisonDifferenceCalculator CALCULATOR =
            new RecursiveComparisonDifferenceCalculator();

    static {
        CONFIG.ignoreCollectionOrder(true);
        CONFIG.setIgnoreAllExpectedNullFields(true);
        CONFIG.setIgnoreAllActualNullFields(true);

        CONFIG.registerComparatorForType(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 == s2) return 0;
                if (s1 == null) return -1;
                if (s2 == null) return 1;
                String n1 = Normalizer.normalize(s1, Normalizer.Form.NFC);
                String n2 = Normalizer.normalize(s2, Normalizer.Form.NFC);
                int result = n1.compareTo(n2);
                if (result == 0 && !s1.equals(s2)) {
                    log.debug("UTF-8 normalized strings differ before normalization: '{}' vs '{}'", s1, s2);
                }
                return result;
            }
        },String.class);
        CONFIG.registerComparatorForType((s1, s2) -> {
            if (s1 == s2) return 0;
            if (s1 == null) return -1;
            if (s2 == null) return 1;

            String n1 = Normalizer.normalize(s1, Normalizer.Form.NFC);
            String n2 = Normalizer.normalize(s2, Normalizer.Form.NFC);

            int result = n1.compareTo(n2);

            if (result == 0 && !s1.equals(s2)) {
                log.debug("UTF-8 normalized strings differ before normalization: '{}' vs '{}'", s1, s2);
            }

            return result;
        }, String.class);

        CONFIG.registerComparatorForType((a, b) -> 0, byte[].class);
        CONFIG.registerComparatorForType((a, b) -> 0, java.time.temporal.Temporal.class);
        CONFIG.registerComparatorForType((a, b) -> 0, java.util.Date.class);

        CONFIG.registerComparatorForType((a, b) -> {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return Integer.compare(a.get(), b.get());
        }, java.util.concurrent.atomic.AtomicInteger.class);

        CONFIG.registerComparatorForType((a, b) -> {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return Long.compare(a.get(), b.get());
        }, java.util.concurrent.atomic.AtomicLong.class);

        CONFIG.registerComparatorForType((a, b) -> {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return Boolean.compare(a.get(), b.get());
        }, java.util.concurrent.atomic.AtomicBoolean.class);

        CONFIG.registerComparatorForType((a, b) -> {
            if (a == b) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return a.compareTo(b);
        }, BigDecimal.class);
    }

    private static boolean isNullOrEmpty(Object obj) {
        return obj == null || (obj instanceof String && ((String) obj).isEmpty());
    }

    public static boolean comparableObjects(Object o1, Object o2) {
        if (o1 == o2 || (o1 != null && o1.equals(o2))) return true;
        if (isNullOrEmpty(o1) && isNullOrEmpty(o2)) return true;
        if (o1 == null || o2 == null) return false;
        o1 = unwrapAtomicValue(o1);
        o2 = unwrapAtomicValue(o2);
        if (!isSimpleType(o1) && !isSimpleType(o2)) {
            if (isSpringDataType(o1) && isSpringDataType(o2)) {
                return compareSpringDataObjects(o1, o2);
            }
            if (o1.getClass().isArray() && o2.getClass().isArray()) {
                return compareAnyArrays(o1, o2);
            }
            try {
                List<?> diffs = CALCULATOR.determineDifferences(o1, o2, CONFIG);
                return diffs.isEmpty();
            } catch (IntrospectionError e) {
                if (e.getMessage() != null && e.getMessage().contains("Atomic") && e.getMessage().contains("value")) {
                    log.debug("IntrospectionError for atomic type, falling back to equals: {}", e.getMessage());
                    return o1.equals(o2);
                }
                throw e;
            } catch (InaccessibleObjectException e) {
                if (e.getMessage() != null && e.getMessage().contains("java.util.concurrent.atomic")) {
                    log.debug("InaccessibleObjectException for atomic type, falling back to equals: {}", e.getMessage());
                    return o1.equals(o2);
                }
                throw e;
            }
        }
        if (isSimpleType(o1) && isSimpleType(o2)) {
            if (o1 instanceof Number && o2 instanceof Number) {
                // Integers and BigDecimal compare exactly: a long above 2^53 loses digits as a double
                if (!(o1 instanceof Double || o1 instanceof Float || o2 instanceof Double || o2 instanceof Float)) {
                    return new BigDecimal(o1.toString()).compareTo(new BigDecimal(o2.toString())) == 0;
                }
                return ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
            }
            return o1.equals(o2);
        }
        return false;
    }

    private static Object unwrapAtomicValue(Object obj) {
        if (obj == null) return null;
        if (obj instanceof AtomicInteger) return ((AtomicInteger) obj).get();
        if (obj instanceof AtomicLong) return ((AtomicLong) obj).get();
        if (obj instanceof AtomicBoolean) return ((AtomicBoolean) obj).get();
        return obj;
    }

    private static boolean isSimpleType(Object value) {
        if (value == null) return false;
        Class<?> clazz = value.getClass();
        return clazz == String.class ||
                clazz == Integer.class || clazz == int.class ||
                clazz == Long.class || clazz == long.class ||
                clazz == Double.class || clazz == double.class ||
                clazz == Float.class || clazz == float.class ||
                clazz == Short.class || clazz == short.class ||
                clazz == Byte.class || clazz == byte.class ||
                clazz == Character.class || clazz == char.class ||
                clazz == Boolean.class || clazz == boolean.class ||
                clazz.getName().equals("java.math.BigInteger") ||
                clazz.getName().equals("java.math.BigDecimal") ||
                clazz.getName().equals("java.util.concurrent.atomic.AtomicInteger") ||
                clazz.getName().equals("java.util.concurrent.atomic.AtomicLong") ||
                clazz.getName().equals("java.util.concurrent.atomic.AtomicBoolean");
    }

    private static boolean isSpringDataType(Object obj) {
        if (obj == null) return false;

        if (!SpringData.PRESENT) return false;

        if (SpringData.PAGEABLE != null && SpringData.PAGEABLE.isInstance(obj)) return true;
        if (SpringData.SORT != null && SpringData.SORT.isInstance(obj)) return true;
        if (SpringData.PAGE != null && SpringData.PAGE.isInstance(obj)) return true;

        String className = obj.getClass().getName();
        return className.startsWith("org.springframework.data.domain.");
    }

    private static boolean compareSpringDataObjects(Object o1, Object o2) {
        try {
            if (SpringData.isPageable(o1) && SpringData.isPageable(o2)) {
                return comparePageable(o1, o2);
            }

            if (SpringData.isSort(o1) && SpringData.isSort(o2)) {
                return compareSort(o1, o2);
            }

            if (SpringData.isPage(o1) && SpringData.isPage(o2)) {
                return comparePage(o1, o2);
            }
        } catch (Exception e) {
            log.debug("Failed to compare Spring Data objects: {}", e.getMessage());
        }

        List<?> diffs = CALCULATOR.determineDifferences(o1, o2, CONFIG);
        return diffs.isEmpty();
    }

    private static boolean comparePageable(Object p1, Object p2) throws Exception {
        if (p1 == p2) return true;
        if (p1 == null || p2 == null) return false;

        int pageNumber1 = (int) SpringData.invoke(p1, "getPageNumber");
        int pageNumber2 = (int) SpringData.invoke(p2, "getPageNumber");

        int pageSize1 = (int) SpringData.invoke(p1, "getPageSize");
        int pageSize2 = (int) SpringData.invoke(p2, "getPageSize");

        Object sort1 = SpringData.invoke(p1, "getSort");
        Object sort2 = SpringData.invoke(p2, "getSort");

        boolean result = pageNumber1 == pageNumber2 &&
                pageSize1 == pageSize2 &&
                compareSort(sort1, sort2);

        if (!result) {
            log.debug("Pageable mismatch: page={}/{}, size={}/{}",
                    pageNumber1, pageNumber2, pageSize1, pageSize2);
        }

        return result;
    }

    private static boolean compareSort(Object s1, Object s2) throws Exception {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null) return false;

        boolean empty1 = (boolean) SpringData.invoke(s1, "isEmpty");
        boolean empty2 = (boolean) SpringData.invoke(s2, "isEmpty");

        if (empty1 && empty2) return true;

        if (s1 instanceof Iterable && s2 instanceof Iterable) {
            List<String> a = sortOrderKeys((Iterable<?>) s1);
            List<String> b = sortOrderKeys((Iterable<?>) s2);

            // Semantics for replay:
            // - If BOTH have no order details - treat as EQUAL (even if isEmpty flags differ)
            // - If ONE has orders and the other does NOT - treat as NOT EQUAL
            if (a.isEmpty() && b.isEmpty()) {
                if (empty1 != empty2) {
                    log.debug("Sort flags differ (empty1={}, empty2={}), but both have no order details. Treating as equal for replay compatibility.", empty1, empty2);
                }
                return true;
            }
            if (a.isEmpty() != b.isEmpty()) {
                log.debug("Sort mismatch: one has orders ({}), another is empty ({})", a.isEmpty() ? b : a, a.isEmpty() ? a : b);
                return false;
            }

            boolean eq = a.equals(b);
            if (!eq) {
                log.debug("Sort mismatch: {} vs {}", a, b);
            }
            return eq;
        }

        return Objects.equals(s1.toString(), s2.toString());
    }

    private static List<String> sortOrderKeys(Iterable<?> sortIterable) {
        List<String> keys = new ArrayList<>();
        for (Object order : sortIterable) {
            if (order == null) {
                keys.add("null");
                continue;
            }

            String property = safeString(SpringData.safeInvoke(order, "getProperty"));
            Object direction = SpringData.safeInvoke(order, "getDirection");
            Boolean ignoreCase = safeBoolean(SpringData.safeInvoke(order, "isIgnoreCase"));

            Object nullHandling = SpringData.safeInvoke(order, "getNullHandling");

            keys.add(property + "|dir=" + safeString(direction) + "|ignoreCase=" + ignoreCase + "|nulls=" + safeString(nullHandling));
        }
        return keys;
    }


    private static boolean comparePage(Object p1, Object p2) throws Exception {
        if (p1 == p2) return true;
        if (p1 == null || p2 == null) return false;

        int number1 = (int) SpringData.invoke(p1, "getNumber");
        int number2 = (int) SpringData.invoke(p2, "getNumber");

        int size1 = (int) SpringData.invoke(p1, "getSize");
        int size2 = (int) SpringData.invoke(p2, "getSize");

        long totalElements1 = (long) SpringData.invoke(p1, "getTotalElements");
        long totalElements2 = (long) SpringData.invoke(p2, "getTotalElements");

        Object content1 = SpringData.invoke(p1, "getContent");
        Object content2 = SpringData.invoke(p2, "getContent");

        Object pageable1 = SpringData.invoke(p1, "getPageable");
        Object pageable2 = SpringData.invoke(p2, "getPageable");

        boolean result = number1 == number2 &&
                size1 == size2 &&
                totalElements1 == totalElements2 &&
                comparableObjects(content1, content2) &&
                comparePageable(pageable1, pageable2);

        if (!result) {
            log.debug("Page mismatch: number={}/{}, size={}/{}, total={}/{}",
                    number1, number2, size1, size2, totalElements1, totalElements2);
        }

        return result;
    }

    private static boolean compareAnyArrays(Object a1, Object a2) {
        if (a1 instanceof Object[] && a2 instanceof Object[]) {
            return compareObjectArrays((Object[]) a1, (Object[]) a2);
        }

        if (a1 instanceof int[] && a2 instanceof int[]) {
            return Arrays.equals((int[]) a1, (int[]) a2);
        }
        if (a1 instanceof long[] && a2 instanceof long[]) {
            return Arrays.equals((long[]) a1, (long[]) a2);
        }
        if (a1 instanceof short[] && a2 instanceof short[]) {
            return Arrays.equals((short[]) a1, (short[]) a2);
        }
        if (a1 instanceof byte[] && a2 instanceof byte[]) {
            return Arrays.equals((byte[]) a1, (byte[]) a2);
        }
        if (a1 instanceof char[] && a2 instanceof char[]) {
            return Arrays.equals((char[]) a1, (char[]) a2);
        }
        if (a1 instanceof boolean[] && a2 instanceof boolean[]) {
            return Arrays.equals((boolean[]) a1, (boolean[]) a2);
        }
        if (a1 instanceof float[] && a2 instanceof float[]) {
            return Arrays.equals((float[]) a1, (float[]) a2);
        }
        if (a1 instanceof double[] && a2 instanceof double[]) {
            return Arrays.equals((double[]) a1, (double[]) a2);
        }
        return false;
    }

    private static boolean compareObjectArrays(Object[] arr1, Object[] arr2) {
        if (arr1.length != arr2.length) return false;

        for (int i = 0; i < arr1.length; i++) {
            if (!comparableObjects(arr1[i], arr2[i])) {
                return false;
            }
        }
        return true;
    }

    private static String safeString(Object o) {
        return o == null ? "null" : String.valueOf(o);
    }

    private static boolean safeBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : false;
    }

    private static final class SpringData {
        static final boolean PRESENT;
        static final Class<?> PAGEABLE;
        static final Class<?> SORT;
        static final Class<?> PAGE;

        private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

        static {
            Class<?> pageable = null;
            Class<?> sort = null;
            Class<?> page = null;
            boolean present;
            try {
                pageable = Class.forName("org.springframework.data.domain.Pageable");
                sort = Class.forName("org.springframework.data.domain.Sort");
                page = Class.forName("org.springframework.data.domain.Page");
                present = true;
            } catch (Throwable t) {
                present = false;
            }
            PAGEABLE = pageable;
            SORT = sort;
            PAGE = page;
            PRESENT = present;
        }

        static boolean isPageable(Object o) {
            return PRESENT && PAGEABLE != null && PAGEABLE.isInstance(o);
        }

        static boolean isSort(Object o) {
            return PRESENT && SORT != null && SORT.isInstance(o);
        }

        static boolean isPage(Object o) {
            return PRESENT && PAGE != null && PAGE.isInstance(o);
        }

        static Object invoke(Object target, String methodName) throws Exception {
            if (target == null) return null;
            Method m = getNoArgMethod(target.getClass(), methodName);
            return m.invoke(target);
        }

        static Object safeInvoke(Object target, String methodName) {
            try {
                return invoke(target, methodName);
            } catch (Exception e) {
                return null;
            }
        }

        private static Method getNoArgMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
            String key = clazz.getName() + "#" + methodName;
            Method cached = METHOD_CACHE.get(key);
            if (cached != null) return cached;

            Method m = clazz.getMethod(methodName);
            try {
                m.setAccessible(true);
            } catch (Exception ignored) {
                // making the method accessible is best effort
            }
            METHOD_CACHE.put(key, m);
            return m;
        }
    }

    @Generated
    public static UUID getTestCallId() {
        return testCallId;
    }

    @Generated
    public static void setHeaderRest(final String headerRest) {
        TestUtils.headerRest = headerRest;
    }

    @Generated
    public static String getHeaderRest() {
        return headerRest;
    }

    @Generated
    public static void setPackedScanner(final List<String> packedScanner) {
        TestUtils.packedScanner = packedScanner;
    }

    @Generated
    public static List<String> getPackedScanner() {
        return packedScanner;
    }
}
