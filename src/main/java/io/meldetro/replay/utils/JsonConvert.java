package io.meldetro.replay.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.meldetro.replay.spring.RepositoryStubFactory;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

public class JsonConvert {
    /** Строка-заглушка, которой в json заменены байтовые массивы. */
    private static final String BYTE_ARRAY_PLACEHOLDER = "[byte arrays]";
    private static final int BYTE_ARRAY_PLACEHOLDER_LENGTH = 10;

    // Маркер для "не удалось принудительно привести значение к target-type"
    private static final Object UNCONVERTIBLE = new Object();

    public static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, true)
            .registerModule(new Jdk8Module())
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule());

    /**
     * Десериализация строки json в сформированный объект
     *
     * @param json строка json с информацией о типе: ["class", value] или {"@class":"class", ...}
     * @return итоговый сформированный java объект
     */
    public static Object objectFromJsonWithType(String json) {
        if (json == null || json.isBlank() || "null".equals(json)) {
            return null;
        }

        String trimmed = json.trim();
        if (trimmed.startsWith("[Error:") || trimmed.startsWith("Error:")) {
            return null;
        }

        try {
            JsonNode root = mapper.readTree(json);

            String className;
            JsonNode valueNode;

            // Формат массива: ["className", value]
            if (root.isArray() && root.size() == 2) {

                className = root.get(0).asText();
                valueNode = root.get(1);
            }
            else if (root.isObject() && root.has("@class")) {

                className = root.get("@class").asText();
                valueNode = root;
            }
            else {
                throw new IllegalArgumentException("Unexpected JSON format: expected [\"class\", value] or {\"@class\":\"class\", ...}");
            }

            // Если это lambda класс, возвращаем null
            if (className.contains("$$Lambda") || className.contains("$Lambda")) {

                return null;
            }

            Class<?> rootClass = resolveClassName(className);
            if (rootClass == null) throw new ClassNotFoundException(className);

            // Обработка пустых массивов/коллекций
            if (valueNode.isArray() && valueNode.size() == 0) {
                // Создаем пустой массив или коллекцию соответствующего типа
                if (rootClass.isArray()) {
                    Class<?> componentType = rootClass.getComponentType();
                    return Array.newInstance(componentType, 0);
                } else if (Collection.class.isAssignableFrom(rootClass)) {
                    return createCollection(rootClass);
                }

                return null;
            }

            if (valueNode.isObject() && valueNode.size() == 0) {
                // Создаем пустые структуры данных для объектов
                if (Map.class.isAssignableFrom(rootClass)) {
                    if (rootClass.isInterface()) {
                        return new HashMap<>();
                    }
                    try {
                        return rootClass.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        return new HashMap<>();
                    }
                }
                // Для пустых объектов если это не Map, возвращаем null
                return null;
            }

            // Если это стандартный Java тип, используем обычную десериализацию
            if (isStandardJavaType(rootClass)) {
                Object rawValue = mapper.readValue(valueNode.traverse(mapper), Object.class);
                Object processed = restoreFromUntyped(rawValue);


                if (rootClass.isInstance(processed)) {
                    return processed;
                }

                // Если restoreFromUntyped не помог, пытаемся конвертировать
                return convertToTargetType(processed, rootClass);
            } else {
                // Если это POJO, десериализуем в Map, а потом обрабатываем
                Object rawValue = mapper.readValue(valueNode.traverse(mapper), Object.class);
                Object restored = restoreFromUntyped(rawValue);

                if (rootClass.isInstance(restored)) {
                    return restored;
                }

                // даты: date-массив или миллисекунды приводим по типу
                if (isDateLikeType(rootClass)) {
                    return convertValue(restored, rootClass);
                }

                // коллекции -> создаём коллекцию, соответствующую rootClass
                if (Collection.class.isAssignableFrom(rootClass)) {
                    if (restored instanceof Collection<?> rawCol) {
                        Collection<Object> targetCol = createCollection(rootClass);
                        try {
                            targetCol.addAll(rawCol);
                            return targetCol;
                        } catch (ClassCastException e) {
                            // TreeSet упал -> добавляем в LinkedHashSet
                            if (targetCol instanceof TreeSet<?>) {
                                targetCol = new LinkedHashSet<>();
                                targetCol.addAll(rawCol);
                                return targetCol;
                            }
                            throw e;
                        }
                    }
                }

                return restored;
            }

        } catch (ClassNotFoundException e) {
            String message = e.getMessage();
            if (message != null && (message.contains("$$Lambda") || message.contains("$Lambda"))) {
                return null;
            }
            throw new RuntimeException("Unknown class in JSON: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException("Error deserializing JSON", e);
        }
    }

    /**
     * Принудительное приведение значения к target-типу с использованием рефлексии.
     * Используется когда стандартная десериализация не может создать экземпляр target-типа.
     */
    @SuppressWarnings("unchecked")
    private static <T> T convertToTargetType(Object value, Class<T> targetType) {
        if (value == null) return null;

        // Если значение уже нужного типа
        if (targetType.isInstance(value)) {
            return (T) value;
        }

        // Проверяем простые типы
        if (isSimpleType(targetType)) {
            return (T) convertToSimpleType(value, targetType);
        }

        // Проверяем коллекции
        if (Collection.class.isAssignableFrom(targetType)) {
            if (value instanceof Collection<?> sourceCol) {
                Collection<Object> targetCol = createCollection(targetType);
                targetCol.addAll(sourceCol);
                return (T) targetCol;
            }
            // иначе пробуем остальные способы ниже
        }

        // Проверяем Map
        if (Map.class.isAssignableFrom(targetType)) {
            if (value instanceof Map) {
                if (targetType.isInterface()) {
                    return (T) new HashMap<>((Map<?, ?>) value);
                } else {
                    try {
                        Map<Object, Object> targetMap = (Map<Object, Object>) targetType.getDeclaredConstructor().newInstance();
                        targetMap.putAll((Map<?, ?>) value);
                        return (T) targetMap;
                    } catch (Exception e) {
                        // Если не получается создать конкретный класс, создаем HashMap
                        return (T) new HashMap<>((Map<?, ?>) value);
                    }
                }
            }
        }

        // Проверяем Optional
        if (Optional.class.isAssignableFrom(targetType)) {
            return (T) Optional.of(value);
        }

// POJO/DTO: собираем через внутренние поля (без сеттеров), рекурсивно
        if (value instanceof Map<?, ?> m && isPojoConvertibleByFields(targetType)) {
            Object obj = convertMapToObjectByFields(m, targetType);
            if (obj != UNCONVERTIBLE) {
                return (T) obj;
            }
        }

// enum/UUID/BigDecimal/LocalDate и пр. — только через Jackson (без сеттеров; это безопасно)
        if (isSafeJacksonConversionTarget(targetType)) {
            try {
                return mapper.convertValue(value, targetType);
            } catch (Exception e) {
                throw new RuntimeException(
                        "Cannot convert value of type " + value.getClass().getName() + " to target type " + targetType.getName(),
                        e
                );
            }
        }

// иначе — никакого “магического” лезения в чужие поля
        throw new RuntimeException(
                "Cannot convert value of type " + value.getClass().getName() + " to target type " + targetType.getName() + " without using setters"
        );

    }

    /**
     * Преобразует "сырой" результат mapper.readValue(..., Object.class) в нужные нам структуры,
     * рекурсивно обрабатывая Map по полю "@class".
     * Тут же реализован "рефлексивный" конструктор объектов через совпадение имён полей.
     */
    private static Object restoreFromUntyped(Object raw) {
        if (raw == null) return null;

        // Служебные заглушки вида "[excluded: ...]" восстанавливаются как null
        if (raw instanceof String s && isExcludedPlaceholderString(s)) return null;

        // 1) Typed-array вида: ["class", value]
        if (raw instanceof List<?> listRaw) {
            if (listRaw.size() == 2 && listRaw.get(0) instanceof String className) {

                if (className.contains("$$Lambda") || className.contains("$Lambda")) return null;

                try {
                    Class<?> valueClass = resolveClassName(className);
                    if (valueClass == null) throw new ClassNotFoundException("Cannot resolve class: " + className);
                    Object value = listRaw.get(1);

                    // Значение-заглушка "[excluded: ...]" восстанавливается как null
                    if (value instanceof String s && isExcludedPlaceholderString(s)) return null;

                    // даты (рекомендуется миллисекунды или date-массив вида [YYYY, M, D] / [YYYY, M, D, h, m, s, nanos])
                    if (isDateLikeType(valueClass)) {
                        Object dateArray = value instanceof List<?> dateList ? tryParseDateArray(dateList) : null;
                        if (dateArray != null) return dateArray;
                        Long millis = toEpochMillis(value);
                        if (millis != null) {
                            Object dateLike = newDateLike(valueClass, millis);
                            if (dateLike != null) return dateLike;
                        }
                    }

                    // простые типы
                    if (isSimpleType(valueClass)) {
                        return convertToSimpleType(value, valueClass);
                    }

                    // коллекции: value - список
                    if (Collection.class.isAssignableFrom(valueClass)) {
                        if (value instanceof List<?> list) {
                            Collection<Object> collection = createCollection(valueClass);
                            try {
                                for (Object elem : list) {
                                    collection.add(restoreFromUntyped(elem));
                                }
                                return collection;
                            } catch (ClassCastException e) {
                                // TreeSet упал -> добавляем в LinkedHashSet
                                if (collection instanceof TreeSet<?>) {
                                    collection = new LinkedHashSet<>();
                                    for (Object elem : list) {
                                        collection.add(restoreFromUntyped(elem));
                                    }
                                    return collection;
                                }
                                throw e;
                            }
                        }
                    }
                    if (valueClass.isEnum() && value instanceof String enumValueStr) {
                        @SuppressWarnings("unchecked")
                        Class<? extends Enum> enumClass = (Class<? extends Enum>) valueClass;
                        try {
                            return Enum.valueOf(enumClass, enumValueStr);
                        } catch (IllegalArgumentException e) {
                            for (Enum c : enumClass.getEnumConstants()) {
                                if (c.name().equalsIgnoreCase(enumValueStr)) return c;
                            }
                            return value;
                        }
                    }

                    // массивы: value - список
                    if (valueClass.isArray() && value instanceof List<?> list) {
                        Class<?> ct = valueClass.getComponentType();
                        Object arr = java.lang.reflect.Array.newInstance(ct, list.size());
                        for (int i = 0; i < list.size(); i++) {
                            Object elem = restoreFromUntyped(list.get(i));
                            Object coerced = coerceToAssignable(elem, ct);
                            if (coerced == UNCONVERTIBLE) {
                                // положим значение по умолчанию вместо падения
                                Object fallback = ct.isPrimitive() ? convertToSimpleType(null, ct) : null;
                                java.lang.reflect.Array.set(arr, i, fallback);
                            } else {
                                java.lang.reflect.Array.set(arr, i, coerced);
                            }
                        }
                        return arr;
                    }

                    // полиморфный сценарий: ["base.Type", {"@class":"impl", ...}]
                    return restoreFromUntyped(value);

                } catch (ClassNotFoundException e) {
                    if (className.contains("$$Lambda") || className.contains("$Lambda")) return null;

                    // если это не FQN — возможно, вообще не класс
                    if (!className.contains(".")) {
                        List<Object> out = new ArrayList<>(listRaw.size());
                        for (Object x : listRaw) out.add(restoreFromUntyped(x));
                        return out;
                    }
                    throw new RuntimeException("Unknown class: " + className, e);
                }
            }

            // 2) Список без типа - просто обработаем элементы (date-массив распознаётся только по типу)
            List<Object> out = new ArrayList<>(listRaw.size());
            for (Object el : listRaw) out.add(restoreFromUntyped(el));
            return out;
        }

        // 2) Map с @class (тип уже определён во время записи)
        if (raw instanceof Map<?, ?> mapRaw) {
            Object classNameObj = mapRaw.get("@class");

            // Приводим ключи к строкам заранее.
            Map<String, Object> map = new LinkedHashMap<>();
            for (var e : mapRaw.entrySet()) {
                Object key = e.getKey();
                String keyStr = key == null ? null : String.valueOf(key);
                if (keyStr != null) map.put(keyStr, e.getValue());
            }

            if (classNameObj instanceof String className) {
                if (map.size() == 2 && map.containsKey("value")) {
                    Object v = map.get("value");
                    if (v instanceof String s && isExcludedPlaceholderString(s)) return null;
                }

                // lambda-классы не восстанавливаем
                if (className.contains("$$Lambda") || className.contains("$Lambda")) return null;

                try {
                    Class<?> clazz = resolveClassName(className);
                    if (clazz == null) throw new ClassNotFoundException("Cannot resolve class: " + className);

                    Object typeObj = map.get("@Type");
                    if (typeObj instanceof String && "springBean".equals(typeObj)) {

                        String beanClassName = className;

                        Object runtimeClassObj = map.get("runtimeClass");
                        if (runtimeClassObj instanceof String) {
                            beanClassName = (String) runtimeClassObj;
                        } else {
                            Object userClassObj = map.get("userClass");
                            if (userClassObj instanceof String) {
                                beanClassName = (String) userClassObj;
                            }
                        }

                        Class<?> beanClass = resolveClassName(beanClassName);
                        if (beanClass == null) {
                            beanClass = clazz;
                        }

                        return RepositoryStubFactory.createSpringBeanMock(beanClass);
                    }

                    if (CompletableFuture.class.isAssignableFrom(clazz)) {
                        return new CompletableFuture<>();
                    }

                    Map<String, Object> copy = new LinkedHashMap<>(map);
                    copy.remove("@class");

                    // рекурсивно распаковали значения
                    Map<String, Object> processed = new LinkedHashMap<>();
                    for (var e : copy.entrySet()) {
                        processed.put(e.getKey(), restoreFromUntyped(e.getValue()));
                    }

                    processed = replaceByteArrayPlaceholders(clazz, processed);

                    // спец-типы
                    if (Optional.class.isAssignableFrom(clazz)) {
                        Object value = processed.get("value");
                        return value != null ? Optional.of(value) : Optional.empty();
                    }


                    if (Map.class.isAssignableFrom(clazz) && !clazz.isInterface()) {
                        try {
                            // Специальная обработка для EnumMap - нужно извлечь тип enum из generic
                            Class<?> enumKeyType = null;
                            java.util.Map<Object, Object> resultMap;
                            
                            if (clazz.getName().equals("java.util.EnumMap")) {
                                // Пытаемся извлечь тип enum из строки с generic: java.util.EnumMap<io.meldetro...AgeStatus>
                                enumKeyType = extractEnumKeyTypeFromGeneric(className);
                                if (enumKeyType != null && enumKeyType.isEnum()) {
                                    // Используем конструктор EnumMap(Class<K> keyType)
                                    @SuppressWarnings("unchecked")
                                    Class<? extends Enum> enumClass = (Class<? extends Enum>) enumKeyType;
                                    Constructor<?> enumMapCtor = clazz.getDeclaredConstructor(Class.class);
                                    enumMapCtor.setAccessible(true);
                                    @SuppressWarnings("unchecked")
                                    java.util.Map<Object, Object> emptyResultMap = (java.util.Map<Object, Object>) enumMapCtor.newInstance(enumClass);
                                    resultMap = emptyResultMap;
                                } else {
                                    // Если не удалось извлечь тип enum, создаем обычный HashMap
                                    resultMap = new HashMap<>(processed);
                                }
                            } else {
                                // Для обычных Map создаем экземпляр через конструктор по умолчанию
                                @SuppressWarnings("unchecked")
                                java.util.Map<Object, Object> emptyResultMap = (java.util.Map<Object, Object>) clazz.getDeclaredConstructor().newInstance();
                                resultMap = emptyResultMap;
                            }
                            
                            // Заполняем Map с правильным преобразованием ключей
                            for (var e : processed.entrySet()) {
                                Object key = e.getKey();
                                // Если ключ в формате "enum:ClassName:EnumName", преобразуем в enum
                                if (key instanceof String enumKeyStr) {
                                    if (isEnumKeyPattern(enumKeyStr)) {
                                        Object parsedEnumKey = tryParseEnumKey(enumKeyStr);
                                        if (parsedEnumKey != null) {
                                            key = parsedEnumKey;
                                        }
                                    }
                                }
                                // Иначе ключ остаётся строкой (если enumKeyType == null или ключ не распознан)

                                if (key instanceof String keyStr && isNestedTypedJsonKey(keyStr)) {
                                    try {
                                        // Ключ вида {"@class":"...","currency":"BYN","amount":...}
                                        // пытаемся восстановить полноценный объект через главный механизм
                                        Object nestedKey = objectFromJsonWithType(keyStr);
                                        if (nestedKey != null) {
                                            key = nestedKey;
                                        }
                                    } catch (RuntimeException ignore) {
                                        // Если не получилось - оставляем исходный ключ (строку)
                                    }
                                }

                                // Если нужен enum, но ключ строка - пытаемся парсить
                                if (enumKeyType != null && enumKeyType.isEnum() && key instanceof String keyName) {
                                    @SuppressWarnings("unchecked")
                                    Class<? extends Enum> enumClass = (Class<? extends Enum>) enumKeyType;
                                    try {
                                        key = Enum.valueOf(enumClass, keyName);
                                    } catch (IllegalArgumentException e1) {
                                        // Ищем без учёта регистра, иначе ключ остаётся строкой
                                        for (Enum c : enumClass.getEnumConstants()) {
                                            if (c.name().equalsIgnoreCase(keyName)) {
                                                key = c;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // формат "string:<FQCN>:<value>" нормализуем в просто <value>
                                if (key instanceof String keyStr1) {
                                    key = normalizeMapKey(keyStr1);
                                }


                                resultMap.put(key, e.getValue());
                            }
                            return resultMap;
                        } catch (Exception e) {
                            // Если не удалось создать конкретный Map, используем HashMap
                            return new HashMap<>(processed);
                        }
                    }

                    Object instance = createObjectWithReflection(clazz, processed); // processed уже распакован

                    // paramType-маркер null означает, что значение val должно быть null.
                    if ("io.meldetro.parent.dto.ParamMethodDto".equals(clazz.getName())) {
                        Object paramType = processed.get("paramType");
                        if (paramType instanceof String s && isNullTypeSentinel(s)) {
                            forceSetField(instance, "val", null);
                        }
                    }

                    return instance;
                } catch (ClassNotFoundException e) {
                    if (className.contains("$$Lambda") || className.contains("$Lambda")) return null;
                    throw new RuntimeException("Unknown class in @class: " + className, e);
                } catch (Exception e) {
                    if (className.contains("$$Lambda") || className.contains("$Lambda")) return null;
                    throw new RuntimeException("Error converting to class: " + className, e);
                }
            } else {
                // без @class - обычный map
                Map<Object, Object> result = new LinkedHashMap<>();
                for (var e : mapRaw.entrySet()) {
                    Object rawKey = e.getKey();
                    Object keyToUse = e.getKey();

                    if (rawKey instanceof String s) {
                        // Нормализуем ключи, которые приходят в виде string:<FQCN>:<value>
                        // Если это enum:<FQCN>:<NAME>, пытаемся восстановить enum через рефлексию
                        if (isEnumKeyPattern(s)) {
                            Object enumKey = tryParseEnumKey(s);
                            keyToUse = enumKey != null ? enumKey : s;
                        } else {
                            keyToUse = normalizeMapKey(s);
                        }
                    }

                    if (keyToUse != null) {
                        result.put(keyToUse, restoreFromUntyped(e.getValue()));
                    }
                }
                return result;
            }
        }

        return raw;
    }

    /**
     * Проверка на служебные строки вида "[excluded: ...]".
     */
    private static boolean isExcludedPlaceholderString(String s) {
        if (s == null) return false;
        String t = s.trim();
        return t.startsWith("[excluded");
    }

    /**
     * Маркер для paramType=null ("null val") и возможных синонимов.
     */
    private static boolean isNullTypeSentinel(String rawTypeName) {
        if (rawTypeName == null) return false;
        String t = rawTypeName.trim();
        if (t.isEmpty()) return false;
        String lower = t.toLowerCase(Locale.ROOT);
        return "null val".equals(lower)
                || "null".equals(lower)
                || "null_val".equals(lower)
                || "null-value".equals(lower);
    }

    /**
     * Проверка, содержит ли строка паттерн ключа строки в формате "string:<FQCN>:<value>"
     * @param key строка ключа
     * @return true если это паттерн строкового ключа,<br/>false иначе
     */
    private static boolean isStringKeyPattern(String key) {
        if (key == null || key.length() < 8) return false;

        if (!key.startsWith("string:")) return false;

        int colonAfterPrefix = key.indexOf(':', 7);
        if (colonAfterPrefix <= 7 || colonAfterPrefix >= key.length() - 1) {
            return false;
        }
        return true;
    }

    /**
     * Распаковывает ключи карты, которые пришли с префиксом строки ("string:<FQCN>:<value>")
     * Возвращает исходное значение value (сам ключ), без FQCN, который может мешать последующему восстановлению
     * @param key строка ключа
     * @return исходное значение value (сам ключ), без FQCN
     */
    private static String unwrapStringKey(String key) {
        if (!isStringKeyPattern(key)) return key;
        String afterPrefix = key.substring("string:".length());
        int colonIdx = afterPrefix.indexOf(':');

        return colonIdx >= 0 ? afterPrefix.substring(colonIdx + 1) : key;
    }

    /**
     * Убирает кавычки вокруг строкового ключа, если такой есть - если при сериализации ключ был завёрнут в кавычки.<br/>
     * Примечание: Не нужно удалять обратные слеши внутри ключа. Если они есть - но значит они там и были в исходном.
     * @param key строка ключа
     * @return исходное значение value (сам ключ), без кавычек
     */
    private static String unwrapQuotedStringKey(String key) {
        if (key == null || key.length() < 2) return key;

        char first = key.charAt(0);
        char last = key.charAt(key.length() - 1);

        if (first == '"' && last == '"') {
            return key.substring(1, key.length() - 1);
        }

        return key;
    }

    /**
     * Приводит ключ к нормализованному виду,<br/>
     * где ключ это именно исходное значение key и без маркеров и префиксов
     * @param key строка ключа
     * @return нормализованный к исходному ключ
     */
    private static String normalizeMapKey(String key) {
        if (key == null) return null;
        key = unwrapStringKey(key);
        key = unwrapQuotedStringKey(key);

        return key;
    }

    /**
     * Проверяет, является ли строка ключом - вложенный typed json (начинается с '{' и содержит "@class")
     * @param key json строка
     * @return true - если JSON строка, <br/>false если нет
     */
    private static boolean isNestedTypedJsonKey(String key) {
        if (key == null) return false;
        String trimmed = key.trim();
        return trimmed.startsWith("{") && trimmed.contains("\"@class\"");
    }

    /**
     * Проверяет, является ли строка паттерном ключа enum в формате "enum:<FQCN>:<enumName>"
     * @param key строка ключа
     * @return true если это паттерн enum ключа,<br/>false иначе
     */
    private static boolean isEnumKeyPattern(String key) {
        if (key == null) return false;

        if (!key.startsWith("enum:")) {
            return false;
        }

        int firstColon = key.indexOf(':');
        if (firstColon < 0 || firstColon == key.length() - 1) {
            return false;
        }

        int secondColon = key.indexOf(':', firstColon + 1);
        if (secondColon <= firstColon + 1 || secondColon >= key.length() - 1) {
            return false;
        }

        return true;
    }

    /**
     * Пытается восстановить enum ключа из строки формата "enum:<FQCN>:<enumName>"
     * @param key строка ключа
     * @return восстановленный enum, либо null если не удалось
     */
    private static Object tryParseEnumKey(String key) {
        if (!isEnumKeyPattern(key)) return null;

        int firstColon = key.indexOf(':');
        int secondColon = key.indexOf(':', firstColon + 1);

        String className = key.substring(firstColon + 1, secondColon).trim();
        String enumName = key.substring(secondColon + 1).trim();

        if (className.isEmpty() || enumName.isEmpty()) return null;

        try {
            Class<?> enumClassResolved = resolveClassName(className);
            if (enumClassResolved == null || !enumClassResolved.isEnum()) return null;

            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends Enum> enumClass = (Class<? extends Enum>) enumClassResolved;

            try {
                return Enum.valueOf(enumClass, enumName);
            } catch (IllegalArgumentException e) {
                for (Enum<?> c : enumClass.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(enumName)) return c;
                }
                return null;
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Вспомогательный метод для принудительной установки поля по имени.
     * Нужен для кейсов, где паттерн-матчинг по полям (например val/paramType в ParamMethodDto)
     * должен явно отработать "null" значение.
     */
    private static void forceSetField(Object instance, String fieldName, Object value) {
        if (instance == null || fieldName == null) return;
        try {
            Field field = findFieldInHierarchy(instance.getClass(), fieldName);
            if (field == null) return;

            // примитивы не умеют принимать null через Field.set
            if (field.getType().isPrimitive() && value == null) {
                return;
            }

            field.setAccessible(true);
            field.set(instance, value);
        } catch (Exception ignore) {}
    }

    private static Object createObjectWithReflection(Class<?> clazz, Map<String, Object> fieldValues) {
        try {
            // КРИТИЧНО: Распаковываем все поля ПЕРЕД созданием объекта
            // Это нужно, чтобы все вложенные объекты (местами typed-array, местами обычный Map/@class) были правильно обработаны
            // до создания основного объекта
            Map<String, Object> processedFieldValues = new LinkedHashMap<>();
            for (var e : fieldValues.entrySet()) {
                processedFieldValues.put(e.getKey(), restoreFromUntyped(e.getValue()));
            }

            String className = clazz.getName();

            // Отдельная пересборка основных типов Spring Data
            if (className.equals("org.springframework.data.domain.Sort")) {
                return createSpringSort(processedFieldValues);
            }
            if (className.equals("org.springframework.data.domain.PageRequest")) {
                return createSpringPageRequest(processedFieldValues);
            }
            if (className.equals("org.springframework.data.domain.PageImpl")) {
                return createSpringPageImpl(processedFieldValues);
            }

            // Обработка record классов
            if (clazz.isRecord()) {
                return createRecordInstance(clazz, processedFieldValues);
            }

            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            Object instance = null;
            boolean createdViaNoArgs = false;
            
            // КРИТИЧНО: Отслеживаем все поля, значения которых использованы конструктором
            // Чтобы не перезаписывать их в поля позже
            Set<String> constructorUsedKeys = new HashSet<>();

            // Сначала пытаемся найти конструктор по умолчанию (no-args)
            // Если его нет, ищем конструктор, параметры которого соответствуют полям
            try {
                Constructor<?> noArgConstructor = clazz.getDeclaredConstructor();
                noArgConstructor.setAccessible(true);
                instance = noArgConstructor.newInstance();
                createdViaNoArgs = true;
                // Объект создан - теперь установим все поля через рефлексию
            } catch (NoSuchMethodException e) {
                // Нет конструктора по умолчанию, ищем конструктор с параметрами
                for (Constructor<?> constructor : constructors) {
                    Parameter[] parameters = constructor.getParameters();
                    
                    // Пропускаем конструкторы без параметров и с параметрами больше, чем известных значений
                    if (parameters.length == 0 || parameters.length > processedFieldValues.size()) {
                        continue;
                    }
                    
                    // Пытаемся вызвать конструктор с параметрами
                    Object[] params = new Object[parameters.length];
                    boolean allParamsFound = true;
                    Set<String> usedKeys = new HashSet<>();
                    
                    for (int i = 0; i < parameters.length; i++) {
                        Parameter param = parameters[i];
                        String paramName = param.getName();
                        
                        // Ищем значение по имени параметра
                        // Если значение не найдено, пропускаем этот конструктор
                        Object value = processedFieldValues.get(paramName);
                        if (value != null) {
                            usedKeys.add(paramName);
                        }
                        
                        // Если значение null и параметр называется argN, попробуем найти поле по индексу
                        if (value == null && paramName.startsWith("arg")) {
                            try {
                                int index = Integer.parseInt(paramName.substring(3));
                                if (processedFieldValues.size() == parameters.length && index < processedFieldValues.size()) {
                                    // Берём неиспользованное значение
                                    String candidateKey = (String) processedFieldValues.keySet().toArray()[index];
                                    if (usedKeys.add(candidateKey)) {
                                        value = processedFieldValues.get(candidateKey);
                                    }
                                }
                            } catch (NumberFormatException e2) {
                                // Не argN, продолжаем
                            }
                        }
                        
                        if (value == null) {
                            allParamsFound = false;
                            break;
                        }
                        
                        Class<?> paramType = param.getType();
                        
                        // КРИТИЧНО: Если значение - коллекция и тип параметра - тоже коллекция,
                        // нужно преобразовать элементы коллекции (например enum элементы из строк)
                        if (value instanceof Collection && Collection.class.isAssignableFrom(paramType)) {
                            // Получаем generic тип параметра конструктора
                            Type genericParamType = param.getParameterizedType();
                            if (genericParamType instanceof ParameterizedType) {
                                ParameterizedType paramParamType = (ParameterizedType) genericParamType;
                                Type[] actualTypes = paramParamType.getActualTypeArguments();
                                if (actualTypes.length > 0 && actualTypes[0] instanceof Class) {
                                    Class<?> elementClass = (Class<?>) actualTypes[0];
                                    
                                    // Если элементы коллекции - enum, пытаемся преобразовать строки в enum
                                    if (elementClass.isEnum()) {
                                        value = convertCollectionWithEnumElementsGeneric(
                                            (Collection<?>) value, elementClass, paramType);
                                    }
                                }
                            }
                        }
                        
                        // Пытаемся преобразовать значение к типу параметра
                        if (paramType.isAssignableFrom(value.getClass())) {
                            params[i] = value;
                        } else if (canConvert(value, paramType)) {
                            params[i] = convertValue(value, paramType);
                        } else {
                            // Последняя попытка для enum
                            if (paramType.isEnum() && value instanceof String) {
                                try {
                                    @SuppressWarnings("unchecked")
                                    Class<? extends Enum> enumClass = (Class<? extends Enum>) paramType;
                                    String strValue = (String) value;
                                    try {
                                        params[i] = Enum.valueOf(enumClass, strValue);
                                    } catch (IllegalArgumentException e2) {
                                        // Пытаемся найти по имени регистронезависимо
                                        boolean found = false;
                                        for (Enum<?> enumConstant : enumClass.getEnumConstants()) {
                                            if (enumConstant.name().equalsIgnoreCase(strValue)) {
                                                params[i] = enumConstant;
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            allParamsFound = false;
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    allParamsFound = false;
                                    break;
                                }
                            } else {
                                allParamsFound = false;
                                break;
                            }
                        }
                    }
                    
                    if (allParamsFound) {
                        try {
                            constructor.setAccessible(true);
                            instance = constructor.newInstance(params);
                            // Удаляем использованные параметры из processedFieldValues, чтобы они не перезаписывались через поля
                            for (int i = 0; i < parameters.length; i++) {
                                Parameter param = parameters[i];
                                String paramName = param.getName();
                                Object usedValue = params[i];
                                if (processedFieldValues.containsKey(paramName)) {
                                    // КРИТИЧНО: Отслеживаем поля, значения которых использованы конструктором
                                    constructorUsedKeys.add(paramName);
                                    Object valueFromMap = processedFieldValues.get(paramName);
                                    if (valueFromMap == usedValue || (valueFromMap != null && valueFromMap.equals(usedValue))) {
                                        processedFieldValues.remove(paramName);
                                    }
                                }
                            }
                            break; // Успешно создан объект
                        } catch (Exception e2) {
                            // Не получилось с этим конструктором, пробуем следующий
                            continue;
                        }
                    }
                }
            }
            
            // Если не нашли подходящий конструктор или объект не создан, пробуем найти конструктор с меньшим количеством параметров
            // или конструктор, который можно вызвать с null для недостающих параметров
            boolean createdViaFallback = false;
            if (instance == null) {
                // Пытаемся найти конструктор с минимальным количеством параметров
                Constructor<?> fallbackConstructor = null;
                int minParams = Integer.MAX_VALUE;
                for (Constructor<?> c : constructors) {
                    int paramCount = c.getParameterCount();
                    if (paramCount < minParams) {
                        minParams = paramCount;
                        fallbackConstructor = c;
                    }
                }
                
                if (fallbackConstructor != null) {
                    try {
                        fallbackConstructor.setAccessible(true);
                        Parameter[] params = fallbackConstructor.getParameters();
                        Object[] paramValues = new Object[params.length];
                        Set<String> fallbackUsedKeys = new HashSet<>();
                        
                        for (int i = 0; i < params.length; i++) {
                            Parameter param = params[i];
                            String paramName = param.getName();
                            Class<?> paramType = param.getType();
                            
                            Object value = processedFieldValues.get(paramName);
                            if (value != null) {
                                fallbackUsedKeys.add(paramName);
                                // КРИТИЧНО: Отслеживаем поля, значения которых использованы конструктором
                                constructorUsedKeys.add(paramName);
                            }
                            
                            // Если значение null и параметр называется argN, попробуем найти поле по индексу
                            if (value == null && paramName.startsWith("arg")) {
                                try {
                                    int index = Integer.parseInt(paramName.substring(3));
                                    if (processedFieldValues.size() == params.length && index < processedFieldValues.size()) {
                                        // Берём неиспользованное непустое значение по индексу
                                        String candidateKey = (String) processedFieldValues.keySet().toArray()[index];
                                        Object candidateValue = processedFieldValues.get(candidateKey);
                                        if (candidateValue != null && fallbackUsedKeys.add(candidateKey)) {
                                            value = candidateValue;
                                            // КРИТИЧНО: Отслеживаем поля, значения которых использованы конструктором
                                            constructorUsedKeys.add(candidateKey);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    // Не argN, продолжаем
                                }
                            }
                            
                            if (value == null) {
                                // Для примитивов используем значения по умолчанию
                                if (paramType.isPrimitive()) {
                                    if (paramType == boolean.class) value = false;
                                    else if (paramType == byte.class) value = (byte) 0;
                                    else if (paramType == short.class) value = (short) 0;
                                    else if (paramType == int.class) value = 0;
                                    else if (paramType == long.class) value = 0L;
                                    else if (paramType == float.class) value = 0.0f;
                                    else if (paramType == double.class) value = 0.0;
                                    else if (paramType == char.class) value = '\0';
                                } else {
                                    value = null;
                                }
                            }
                            
                            // Пытаемся преобразовать значение к типу параметра
                            if (value != null && !paramType.isAssignableFrom(value.getClass())) {
                                if (canConvert(value, paramType)) {
                                    value = convertValue(value, paramType);
                                } else if (paramType.isEnum() && value instanceof String) {
                                    @SuppressWarnings("unchecked")
                                    Class<? extends Enum> enumClass = (Class<? extends Enum>) paramType;
                                    try {
                                        value = Enum.valueOf(enumClass, (String) value);
                                    } catch (IllegalArgumentException e) {
                                        value = null; // Установим null вместо ошибки
                                    }
                                } else {
                                    value = null; // Установим null вместо ошибки
                                }
                            }
                            
                            paramValues[i] = value;
                        }
                        
                        instance = fallbackConstructor.newInstance(paramValues);
                            createdViaFallback = true;
                            
                        
                        // Удаляем использованные параметры из processedFieldValues, чтобы они не перезаписывались через поля
                        Parameter[] fallbackParams = fallbackConstructor.getParameters();
                        for (int i = 0; i < fallbackParams.length; i++) {
                            Parameter param = fallbackParams[i];
                            String paramName = param.getName();
                            Object usedValue = paramValues[i];
                            if (processedFieldValues.containsKey(paramName)) {
                                Object valueFromMap = processedFieldValues.get(paramName);
                                if (valueFromMap == usedValue || (valueFromMap != null && valueFromMap.equals(usedValue))) {
                                    processedFieldValues.remove(paramName);
                                }
                            }
                        }
                    } catch (Exception fallbackException) {
                        // Если не получилось, ниже будет выброшено исключение с детальной информацией
                        instance = null;
                    }
                }
            }
            
            if (instance == null) {
                // Если все не получилось, выбрасываем исключение с детальной информацией
                StringBuilder errorMsg = new StringBuilder("Cannot create instance of " + clazz.getName());
                errorMsg.append("\nAvailable constructors: ");
                for (Constructor<?> c : constructors) {
                    errorMsg.append("\n  ").append(c.toString());
                }
                errorMsg.append("\nAvailable field values: ");
                for (var e : processedFieldValues.entrySet()) {
                    errorMsg.append("\n  ").append(e.getKey()).append(" = ")
                            .append(e.getValue() != null ? e.getValue().getClass().getName() : "null");
                }
                throw new RuntimeException(errorMsg.toString());
            }

            for (var e : processedFieldValues.entrySet()) {
                try {
                    // КРИТИЧНО: ПРОВЕРКА ИСПОЛЬЗОВАНИЯ ПЕРЕД СОЗДАНИЕМ newValue
                    // Если это значение было использовано конструктором, пропускаем его ПОЛНОСТЬЮ
                    // не создаем newValue и не проверяем через поля, так как объект уже создан через конструктор
                    Object newValue = e.getValue(); // значение уже восстановлено выше
                    if (constructorUsedKeys.contains(e.getKey())) {
                        continue; // пропускается, так как это значение было использовано конструктором
                    }
                    
                    Field field = findFieldInHierarchy(clazz, e.getKey());
                    if (field == null) {
                        field = findBooleanFieldWithIsAlias(clazz, e.getKey());
                    }
                    if (field != null) {
                        field.setAccessible(true);

                        // Проверяем, нужно ли обновить поле
                        Object currentValue = field.get(instance);

                        // Обновляем, если объект создан через fallback, поле null/пустая коллекция,
                        // или коллекция enum-элементов содержит строки
                        boolean needsUpdate = createdViaFallback || createdViaNoArgs ||
                                currentValue == null ||
                                (currentValue instanceof Collection && ((Collection<?>) currentValue).isEmpty()) ||
                                (currentValue instanceof Collection && newValue instanceof Collection &&
                                        needsCollectionConversion((Collection<?>) currentValue, field));

                        // Для примитивных полей обновляем, если значение не null
                        if (!needsUpdate && field.getType().isPrimitive() && newValue != null) {
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            Object toSet = e.getValue();

                            // Обработка enum для простых полей
                            if (field.getType().isEnum() && toSet instanceof String) {
                                @SuppressWarnings("unchecked")
                                Class<? extends Enum> enumClass = (Class<? extends Enum>) field.getType();
                                String s = (String) toSet;
                                try {
                                    toSet = Enum.valueOf(enumClass, s);
                                } catch (IllegalArgumentException ex) {
                                    // Пытаемся найти по имени регистронезависимо
                                    for (Enum<?> c : enumClass.getEnumConstants()) {
                                        if (c.name().equalsIgnoreCase(s)) {
                                            toSet = c;
                                            break;
                                        }
                                    }
                                }
                            } else if (toSet instanceof Collection && Collection.class.isAssignableFrom(field.getType())) {
                                // Сначала обрабатываем enum элементы (если элементы - enum)
                                toSet = convertCollectionWithEnumElements((Collection<?>) toSet, field);

                                // Затем рекурсивно применяем generic к элементам POJO (и вообще generic-типам)
                                toSet = convertCollectionElementsByGenericType((Collection<?>) toSet, field);
                            }

                            // Обработка Map с enum ключами (аналогично коллекциям)
                            if (toSet instanceof Map && java.util.Map.class.isAssignableFrom(field.getType())) {
                                // 1) enum-ключи
                                toSet = convertMapWithEnumKeys((Map<?, ?>) toSet, field);

                                // 2) общий случай: ключи рекурсивно к K/value к V через generic-типы поля
                                toSet = convertMapKeysByGenericType((Map<?, ?>) toSet, field);
                                toSet = convertMapEntriesByGenericTypes((Map<?, ?>) toSet, field);
                            }

                            // 1) простые конвертации через рефлексию (Field.set) — это ОК, т.к. не через setXxx()
                            // 2) Иначе — безопасный мэппинг enum/simple через Jackson (это НЕ “сеттер”, это сериализация уровня данных; корректно)
                            // 3) Если не удалось — не пишем (ничего не делаем)
                            toSet = coerceToAssignable(toSet, field.getType());
                            if (toSet != UNCONVERTIBLE && !(toSet == null && field.getType().isPrimitive())) {
                                field.set(instance, toSet);
                            }

                        }
                    }
                } catch (Exception ignore) {
                    // пропускаем проблемное поле
                }
            }

            return instance;
        } catch (Exception e) {
            throw new RuntimeException("Error creating object with reflection: " + clazz.getName(), e);
        }
    }

    /**
     * Создание экземпляра record класса
     */
    private static Object createRecordInstance(Class<?> recordClass, Map<String, Object> fieldValues) {
        try {
            // Канонический конструктор: параметры совпадают с компонентами записи
            Constructor<?> constructor = recordClass.getDeclaredConstructor(
                    Arrays.stream(recordClass.getRecordComponents()).map(RecordComponent::getType).toArray(Class<?>[]::new));
            Parameter[] parameters = constructor.getParameters();
            Object[] params = new Object[parameters.length];

            // Получаем компоненты записи через рефлексию
            Object[] components = recordClass.getRecordComponents();
            if (components == null || components.length != parameters.length) {
                throw new RuntimeException("Cannot determine record components for " + recordClass.getName());
            }

            for (int i = 0; i < parameters.length; i++) {
                Object component = components[i];
                String componentName = getRecordComponentName(component);
                Object value = fieldValues.get(componentName);

                if (value == null) {
                    params[i] = null;
                    continue;
                }

                Class<?> paramType = parameters[i].getType();

                if (paramType.isAssignableFrom(value.getClass())) {
                    params[i] = value;
                } else if (canConvert(value, paramType)) {
                    params[i] = convertValue(value, paramType);
                } else {
                    throw new RuntimeException("Cannot convert value for record component " + componentName +
                            " from " + value.getClass().getName() + " to " + paramType.getName());
                }
            }

            constructor.setAccessible(true);
            return constructor.newInstance(params);

        } catch (Exception e) {
            throw new RuntimeException("Error creating record instance: " + recordClass.getName(), e);
        }
    }

    /**
     * Получение имени компонента записи через рефлексию
     */
    private static String getRecordComponentName(Object recordComponent) {
        try {
            // Используем рефлексию для получения имени
            Method getName = recordComponent.getClass().getMethod("getName");
            return (String) getName.invoke(recordComponent);
        } catch (Exception e) {
            throw new RuntimeException("Cannot get record component name", e);
        }
    }

    /**
     * Конвертация значения к указанному типу
     */
    private static Object convertValue(Object value, Class<?> targetType) {
        if (value == null) return null;

        // Если значение уже нужного типа, возвращаем как есть
        if (targetType.isAssignableFrom(value.getClass())) {
            return value;
        }

        // Специальная обработка для enum
        if (targetType.isEnum() && value instanceof String) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumClass = (Class<? extends Enum>) targetType;
            String s = (String) value;
            try {
                return Enum.valueOf(enumClass, s);
            } catch (IllegalArgumentException e) {
                // Пытаемся найти по имени регистронезависимо
                for (Enum<?> c : enumClass.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(s)) {
                        return c;
                    }
                }
                // Если не удалось найти, продолжаем обычную конвертацию
            }
        }

        // Date/Time (предпочтительно миллисекунды)
        if (isDateLikeType(targetType)) {
            // КРИТИЧНО: Если значение - список (массив даты), пытаемся распарсить его как массив [год, месяц, день, ...]
            if (value instanceof List<?> listValue) {
                Object dateArray = tryParseDateArray(listValue);
                if (dateArray != null) {
                    // Успешно распарсили - возвращаем результат
                    if (targetType.isInstance(dateArray)) {
                        return dateArray;
                    }

                    try {
                        return mapper.convertValue(dateArray, targetType);
                    } catch (Exception ignore) {
                        // Если не получилось конвертировать через Jackson - пробуем миллисекунды ниже
                    }
                }
            }

            Long millis = toEpochMillis(value);
            if (millis != null) {
                Object dateLike = newDateLike(targetType, millis);
                if (dateLike != null) {
                    return dateLike;
                }
            }

            // если не смогли - пробуем конвертацию через Jackson для java.time
            String targetTypeName = targetType.getName();
            if (targetTypeName.startsWith("java.time.")) {
                try {
                    return mapper.convertValue(value, targetType);
                } catch (Exception e) {
                    // Не удалось - пробуем другие варианты ниже
                }
            }
        }

        // Простые типы
        if (isSimpleType(targetType)) {
            return convertToSimpleType(value, targetType);
        }

        // POJO/DTO: собираем через внутренние поля (без сеттеров), рекурсивно
        if (value instanceof Map<?, ?> m && isPojoConvertibleByFields(targetType)) {
            Object obj = convertMapToObjectByFields(m, targetType);
            if (obj != UNCONVERTIBLE) {
                return obj;
            }
        }

        // Массивы из коллекций
        if (targetType.isArray() && value instanceof Collection<?> src) {
            Class<?> component = targetType.getComponentType();
            Object arr = java.lang.reflect.Array.newInstance(component, src.size());
            int i = 0;
            for (Object elem : src) {
                Object converted = coerceToAssignable(restoreFromUntyped(elem), component);
                if (converted == UNCONVERTIBLE) {
                    Object fallback = component.isPrimitive() ? convertToSimpleType(null, component) : null;
                    Array.set(arr, i++, fallback);
                    continue;
                }
                Array.set(arr, i++, converted);
            }
            return arr;
        }

// enum/UUID/BigDecimal/LocalDate и пр. — только через Jackson (без сеттеров; это безопасно)
        if (isSafeJacksonConversionTarget(targetType)) {
            try {
                return mapper.convertValue(value, targetType);
            } catch (Exception e) {
                // оставляем исходник, не ломаемся
                return value;
            }
        }

// иначе — никакого “магического” лезения в чужие поля
        return value;

    }

    /**
     * Проверка, можно ли конвертировать значение к указанному типу
     */
    private static boolean canConvert(Object value, Class<?> targetType) {
        if (value == null) return !targetType.isPrimitive();

        if (targetType.isAssignableFrom(value.getClass())) return true;

        // Специальная обработка для enum
        if (targetType.isEnum() && value instanceof String) {
            return true; // enum можно создать из строки
        }

        // значение в date/time через миллисекунды
        if (isDateLikeType(targetType) && toEpochMillis(value) != null) {
            return true;
        }

        // Простые типы, которые можно конвертировать через String
        if (targetType == String.class) return true;

        // Примитив - из соответствующей обёртки, числовой - из любого числа
        if (targetType.isPrimitive()) {
            Class<?> wrapper = getWrapperClass(targetType);
            return wrapper != null && (wrapper.isAssignableFrom(value.getClass())
                    || value instanceof Number && Number.class.isAssignableFrom(wrapper));
        }
        // Если значение - Map, а целевой тип - POJO, можно собрать по полям
        if (value instanceof java.util.Map && isPojoConvertibleByFields(targetType)) return true;
        // Массив собирается из коллекции поэлементно (см. convertValue)
        if (targetType.isArray() && value instanceof Collection) return true;

        if (isSafeJacksonConversionTarget(targetType)) {
            try {
                mapper.convertValue(value, targetType);
                return true;
            } catch (Exception ignore) {
                return false;
            }
        }
        return false;
    }

    private static Class<?> getWrapperClass(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == char.class) return Character.class;
        return null;
    }

    /**
     * Привести value к типу, который реально assignable к targetType.
     * НЕ требуем target-constructor / Map setter.
     */
    private static Object coerceToAssignable(Object value, Class<?> targetType) {
        if (value == null) return null;

        if (targetType.isInstance(value)) return value;

        // enum String -> enum
        if (targetType.isEnum() && value instanceof String s) {
            @SuppressWarnings("unchecked")
            Class<? extends Enum> enumClass = (Class<? extends Enum>) targetType;
            try {
                return Enum.valueOf(enumClass, s);
            } catch (IllegalArgumentException e) {
                for (Enum<?> c : enumClass.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(s)) return c;
                }
                return UNCONVERTIBLE;
            }
        }

        // примитив: подходит соответствующая обёртка
        if (targetType.isPrimitive()) {
            Class<?> wrapper = getWrapperClass(targetType);
            if (wrapper != null && wrapper.isInstance(value)) return value;
        }

        // Пытаемся конвертировать через convertValue
        try {
            Object converted = convertValue(value, targetType);
            if (converted == null) return null;
            if (targetType.isInstance(converted)) return converted;

            // если примитив, а пришёл wrapper — тоже ок
            if (targetType.isPrimitive()) {
                Class<?> wrapper = getWrapperClass(targetType);
                if (wrapper != null && wrapper.isInstance(converted)) return converted;
            }
        } catch (Exception ignore) {
            // молча
        }

        return UNCONVERTIBLE;
    }

    /**
     * «Безопасные» цели для Jackson обычно java.* / enum / простые типы / коллекции / мапы / даты.
     * Пользовательские POJO (не java.*) через Jackson не собираем, чтобы не задействовать сеттеры.
     */
    private static boolean isSafeJacksonConversionTarget(Class<?> targetType) {
        if (targetType == null) return false;

        // примитивы/обёртки/строки
        if (targetType.isPrimitive()) return true;
        if (isSimpleType(targetType)) return true;

        // enum нельзя создавать рефлексивно, но можно безопасно через Jackson
        if (targetType.isEnum()) return true;

        // дата/время — через JavaTimeModule
        if (isDateLikeType(targetType)) return true;

        // коллекции/мапы — тоже можно
        if (java.util.Collection.class.isAssignableFrom(targetType)) return true;

        if (java.util.Map.class.isAssignableFrom(targetType)) return true;

        if (Optional.class.isAssignableFrom(targetType)) return true;

        Package p = targetType.getPackage();
        String pkg = p != null ? p.getName() : "";
        if (pkg.startsWith("java.") || pkg.startsWith("javax.") || pkg.startsWith("jdk.")) {
            return true;
        }

        // пользовательские POJO — запрет (иначе риск “подключить setter”)
        return false;
    }

    // Разрешаем сборку POJO "через поля", если:
    // - это не стандартный java-тип, не enum, не массив, не коллекция/мап/optional, не «простой» тип,
    //   не интерфейс и не абстрактный класс
    private static boolean isPojoConvertibleByFields(Class<?> targetType) {
        if (targetType == null) return false;
        if (targetType.isPrimitive()) return false;
        if (targetType.isEnum()) return false;
        if (targetType.isArray()) return false;

        // простые типы (String, Integer, UUID, BigDecimal и т.п.)
        if (isSimpleType(targetType)) return false;
        if (isStandardJavaType(targetType)) return false;

        // коллекции/мапы/optional — обрабатываются отдельно
        if (java.util.Collection.class.isAssignableFrom(targetType)) return false;
        if (java.util.Map.class.isAssignableFrom(targetType)) return false;
        if (Optional.class.isAssignableFrom(targetType)) return false;

        int m = targetType.getModifiers();
        if (targetType.isInterface() || java.lang.reflect.Modifier.isAbstract(m)) return false;

        // разрешаем любые пользовательские классы, в т.ч. nested
        return true;
    }

    private static Object convertMapToObjectByFields(Map<?, ?> rawMap, Class<?> targetType) {
        if (rawMap == null) return UNCONVERTIBLE;
        if (!isPojoConvertibleByFields(targetType)) return UNCONVERTIBLE;

        try {
            // Восстанавливаем nested значения через тот же механизм (@class, typed-array, date-array, lambda и т.п.)
            Map<String, Object> map = new LinkedHashMap<>();
            for (var e : rawMap.entrySet()) {
                String k = e.getKey() == null ? null : String.valueOf(e.getKey());
                if (k == null) continue;
                map.put(k, restoreFromUntyped(e.getValue()));
            }

            map = replaceByteArrayPlaceholders(targetType, map);

            return createObjectWithReflection(targetType, map);
        } catch (Exception e) {
            return UNCONVERTIBLE;
        }
    }

    /**
     * Рекурсивно применяет правила generic-типов поля к элементам коллекции.
     * Работает для любых Collection<T>, если T - POJO/DTO или enum.
     */
    private static Object convertCollectionElementsByGenericType(Collection<?> valueCollection, Field field) {
        if (valueCollection == null || valueCollection.isEmpty()) return valueCollection;
        if (field == null) return valueCollection;

        java.lang.reflect.Type genericType = field.getGenericType();
        if (!(genericType instanceof java.lang.reflect.ParameterizedType pt)) return valueCollection;

        java.lang.reflect.Type[] args = pt.getActualTypeArguments();
        if (args.length < 1) return valueCollection;

        java.lang.reflect.Type t0 = args[0];
        if (!(t0 instanceof Class<?> elementClass)) return valueCollection;

        final boolean shouldConvertPojo = isPojoConvertibleByFields(elementClass);

        // Если тип обычный (String/UUID/...) - дополнительно ничего не трогаем
        final boolean shouldConvertEnum = elementClass.isEnum();

        if (!shouldConvertPojo && !shouldConvertEnum) {
            return valueCollection;
        }

        // Создаём новую коллекцию того же типа (или совместимого) и наполняем восстановленными элементами
        Collection<Object> converted = createCollection(field.getType());
        for (Object elem : valueCollection) {
            Object restored = restoreFromUntyped(elem); // важный шаг: получить нормальные nested объекты/строки
            if (restored == null) {
                converted.add(null);
                continue;
            }

            if (elementClass.isInstance(restored)) {
                converted.add(restored);
                continue;
            }

            // enum: строка -> enum
            if (shouldConvertEnum && restored instanceof String s) {
                @SuppressWarnings("unchecked")
                Class<? extends Enum> enumClass = (Class<? extends Enum>) elementClass;
                try {
                    converted.add(Enum.valueOf(enumClass, s));
                } catch (IllegalArgumentException e) {
                    Object ev = null;
                    for (Enum<?> c : enumClass.getEnumConstants()) {
                        if (c.name().equalsIgnoreCase(s)) {
                            ev = c;
                            break;
                        }
                    }
                    converted.add(ev != null ? ev : restored);
                }
                continue;
            }

            // POJO: Map -> dto через рефлексию по полям
            if (shouldConvertPojo && restored instanceof java.util.Map<?, ?> m) {
                Object pojo = convertMapToObjectByFields(m, elementClass);
                converted.add(pojo == UNCONVERTIBLE ? restored : pojo);
                continue;
            }

            // иначе - пытаемся привести к assignable
            Object coerced = coerceToAssignable(restored, elementClass);
            converted.add(coerced == UNCONVERTIBLE ? restored : coerced);
        }

        return converted;
    }

    /**
     * generic-типы по Map<K,V>: значения (V) POJO/DTO - рекурсивно восстановить через рефлексию.
     * Ключи K здесь не трогаем.
     */
    private static Object convertMapEntriesByGenericTypes(Map<?, ?> valueMap, Field field) {
        if (valueMap == null || valueMap.isEmpty()) return valueMap;
        if (field == null) return valueMap;

        java.lang.reflect.Type genericType = field.getGenericType();
        if (!(genericType instanceof java.lang.reflect.ParameterizedType pt)) return valueMap;

        java.lang.reflect.Type[] args = pt.getActualTypeArguments();
        if (args.length < 2) return valueMap;

        java.lang.reflect.Type t1 = args[1];
        if (!(t1 instanceof Class<?> valueClass)) return valueMap;

        final boolean shouldConvertPojoValue = isPojoConvertibleByFields(valueClass);
        if (!shouldConvertPojoValue) {
            return valueMap;
        }

        Map<Object, Object> converted = new LinkedHashMap<>();
        for (var e : valueMap.entrySet()) {
            Object k = e.getKey();
            Object v = restoreFromUntyped(e.getValue());

            if (v != null && !valueClass.isInstance(v) && v instanceof java.util.Map<?, ?> m) {
                Object pojo = convertMapToObjectByFields(m, valueClass);
                v = pojo == UNCONVERTIBLE ? v : pojo;
            }
            // date-массив распознаётся по типу значения
            if (v instanceof List<?> && isDateLikeType(valueClass)) v = convertValue(v, valueClass);

            converted.put(k, v);
        }
        return converted;
    }

    /**
     * Map<K,V> ключи как K (например Instant, Enum, и т.п.) - приводим к K по правилам coerceToAssignable().
     */
    private static Object convertMapKeysByGenericType(Map<?, ?> valueMap, Field field) {
        if (valueMap == null || valueMap.isEmpty()) return valueMap;
        if (field == null) return valueMap;

        java.lang.reflect.Type genericType = field.getGenericType();
        if (!(genericType instanceof java.lang.reflect.ParameterizedType pt)) return valueMap;

        java.lang.reflect.Type[] args = pt.getActualTypeArguments();
        if (args.length < 2) return valueMap;

        java.lang.reflect.Type t0 = args[0];
        if (!(t0 instanceof Class<?> keyClass)) return valueMap;

        // ключи String оставляем как есть
        if (keyClass == String.class) return valueMap;

        Map<Object, Object> converted = new LinkedHashMap<>();
        boolean changed = false;

        for (var e : valueMap.entrySet()) {
            Object k = e.getKey();
            Object newKey = k;

            if (k != null && !keyClass.isInstance(k)) {
                Object coerced = coerceToAssignable(k, keyClass);
                if (coerced != UNCONVERTIBLE) {
                    newKey = coerced;
                    changed = true;
                }
            }

            converted.put(newKey, e.getValue());
        }

        return changed ? converted : valueMap;
    }

    /**
     * Проверяет, нужно ли конвертировать коллекцию
     */
    private static boolean needsCollectionConversion(Collection<?> currentCollection, Field field) {
        if (currentCollection == null || currentCollection.isEmpty()) return false;

        // Проверяем, есть ли enum элементы (нужно проверить generic тип)
        java.lang.reflect.Type genericType = field.getGenericType();
        if (genericType instanceof java.lang.reflect.ParameterizedType paramType) {
            java.lang.reflect.Type[] actualTypes = paramType.getActualTypeArguments();
            if (actualTypes.length > 0 && actualTypes[0] instanceof Class) {
                Class<?> elementClass = (Class<?>) actualTypes[0];
                if (elementClass.isEnum()) {
                    Object firstElement = currentCollection.iterator().next();
                    return firstElement instanceof String;
                }
            }
        }

        return false;
    }

    /**
     * Конвертация коллекции где элементы - enum, используя generic тип параметра конструктора
     */
    private static Object convertCollectionWithEnumElementsGeneric(
            Collection<?> valueCollection, Class<?> enumClass, Class<?> collectionType) {
        if (valueCollection == null || valueCollection.isEmpty()) return valueCollection;

        @SuppressWarnings("unchecked")
        Class<? extends Enum> enumClassTyped = (Class<? extends Enum>) enumClass;

        Collection<Object> convertedCollection = createCollection(collectionType);

        for (Object elem : valueCollection) {
            if (elem instanceof String) {
                try {
                    Enum<?> enumValue = Enum.valueOf(enumClassTyped, (String) elem);
                    convertedCollection.add(enumValue);
                } catch (IllegalArgumentException e) {
                    // Пытаемся найти по имени регистронезависимо
                    String str = (String) elem;
                    boolean found = false;
                    for (Enum<?> enumConstant : enumClassTyped.getEnumConstants()) {
                        if (enumConstant.name().equalsIgnoreCase(str)) {
                            convertedCollection.add(enumConstant);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        convertedCollection.add(elem);
                    }
                }
            } else {
                convertedCollection.add(elem);
            }
        }

        return convertedCollection;
    }

    /**
     * Конвертация коллекции где элементы - enum строки, используя generic тип поля
     */
    private static Object convertCollectionWithEnumElements(Collection<?> valueCollection, Field field) {
        if (valueCollection == null || valueCollection.isEmpty()) return valueCollection;

        // Получаем тип элементов из generic типа поля
        java.lang.reflect.Type genericType = field.getGenericType();
        if (!(genericType instanceof java.lang.reflect.ParameterizedType paramType)) return valueCollection;

        java.lang.reflect.Type[] actualTypes = paramType.getActualTypeArguments();
        if (actualTypes.length == 0) return valueCollection;

        java.lang.reflect.Type elementType = actualTypes[0];
        if (!(elementType instanceof Class)) return valueCollection;

        Class<?> elementClass = (Class<?>) elementType;
        if (!elementClass.isEnum()) return valueCollection;

        @SuppressWarnings("unchecked")
        Class<? extends Enum> enumClass = (Class<? extends Enum>) elementClass;

        // Создаем новую коллекцию того же типа, что и поле
        Collection<Object> convertedCollection = createCollection(field.getType());

        for (Object elem : valueCollection) {
            Object converted = elem;
            if (elem instanceof String) {
                String str = (String) elem;
                try {
                    converted = Enum.valueOf(enumClass, str);
                } catch (IllegalArgumentException e) {
                    // Пытаемся найти по имени регистронезависимо
                    boolean found = false;
                    for (Enum<?> enumConstant : enumClass.getEnumConstants()) {
                        if (enumConstant.name().equalsIgnoreCase(str)) {
                            converted = enumConstant;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Если не удалось найти, оставляем как есть
                        converted = elem;
                    }
                }
            }
            convertedCollection.add(converted);
        }

        return convertedCollection;
    }

    /**
     * Конвертация Map, где ключи - enum строки, используя generic тип поля
     */
    private static Object convertMapWithEnumKeys(Map<?, ?> valueMap, Field field) {
        if (valueMap == null || valueMap.isEmpty()) return valueMap;

        // Проверяем, есть ли строковые ключи, которые могут быть enum
        boolean allStringKeys = true;
        for (Object k : valueMap.keySet()) {
            if (!(k instanceof String)) {
                allStringKeys = false;
                break;
            }
        }
        if (!allStringKeys) return valueMap;

        // Получаем тип ключей из generic типа поля
        java.lang.reflect.Type genericType = field.getGenericType();
        if (!(genericType instanceof java.lang.reflect.ParameterizedType pt)) return valueMap;

        java.lang.reflect.Type[] args = pt.getActualTypeArguments();
        if (args.length < 1 || !(args[0] instanceof Class)) return valueMap;

        Class<?> keyClass = (Class<?>) args[0];
        if (!keyClass.isEnum()) return valueMap;

        @SuppressWarnings("unchecked")
        Class<? extends Enum> enumKeyClass = (Class<? extends Enum>) keyClass;

        // Создаем новый Map, конвертируя enum ключи
        Map<Object, Object> converted = new LinkedHashMap<>();
        for (var e : valueMap.entrySet()) {
            String keyStr = (String) e.getKey();
            Object newKey;
            try {
                newKey = Enum.valueOf(enumKeyClass, keyStr);
            } catch (IllegalArgumentException ex) {
                // Пытаемся найти по имени регистронезависимо
                Object found = null;
                for (Enum<?> c : enumKeyClass.getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(keyStr)) {
                        found = c;
                        break;
                    }
                }
                newKey = found != null ? found : keyStr; // Если не удалось, оставляем строку как есть
            }
            converted.put(newKey, e.getValue());
        }

        return converted;
    }

    /**
     * Проверяет, является ли класс типом даты/времени
     */
    private static boolean isDateLikeType(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        if (java.util.Date.class.isAssignableFrom(clazz)) {
            return true;
        }

        String className = clazz.getName();

        return "java.time.LocalDate".equals(className)
                || "java.time.LocalDateTime".equals(className)
                || "java.time.LocalTime".equals(className)
                || "java.time.Instant".equals(className)
                || "java.time.ZonedDateTime".equals(className)
                || "java.time.OffsetDateTime".equals(className);
    }

    /**
     * Пытается распознать массив как компоненты даты.
     * Форматы:
     * - [YYYY, M, D] → LocalDate
     * - [YYYY, M, D, h, m, s] → LocalDateTime (без миллисекунд)
     * - [YYYY, M, D, h, m, s, nanos] → LocalDateTime (с наносекундами)
     * 
     * @param list список из JSON массива
     * @return LocalDate или LocalDateTime, если массив распознан как дата, иначе null
     */
    private static Object tryParseDateArray(List<?> list) {
        if (list == null || list.size() < 3) {
            return null;
        }
        
        // ВАЖНО: Проверяем, что все элементы - числа (не строки, не enum и т.д.)
        // Это критично, чтобы не спутать массив дат с массивом enum или других значений
        for (Object elem : list) {
            if (!(elem instanceof Number)) {
                // Если не все элементы - числа, это не массив даты
                return null;
            }
        }
        
        try {
            if (list.size() == 3) {
                // LocalDate: [YYYY, M, D]
                int year = ((Number) list.get(0)).intValue();
                int month = ((Number) list.get(1)).intValue();
                int day = ((Number) list.get(2)).intValue();
                return LocalDate.of(year, month, day);
            } else if (list.size() >= 6 && list.size() <= 7) {
                // LocalDateTime: [YYYY, M, D, h, m, s] или [YYYY, M, D, h, m, s, nanos]
                int year = ((Number) list.get(0)).intValue();
                int month = ((Number) list.get(1)).intValue();
                int day = ((Number) list.get(2)).intValue();
                int hour = ((Number) list.get(3)).intValue();
                int minute = ((Number) list.get(4)).intValue();
                int second = ((Number) list.get(5)).intValue();
                int nano = 0;
                
                // Если 7 элементов, берем nanos из последнего элемента
                if (list.size() == 7) {
                    nano = ((Number) list.get(6)).intValue();
                }
                
                return LocalDateTime.of(year, month, day, hour, minute, second, nano);
            }
        } catch (Exception e) {
            // Если не получилось распарсить, возвращаем null
            // и обрабатываем как обычный список
        }
        
        return null;
    }

    private static Long toEpochMillis(Object value) {
        if (value == null) return null;

        // число как миллисекунды
        if (value instanceof Number n) {
            return n.longValue();
        }

        if (value instanceof java.util.Date d) return d.getTime();
        if (value instanceof java.time.Instant i) return i.toEpochMilli();
        if (value instanceof java.time.LocalDateTime ldt) {
            return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (value instanceof java.time.LocalDate ld) {
            return ld.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (value instanceof java.time.ZonedDateTime zdt) return zdt.toInstant().toEpochMilli();
        if (value instanceof java.time.OffsetDateTime odt) return odt.toInstant().toEpochMilli();

        // String: ISO не принимаем
        // Пробуем распарсить только как long (миллисекунды)
        // Если не получилось - это не дата в нашем формате
        if (value instanceof String s) {
            String trimmed = s.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            try {
                return Long.parseLong(trimmed);
            } catch (NumberFormatException e) {
                // Не распарсили как long - не дата в нашем формате
                return null;
            }
        }

        return null;
    }

    private static Object newDateLike(Class<?> targetType, long millis) {
        if (targetType == null) return null;

        // Prefer java.util.Date compatible
        if (targetType == java.util.Date.class) return new java.util.Date(millis);
        if ("java.sql.Timestamp".equals(targetType.getName()))
            return new java.sql.Timestamp(millis);
        if ("java.sql.Date".equals(targetType.getName()))
            return new java.sql.Date(millis);

        // java.time
        if ("java.time.Instant".equals(targetType.getName()))
            return java.time.Instant.ofEpochMilli(millis);
        if ("java.time.LocalDateTime".equals(targetType.getName()))
            return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if ("java.time.LocalDate".equals(targetType.getName()))
            return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toLocalDate();
        if ("java.time.ZonedDateTime".equals(targetType.getName()))
            return java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if ("java.time.OffsetDateTime".equals(targetType.getName()))
            return java.time.OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());

        // Try (long) constructor
        if (java.util.Date.class.isAssignableFrom(targetType)) {
            try {
                Constructor<?> ctor = targetType.getDeclaredConstructor(long.class);
                ctor.setAccessible(true);
                return ctor.newInstance(millis);
            } catch (Exception ignore) {}
        }

        return null;
    }

    /**
     * Проверка, является ли класс стандартным Java типом (простые типы, коллекции/мапы/Optional из java.util, java.lang)
     */
    private static boolean isStandardJavaType(Class<?> clazz) {
        // Простые типы
        if (isSimpleType(clazz)) {
            return true;
        }

        // Коллекции из java.util
        String packageName = clazz.getPackage() != null ? clazz.getPackage().getName() : "";
        if (packageName.startsWith("java.util")) {
            if (Collection.class.isAssignableFrom(clazz) ||
                    Map.class.isAssignableFrom(clazz) ||
                    Optional.class.isAssignableFrom(clazz)) {
                return true;
            }
        }

        // Классы из java.lang
        if (packageName.equals("java.lang") && clazz != Object.class) {
            return true;
        }

        return false;
    }

    /**
     * Проверка, является ли простым типом
     */
    private static boolean isSimpleType(Class<?> clazz) {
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
                clazz == UUID.class;
    }

    /**
     * Преобразование в простой тип
     */
    @SuppressWarnings("unchecked")
    private static Object convertToSimpleType(Object value, Class<?> targetType) {
        if (value == null) {
            // Для примитивов возвращаем значения по умолчанию
            if (targetType == int.class) return 0;
            if (targetType == long.class) return 0L;
            if (targetType == double.class) return 0.0;
            if (targetType == float.class) return 0.0f;
            if (targetType == boolean.class) return false;
            if (targetType == byte.class) return (byte) 0;
            if (targetType == short.class) return (short) 0;
            if (targetType == char.class) return '\0';
            return null;
        }

        if (targetType.isAssignableFrom(value.getClass())) {
            return value;
        }

        try {
            String targetName = targetType.getName();
            return switch (targetName) {
                case "java.lang.String" -> value.toString();

                case "java.lang.Integer", "int" -> {
                    if (value instanceof Number n) yield n.intValue();
                    else yield Integer.parseInt(value.toString());
                }

                case "java.lang.Long", "long" -> {
                    if (value instanceof Number n) yield n.longValue();
                    else yield Long.parseLong(value.toString());
                }

                case "java.lang.Double", "double" -> {
                    if (value instanceof Number n) yield n.doubleValue();
                    else yield Double.parseDouble(value.toString());
                }

                case "java.lang.Float", "float" -> {
                    if (value instanceof Number n) yield n.floatValue();
                    else yield Float.parseFloat(value.toString());
                }

                case "java.lang.Boolean", "boolean" -> {
                    if (value instanceof Boolean b) yield "boolean".equals(targetName) ? b.booleanValue() : b;
                    else {
                        boolean parsed = Boolean.parseBoolean(value.toString());
                        yield "boolean".equals(targetName) ? parsed : parsed;
                    }
                }

                case "java.lang.Character", "char" -> {
                    String str = value.toString();
                    yield str.isEmpty() ? '\0' : str.charAt(0);
                }

                case "java.lang.Short", "short" -> {
                    if (value instanceof Number n) yield n.shortValue();
                    else yield Short.parseShort(value.toString());
                }

                case "java.lang.Byte", "byte" -> {
                    if (value instanceof Number n) yield n.byteValue();
                    else yield Byte.parseByte(value.toString());
                }

                case "java.util.UUID" -> {
                    if (value instanceof UUID) yield value;
                    try {
                        yield UUID.fromString(value.toString());
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException("Cannot convert value " + value + " to type java.util.UUID", e);
                    }
                }

                case "java.math.BigInteger", "java.math.BigDecimal" -> {
                    // Для BigInteger и BigDecimal используем ObjectMapper конвертацию
                    yield mapper.convertValue(value, targetType);
                }

                default -> mapper.convertValue(value, targetType);
            };
        } catch (Exception e) {
            throw new RuntimeException("Cannot convert value " + value + " to type " + targetType.getName(), e);
        }
    }

    /**
     * Преобразование строкового имени класса к Java Class (поддержка generic-строк и примитивных типов).
     */
    private static Class<?> resolveClassName(String className) {
        if (className == null || className.isBlank()) {
            return null;
        }

        String trimmed = className.trim();

        // Быстрый путь: если передали уже готовое name (например "[J", "[[Ljava.lang.String;")
        // - Class.forName умеет это резолвить, а наш split по generic проломит такие строки.
        if (trimmed.startsWith("[")) {
            try {
                return Class.forName(trimmed);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        String rawClassName = trimmed;
        int genericStart = trimmed.indexOf('<');
        if (genericStart >= 0) {
            rawClassName = trimmed.substring(0, genericStart).trim();
        }

        // Массивы вида "long[]", "java.lang.String[]"
        if (rawClassName.endsWith("[]")) {
            String elementName = rawClassName.substring(0, rawClassName.length() - 2).trim();
            Class<?> elementClass = resolveClassName(elementName);
            if (elementClass == null) return null;
            // getClass() даст класс массива
            return java.lang.reflect.Array.newInstance(elementClass, 0).getClass();
        }

        return switch (rawClassName) {
            case "void" -> void.class;
            case "int" -> int.class;
            case "long" -> long.class;
            case "double" -> double.class;
            case "float" -> float.class;
            case "boolean" -> boolean.class;
            case "byte" -> byte.class;
            case "short" -> short.class;
            case "char" -> char.class;
            default -> {
                try {
                    yield Class.forName(rawClassName);
                } catch (ClassNotFoundException e) {
                    yield null;
                }
            }
        };
    }

    /**
     * Извлечение типа enum из строки с generic параметрами, например:
     * "java.util.EnumMap<io.meldetro.parent.dataTransferObject.core.AgeStatus>" -> io.meldetro.parent.dataTransferObject.core.AgeStatus
     *
     * @param classNameWithGenerics строка с именем класса и generic параметрами
     * @return Class типа enum, или null если не удалось извлечь
     */
    private static Class<?> extractEnumKeyTypeFromGeneric(String classNameWithGenerics) {
        if (classNameWithGenerics == null || classNameWithGenerics.isBlank()) {
            return null;
        }

        int genericStart = classNameWithGenerics.indexOf('<');
        if (genericStart < 0) return null;

        int genericEnd = classNameWithGenerics.lastIndexOf('>');
        if (genericEnd < genericStart) return null;

        String generics = classNameWithGenerics.substring(genericStart + 1, genericEnd).trim();

        // Для Map<K,V> нам нужен тип первого параметра -> до первой запятой на верхнем уровне,
        // учитывая вложенные < >, чтобы не порезать неправильно.
        int depth = 0;
        int commaPos = -1;
        for (int i = 0; i < generics.length(); i++) {
            char c = generics.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) {
                commaPos = i;
                break;
            }
        }

        String firstTypeParam = commaPos >= 0
                ? generics.substring(0, commaPos).trim()
                : generics.trim();

        return resolveClassName(firstTypeParam);
    }

    /**
     * Создание пустой коллекции соответствующего типа
     */
    private static Collection<Object> createCollection(Class<?> collectionClass) {
        // Если это Hibernate PersistentCollection / PersistentBag / PersistentSet / etc.
        // - создаем "обычную" JDK-коллекцию
        if (isHibernatePersistentCollection(collectionClass)) {
            if (Set.class.isAssignableFrom(collectionClass)) {
                return new LinkedHashSet<>();
            }
            // PersistentBag и любые "bag"-подобные - обычный List
            return new ArrayList<>();
        }

        // Если это интерфейс - создаем соответствующую реализацию
        if (collectionClass.isInterface()) {
            if (List.class.isAssignableFrom(collectionClass)) {
                return new ArrayList<>();
            } else if (Set.class.isAssignableFrom(collectionClass)) {
                return new LinkedHashSet<>();
            } else {
                return new ArrayList<>();
            }
        }

        if (TreeSet.class.isAssignableFrom(collectionClass)) {
            return new LinkedHashSet<>();
        }

        // Пытаемся создать экземпляр через конструктор по умолчанию
        try {
            Collection<Object> created = (Collection<Object>) collectionClass.getDeclaredConstructor().newInstance();
            if (created instanceof TreeSet<?>) {
                return new LinkedHashSet<>();
            }
            return created;
        } catch (Exception e) {
            // Если не получилось, возвращаем обычный ArrayList
            return new ArrayList<>();
        }
    }

    private static boolean isHibernatePersistentCollection(Class<?> collectionClass) {
        if (collectionClass == null) return false;

        // Самые частые реализации/обёртки Hibernate
        // (PersistentBag, PersistentSet, PersistentList, PersistentMap, ...)
        String n = collectionClass.getName();
        if (n.startsWith("org.hibernate.collection.")) return true;
        if (n.startsWith("org.hibernate.collection.internal.")) return true;
        if (n.startsWith("org.hibernate.collection.spi.")) return true;

        // На всякий случай (если конкретная версия использует другой пакет)
        return n.startsWith("org.hibernate.") && n.contains("Persistent");
    }

    /**
     * Подставляет во всех полях byte[] / Byte[] вместо значения [byte arrays] массив из 10 случайных байт.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> replaceByteArrayPlaceholders(Class<?> clazz, Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            return values;
        }
        Map<String, Object> result = new LinkedHashMap<>(values);
        for (Field field : getAllFields(clazz)) {
            Class<?> type = field.getType();
            if (type != byte[].class && type != Byte[].class)
                continue;
            String fieldName = field.getName();
            Object val = result.get(fieldName);
            if (val instanceof String s && isByteArrayPlaceholder(s)) {
                result.put(fieldName, randomByteArray(BYTE_ARRAY_PLACEHOLDER_LENGTH));
            }
        }
        return result;
    }

    private static boolean isByteArrayPlaceholder(String s) {
        return s != null && BYTE_ARRAY_PLACEHOLDER.equalsIgnoreCase(s.trim());
    }

    private static byte[] randomByteArray(int length) {
        byte[] bytes = new byte[length];
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    /**
     * Поиск поля в классе и его родителях
     */
    private static Field findFieldInHierarchy(Class<?> clazz, String fieldName) {
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * LOMBOK + Jackson может сериализовать boolean-поле как ключ "xxx",
     * а внутренняя реализация может называться "isXxx" или наоборот.
     * Нужно для случаев, когда поле имеет имя вида isXxx, а в json ключ в виде xxx
     */
    private static Field findBooleanFieldWithIsAlias(Class<?> clazz, String jsonKey) {
        if (clazz == null || jsonKey == null || jsonKey.isBlank()) return null;

        // 1) обычный поиск как есть
        Field direct = findFieldInHierarchy(clazz, jsonKey);
        if (direct != null && (direct.getType() == boolean.class || direct.getType() == Boolean.class)) return direct;

        // 2) если ключ "xxx" -> ищем поле "isXxx"
        String alt1 = "is" + Character.toUpperCase(jsonKey.charAt(0)) + jsonKey.substring(1);
        Field f1 = findFieldInHierarchy(clazz, alt1);
        if (f1 != null && (f1.getType() == boolean.class || f1.getType() == Boolean.class)) return f1;

        // 3) если ключ "isXxx" -> ищем поле "xxx"
        if (jsonKey.startsWith("is") && jsonKey.length() > 2 && Character.isUpperCase(jsonKey.charAt(2))) {
            String stripped = jsonKey.substring(2);
            String alt2 = Character.toLowerCase(stripped.charAt(0)) + stripped.substring(1);
            Field f2 = findFieldInHierarchy(clazz, alt2);
            if (f2 != null && (f2.getType() == boolean.class || f2.getType() == Boolean.class)) return f2;
        }

        return null;
    }

    /**
     * Получение всех полей класса (включая родительские)
     */
    private static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> c = type;
        while (c != null && c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                fields.add(f);
            }
            c = c.getSuperclass();
        }
        return fields;
    }

    private static Object createSpringSort(Map<String, Object> values) {
        try {
            Class<?> sortClass = Class.forName("org.springframework.data.domain.Sort");
            Class<?> orderClass = Class.forName("org.springframework.data.domain.Sort$Order");
            Class<?> directionClass = Class.forName("org.springframework.data.domain.Sort$Direction");

            // Проверяем, реально пустой или нет
            Boolean empty = values.get("empty") instanceof Boolean ? (Boolean) values.get("empty") : null;
            Boolean unsorted = values.get("unsorted") instanceof Boolean ? (Boolean) values.get("unsorted") : null;

            // Если Sort был unsorted() - возвращаем unsorted()
            if (Boolean.TRUE.equals(empty) || Boolean.TRUE.equals(unsorted)) {
                return sortClass.getMethod("unsorted").invoke(null);
            }

            // Если Sort был создан через by(), извлекаем orders
            Object ordersObj = values.get("orders");
            if (ordersObj == null) {
                // Ищем ключ orders (может быть другой формат)
                for (String key : values.keySet()) {
                    if (key.toLowerCase().contains("order")) {
                        ordersObj = values.get(key);
                        break;
                    }
                }
            }

            if (ordersObj instanceof List<?>) {
                List<?> ordersList = (List<?>) ordersObj;
                if (!ordersList.isEmpty()) {
                // Создаем Order объекты через конструктор Order(Direction, property)
                List<Object> orderObjects = new ArrayList<>();
                for (Object orderObj : ordersList) {
                    if (orderObj instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> orderMap = (Map<String, Object>) orderObj;

                        // Извлекаем property из orderMap
                        String property = null;
                        if (orderMap.containsKey("property")) {
                            property = orderMap.get("property").toString();
                        } else if (orderMap.containsKey("field")) {
                            property = orderMap.get("field").toString();
                        }

                        if (property == null) {
                            continue;
                        }

                        // Извлекаем direction
                        Object directionObj = orderMap.get("direction");
                        Object direction = null;

                        if (directionObj instanceof String) {
                            try {
                                direction = Enum.valueOf((Class<? extends Enum>) directionClass, ((String) directionObj).toUpperCase());
                            } catch (Exception e) {
                                direction = Enum.valueOf((Class<? extends Enum>) directionClass, "ASC");
                            }
                        } else if (directionObj instanceof Map<?, ?>) {
                            Map<?, ?> dirMap = (Map<?, ?>) directionObj;
                            String dirName = dirMap.containsKey("name") ? dirMap.get("name").toString() : "ASC";
                            direction = Enum.valueOf((Class<? extends Enum>) directionClass, dirName.toUpperCase());
                        } else {
                            direction = Enum.valueOf((Class<? extends Enum>) directionClass, "ASC");
                        }

                        // Создаем Order через конструктор Order(Direction, property)
                        try {
                            Constructor<?> orderConstructor = orderClass.getDeclaredConstructor(directionClass, String.class);
                            orderConstructor.setAccessible(true);
                            Object order = orderConstructor.newInstance(direction, property);
                            orderObjects.add(order);
                        } catch (Exception e) {
                            // Если не удалось - пропускаем
                            continue;
                        }
                    } else if (orderClass.isInstance(orderObj)) {
                        // Уже Order объект
                        orderObjects.add(orderObj);
                    }
                }

                    // Создаем Sort через by(Sort.Order[])
                    if (!orderObjects.isEmpty()) {
                        try {
                            // Создаем массив Sort.Order
                            Object ordersArray = java.lang.reflect.Array.newInstance(orderClass, orderObjects.size());
                            for (int i = 0; i < orderObjects.size(); i++) {
                                java.lang.reflect.Array.set(ordersArray, i, orderObjects.get(i));
                            }

                            // Вызываем Sort.by(Sort.Order[])
                            Class<?> arrayType = java.lang.reflect.Array.newInstance(orderClass, 0).getClass();
                            Method byMethod = sortClass.getMethod("by", arrayType);
                            return byMethod.invoke(null, ordersArray);
                        } catch (Exception e) {
                            // Пробуем через by(List<Order>)
                            try {
                                return sortClass.getMethod("by", List.class).invoke(null, orderObjects);
                            } catch (Exception e2) {
                                // Пробуем через цепочку Sort.by().and()
                                try {
                                    Object sort = null;
                                    Method byMethod = sortClass.getMethod("by", java.lang.reflect.Array.newInstance(orderClass, 0).getClass());
                                    for (Object order : orderObjects) {
                                        if (sort == null) {
                                            // Создаем массив с одним элементом
                                            Object singleOrderArray = java.lang.reflect.Array.newInstance(orderClass, 1);
                                            java.lang.reflect.Array.set(singleOrderArray, 0, order);
                                            sort = byMethod.invoke(null, singleOrderArray);
                                        } else {
                                            Object singleOrderArray = java.lang.reflect.Array.newInstance(orderClass, 1);
                                            java.lang.reflect.Array.set(singleOrderArray, 0, order);
                                            Object nextSort = byMethod.invoke(null, singleOrderArray);
                                            sort = sortClass.getMethod("and", sortClass).invoke(sort, nextSort);
                                        }
                                    }
                                    if (sort != null) {
                                        return sort;
                                    }
                                } catch (Exception e3) {
                                    // Не получилось
                                }
                            }
                        }
                    }
                }
            }

            // Пытаемся использовать стандартную десериализацию (может быть, формат совпадает)
            try {
                String json = mapper.writeValueAsString(values);
                Object sort = mapper.readValue(json, sortClass);
            
                // Проверяем, реально ли Sort пустой
                Boolean isEmpty = (Boolean) sortClass.getMethod("isEmpty").invoke(sort);
                if (!isEmpty) {
                    // Sort не пустой - используем результат
                    return sort;
                }
            } catch (Exception e) {
                // Не получилось - пробуем альтернативный подход
                try {
                    String json = mapper.writeValueAsString(values);
                    Object tempSort = mapper.readValue(json, sortClass);
                    
                    // Ищем поле с orders через рефлексию
                    Field ordersField = null;
                    for (Field field : getAllFields(sortClass)) {
                        if (field.getType().equals(List.class) || field.getName().toLowerCase().contains("order")) {
                            ordersField = field;
                            ordersField.setAccessible(true);
                            break;
                        }
                    }
                    
                    if (ordersField != null) {
                        Object extractedOrders = ordersField.get(tempSort);
                        if (extractedOrders instanceof List && !((List<?>) extractedOrders).isEmpty()) {
                            return createSpringSortFromOrders((List<?>) extractedOrders, sortClass, orderClass);
                        }
                    }
                } catch (Exception e2) {
                    // Не получилось
                }
            }
            
            // Fallback: возвращаем unsorted
            return sortClass.getMethod("unsorted").invoke(null);

        } catch (Exception e) {
            throw new RuntimeException("Cannot create Spring Sort", e);
        }
    }

    /**
     * Вспомогательный метод для создания Spring Sort из списка Order-ов
     */
    private static Object createSpringSortFromOrders(List<?> orders, Class<?> sortClass, Class<?> orderClass) {
        try {
            if (orders == null || orders.isEmpty()) {
                return sortClass.getMethod("unsorted").invoke(null);
            }

            // Создаем массив Sort.Order
            Object ordersArray = java.lang.reflect.Array.newInstance(orderClass, orders.size());
            for (int i = 0; i < orders.size(); i++) {
                java.lang.reflect.Array.set(ordersArray, i, orders.get(i));
            }

            // Вызываем Sort.by(Sort.Order[])
            Class<?> arrayType = java.lang.reflect.Array.newInstance(orderClass, 0).getClass();
            Method byMethod = sortClass.getMethod("by", arrayType);
            return byMethod.invoke(null, ordersArray);
        } catch (Exception e) {
            try {
                return sortClass.getMethod("unsorted").invoke(null);
            } catch (Exception e2) {
                throw new RuntimeException("Cannot create Spring Sort from orders", e);
            }
        }
    }

    private static Object createSpringPageRequest(Map<String, Object> values) {
        try {
            Class<?> pageRequestClass = Class.forName("org.springframework.data.domain.PageRequest");

            int pageNumber = values.get("pageNumber") instanceof Number
                ? ((Number) values.get("pageNumber")).intValue() : 0;
            int pageSize = values.get("pageSize") instanceof Number
                ? ((Number) values.get("pageSize")).intValue() : 10;

            Object sort = values.get("sort");
            if (sort != null) {
                Class<?> sortClass = Class.forName("org.springframework.data.domain.Sort");
                return pageRequestClass.getMethod("of", int.class, int.class, sortClass)
                        .invoke(null, pageNumber, pageSize, sort);
            }

            return pageRequestClass.getMethod("of", int.class, int.class).invoke(null, pageNumber, pageSize);

        } catch (Exception e) {
            throw new RuntimeException("Cannot create Spring PageRequest", e);
        }
    }

    private static Object createSpringPageImpl(Map<String, Object> values) {
        try {
            Class<?> pageImplClass = Class.forName("org.springframework.data.domain.PageImpl");
            Class<?> pageableClass = Class.forName("org.springframework.data.domain.Pageable");

            Object content = values.get("content");
            if (content == null) {
                content = new ArrayList<>();
            }

            List<?> contentList;
            if (content instanceof List<?>) {
                contentList = (List<?>) content;
            } else if (content instanceof Collection<?>) {
                contentList = new ArrayList<>((Collection<?>) content);
            } else {
                contentList = new ArrayList<>();
            }

            Object pageable = values.get("pageable");
            Long totalElements = values.get("totalElements") instanceof Number
                ? ((Number) values.get("totalElements")).longValue() : (long) contentList.size();

            if (pageable != null && pageableClass.isInstance(pageable)) {
                Constructor<?> constructor = pageImplClass.getConstructor(List.class, pageableClass, long.class);
                return constructor.newInstance(contentList, pageable, totalElements);
            } else {
                Constructor<?> constructor = pageImplClass.getConstructor(List.class);
                return constructor.newInstance(contentList);
            }

        } catch (Exception e) {
            throw new RuntimeException("Cannot create Spring PageImpl", e);
        }
    }

}
