/*
 * Logs, at debug level only, whether validation-related classes are on the classpath and which
 * beans of two Spring Boot types the given context holds. The single method returns at once unless
 * debug logging is on, checks class presence through ClassAvailabilityChecker, then looks up bean
 * names by loading each type with Class.forName. Each lookup sits in its own try, so a missing
 * class only produces a debug message and never fails the caller.
 */
package io.meldetro.replay.utils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Утилита для отладки Spring контекста при проблемах с валидацией
 */
public class SpringContextDebugger {
    private static final Logger log = LoggerFactory.getLogger(SpringContextDebugger.class);

    /**
     * Проверяет наличие необходимых классов и бинов для валидации в текущем контексте
     */
    public static void debugValidationContext(ConfigurableApplicationContext ctx) {
        // Returning early skips all class loading and bean lookups when debug output would be
        // discarded anyway.
        if (!log.isDebugEnabled()) {
            return;
        }
        
        log.debug("=== Spring Context Validation Debug ===");
        
        // Проверяем доступность классов
        boolean hibernateValidatorAvailable = ClassAvailabilityChecker.isClassAvailable("org.hibernate.validator.HibernateValidator");
        boolean validationApiAvailable = ClassAvailabilityChecker.isClassAvailable("javax.validation.Validation");
        boolean messageInterpolatorFactoryAvailable = ClassAvailabilityChecker.isClassAvailable("org.springframework.boot.validation.MessageInterpolatorFactory");
        boolean configurationPropertiesBinderAvailable = ClassAvailabilityChecker.isClassAvailable("org.springframework.boot.context.properties.ConfigurationPropertiesBinder");
        
        log.debug("Hibernate Validator available: {}", hibernateValidatorAvailable);
        log.debug("Validation API available: {}", validationApiAvailable);
        log.debug("MessageInterpolatorFactory available: {}", messageInterpolatorFactoryAvailable);
        log.debug("ConfigurationPropertiesBinder available: {}", configurationPropertiesBinderAvailable);
        
        // Проверяем наличие бинов
        try {
            // Class.forName throws ClassNotFoundException when the type is absent; it is caught
            // and logged, and the separate try blocks let the second lookup run even if this one
            // fails.
            String[] binderBeans = ctx.getBeanNamesForType(Class.forName("org.springframework.boot.context.properties.ConfigurationPropertiesBinder"));
            log.debug("ConfigurationPropertiesBinder beans: {}", Arrays.toString(binderBeans));
        } catch (Exception e) {
            log.debug("Could not check ConfigurationPropertiesBinder beans: {}", e.getMessage());
        }
        
        try {
            // Prints an empty array when the class exists but the context has no bean of that
            // type.
            String[] factoryBeans = ctx.getBeanNamesForType(Class.forName("org.springframework.boot.validation.MessageInterpolatorFactory"));
            log.debug("MessageInterpolatorFactory beans: {}", Arrays.toString(factoryBeans));
        } catch (Exception e) {
            log.debug("Could not check MessageInterpolatorFactory beans: {}", e.getMessage());
        }
        
        log.debug("=== End Validation Debug ===");
    }
}
