/*
 * Wraps the bean factory's autowire candidate resolver and passes every call straight to the
 * original except lazy-resolution lookup. There, outside UNIT mode, an injection point whose type
 * has no bean, by type or by derived name, gets a singleton registered and returned on the spot.
 * That singleton is a bound configuration-properties object when the type is one, and otherwise
 * whatever RepositoryStubFactory.createMockOrSpy builds. shouldCreateMockForType limits this to
 * application types, excluding JDK, listed third-party and Spring infrastructure types, and types
 * that appear in WEB_REQUEST traces. When creation fails, normal resolution through the delegate
 * takes over.
 */
package io.meldetro.replay.spring;

import io.meldetro.replay.TestMode;
import io.meldetro.replay.TestPlan;
import io.meldetro.replay.utils.ConfigurationPropertiesBinder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.AutowireCandidateResolver;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class RepositoryStubAutowireCandidateResolver implements AutowireCandidateResolver {
    private static final Logger log = LoggerFactory.getLogger(RepositoryStubAutowireCandidateResolver.class);
    /**
     * The original resolver; candidate checks, required flags and suggested values are handed to
     * it unchanged.
     */
    private final AutowireCandidateResolver delegate;
    private final DefaultListableBeanFactory beanFactory;
    private final TestMode testMode;

    public RepositoryStubAutowireCandidateResolver(AutowireCandidateResolver delegate,
                                                   DefaultListableBeanFactory beanFactory,
                                                   TestMode testMode) {
        this.delegate = delegate;
        this.beanFactory = beanFactory;
        this.testMode = testMode;
        log.info("RepositoryStubAutowireCandidateResolver initialized with testMode: {}", testMode);
    }

    @Override
    public boolean isAutowireCandidate(@NonNull BeanDefinitionHolder bdHolder,
                                       @NonNull DependencyDescriptor descriptor) {
        return delegate.isAutowireCandidate(bdHolder, descriptor);
    }

    @Override
    public boolean isRequired(@NonNull DependencyDescriptor descriptor) {
        return delegate.isRequired(descriptor);
    }

    @Override
    @Nullable
    public Object getSuggestedValue(@NonNull DependencyDescriptor descriptor) {
        return delegate.getSuggestedValue(descriptor);
    }

    /**
     * DefaultListableBeanFactory asks this method first for each dependency and injects a non-null
     * result directly, skipping its usual candidate lookup; that is why stubs are produced here.
     */
    @Override
    @Nullable
    public Object getLazyResolutionProxyIfNecessary(@NonNull DependencyDescriptor descriptor,
                                                    @Nullable String beanName) {
        // UNIT mode never creates stubs and behaves exactly like the delegate.
        if (testMode == TestMode.UNIT) {
            log.debug("Skipping auto-mock creation in UNIT test mode");
            return delegate.getLazyResolutionProxyIfNecessary(descriptor, beanName);
        }

        Class<?> dependencyType = descriptor.getDependencyType();

        // Primitives and arrays are never stubbed, e.g. an int or String[] injection point goes
        // straight to the delegate.
        if (!dependencyType.isPrimitive()
                && !dependencyType.isArray()
                && shouldCreateMockForType(dependencyType)) {

            // beanName is the bean being created, not the dependency: the stub is named after the
            // dependency's simple class name with its first letter lowered, e.g. OrderRepository
            // becomes orderRepository.
            String beanNameToCheck = generateBeanName(dependencyType);

            // includeNonSingletons=true also counts prototype beans, and allowEagerInit=false
            // avoids instantiating factory beans just to learn their type.
            String[] existingBeans = beanFactory.getBeanNamesForType(dependencyType, true, false);
            boolean typeAlreadyExists = existingBeans != null && existingBeans.length > 0;

            // Both checks must pass, so even a bean of an unrelated type that happens to be named
            // orderRepository blocks creation of an OrderRepository stub.
            if (!beanFactory.containsBean(beanNameToCheck) && !typeAlreadyExists) {
                log.info("Auto-creating mock/spy for missing bean: {} ({}) in {} mode",
                        dependencyType.getSimpleName(), beanNameToCheck, testMode);
                try {
                    // Configuration-properties classes are bound from the environment first; a
                    // null result means the type is not one, or binding failed, and the stub
                    // factory is used instead.
                    Object created = tryCreateConfigurationProperties(dependencyType);
                    if (created == null) {
                        created = RepositoryStubFactory.createMockOrSpy(dependencyType);
                    }
                    // Registering the singleton makes the name and type checks above succeed on
                    // later injection points, which then resolve to this same instance through the
                    // delegate instead of getting a second stub.
                    beanFactory.registerSingleton(beanNameToCheck, created);
                    return created;
                } catch (Exception e) {
                    log.warn("Failed to create mock/spy for {}, falling back to default resolver: {}",
                            dependencyType.getName(), e.getMessage());
                }
            } else if (typeAlreadyExists) {
                log.debug("Skipping mock creation for {} - bean of this type already exists: {}",
                        dependencyType.getSimpleName(),
                        existingBeans.length > 0 ? existingBeans[0] : "unknown");
            }
        }

        return delegate.getLazyResolutionProxyIfNecessary(descriptor, beanName);
    }

    /**
     * Returns true only for types worth stubbing. The checks run in order: JDK packages,
     * third-party infrastructure, WEB_REQUEST traces, Spring Boot infrastructure, and finally
     * Spring Data repositories.
     */
    private boolean shouldCreateMockForType(Class<?> type) {
        // A type with no package gets an empty name that matches no prefix, so it reaches the end
        // and is stubbed.
        String packageName = type.getPackage() != null ? type.getPackage().getName() : "";

        // Every java., javax. and jakarta. type ends in false, whichever inner branch is taken.
        if (packageName.startsWith("java.") || packageName.startsWith("javax.")
                || packageName.startsWith("jakarta.")) {
            if (packageName.equals("java.lang")
                    && (type == String.class || type == Boolean.class || Number.class.isAssignableFrom(type))) {
                return false;
            }
            if (packageName.equals("java.util")) {
                return false;
            }
            return false;
        }

        if (isThirdPartyInfrastructure(packageName)) {
            log.trace("Skipping third-party infrastructure type: {}", type.getName());
            return false;
        }

        try {
            // Trace lookup is wrapped in a catch-all, so any failure here skips the trace-based
            // exclusions and continues with the remaining checks.
            List<TestPlan.TraceDefinition> traces = RepositoryStubFactory.getTraceData();
            if (traces != null && !traces.isEmpty()) {
                String typeName = type.getName();
                // A type counts as traced when it is the trace's own class or the class of its
                // placeCall. Such types are left for the delegate so the real bean is used.
                boolean typeAppearsInWebRequestTrace = traces.stream()
                        .anyMatch(td -> td != null
                                && td.typeTrace == TestPlan.TypeTrace.WEB_REQUEST
                                && (typeName.equals(td.className)
                                || (td.placeCall != null && typeName.equals(td.placeCall.className))));

                if (typeAppearsInWebRequestTrace) {
                    log.debug("Skipping auto-mock for type {} because it appears in WEB_REQUEST traces (agent must run real code)",
                            typeName);
                    return false;
                }

                // Boot web-client types are excluded whenever any trace is present, even if no
                // trace names them.
                if (packageName.startsWith("org.springframework.boot.web.client")) {
                    log.debug("Skipping auto-mock for Spring Boot web-client type {} because WEB_REQUEST traces are present",
                            typeName);
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }

        if (packageName.startsWith("org.springframework.boot.actuate.")
                || packageName.startsWith("org.springframework.boot.autoconfigure.")
                || packageName.startsWith("org.springframework.cloud.")
                || packageName.startsWith("io.micrometer.")) {
            log.trace("Skipping Spring Boot infrastructure type: {}", type.getName());
            return false;
        }

        try {
            // Whether Spring Data is on the classpath decides how org.springframework types are
            // treated.
            Class<?> repositoryClass = Class.forName("org.springframework.data.repository.Repository");

            // Inside org.springframework only Spring Data repositories are stubbed, e.g. an
            // interface extending JpaRepository. An application interface such as
            // com.example.OrderRepository is stubbed at the final return regardless.
            if (packageName.startsWith("org.springframework.")) {
                if (repositoryClass.isAssignableFrom(type)) {
                    return true;
                }
                return false;
            }

            return true;

        } catch (ClassNotFoundException e) {
            // Without Spring Data no org.springframework type is stubbed, and other types still
            // are.
            if (packageName.startsWith("org.springframework.")) {
                return false;
            }
            return true;
        }
    }

    /**
     * Prefix list of libraries whose types are never stubbed; a prefix must end in a dot to match,
     * so a bare package name such as reactor itself does not match.
     */
    private static boolean isThirdPartyInfrastructure(String packageName) {
        return packageName.startsWith("com.fasterxml.jackson.")
                || packageName.startsWith("org.apache.kafka.")
                || packageName.startsWith("ch.qos.logback.")
                || packageName.startsWith("org.apache.commons.")
                || packageName.startsWith("org.slf4j.")
                || packageName.startsWith("org.apache.tomcat.")
                || packageName.startsWith("org.apache.catalina.")
                || packageName.startsWith("org.apache.coyote.")
                || packageName.startsWith("org.apache.logging.")
                || packageName.startsWith("com.google.")
                || packageName.startsWith("org.aspectj.")
                || packageName.startsWith("net.bytebuddy.")
                || packageName.startsWith("org.mockito.")
                || packageName.startsWith("io.netty.")
                || packageName.startsWith("reactor.")
                || packageName.startsWith("io.projectreactor.")
                || packageName.startsWith("org.yaml.snakeyaml.")
                || packageName.startsWith("com.zaxxer.hikari.")
                || packageName.startsWith("org.hibernate.")
                || packageName.startsWith("org.jboss.")
                || packageName.startsWith("io.swagger.")
                || packageName.startsWith("org.springdoc.");
    }

    /**
     * Returns null when the binder does not treat the type as configuration properties, or when
     * anything throws, so the caller always has the stub factory to fall back on.
     */
    @Nullable
    private Object tryCreateConfigurationProperties(Class<?> type) {
        try {
            if (!ConfigurationPropertiesBinder.isConfigurationProperties(type)) {
                return null;
            }
            Map<String, String> env = extractEnvironmentAsMap();
            return ConfigurationPropertiesBinder.createAndBindConfigurationProperties(type, env);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Flattens the enumerable property sources of the bean named environment into a name-to-value
     * map; non-enumerable sources are skipped. If lookup fails partway, whatever was collected so
     * far is returned, possibly nothing.
     */
    private Map<String, String> extractEnvironmentAsMap() {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Object envObj = beanFactory.getBean("environment");
            if (envObj instanceof ConfigurableEnvironment ce) {
                for (PropertySource<?> ps : ce.getPropertySources()) {
                    if (ps instanceof EnumerablePropertySource<?> eps) {
                        for (String name : eps.getPropertyNames()) {
                            if (name == null) continue;
                            // A name listed in several sources is resolved only once, and the
                            // value comes from getProperty, which follows the environment's source
                            // precedence.
                            if (out.containsKey(name)) continue;
                            // getProperty resolves placeholders; a value that fails to resolve
                            // throws into the catch-all, ending the scan early.
                            String val = ce.getProperty(name);
                            if (val != null) out.put(name, val);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * A nested class uses only its own simple name, e.g. Outer.Inner yields inner.
     */
    private String generateBeanName(Class<?> type) {
        String simpleName = type.getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
    }
}
