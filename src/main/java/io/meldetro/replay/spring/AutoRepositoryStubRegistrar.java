/*
 * Adds a singleton bean definition for RepositoryStubFactory, named "repositoryStubFactory",
 * during bean-definition registry post-processing. It does this only when no definition with that
 * name exists yet, and the later bean-factory phase only logs. DatastoresInitializer registers
 * this class in the context so that the stub factory becomes available to the other beans.
 */
package io.meldetro.replay.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.lang.NonNull;

/**
 * Автоматический регистратор stub-объектов для репозиториев.
 * 
 * Регистрирует RepositoryStubFactory как singleton-бин, если он еще не зарегистрирован.
 */
public class AutoRepositoryStubRegistrar implements BeanDefinitionRegistryPostProcessor {
    
    private static final Logger log = LoggerFactory.getLogger(AutoRepositoryStubRegistrar.class);

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
        log.debug("Registering repository stub factory");
        
        // Регистрируем RepositoryStubFactory как bean
        if (!registry.containsBeanDefinition("repositoryStubFactory")) {
            // The bean is built from the class alone, so the container creates
            // RepositoryStubFactory through its constructor when the bean is first requested.
            org.springframework.beans.factory.support.BeanDefinitionBuilder builder = 
                org.springframework.beans.factory.support.BeanDefinitionBuilder
                    .genericBeanDefinition(RepositoryStubFactory.class);
            // Singleton scope means all injection points in one context share a single factory
            // instance.
            builder.setScope("singleton");
            
            registry.registerBeanDefinition("repositoryStubFactory", 
                builder.getBeanDefinition());
            
            log.info("Registered repositoryStubFactory bean");
        }
    }

    /**
     * Left as a debug log only, because the needed definition was already added in the registry
     * phase.
     */
    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        log.debug("Post-processing bean factory - no additional action needed");
    }
}
