/*
 * Prepares the bean factory for replay tests before any bean is created. In any mode other than
 * UNIT, it first replaces the definitions of classes named by BD_DAO, METHOD_DB or SOAP trace
 * entries with singleton stubs. It then adds two bean post processors, ending with
 * MissingBeanAutoCreator. The autowire candidate resolver is replaced in every mode, and the test
 * mode is passed to it. All of this happens only when the factory is a DefaultListableBeanFactory;
 * any other factory gets nothing beyond a debug log line.
 */
package io.meldetro.replay.spring;

import io.meldetro.replay.TestMode;
import io.meldetro.replay.TestPlan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.lang.NonNull;

public class MissingRepositoryBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

    private static final Logger log =
            LoggerFactory.getLogger(MissingRepositoryBeanFactoryPostProcessor.class);

    private final TestMode testMode;

    public MissingRepositoryBeanFactoryPostProcessor(TestMode testMode) {
        this.testMode = testMode;
    }

    /**
     * Spring calls this once, after bean definitions are loaded and before any singleton is
     * instantiated, so definitions removed and singletons registered here take effect ahead of
     * normal bean creation.
     */
    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        log.debug("Setting up missing repository stub handler for testMode: {}", testMode);

        // 1. Добавляем обработчик разрешения зависимостей
        if (beanFactory instanceof DefaultListableBeanFactory) {
            DefaultListableBeanFactory defaultBeanFactory =
                    (DefaultListableBeanFactory) beanFactory;

            // Register trace-based mocks before anything else
            if (testMode != TestMode.UNIT) registerBdDaoMocks(defaultBeanFactory);

            // The factory's current resolver is handed to the replacement, which is installed in
            // UNIT mode as well.
            defaultBeanFactory.setAutowireCandidateResolver(
                    new RepositoryStubAutowireCandidateResolver(
                            defaultBeanFactory.getAutowireCandidateResolver(),
                            defaultBeanFactory,
                            testMode
                    )
            );

            // 2. Добавляем обработчик для уже существующих моков/спаев
            if (testMode != TestMode.UNIT) defaultBeanFactory.addBeanPostProcessor(
                    new ExistingMockShortCircuitPostProcessor(defaultBeanFactory, testMode)
            );

            // 2.5. Добавляем MissingBeanAutoCreator для автосоздания отсутствующих
            // конструкторных зависимостей. НЕ включаем в UNIT.
            if (testMode != TestMode.UNIT) {
                // Added after ExistingMockShortCircuitPostProcessor, so it comes later in the
                // factory's post-processor list.
                MissingBeanAutoCreator autoCreator = new MissingBeanAutoCreator(defaultBeanFactory, testMode);
                defaultBeanFactory.addBeanPostProcessor(autoCreator);
                log.info("Registered MissingBeanAutoCreator for constructor injection in {} mode", testMode);
            }

            if (testMode == TestMode.UNIT) {
                log.info("Automatic repository stub creation DISABLED for UNIT test mode");
            } else {
                log.info("Enabled automatic repository stub creation for missing beans in {} mode", testMode);
            }
        }
    }

    /**
     * Register trace-based mocks for all BD_DAO/METHOD_DB/SOAP classes found in trace data,
     * replacing any existing bean definitions for those classes.
     */
    private void registerBdDaoMocks(DefaultListableBeanFactory beanFactory) {
        List<TestPlan.TraceDefinition> traceData = RepositoryStubFactory.getTraceData();

        if (traceData == null || traceData.isEmpty()) {
            return;
        }

        // A set, so a class named by several trace entries is stubbed only once; null entries,
        // other trace types and null or empty class names are skipped.
        Set<String> daoClassNames = new HashSet<>();
        for (TestPlan.TraceDefinition td : traceData) {
            if (td == null) continue;
            boolean include = td.typeTrace == TestPlan.TypeTrace.BD_DAO
                    || td.typeTrace == TestPlan.TypeTrace.METHOD_DB
                    || td.typeTrace == TestPlan.TypeTrace.SOAP;
            if (!include) continue;

            if (td.className != null && !td.className.isEmpty()) {
                daoClassNames.add(td.className);
            }
        }

        if (daoClassNames.isEmpty()) {
            return;
        }

        log.info("Found {} classes (BD_DAO/METHOD_DB/SOAP) in trace data, registering trace-based mocks", daoClassNames.size());

        for (String className : daoClassNames) {
            try {
                Class<?> daoClass = Class.forName(className);
                // Only the first letter is lowercased, e.g. OrderDao becomes orderDao. The stub is
                // registered under this name whatever names the removed definitions had.
                String beanName = generateBeanName(daoClass);

                // Always remove BeanDefinitions first, even if bean with canonical name doesn't exist
                // Remove all BeanDefinitions for this class by type (any name)
                String[] existingBeanNames = beanFactory.getBeanNamesForType(daoClass, true, false);
                // The type lookup can also return manually registered singletons, which have no
                // definition, so containsBeanDefinition is checked before removal. Passing
                // allowEagerInit false avoids initializing factory beans just to learn their type.
                for (String existingBeanName : existingBeanNames) {
                    if (beanFactory.containsBeanDefinition(existingBeanName)) {
                        beanFactory.removeBeanDefinition(existingBeanName);
                        log.info("Removed existing bean definition '{}' for DAO class {}", existingBeanName, className);
                    }
                }

                // Check and remove BeanDefinition with canonical name if it exists
                if (beanFactory.containsBeanDefinition(beanName)) {
                    // Covers a canonical-name definition that the type lookup did not return.
                    beanFactory.removeBeanDefinition(beanName);
                    log.info("Removed existing bean definition '{}' for DAO class {}", beanName, className);
                }

                // Create and register trace-based mock
                Object mock = RepositoryStubFactory.createRepositoryStub(daoClass);
                if (mock != null) {
                    // registerSingleton throws IllegalStateException if a singleton already exists
                    // under beanName. The generic catch below logs it and moves on to the next
                    // class.
                    beanFactory.registerSingleton(beanName, mock);
                    log.info("Registered DAO trace-based mock for {} as bean '{}'", className, beanName);
                } else {
                    log.warn("Failed to create trace-based mock for DAO class {}", className);
                }
            } catch (ClassNotFoundException e) {
                log.warn("DAO class not found on classpath: {}", className);
            } catch (Exception e) {
                // Also catches the StringIndexOutOfBoundsException that generateBeanName throws
                // for a class with an empty simple name, such as an anonymous class, so one bad
                // entry does not stop the others.
                log.warn("Failed to register DAO mock for {}: {}", className, e.getMessage(), e);
            }
        }
    }

    private String generateBeanName(Class<?> daoClass) {
        String simpleName = daoClass.getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1);
    }

}
