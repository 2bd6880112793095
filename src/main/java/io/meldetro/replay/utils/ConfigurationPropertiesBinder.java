/*
 * Creates instances of classes carrying Spring Boot's ConfigurationProperties annotation and fills
 * them from a flat map of dotted keys, finding the annotation by name and reading it reflectively.
 * Records are built through their canonical constructor, each component taken from the map or a
 * default; other classes are built through a no-argument constructor and then have their non-final
 * instance fields set, by public setter when one exists. Unset nested fields of an annotated type
 * are created and bound recursively under prefix.field up to a depth limit, while other unset
 * object fields receive a mock or a constructor-less instance. Failures are logged and give null.
 */
package io.meldetro.replay.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds @ConfigurationProperties classes from configuration map.
 */
public class ConfigurationPropertiesBinder {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationPropertiesBinder.class);
    /**
     * The top object is bound at depth 0 and recursion returns once depth exceeds this, so the top
     * object and up to four nested levels (depths 0 to 4) are bound.
     */
    private static final int CONFIG_PROPS_MAX_DEPTH = 4;
    /**
     * Compared against annotationType().getName(), so no Spring Boot class is referenced at
     * compile time.
     */
    private static final String CONFIGURATION_PROPERTIES_ANNOTATION = "org.springframework.boot.context.properties.ConfigurationProperties";

    public static boolean isConfigurationProperties(Class<?> type) {
        return getConfigurationPropertiesAnnotation(type) != null;
    }

    /**
     * 1) Пытаемся создать объект через дефолтный конструктор
     * 2) Если applicationEnvironment != null — биндим поля значениями из applicationEnvironment
     */
    public static Object createAndBindConfigurationProperties(
            Class<?> type,
            Map<String, String> applicationEnvironment
    ) {
        if (type == null) return null;

        try {

            // Records are routed first because their components are final and are set only through
            // the canonical constructor.
            if (type.isRecord() ) {
                return createAndBindRecordConfigurationProperties(type, applicationEnvironment);
            }

            // getDeclaredConstructor also finds a private no-arg constructor; without one,
            // NoSuchMethodException is caught below and the result is null.
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object instance = ctor.newInstance();

            // Если нет ENV — оставляем дефолты
            if (applicationEnvironment == null) {
                log.debug("@ConfigurationProperties {}: applicationEnvironment is null; leaving defaults", type.getName());
                return instance;
            }

            // читаем prefix/value из аннотации (если есть)
            Annotation cp = getConfigurationPropertiesAnnotation(type);
            // A class without the annotation binds with an empty prefix, so its fields are looked
            // up by bare names.
            String prefix = cp != null ? readConfigPropsPrefix(cp) : "";
            // Trims and removes trailing dots, so "app.db." becomes "app.db" and keys come out as
            // "app.db.url".
            prefix = sanitizePrefix(prefix);

            log.debug("@ConfigurationProperties {}: binding prefix='{}' (env size={})",
                    type.getName(), prefix, applicationEnvironment.size());

            // Биндим поля и вложенные ConfigurationProperties (по вложенному ключу).
            bindConfigPropertiesObject(instance, prefix, applicationEnvironment, 0);

            return instance;

        } catch (NoSuchMethodException e) {
            log.warn("@ConfigurationProperties type {} has no no-arg constructor; cannot bind from applicationEnvironment",
                    safeTypeName(type));
            return null;
        } catch (Exception e) {
            log.warn("Failed to create/bind @ConfigurationProperties type {}: {}", safeTypeName(type), e.getMessage());
            return null;
        }
    }

    /**
     * Специальная обработка для Java records:
     * вызываем каноничный конструктор, подставляя значения из applicationEnvironment
     * или значения по умолчанию.
     */
    private static Object createAndBindRecordConfigurationProperties(Class<?> recordType, Map<String, String> applicationEnvironment) {
        try {
            if (recordType == null || !recordType.isRecord()) return null;

            Annotation cp = getConfigurationPropertiesAnnotation(recordType);
            String prefix = cp != null ? readConfigPropsPrefix(cp) : "";
            prefix = sanitizePrefix(prefix);

            // Даже если applicationEnvironment==null — record требует собрать аргументы. Тогда берём defaults.
            if (applicationEnvironment == null) {
                log.debug("@ConfigurationProperties record {}: applicationEnvironment is null; creating with defaults", recordType.getName());
            } else {
                log.debug("@ConfigurationProperties record {}: binding prefix='{}' (env size={})",
                        recordType.getName(), prefix, applicationEnvironment.size());
            }

            RecordComponent[] comps = recordType.getRecordComponents();
            Class<?>[] ctorTypes = new Class<?>[comps.length];
            Object[] ctorArgs = new Object[comps.length];

            for (int i = 0; i < comps.length; i++) {
                RecordComponent c = comps[i];
                String name = c.getName();
                Class<?> t = c.getType();
                ctorTypes[i] = t;

                String raw = null;
                if (applicationEnvironment != null) {
                    // Пробуем несколько вариантов ключа: prefix.name, prefix.kebab, prefix.snake
                    String k1 = buildKey(prefix, name);
                    String k2 = buildKey(prefix, camelToKebab(name));
                    String k3 = buildKey(prefix, camelToSnake(name));

                    // For component maxPoolSize under prefix app this tries app.maxPoolSize, then
                    // app.max-pool-size, then app.max_pool_size; the first key present wins.
                    raw = findFirstEnvValue(applicationEnvironment, k1, k2, k3);
                }

                if (raw != null) {
                    // The raw string is converted to the component type; a conversion failure
                    // throws and makes the whole record null via the catch below.
                    ctorArgs[i] = ValueConverter.convertValueExtended(raw, t);
                } else {
                    ctorArgs[i] = ValueConverter.defaultValueFor(t);
                }
            }

            // The parameter types are the component types in declaration order, which is the
            // canonical constructor signature.
            Constructor<?> canonical = recordType.getDeclaredConstructor(ctorTypes);
            canonical.setAccessible(true);
            return canonical.newInstance(ctorArgs);

        } catch (Exception e) {
            log.warn("Failed to create/bind @ConfigurationProperties record {}: {}",
                    recordType != null ? recordType.getName() : "null", e.getMessage());
            return null;
        }
    }

    private static String safeTypeName(Class<?> type) {
        return type != null ? type.getName() : "null";
    }

    private static Annotation getConfigurationPropertiesAnnotation(Class<?> type) {
        if (type == null) return null;

        for (Annotation a : type.getAnnotations()) {
            if (a == null || a.annotationType() == null) continue;
            if (CONFIGURATION_PROPERTIES_ANNOTATION.equals(a.annotationType().getName())) return a;
        }
        return null;
    }

    private static String readConfigPropsPrefix(Annotation cp) {
        if (cp == null) return "";
        // Both prefix and value must exist as annotation members, otherwise the result is "". A
        // non-blank prefix wins over value, and value over "".
        try {
            // @ConfigurationProperties(prefix=...)
            Method prefixM = cp.annotationType().getMethod("prefix");
            // or @ConfigurationProperties(value=...)
            Method valueM = cp.annotationType().getMethod("value");
            Object p = prefixM.invoke(cp);
            Object v = valueM.invoke(cp);
            return firstNonBlank(p != null ? p.toString() : "", v != null ? v.toString() : "");
        } catch (Exception e) {
            return "";
        }
    }



    private static void bindConfigPropertiesObject(Object instance, String prefix,  Map<String, String> applicationEnvironment, int depth) throws Exception {
        if (instance == null) return;
        // Stops recursion through nested ConfigurationProperties objects, including cycles between
        // types, at the depth limit.
        if (depth > CONFIG_PROPS_MAX_DEPTH) return;

        // Includes inherited instance fields; static fields are excluded by getAllInstanceFields.
        for (java.lang.reflect.Field f : getAllInstanceFields(instance.getClass())) {
            f.setAccessible(true);

            if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                // final поля нельзя безопасно биндить рефлексией (и опасно)
                continue;
            }

            Class<?> ft = f.getType();
            String fieldName = f.getName();

            // 1) Значение из applicationEnvironment (camel/kebab/snake + prefix)
            String v = findFirstEnvValue(applicationEnvironment,
                    buildKey(prefix, fieldName),
                    buildKey(prefix, camelToKebab(fieldName)),
                    buildKey(prefix, camelToSnake(fieldName)));

            // A map value takes priority over both the current field value and the nested-object
            // handling below for this field.
            if (v != null) {
                Object converted = ValueConverter.convertValueExtended(v, ft);

                // A public setter is tried first; if none exists or it throws, the converted value
                // is written to the field directly.
                if (tryInvokeSetter(instance, fieldName, ft, converted)) {
                    continue;
                }
                f.set(instance, converted);
                continue;
            }

            // 2) Сложные типы (не коллекции/enum/массив): дефолты НЕ игнорируем, но:
            //    - если это вложенный @ConfigurationProperties — пробуем проинициализировать и прибиндить.
            //    - если это ЗАВИСИМОСТЬ (не @ConfigurationProperties) — создаём mock.
            if (!isSimpleType(ft) && !ft.isEnum() && !ft.isArray()
                    && !Collection.class.isAssignableFrom(ft)
                    && !Map.class.isAssignableFrom(ft)) {

                // A field that already holds a value, for example from an initializer, keeps it;
                // only null fields get a new object or mock.
                Object child = f.get(instance);
                if (child == null) {
                    // Проверяем аннотацию ДО попытки создания экземпляра
                    if (!isConfigurationProperties(ft)) {
                        // Не @ConfigurationProperties — это зависимость, создаем mock
                        log.debug("Field '{}' (type {}) in @ConfigurationProperties is a dependency - creating mock", 
                                fieldName, ft.getName());
                        // May return null, in which case the field stays null.
                        child = createMockForDependency(ft);
                        if (child != null) {
                            if (!tryInvokeSetter(instance, fieldName, ft, child)) {
                                f.set(instance, child);
                            }
                        }
                        continue; // Не рекурсируем для зависимостей
                    }

                    // Только для @ConfigurationProperties пытаемся создать экземпляр
                    try {
                        // A nested type needs a no-arg constructor; otherwise the exception is
                        // ignored and the field stays null and unbound.
                        Constructor<?> nestedCtor = ft.getDeclaredConstructor();
                        nestedCtor.setAccessible(true);
                        child = nestedCtor.newInstance();

                        if (!tryInvokeSetter(instance, fieldName, ft, child)) {
                            f.set(instance, child);
                        }
                    } catch (Exception ignore) {
                        continue;
                    }
                }

                // вложенный @ConfigurationProperties — биндим рекурсивно
                if (isConfigurationProperties(ft)) {
                    // The nested prefix uses the field name unchanged, so for prefix app and field
                    // dbConfig the nested keys start with app.dbConfig, not app.db-config.
                    bindConfigPropertiesObject(child, buildKey(prefix, fieldName), applicationEnvironment, depth + 1);
                }
            }
        }
    }

    private static List<java.lang.reflect.Field> getAllInstanceFields(Class<?> clazz) {
        List<java.lang.reflect.Field> fields = new ArrayList<>();
        // Walks from the given class up through its superclasses, stopping before Object; subclass
        // fields come first, and a shadowed field of the same name appears once per declaring
        // class.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                fields.add(f);
            }
        }
        return fields;
    }

    private static String buildKey(String prefix, String name) {
        // An empty name yields the sanitized prefix alone.
        if (name == null || name.isEmpty()) return sanitizePrefix(prefix);
        String p = sanitizePrefix(prefix);
        // With no prefix the name is the whole key, so no leading dot is added.
        if (p.isEmpty()) return name;
        return p + "." + name;
    }

    private static String sanitizePrefix(String prefix) {
        if (prefix == null) return "";
        String p = prefix.trim();
        // Removes every trailing dot, so "a.b.." becomes "a.b".
        while (p.endsWith(".")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String firstNonBlank(String a, String b) {
        // The first non-blank argument is returned untrimmed; if both are blank, the result is the
        // empty string.
        if (a != null && !a.trim().isEmpty()) return a;
        if (b != null && !b.trim().isEmpty()) return b;
        return "";
    }

    private static String findFirstEnvValue( Map<String, String> env, String... keys) {
        if (env == null || keys == null) return null;
        for (String k : keys) {
            // Keys are tried in the given order, which sets the priority; null or empty keys are
            // skipped, and each lookup is an exact Map.get.
            if (k == null || k.isEmpty()) continue;
            String v = env.get(k);
            if (v != null) return v;
        }
        return null;
    }

    private static boolean isSimpleType(Class<?> type) {
        // Any Number subclass counts as simple, including BigDecimal and the numeric wrappers;
        // other types such as enums or dates are handled by the caller's own checks.
        return type.isPrimitive()
                || type == String.class
                || Number.class.isAssignableFrom(type)
                || type == Boolean.class
                || type == Character.class;
    }

    private static String camelToKebab(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only a lowercase letter followed by an uppercase one is split: "maxPoolSize" becomes
        // "max-pool-size", while "URLPath" has no such pair and becomes "urlpath".
        return s.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase(java.util.Locale.ROOT);
    }

    private static String camelToSnake(String s) {
        if (s == null || s.isEmpty()) return s;
        // Same splitting rule as the kebab form, with underscores: "maxPoolSize" becomes
        // "max_pool_size".
        return s.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean tryInvokeSetter(Object instance, String fieldName, Class<?> type, Object value) {
        // The setter name is built from the field name, so field url maps to setUrl.
        String setter = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        try {
            // getMethod finds only public methods, inherited ones included, with exactly the field
            // type as parameter.
            Method m = instance.getClass().getMethod(setter, type);
            m.setAccessible(true);
            m.invoke(instance, value);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Exception e) {
            log.debug("Failed to invoke setter {} on {}: {}", setter, instance.getClass().getName(), e.getMessage());
            return false;
        }
    }

    /**
     * Создает mock для зависимости, если по env-данным ничего не подставилось.
     * Использует RepositoryStubFactory для создания mock/spy.
     */
    private static Object createMockForDependency(Class<?> type) {
        try {
            // Используем RepositoryStubFactory для создания mock через рефлексию
            Class<?> factoryClass = Class.forName("io.meldetro.replay.spring.RepositoryStubFactory");
            Method createMockMethod = factoryClass.getMethod("createMockOrSpy", Class.class);
            // createMockOrSpy is invoked as a static method, hence the null target.
            Object mock = createMockMethod.invoke(null, type);
            if (mock != null) {
                return mock;
            }
            // Если mock не создан и это интерфейс - Unsafe не поможет
            // Для классов пытаемся создать через Unsafe
            if (!type.isInterface()) {
                // A non-null result here is a bare instance whose fields were not initialized by
                // any constructor.
                return tryAllocateInstanceUnsafe(type);
            }
            return null;
        } catch (Exception e) {
            log.debug("Failed to create mock for dependency {}: {}", type.getName(), e.getMessage());
            // Fallback: пробуем через Unsafe
            return tryAllocateInstanceUnsafe(type);
        }
    }

    /**
     * Пытается создать экземпляр через Unsafe.allocateInstance (инстанцирование без конструктора).
     * Работает даже для классов без конструкторов или с required arguments.
     */
    private static Object tryAllocateInstanceUnsafe(Class<?> type) {
        try {
            // Unsafe is reached reflectively through its theUnsafe field; allocateInstance creates
            // the object without running a constructor or field initializers, and any failure,
            // including for an interface, returns null.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocateInstance.invoke(unsafe, type);
        } catch (Throwable t) {
            return null;
        }
    }

}
