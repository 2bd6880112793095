package io.meldetro.replay.spring;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.lang.NonNull;

/**
 * BeanPostProcessor, который отключает валидацию для ConfigurationPropertiesBinder,
 * чтобы избежать NoProviderFoundException при отсутствии Hibernate Validator.
 * <p>
 * Проблема: если найден класс Validation API (javax.validation), но не Hibernate Validator,
 * валидация @ConfigurationProperties вызывает NoProviderFoundException из-за отсутствия провайдера.
 * <p>
 * Решение: Этот BeanPostProcessor отключает валидацию в ConfigurationPropertiesBinder,
 * устанавливая jsr303Present в false через рефлексию.
 */
public class DisableValidationPostProcessor implements BeanPostProcessor, Ordered {
    
    private static final Logger log = LoggerFactory.getLogger(DisableValidationPostProcessor.class);
    
    /**
     * Per instance, so each context's processor handles that context's binder.
     */
    private boolean validationDisabled = false;
    
    // Константы для имен классов
    private static final String CONFIGURATION_PROPERTIES_BINDER_CLASS = 
        "org.springframework.boot.context.properties.ConfigurationPropertiesBinder";
    private static final String NO_PROVIDER_FOUND_EXCEPTION = 
        "javax.validation.NoProviderFoundException";
    
    // Имя поля для отключения валидации: пока оно false, binder не создаёт JSR-303 валидатор
    private static final String JSR303_VALIDATOR_FIELD = "jsr303Present";
    
    /**
     * HIGHEST_PRECEDENCE makes this run before other ordered post-processors, which then receive
     * the wrapped factory. Added to the factory directly, it runs before all registered ones.
     */
    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
    
    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) throws BeansException {
        // Перехватываем MessageInterpolatorFactory и оборачиваем getObject() в try-catch
        if (isMessageInterpolatorFactory(bean)) {
            try {
                // If wrapping fails, the original bean continues down the method and is returned
                // unchanged.
                return wrapMessageInterpolatorFactory(bean);
            } catch (Exception e) {
                log.warn("Failed to wrap MessageInterpolatorFactory: {}", e.getMessage());
            }
        }
        
        // Отключаем валидацию в ConfigurationPropertiesBinder после его создания
        if (!validationDisabled && isConfigurationPropertiesBinder(bean)) {
            try {
                disableValidationInBinder(bean);
                // Reached only when the field was set; otherwise the error is logged below.
                validationDisabled = true; // Отключаем только один раз
                log.info("Disabled validation in ConfigurationPropertiesBinder to suppress NoProviderFoundException (Hibernate Validator not required)");
            } catch (Exception e) {
                log.warn("Failed to disable validation in ConfigurationPropertiesBinder: {}", e.getMessage());
            }
        }
        return bean;
    }
    
    /**
     * Проверяет, является ли объект MessageInterpolatorFactory.
     */
    private boolean isMessageInterpolatorFactory(Object bean) {
        if (bean == null) {
            return false;
        }
        String className = bean.getClass().getName();
        // The class is matched by exact name, so its class need not be on the classpath.
        // Subclasses are not matched.
        return className.equals("org.springframework.boot.validation.MessageInterpolatorFactory");
    }
    
    /**
     * Оборачивает MessageInterpolatorFactory в прокси, который оборачивает getObject() в try-catch.
     */
    private Object wrapMessageInterpolatorFactory(Object factory) throws Exception {
        Class<?> factoryClass = factory.getClass();
        
        ClassLoader classLoader = factoryClass.getClassLoader();
        
        // Создаем прокси для всех интерфейсов фабрики
        Class<?>[] interfaces = factoryClass.getInterfaces();
        // JDK proxies can implement only interfaces. getInterfaces lists only those declared
        // directly on the class, so nothing inherited is exposed.
        if (interfaces.length == 0) {
            // Если нет интерфейсов, не можем создать прокси
            log.debug("MessageInterpolatorFactory has no interfaces, cannot create proxy");
            return factory;
        }
        
        // Создаем прокси, который обрабатывает исключения
        return Proxy.newProxyInstance(
            classLoader,
            interfaces,
            (proxy, method, args) -> {
                // Если вызывается getObject() или getMessageInterpolator() без параметров, перехватываем исключения
                if ("getObject".equals(method.getName()) || "getMessageInterpolator".equals(method.getName())) {
                    // Only the no-argument variants are intercepted; overloads with parameters
                    // pass straight through.
                    if (method.getParameterCount() == 0) {
                        try {
                            // method.invoke wraps anything the target throws in
                            // InvocationTargetException, so the cause is inspected instead.
                            return method.invoke(factory, args);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
                            // Если это NoProviderFoundException, возвращаем null вместо исключения
                            if (cause != null && cause.getClass().getName().equals(NO_PROVIDER_FOUND_EXCEPTION)) {
                                log.debug("Suppressed NoProviderFoundException in MessageInterpolatorFactory - returning null");
                                return null;
                            }
                            // Пробрасываем другие исключения
                            throw cause != null ? cause : e;
                        }
                    }
                }
                // Для остальных методов вызываем как обычно
                return method.invoke(factory, args);
            }
        );
    }
    
    /**
     * Проверяет, является ли объект ConfigurationPropertiesBinder.
     */
    private boolean isConfigurationPropertiesBinder(Object bean) {
        if (bean == null) {
            return false;
        }
        String className = bean.getClass().getName();
        return className.equals(CONFIGURATION_PROPERTIES_BINDER_CLASS);
    }
    
    /**
     * Отключает валидацию в ConfigurationPropertiesBinder через рефлексию.
     * Устанавливает поле jsr303Present в false.
     * 
     * @param binder экземпляр ConfigurationPropertiesBinder
     * @throws Exception если не удалось отключить валидацию
     */
    private void disableValidationInBinder(Object binder) throws Exception {
        Class<?> binderClass = binder.getClass();
        
        // Отключаем валидацию по имени поля
        try {
            Field jsr303ValidatorField = findField(binderClass, JSR303_VALIDATOR_FIELD);
            if (jsr303ValidatorField != null) {
                // setAccessible is needed for a non-public field. If access is refused, the
                // failure is logged at debug level and passed on to the caller.
                jsr303ValidatorField.setAccessible(true);
                jsr303ValidatorField.set(binder, false);
                log.debug("Set {} field to false", JSR303_VALIDATOR_FIELD);
            } else {
                throw new NoSuchFieldException(JSR303_VALIDATOR_FIELD);
            }
        } catch (Exception e) {
            log.debug("Could not set {} field: {}", JSR303_VALIDATOR_FIELD, e.getMessage());
            throw e;
        }
        
        // Логируем количество интерфейсов binder'а для диагностики
        try {
            Class<?>[] interfaces = binderClass.getInterfaces();
            if (interfaces.length > 0) {
                log.debug("ConfigurationPropertiesBinder implements {} interfaces", interfaces.length);
            }
        } catch (Exception e) {
            log.debug("Could not check interfaces: {}", e.getMessage());
        }
    }
    
    /**
     * Находит поле по имени в иерархии классов.
     * 
     * @param clazz класс для поиска
     * @param fieldName имя поля
     * @return поле или null, если не найдено
     */
    private Field findField(Class<?> clazz, String fieldName) {
        Class<?> current = clazz;
        // The search climbs superclasses, so the nearest declaration wins. It returns null after
        // Object.
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Продолжаем поиск в суперклассе
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
