package io.meldetro.replay.utils;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.core.CollectionFactory;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Resolves @Value expressions against the plan's applicationEnvironment and converts the text to
 * the field or parameter type.
 */
public final class ValueConverter {

    private static final PropertyPlaceholderHelper PLACEHOLDERS =
            new PropertyPlaceholderHelper("${", "}", ":", null, false);

    private ValueConverter() {}

    /**
     * Resolves an expression such as "${app.limit:10}"; null when a key is missing and has no
     * default.
     */
    public static String extractPropertyValue(String expression, Map<String, String> env) {
        if (expression == null) {
            return null;
        }
        try {
            return PLACEHOLDERS.replacePlaceholders(expression, env::get);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Primitives and wrappers, String, numbers, arrays and collections from comma-separated text.
     */
    public static Object convertValue(String text, Class<?> type) {
        return DefaultConversionService.getSharedInstance().convert(text, type);
    }

    /**
     * The same as convertValue, plus what Spring Boot binds from one value (enums, Duration,
     * DataSize, ...).
     */
    public static Object convertValueExtended(String text, Class<?> type) {
        return ApplicationConversionService.getSharedInstance().convert(text, type);
    }

    /**
     * The zero or empty value of a type; never null for a primitive or a wrapper.
     */
    public static Object defaultValueFor(Class<?> type) {
        if (type.isPrimitive()) {
            return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
        }
        Class<?> primitive = MethodType.methodType(type).unwrap().returnType();
        if (primitive != type) {
            return defaultValueFor(primitive);
        }
        if (type == String.class) {
            return "";
        }
        if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), 0);
        }
        if (type == Optional.class) {
            return Optional.empty();
        }
        if (Collection.class.isAssignableFrom(type)) {
            return CollectionFactory.createCollection(type, 0);
        }
        if (Map.class.isAssignableFrom(type)) {
            return CollectionFactory.createMap(type, 0);
        }
        return null;
    }
}
