/*
 * Holds a replay test plan read from JSON through one shared Jackson mapper, and derives launch
 * settings from it. The nested Context, Datastore and Entrypoint classes mirror sections of the
 * JSON. Plan's accessors fall back to fixed defaults whenever context or one of its fields is
 * absent. mainClass first scans the packages from TestUtils.getPackedScanner for an
 * @SpringBootApplication class, then tries context.mainClass, and throws if neither yields a
 * class.
 */
package io.meldetro.replay;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.meldetro.replay.utils.TestUtils;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Plan {

    private static final Logger log = LoggerFactory.getLogger(Plan.class);


    /**
     * Dates are written as ISO strings, not numbers. With the nanoseconds flag on, a bare numeric
     * Instant such as 1700000000 is read as whole seconds.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS, true);

    public UUID idScriptData;
    public Context context;
    public Entrypoint entrypoint;
    /**
     * Datastores are keyed by name, and a name missing here counts as unused in uses().
     */
    public Map<String, Datastore> datastores = new LinkedHashMap<>();
    /**
     * These defaults stand whenever the JSON omits the field.
     */
    public TestMode testMode = TestMode.COMPONENT;
    public TestCallType callType = TestCallType.METHOD;
    public CallTestType callTestType;
    public Map<String, String> applicationEnvironment;

    /**
     * Any read or parse failure, including a missing file, is rethrown unchecked with the path in
     * the message.
     */
    public static Plan fromJson(Path p) {
        try {
            return MAPPER.readValue(p.toFile(), Plan.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse plan: " + p, e);
        }
    }

    /**
     * An unknown name gives false, the same as an entry whose mode is NOOP.
     */
    public boolean uses(String dsName) {
        Datastore ds = datastores.get(dsName);
        return ds != null && ds.mode != DatastoreMode.NOOP;
    }

    /**
     * A fixed constant instant is the fallback, so runs without a context instant all see the same
     * time.
     */
    public Instant instant() {
        return (context != null && context.instant != null)
                ? context.instant
                : Instant.parse("2024-01-01T00:00:00Z");
    }

    /**
     * The zone string is parsed on every call; an invalid id makes ZoneId.of throw.
     */
    public ZoneId zoneId() {
        return (context != null && context.zoneId != null)
                ? ZoneId.of(context.zoneId)
                : ZoneId.of("UTC");
    }

    /**
     * A new mutable map is returned on each call, so the caller can remove or add keys without
     * altering context.properties; nested values are still shared.
     */
    public Map<String, Object> props() {
        return (context != null && context.properties != null)
                ? new LinkedHashMap<>(context.properties)  // Создаем копию для безопасности
                : new LinkedHashMap<>();
    }

    /**
     * Автоматически определяет главный класс (@SpringBootApplication).
     * Сначала проверяет, есть ли класс в указанных packedScanner пакетах,
     * затем fallback на context.mainClass.
     */
    public Class<?> mainClass() {
        // Сначала проверяем packedScanner пакеты
        List<String> packages = TestUtils.getPackedScanner();
        // Scanning runs only for a non-empty list; a scan that finds nothing falls through to
        // context.mainClass.
        if (packages != null && !packages.isEmpty()) {
            Class<?> found = findSpringBootMainClass(packages);
            if (found != null) {
                log.info("Discovered Spring Boot main class via package scan: {}", found.getName());
                return found;
            }
        }
        
        // Fallback на context.mainClass
        if (context != null && context.mainClass != null && !context.mainClass.isBlank()) {
            // A missing class here fails at once with IllegalArgumentException; the scan is not
            // retried.
            try {
                return Class.forName(context.mainClass);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("context.mainClass not found: " + context.mainClass, e);
            }
        }
        
        throw new IllegalArgumentException(
                "Cannot determine main class: packedScanner packages contain no @SpringBootApplication class " +
                "and context.mainClass is not set");
    }

    /**
     * Ищет класс с @SpringBootApplication в указанных пакетах через ClassPath scanning.
     * 
     * @param packages список пакетов для сканирования
     * @return найденный класс с @SpringBootApplication или null если не найден
     */
    private static Class<?> findSpringBootMainClass(List<String> packages) {
        // The annotation is loaded by name, so without Spring Boot on the classpath the
        // ClassNotFoundException is caught below and the scan is simply skipped.
        try {
            // Проверяем наличие Spring аннотации в classpath
            Class<?> springBootApp = Class.forName(
                    "org.springframework.boot.autoconfigure.SpringBootApplication");
            
            // Passing false turns off the default component filters, so only the annotation filter
            // added next selects candidates.
            ClassPathScanningCandidateComponentProvider scanner = 
                    new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter((Class<java.lang.annotation.Annotation>) springBootApp));
            
            // Packages are tried in list order, and the first package with a match wins.
            for (String pkg : packages) {
                if (pkg == null || pkg.isBlank()) continue;
                
                // Убираем trailing dot если есть
                String basePackage = pkg.endsWith(".") ? pkg.substring(0, pkg.length() - 1) : pkg;
                
                // Берём только первый найденный кандидат в пакете
                Set<BeanDefinition> candidates = scanner.findCandidateComponents(basePackage);
                // When a package holds several annotated classes, the first one the set yields is
                // taken.
                if (!candidates.isEmpty()) {
                    String className = candidates.iterator().next().getBeanClassName();
                    if (className != null) {
                        log.debug("Found @SpringBootApplication class {} in package {}", className, basePackage);
                        // A ClassNotFoundException here is caught by the first catch below and
                        // also ends the method with null.
                        return Class.forName(className);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // @SpringBootApplication не в classpath - пропускаем сканирование
            log.debug("@SpringBootApplication annotation not on classpath, skipping package scan");
        } catch (Exception e) {
            // Any other error stops the scan over the remaining packages; the caller then falls
            // back to context.mainClass.
            log.warn("Error scanning packages for @SpringBootApplication: {}", e.getMessage());
        }
        return null;
    }

    /**
     * NOOP is the Datastore default and makes uses() return false.
     */
    public enum DatastoreMode {CONTAINER, REPLAY, NOOP}

    public static final class Context {
        public String mainClass;
        /**
         * The replay profile applies when the JSON gives no profiles.
         */
        public List<String> profiles = List.of("replay");
        public Map<String, Object> properties; // reflective Spring props
        public String zoneId;
        public Instant instant;
    }

    public static final class Datastore {
        /**
         * An entry without a mode stays inert until CONTAINER or REPLAY is set.
         */
        public Plan.DatastoreMode mode = Plan.DatastoreMode.NOOP;
        public String image;                      // container image for non-embedded
        public Map<String, Object> properties;    // spring props to inject
    }

    public static final class Entrypoint {
        // Имя бина; beanClass используется, если bean не задан
        public String bean;
        public String beanClass;
        // Класс для вызова метода: если задан — используется вместо beanClass
        public String abstractClassResolver;

        public String method;
        public String args;   // 1 элемент: {"type":"com.x.A","value":{...}}
        public String url;   // полный URL запроса
        public String body;   // JSON строка с телом запроса (для POST/PUT/PATCH)
        public String headers;   // JSON строка с заголовками запроса
        public String returnType;
        /**
         * Класс для вызова: если задан abstractClassResolver — он, иначе beanClass.
         */
        public String effectiveBeanClass() {
            // For example, an abstractClassResolver of " a.Impl " with a beanClass of "a.Api"
            // returns "a.Impl". A blank resolver, or one equal to beanClass, returns beanClass,
            // which may be null.
            String res = abstractClassResolver != null ? abstractClassResolver.trim() : null;
            if (res != null && !res.isEmpty() && (beanClass == null || !res.equals(beanClass))) {
                return res;
            }
            return beanClass;
        }
    }

    public static final class Arg {
        public String type;   // FQCN of concrete class
        public Object value;  // JSON object
    }

}
