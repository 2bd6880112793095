/*
 * Lets replayed requests see a principal through Spring Security's @AuthenticationPrincipal
 * without a real login, and does so only when that annotation is on the classpath. At context
 * initialization it registers two beans. The first is a WebMvcConfigurer proxy that adds an
 * argument resolver, which fills annotated controller parameters from ReplayPrincipalHolder. The
 * second is a servlet filter registration that, for each request while the holder has a principal,
 * installs a synthetic Authentication in SecurityContextHolder and in a request attribute, then
 * clears the context after the chain. Servlet, Security and Boot types are reached by name through
 * reflection and JDK proxies, so a missing library only skips its step.
 */
package io.meldetro.replay.spring;

import io.meldetro.replay.utils.JsonConvert;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * As an ApplicationContextInitializer it runs before the context refreshes, so the bean
 * definitions it adds are created and picked up like any others.
 */
public class ReplayAuthPrincipalInitializer
        implements ApplicationContextInitializer<GenericApplicationContext> {

    private static final Logger log = LoggerFactory.getLogger(ReplayAuthPrincipalInitializer.class);

    /**
     * Resolved once at class load; null when neither package has the annotation, which makes
     * initialize return early and the resolver reject every parameter.
     */
    private static final Class<? extends Annotation> AUTH_PRINCIPAL_ANNOTATION = findAuthPrincipalAnnotation();

    /** The request attribute that Spring Security's RequestAttributeSecurityContextRepository reads. */
    private static final String SECURITY_CONTEXT_ATTRIBUTE =
            "org.springframework.security.web.context.RequestAttributeSecurityContextRepository.SPRING_SECURITY_CONTEXT";

    @Override
    public void initialize(@NonNull GenericApplicationContext ctx) {
        if (AUTH_PRINCIPAL_ANNOTATION == null) {
            log.debug("@AuthenticationPrincipal annotation not found on classpath — principal injection support is disabled");
            return;
        }

        log.info("Registering @AuthenticationPrincipal replay support");

        // The two registrations are independent and each swallows its own failures, so a context
        // without Spring MVC can still get the filter, and the reverse.
        registerWebMvcConfigurer(ctx);
        registerSecurityContextFilter(ctx);
    }

    private void registerWebMvcConfigurer(GenericApplicationContext ctx) {
        try {
            // Loaded by name so this class links without spring-webmvc; when it is absent the
            // ClassNotFoundException lands in the debug branch below.
            Class<?> webMvcConfigurerClass = Class.forName(
                    "org.springframework.web.servlet.config.annotation.WebMvcConfigurer");

            // One resolver instance is captured by the proxy and appended on every
            // addArgumentResolvers call.
            ReplayAuthPrincipalResolver resolver = new ReplayAuthPrincipalResolver();

            // The proxy implements only WebMvcConfigurer; every configurer callback other than the
            // ones handled below returns null, so it contributes nothing there.
            Object configurerProxy = Proxy.newProxyInstance(
                    webMvcConfigurerClass.getClassLoader(),
                    new Class<?>[]{webMvcConfigurerClass},
                    (proxy, method, args) -> {
                        // The arity and List checks make sure only the single-list callback is
                        // matched before the list is cast and modified.
                        if ("addArgumentResolvers".equals(method.getName())
                                && args != null && args.length == 1
                                && args[0] instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<HandlerMethodArgumentResolver> resolvers = (List<HandlerMethodArgumentResolver>) args[0];
                            // The resolver is appended to the list Spring MVC passes in, which it
                            // then consults alongside its built-in resolvers.
                            resolvers.add(resolver);
                            return null;
                        }
                        if ("toString".equals(method.getName())) {
                            return "ReplayAuthPrincipalWebMvcConfigurer";
                        }
                        if ("hashCode".equals(method.getName())) {
                            // hashCode and equals use identity so the proxy behaves consistently
                            // when Spring keeps it in sets or maps.
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(method.getName())
                                && args != null && args.length == 1) {
                            return proxy == args[0];
                        }
                        return null;
                    });

            @SuppressWarnings("unchecked")
            Class<Object> beanType = (Class<Object>) webMvcConfigurerClass;

            // Registered under the WebMvcConfigurer type with a supplier that hands back the
            // prebuilt proxy, so Spring MVC's configuration collects it with the other
            // configurers.
            ctx.registerBean("replayAuthPrincipalConfigurer", beanType,
                    () -> configurerProxy);

            log.info("Registered WebMvcConfigurer with @AuthenticationPrincipal argument resolver");
        } catch (ClassNotFoundException e) {
            log.debug("WebMvcConfigurer not found on classpath — argument resolver registration via WebMvcConfigurer skipped");
        } catch (Exception e) {
            log.warn("Failed to register WebMvcConfigurer: {}", e.getMessage());
        }
    }

    /**
     * Answers parameters carrying the Security annotation with the object currently in
     * ReplayPrincipalHolder, read at call time rather than at construction.
     */
    public static class ReplayAuthPrincipalResolver implements HandlerMethodArgumentResolver {

        @Override
        public boolean supportsParameter(@NonNull MethodParameter parameter) {
            // Public and usable on its own, so it repeats the classpath guard instead of relying
            // on initialize.
            if (AUTH_PRINCIPAL_ANNOTATION == null) {
                return false;
            }
            return parameter.hasParameterAnnotation(AUTH_PRINCIPAL_ANNOTATION);
        }

        @Override
        public Object resolveArgument(@NonNull MethodParameter parameter,
                                      ModelAndViewContainer mavContainer,
                                      @NonNull NativeWebRequest webRequest,
                                      WebDataBinderFactory binderFactory) {
            Object principal = ReplayPrincipalHolder.get();
            if (principal == null) {
                log.debug("ReplayPrincipalHolder is empty — @AuthenticationPrincipal will be null");
                // An empty holder yields null for the parameter rather than an error.
                return null;
            }

            Class<?> paramType = parameter.getParameterType();
            // The principal is passed through as-is when its class fits the declared type, e.g. a
            // held User object injected into a User or Object parameter.
            if (paramType.isInstance(principal)) {
                return principal;
            }

            try {
                // Otherwise the principal is converted to the declared type through
                // JsonConvert.mapper, for instance when the holder keeps a map of fields or a
                // class other than the one the controller declares.
                return JsonConvert.mapper.convertValue(principal, paramType);
            } catch (Exception e) {
                log.warn("Could not convert principal {} to {}: {}",
                        principal.getClass().getName(), paramType.getName(), e.getMessage());
                // On a failed conversion the unconverted object is returned, so the caller gets
                // the principal in its original class, which differs from the parameter's type.
                return principal;
            }
        }
    }

    /**
     * The three Spring Security core types are looked up by name; if any is missing, no filter is
     * registered and only a debug line is logged.
     */
    private void registerSecurityContextFilter(GenericApplicationContext ctx) {
        try {
            Class<?> securityContextHolderClass = Class.forName(
                    "org.springframework.security.core.context.SecurityContextHolder");
            Class<?> securityContextClass = Class.forName(
                    "org.springframework.security.core.context.SecurityContext");
            Class<?> authenticationClass = Class.forName(
                    "org.springframework.security.core.Authentication");

            registerFilterBean(ctx, securityContextHolderClass,
                    securityContextClass, authenticationClass);
        } catch (ClassNotFoundException e) {
            log.debug("Spring Security core classes not found — SecurityContext filter not registered");
        }
    }

    /**
     * Builds a Spring Boot FilterRegistrationBean entirely by reflection, so any missing class or
     * method ends in the debug log and no bean is added.
     */
    private void registerFilterBean(GenericApplicationContext ctx,
                                    Class<?> securityContextHolderClass,
                                    Class<?> securityContextClass,
                                    Class<?> authenticationClass) {
        try {
            Class<?> filterClass;
            // The jakarta namespace is tried first and javax second; if neither exists, the
            // exception from the second lookup reaches the outer catch.
            try {
                filterClass = Class.forName("jakarta.servlet.Filter");
            } catch (ClassNotFoundException e) {
                filterClass = Class.forName("javax.servlet.Filter");
            }

            Class<?> filterRegistrationBeanClass = Class.forName(
                    "org.springframework.boot.web.servlet.FilterRegistrationBean");

            Object filter = createSecurityContextFilter(
                    filterClass, securityContextHolderClass,
                    securityContextClass, authenticationClass);

            // FilterRegistrationBean must be given its filter through the Filter type resolved
            // above, because setFilter is looked up with that exact parameter type.
            Object registration = filterRegistrationBeanClass
                    .getDeclaredConstructor().newInstance();
            filterRegistrationBeanClass.getMethod("setFilter", filterClass)
                    .invoke(registration, filter);
            // Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so the order becomes MIN_VALUE +
            // 100 and the filter runs ahead of filters registered with larger order values.
            filterRegistrationBeanClass.getMethod("setOrder", int.class)
                    .invoke(registration, Ordered.HIGHEST_PRECEDENCE + 100);
            // The array is cast to Object so reflection passes it as the single varargs argument
            // instead of spreading it into separate arguments.
            filterRegistrationBeanClass.getMethod("addUrlPatterns", String[].class)
                    .invoke(registration, (Object) new String[]{"/*"});

            @SuppressWarnings("unchecked")
            Class<Object> regBeanType = (Class<Object>) filterRegistrationBeanClass;
            // Spring Boot picks up FilterRegistrationBean beans when it starts the servlet
            // container; the supplier returns the instance already configured above.
            ctx.registerBean("replaySecurityContextFilterRegistration", regBeanType,
                    () -> registration);

            log.info("Registered SecurityContext filter for @AuthenticationPrincipal replay support");
        } catch (Exception e) {
            log.debug("Could not register SecurityContext filter: {}", e.getMessage());
        }
    }

    /**
     * Returns a Filter proxy whose doFilter wraps the rest of the chain with the replay
     * SecurityContext; the lifecycle and Object methods are answered locally.
     */
    private Object createSecurityContextFilter(Class<?> filterClass,
                                               Class<?> securityContextHolderClass,
                                               Class<?> securityContextClass,
                                               Class<?> authenticationClass) {
        return Proxy.newProxyInstance(filterClass.getClassLoader(),
                new Class<?>[]{filterClass},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "doFilter": {
                            Object principal = ReplayPrincipalHolder.get();
                            // The context is touched only while the holder has a principal;
                            // otherwise the request passes through unchanged and nothing is
                            // cleared afterwards.
                            if (principal != null) {
                                setSecurityContext(principal, args[0], securityContextHolderClass,
                                        securityContextClass, authenticationClass);
                            }
                            try {
                                // Filter.doFilter's arguments are request, response and chain, in
                                // that order.
                                Object filterChain = args[2];
                                // The chain is found by name and arity because its class depends
                                // on the servlet namespace chosen above. Only the first matching
                                // doFilter is invoked, and what it throws is passed on unwrapped.
                                for (Method m : filterChain.getClass().getMethods()) {
                                    if ("doFilter".equals(m.getName())
                                            && m.getParameterCount() == 2) {
                                        try {
                                            m.invoke(filterChain, args[0], args[1]);
                                        } catch (InvocationTargetException e) {
                                            throw e.getCause();
                                        }
                                        break;
                                    }
                                }
                            } finally {
                                // Clearing in finally means the thread does not keep the replay
                                // authentication after the request, even when the chain throws;
                                // ReplayPrincipalHolder itself is left set.
                                if (principal != null) {
                                    clearSecurityContext(securityContextHolderClass);
                                }
                            }
                            return null;
                        }
                        // Filter lifecycle callbacks need no work, since the proxy holds no
                        // resources.
                        case "init":
                        case "destroy":
                            return null;
                        case "toString":
                            return "ReplaySecurityContextFilter";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    /**
     * Builds a new empty context through createEmptyContext, fills it with a proxy Authentication
     * and installs it on SecurityContextHolder. Any failure is only logged, so the request goes on
     * without a context instead of failing.
     */
    static void setSecurityContext(Object principal, Object request,
                                   Class<?> securityContextHolderClass,
                                   Class<?> securityContextClass,
                                   Class<?> authenticationClass) {
        try {
            Object secCtx = securityContextHolderClass
                    .getMethod("createEmptyContext").invoke(null);

            Object auth = createAuthenticationProxy(authenticationClass, principal);

            securityContextClass.getMethod("setAuthentication", authenticationClass)
                    .invoke(secCtx, auth);
            securityContextHolderClass
                    .getMethod("setContext", securityContextClass)
                    .invoke(null, secCtx);
            // An app's own security chain reloads the context from its SecurityContextRepository,
            // whose default also reads this request attribute, so the context is handed on there too.
            request.getClass().getMethod("setAttribute", String.class, Object.class)
                    .invoke(request, SECURITY_CONTEXT_ATTRIBUTE, secCtx);
        } catch (Exception e) {
            log.warn("Failed to set SecurityContext: {}", e.getMessage());
        }
    }

    /**
     * Clears whatever context SecurityContextHolder holds for the current thread; failures are
     * logged at debug level and ignored.
     */
    static void clearSecurityContext(Class<?> securityContextHolderClass) {
        try {
            securityContextHolderClass.getMethod("clearContext").invoke(null);
        } catch (Exception e) {
            log.debug("Failed to clear SecurityContext: {}", e.getMessage());
        }
    }

    /**
     * The Authentication proxy reports the held principal as authenticated, with no authorities,
     * credentials or details.
     */
    private static Object createAuthenticationProxy(Class<?> authenticationClass,
                                                    Object principal) {
        return Proxy.newProxyInstance(authenticationClass.getClassLoader(),
                new Class<?>[]{authenticationClass},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPrincipal":
                            return principal;
                        case "getName":
                            // getName uses the principal's toString, so a principal whose toString
                            // returns a username yields that username.
                            return principal != null ? principal.toString() : "";
                        case "getAuthorities":
                            return Collections.emptyList();
                        case "getCredentials":
                        case "getDetails":
                            return null;
                        case "isAuthenticated":
                            // Always reporting true lets checks that only require an authenticated
                            // user pass, while authority-based checks find an empty collection to
                            // match against.
                            return true;
                        // setAuthenticated is ignored, so isAuthenticated stays true whatever a
                        // caller passes in.
                        case "setAuthenticated":
                        case "eraseCredentials":
                            return null;
                        case "toString":
                            return "ReplayAuthentication{principal=" + principal + "}";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            // Equality is identity; a call with no arguments compares against null
                            // and returns false.
                            return proxy == (args != null && args.length > 0
                                    ? args[0] : null);
                        default:
                            return null;
                    }
                });
    }

    /**
     * Tries the core annotation package first and then the older web.bind package; returns null if
     * neither class can be loaded.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends Annotation> findAuthPrincipalAnnotation() {
        try {
            return (Class<? extends Annotation>) Class.forName(
                    "org.springframework.security.core.annotation.AuthenticationPrincipal");
        } catch (ClassNotFoundException ignored) {
        }
        try {
            return (Class<? extends Annotation>) Class.forName(
                    "org.springframework.security.web.bind.annotation.AuthenticationPrincipal");
        } catch (ClassNotFoundException ignored) {
        }
        return null;
    }
}
