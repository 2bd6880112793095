package io.meldetro.replay.spring;

import io.meldetro.replay.TestMode;
import io.meldetro.replay.TestPlan;
import io.meldetro.replay.utils.ConfigurationPropertiesBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Автоматически создает бины для отсутствующих зависимостей конструкторов.
 * <p>
 * Работает через BeanPostProcessor, который анализирует конструкторы
 * бина перед его созданием.
 */
public class MissingBeanAutoCreator implements InstantiationAwareBeanPostProcessor {

    private static final Logger log =
            LoggerFactory.getLogger(MissingBeanAutoCreator.class);

    private final DefaultListableBeanFactory beanFactory;
    private final TestMode testMode;

    public MissingBeanAutoCreator(DefaultListableBeanFactory beanFactory, TestMode testMode) {
        this.beanFactory = beanFactory;
        this.testMode = testMode;
        log.info("MissingBeanAutoCreator initialized with testMode: {}", testMode);
    }

    /**
     * Этот метод вызывается Spring'ом для каждого бина перед его созданием.
     * Мы пытаемся предсоздать бины для всех зависимостей в конструкторе.
     */
    @Override
    @Nullable
    public Object postProcessBeforeInstantiation(@NonNull Class<?> beanClass, @NonNull String beanName)
            throws BeansException {

        // UNIT mode: полностью пропускаем автосоздание моков/конфигов
        if (testMode == TestMode.UNIT) {
            return null;
        }

        // Every declared constructor is scanned, private ones included, and not just the one
        // Spring will pick. A mock may therefore be registered for a dependency that no chosen
        // constructor needs.
        Constructor<?>[] constructors = beanClass.getDeclaredConstructors();

        for (Constructor<?> constructor : constructors) {
            // Анализируем параметры конструктора
            for (Parameter param : constructor.getParameters()) {
                Class<?> paramType = param.getType();

                // Фильтруем: пропускаем примитивы и массивы
                if (paramType.isPrimitive() || paramType.isArray()) {
                    continue;
                }

                if (!shouldCreateMockForType(paramType)) {
                    continue;
                }

                String depBeanName = generateBeanName(paramType);

                // Check by type as well as by name: if any bean of this type already exists,
                // skip creating a mock.
                String[] existingBeanNames = beanFactory.getBeanNamesForType(paramType, true, false);
                // The flags include non-singleton beans and avoid eagerly initializing factory
                // beans just to learn their type. A type already served under any other name is
                // left alone.
                boolean typeAlreadyExists = existingBeanNames != null && existingBeanNames.length > 0;

                if (!beanFactory.containsBean(depBeanName) && !typeAlreadyExists) {
                    // Дополнительная защита: не создаем, если бин сейчас создается
                    if (beanFactory.isCurrentlyInCreation(depBeanName)) {
                        continue;
                    }

                    try {
                        log.info("Auto-creating mock for missing dependency: {} (required by {})",
                                paramType.getSimpleName(), beanClass.getSimpleName());

                        // @ConfigurationProperties types are created and bound from the environment;
                        // everything else becomes a mock.
                        Object created = tryCreateConfigurationProperties(paramType);
                        // Only when the binder declines or fails does the type fall back to a mock
                        // or spy.
                        if (created == null) {
                            created = RepositoryStubFactory.createMockOrSpy(paramType);
                        }
                        // Once registered, the singleton is found by name and by type, so later
                        // constructors needing the same type skip it. registerSingleton refuses a
                        // name already taken; that and any creation error land in the catch below.
                        beanFactory.registerSingleton(depBeanName, created);
                        log.debug("Successfully registered mock: {}", depBeanName);

                    } catch (Exception e) {
                        // Failure is only logged. Spring then resolves the dependency itself and
                        // may still fail to create the bean.
                        log.warn("Failed to create mock for {}: {}",
                                paramType.getName(), e.getMessage());
                    }
                } else if (typeAlreadyExists) {
                    // Log that we're skipping because a bean of this type already exists
                    log.debug("Skipping mock creation for {} - bean of this type already exists: {}",
                            paramType.getSimpleName(),
                            existingBeanNames.length > 0 ? existingBeanNames[0] : "unknown");
                }
            }
        }

        // Возвращаем null, чтобы Spring продолжил стандартную инстанцацию
        return null;
    }

    /**
     * Rules apply in order and the first match decides: platform packages, listed third-party
     * packages, types in WEB_REQUEST traces, Spring infrastructure, then org.springframework.*
     * unless a Spring Data repository. Everything else is mocked. A type with no package is
     * treated as package "".
     */
    private boolean shouldCreateMockForType(Class<?> type) {
        // Не создаем моки для платформенных типов.
        String pkg = (type.getPackage() != null) ? type.getPackage().getName() : "";
        if (pkg.startsWith("java.") ||
                pkg.startsWith("javax.") ||
                pkg.startsWith("jakarta.")) {

            // No mocks for JDK value types (String/Boolean/Number-like) or JDK collections/containers.
            if (pkg.equals("java.lang")) {
                if (type == String.class || type == Boolean.class || Number.class.isAssignableFrom(type)) {
                    return false;
                }
            }
            if (pkg.equals("java.util") || pkg.startsWith("java.util.")) {
                return false;
            }

            // Whichever branch is taken, every java., javax. and jakarta. type is rejected.
            return false;
        }

        // Do NOT create mocks for known third-party infrastructure packages.
        if (isThirdPartyInfrastructure(pkg)) {
            log.trace("Skipping third-party infrastructure type: {}", type.getName());
            return false;
        }

        // If the trace data contains WEB_REQUEST traces, real code is expected to run:
        // do not auto-mock types that appear in those traces, nor Spring Boot web-client types.
        try {
            // Any failure reading traces is swallowed and the remaining rules decide, so the type
            // may still be mocked.
            List<TestPlan.TraceDefinition> traces = RepositoryStubFactory.getTraceData();
            if (traces != null && !traces.isEmpty()) {
                final String typeFqn = type.getName();
                boolean appearsInTraces = traces.stream().anyMatch(td -> {
                    if (td == null) return false;
                    if (td.typeTrace != TestPlan.TypeTrace.WEB_REQUEST) return false;
                    if (typeFqn.equals(td.className)) return true;
                    return td.placeCall != null && typeFqn.equals(td.placeCall.className);
                });
                if (appearsInTraces) {
                    log.debug("Skipping auto-mock for type {} because it appears in WEB_REQUEST traces (agent must run real code)", typeFqn);
                    return false;
                }

                // Web-client types are skipped only when traces are present. With no traces they
                // fall through to the Spring rules below.
                if (pkg.startsWith("org.springframework.boot.web.client")) {
                    log.debug("Skipping auto-mock for Spring Boot web-client type {} because WEB_REQUEST traces are present", typeFqn);
                    return false;
                }
            }
        } catch (Throwable ignore) {
            // best-effort
        }

        // Skip Spring Boot / Spring Cloud / Micrometer infrastructure.
        if (pkg.startsWith("org.springframework.boot.actuate.") ||
                pkg.startsWith("org.springframework.boot.autoconfigure.") ||
                pkg.startsWith("org.springframework.cloud.") ||
                pkg.startsWith("io.micrometer.")) {
            log.trace("Skipping Spring Boot infrastructure type: {}", type.getName());
            return false;
        }

        // Types from org.springframework.* are only mocked if they are Spring Data repositories;
        // types from other packages are always mocked.
        try {
            // Resolved through this class's loader on every call.
            Class<?> repoIface = Class.forName("org.springframework.data.repository.Repository");

            if (pkg.startsWith("org.springframework.") && !repoIface.isAssignableFrom(type)) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            // Without Spring Data on the classpath, org.springframework.* types are never mocked.
            if (pkg.startsWith("org.springframework.")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Plain prefix test. Each prefix ends with a dot, so a type directly in package org.slf4j
     * itself, rather than a subpackage, does not match.
     */
    private static boolean isThirdPartyInfrastructure(String pkg) {
        return pkg.startsWith("com.fasterxml.jackson.") ||
                pkg.startsWith("org.apache.kafka.") ||
                pkg.startsWith("ch.qos.logback.") ||
                pkg.startsWith("org.apache.commons.") ||
                pkg.startsWith("org.slf4j.") ||
                pkg.startsWith("org.apache.tomcat.") ||
                pkg.startsWith("org.apache.catalina.") ||
                pkg.startsWith("org.apache.coyote.") ||
                pkg.startsWith("org.apache.logging.") ||
                pkg.startsWith("com.google.") ||
                pkg.startsWith("org.aspectj.") ||
                pkg.startsWith("net.bytebuddy.") ||
                pkg.startsWith("org.mockito.") ||
                pkg.startsWith("io.netty.") ||
                pkg.startsWith("reactor.") ||
                pkg.startsWith("io.projectreactor.") ||
                pkg.startsWith("org.yaml.snakeyaml.") ||
                pkg.startsWith("com.zaxxer.hikari.") ||
                pkg.startsWith("org.hibernate.") ||
                pkg.startsWith("org.jboss.") ||
                pkg.startsWith("io.swagger.") ||
                pkg.startsWith("org.springdoc.");
    }

    /**
     * Properties pass through unchanged; this processor acts only before instantiation.
     */
    @Override
    public PropertyValues postProcessProperties(@NonNull PropertyValues pvs, @NonNull Object bean, @NonNull String beanName)
            throws BeansException {
        return pvs;
    }

    @Nullable
    private Object tryCreateConfigurationProperties(Class<?> type) {
        try {
            // Any error, linkage errors included, yields null so the caller mocks the type
            // instead.
            if (!ConfigurationPropertiesBinder.isConfigurationProperties(type)) {
                return null;
            }
            // Bind the properties from the current environment.
            Map<String, String> env = extractEnvironmentAsMap();
            return ConfigurationPropertiesBinder.createAndBindConfigurationProperties(type, env);
        } catch (Throwable t) {
            // Best-effort: don't break context startup.
            return null;
        }
    }

    /**
     * Sources are visited in the environment's precedence order, and each name is taken once. The
     * value comes from ce.getProperty, so it is the winning value across all sources with
     * placeholders resolved, not necessarily the one from the source that listed the name.
     * Non-enumerable sources add nothing. A failure part way returns what was gathered so far.
     */
    private Map<String, String> extractEnvironmentAsMap() {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Object env = beanFactory.getBean("environment");
            if (env instanceof ConfigurableEnvironment ce) {
                for (PropertySource<?> ps : ce.getPropertySources()) {
                    if (ps instanceof EnumerablePropertySource<?>) {
                        EnumerablePropertySource<?> eps = (EnumerablePropertySource<?>) ps;
                        for (String name : eps.getPropertyNames()) {
                            if (name == null || out.containsKey(name)) continue;
                            String val = ce.getProperty(name);
                            if (val != null) out.put(name, val);
                        }
                    }
                }
                return out;
            }
            if (env instanceof Environment) {
                // No way to enumerate; keep empty.
                return out;
            }
            return out;
        } catch (Throwable e) {
            return out;
        }
    }

    /**
     * Lower-cases only the first character: "OrderRepository" gives "orderRepository", and
     * "URLClient" gives "uRLClient". An empty simple name, as for an anonymous class, throws.
     */
    private String generateBeanName(Class<?> type) {
        // Генерируем имя бина по конвенции Spring
        String simpleName = type.getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
    }
}
