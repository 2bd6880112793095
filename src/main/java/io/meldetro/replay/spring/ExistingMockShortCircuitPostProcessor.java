package io.meldetro.replay.spring;

import io.meldetro.replay.TestMode;
import io.meldetro.replay.TestPlan;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * Short-circuit для существующих бинов-моков (DAO/DS), которые уже присутствуют
 * в контексте приложения.
 *
 * <p>
 * Логика работает только для DS/DAO-классов, которые реально встречаются во внешнем trace
 * (TYPE_TRACE = BD_DAO / METHOD_DB / SOAP). Если в контексте найден другой бин с таким типом,
 * postProcessBeforeInstantiation возвращает его вместо создания нового бина.
 * В режиме UNIT short-circuit не применяется.
 * </p>
 */
public class ExistingMockShortCircuitPostProcessor implements InstantiationAwareBeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExistingMockShortCircuitPostProcessor.class);

    private final ConfigurableListableBeanFactory beanFactory;
    private final TestMode testMode;

    public ExistingMockShortCircuitPostProcessor(ConfigurableListableBeanFactory beanFactory, TestMode testMode) {
        this.beanFactory = beanFactory;
        this.testMode = testMode;
    }

    /**
     * A non-null return skips Spring's instantiation, population and initialization of beanName.
     * Null lets creation proceed normally.
     */
    @Nullable
    @Override
    public Object postProcessBeforeInstantiation(@NonNull Class<?> beanClass, @NonNull String beanName) throws BeansException {
        // Не применяем short-circuit в unit-режиме
        if (testMode == TestMode.UNIT) {
            return null;
        }

        // Быстрый выход, если класс вообще не появляется во внешнем trace по DS/DAO
        if (!appearsInExternalTrace(beanClass)) {
            return null;
        }

        // Ищем существующие бины указанного типа
        String[] existingBeans = beanFactory.getBeanNamesForType(beanClass, true, false);
        if (existingBeans == null || existingBeans.length == 0) {
            return null;
        }

        for (String existingName : existingBeans) {
            // The bean's own name is skipped to avoid returning itself. The first other match in
            // the factory's order wins.
            if (!beanName.equals(existingName)) {
                try {
                    // getBean may create that bean now. A failure is logged and the next candidate
                    // is tried.
                    Object existing = beanFactory.getBean(existingName);
                    log.info("Reusing existing mock bean '{}' for type {} instead of creating bean '{}'",
                            existingName, beanClass.getName(), beanName);
                    // Возвращаем существующий бин вместо создания нового
                    return existing;
                } catch (Exception e) {
                    log.debug("Failed to obtain existing bean '{}' for type {}: {}",
                            existingName, beanClass.getName(), e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * Проверяет, появляется ли bean-класс во внешнем trace как DS/DAO (TYPE_TRACE = BD_DAO / METHOD_DB / SOAP).
     */
    private boolean appearsInExternalTrace(Class<?> beanClass) {
        List<TestPlan.TraceDefinition> traceData = RepositoryStubFactory.getTraceData();
        // Without trace data, short-circuiting never happens.
        if (traceData == null || traceData.isEmpty()) {
            return false;
        }

        String className = beanClass.getName();
        for (TestPlan.TraceDefinition td : traceData) {
            if (td == null || td.className == null || td.typeTrace == null) {
                continue;
            }
            // The class name must match exactly, so subclasses and runtime proxies with other
            // names do not match.
            if ((td.typeTrace == TestPlan.TypeTrace.BD_DAO
                    || td.typeTrace == TestPlan.TypeTrace.METHOD_DB
                    || td.typeTrace == TestPlan.TypeTrace.SOAP)
                    && className.equals(td.className)) {
                return true;
            }
        }
        return false;
    }
}
