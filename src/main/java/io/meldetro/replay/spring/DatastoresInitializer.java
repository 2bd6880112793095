package io.meldetro.replay.spring;

import io.meldetro.replay.Plan;
import io.meldetro.replay.TestMode;
import io.meldetro.replay.jdbc.NoopDataSource;
import io.meldetro.replay.tc.Containers;
import io.meldetro.replay.utils.ClassAvailabilityChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.lang.NonNull;

/**
 * Простой инициализатор Spring Boot контекста для DS-моков.
 */
public class DatastoresInitializer implements ApplicationContextInitializer<GenericApplicationContext> {
    private static final Logger log = LoggerFactory.getLogger(DatastoresInitializer.class);

    private final Plan plan;
    private final Containers containers;

    public DatastoresInitializer(Plan plan, Containers containers) {
        this.plan = plan;
        this.containers = containers;
    }

    @Override
    public void initialize(@NonNull GenericApplicationContext ctx) {
        // 1) Поднимаем контейнеры и получаем свойства
        Map<String, Object> overrides = Objects.requireNonNull(containers.startAndGetOverrides(plan),
                "containers.startAndGetOverrides(plan) returned null");
        // With addFirst, the container overrides take precedence over every other property source,
        // such as the application's own datasource URL. This must run before refresh, which is
        // when ApplicationContextInitializer is called.
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("meldetro-replay", overrides));

        // Проверяем наличие классов Validation API и Hibernate Validator в classpath
        // Примечание: Если Validation API присутствует, но Hibernate Validator отсутствует,
        // будет возникать NoProviderFoundException при использовании @ConfigurationProperties.
        // Для решения: добавить spring-boot-starter-validation (включает Hibernate Validator)
        // или исключить Validation API из зависимостей.
        boolean validationApiAvailable = ClassAvailabilityChecker.isClassAvailable("javax.validation.Validation");
        boolean hibernateValidatorAvailable = ClassAvailabilityChecker.isClassAvailable("org.hibernate.validator.HibernateValidator");
        
        if (log.isDebugEnabled()) {
            log.debug("Validation API available: {}", validationApiAvailable);
            log.debug("Hibernate Validator available: {}", hibernateValidatorAvailable);
        }
        
        // This only logs. Suppressing the failure is left to DisableValidationPostProcessor, which
        // is registered below whatever this check finds.
        if (validationApiAvailable && !hibernateValidatorAvailable) {
            log.warn("Validation API is present but Hibernate Validator is NOT. "
                    + "@ConfigurationProperties validation will fail with NoProviderFoundException. "
                    + "Fix: add spring-boot-starter-validation (or hibernate-validator) to the *tested app* runtime classpath used by replay.");
        }
        
        // Проверяем доступность классов для условной регистрации бинов
        boolean mongoAvailable = ClassAvailabilityChecker.isMongoTemplateAvailable();
        boolean jdbcAvailable = ClassAvailabilityChecker.isJdbcTemplateAvailable();

        // 2) Регистрируем DataSource для каждого NOOP-источника.
        boolean hasJdbcDatastore = false;
        boolean hasRealJdbcDatastore = false; // JDBC datastore в CONTAINER режиме
        // Iteration order of plan.datastores matters. The first NOOP JDBC datastore supplies
        // "jdbcTemplate", and later ones find the bean already present.
        for (Map.Entry<String, Plan.Datastore> entry : plan.datastores.entrySet()) {
            String name = entry.getKey();
            Plan.Datastore ds = entry.getValue();
            // Stores are classified by name alone, ignoring case. "OrdersMongo" counts as MongoDB,
            // and any other NOOP name counts as JDBC.
            String lowerName = name.toLowerCase(Locale.ROOT);

            if (ds.mode == Plan.DatastoreMode.NOOP) {
                // MongoDB (БД-интерактор)
                if (lowerName.contains("mongo")) {
                    if (mongoAvailable) {
                        registerMongoTemplateBean(ctx, "mongoTemplate", name);
                    }
                } else {
                    // JDBC datastore
                    hasJdbcDatastore = true;
                    DataSource dataSource = new NoopDataSource(name);
                    // The bean name is derived from the datastore name; for example, "orders"
                    // becomes "ordersNoopDataSource".
                    ctx.registerBean(name + "NoopDataSource", DataSource.class, () -> dataSource);
                    
                    // Если JdbcTemplate доступен, но бин еще не зарегистрирован, создаем его
                    if (jdbcAvailable && !ctx.getBeanFactory().containsBean("jdbcTemplate")) {
                        registerJdbcTemplateBean(ctx, "jdbcTemplate", dataSource);
                    }
                }
            } else if (ds.mode == Plan.DatastoreMode.CONTAINER) {
                // Проверяем, является ли datastore БД-интерактором
                boolean isDbInteractor = lowerName.contains("mongo") || lowerName.contains("neo4j") ||
                        lowerName.contains("redis") || lowerName.contains("cassandra");
                if (!isDbInteractor) {
                    hasJdbcDatastore = true; // JDBC datastore
                    hasRealJdbcDatastore = true; // JDBC datastore в CONTAINER режиме
                }
            }
        }

        // 2.1) Если есть MongoDB, но нет MongoDB datastore в плане,
        // мы все равно создаем noop mongoTemplate для инициализации контекста
        boolean hasMongoInPlan = plan.datastores.keySet().stream()
                .anyMatch(name -> name.toLowerCase(Locale.ROOT).contains("mongo"));
        
        if (!hasMongoInPlan && mongoAvailable) {
            registerMongoTemplateBean(ctx, "mongoTemplate", "default-mongo-noop");
        }

        // 2.2) Если есть JdbcTemplate, но нет JDBC datastore в плане,
        // создаем noop DataSource и JdbcTemplate для инициализации контекста
        if (jdbcAvailable && !hasJdbcDatastore && !ctx.getBeanFactory().containsBean("jdbcTemplate")) {
            DataSource defaultDataSource = new NoopDataSource("default-jdbc-noop");
            ctx.registerBean("dataSource", DataSource.class, () -> defaultDataSource);
            
            // Создаем JdbcTemplate вручную
            registerJdbcTemplateBean(ctx, "jdbcTemplate", defaultDataSource);
        }

        // 2.3) Если TransactionManager доступен, но нет реального JDBC datastore в CONTAINER режиме,
        // создаем NoopTransactionManager для инициализации контекста (только для COMPONENT mode)
        TestMode effectiveMode = plan.testMode != null ? plan.testMode : TestMode.COMPONENT;
        boolean txAvailable = ClassAvailabilityChecker.isTransactionManagerAvailable();
        
        // With a CONTAINER JDBC store, or outside COMPONENT mode, no transactionManager is
        // registered here.
        if (effectiveMode == TestMode.COMPONENT && !hasRealJdbcDatastore && txAvailable) {
            registerNoopTransactionManagerBean(ctx);
        }

        // 3) Регистрируем AutoRepositoryStubRegistrar для обработки репозиториев
        ctx.registerBean(AutoRepositoryStubRegistrar.class, AutoRepositoryStubRegistrar::new);

        // 3.1) Регистрируем MissingRepositoryBeanFactoryPostProcessor
        ctx.registerBean(MissingRepositoryBeanFactoryPostProcessor.class, () -> new MissingRepositoryBeanFactoryPostProcessor(plan.testMode));

        // 3.2) Регистрируем DisableValidationPostProcessor для обхода NoProviderFoundException.
        // Added to the factory directly: the binder is created while post-processor beans are
        // still being registered, before any of them applies.
        ctx.getBeanFactory().addBeanPostProcessor(new DisableValidationPostProcessor());

        // Даём доступ к Containers
        ctx.registerBean(Containers.class, () -> containers);
    }

    /**
     * Регистрирует NoopTransactionManager в контексте как PlatformTransactionManager.
     * 
     * @param ctx контекст Spring
     */
    private static void registerNoopTransactionManagerBean(GenericApplicationContext ctx) {
        try {
            // Classes are loaded by name so this class can load without spring-tx. The bean is
            // typed as PlatformTransactionManager so injection by that type resolves.
            Class<?> ptmClass = Class.forName("org.springframework.transaction.PlatformTransactionManager");
            Class<?> noopTmClass = Class.forName("io.meldetro.replay.spring.NoopTransactionManager");
            
            // Классы загружаются по имени, поэтому тип бина приводится к Class<Object>
            @SuppressWarnings("unchecked")
            Class<Object> beanType = (Class<Object>) ptmClass;
            // The supplier runs when the bean is created. A reflection failure surfaces then, not
            // at registration.
            ctx.registerBean("transactionManager", beanType, () -> {
                try {
                    // Всегда создаем NoopTransactionManager
                    return noopTmClass.getDeclaredConstructor().newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException("Failed to create NoopTransactionManager bean", ex);
                }
            });
        } catch (ClassNotFoundException e) {
            // A missing class is only logged, and then no transactionManager bean exists.
            log.warn("PlatformTransactionManager or NoopTransactionManager class not found", e);
        }
    }
    
    /**
     * Регистрирует JdbcTemplate в контексте.
     * 
     * @param ctx контекст Spring
     * @param beanName имя бина
     * @param dataSource источник данных для JdbcTemplate
     */
    private static void registerJdbcTemplateBean(GenericApplicationContext ctx, String beanName, DataSource dataSource) {
        try {
            Class<?> jdbcTemplateClass = Class.forName("org.springframework.jdbc.core.JdbcTemplate");
            
            // Классы загружаются по имени, поэтому тип бина приводится к Class<Object>
            @SuppressWarnings("unchecked")
            Class<Object> beanType = (Class<Object>) jdbcTemplateClass;
            ctx.registerBean(beanName, beanType, () -> {
                try {
                    // This uses JdbcTemplate's public single-DataSource constructor.
                    Constructor<?> constructor = jdbcTemplateClass.getConstructor(DataSource.class);
                    return constructor.newInstance(dataSource);
                } catch (Exception ex) {
                    throw new RuntimeException("Failed to create JdbcTemplate bean", ex);
                }
            });
        } catch (ClassNotFoundException e) {
            log.warn("JdbcTemplate class not found despite availability check passing", e);
        }
    }
    
    /**
     * Регистрирует MongoTemplate (NoopMongoTemplate) в контексте.
     * 
     * @param ctx контекст Spring
     * @param beanName имя бина
     * @param datastoreName имя datastore для NoopMongoTemplate
     */
    private static void registerMongoTemplateBean(GenericApplicationContext ctx, String beanName, String datastoreName) {
        try {
            Class<?> mongoTemplateClass = Class.forName("org.springframework.data.mongodb.core.MongoTemplate");
            
            // Классы загружаются по имени, поэтому тип бина приводится к Class<Object>
            @SuppressWarnings("unchecked")
            Class<Object> beanType = (Class<Object>) mongoTemplateClass;
            ctx.registerBean(beanName, Objects.requireNonNull(beanType, "MongoTemplate bean type"), () -> {
                try {
                    // Пытаемся создать NoopMongoTemplate, если он доступен
                    try {
                        // NoopMongoTemplate is tried first each time the bean is created. Only its
                        // absence falls through to the proxy; other failures become
                        // RuntimeException.
                        Class<?> noopClass = Class.forName("io.meldetro.replay.mongodb.NoopMongoTemplate");
                        Constructor<?> constructor = noopClass.getConstructor(String.class);
                        return constructor.newInstance(datastoreName);
                    } catch (ClassNotFoundException | NoClassDefFoundError e) {
                        // Если NoopMongoTemplate недоступен, создаем простой прокси
                        return createMongoTemplateProxy(mongoTemplateClass, datastoreName);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create MongoTemplate bean", e);
                }
            });
        } catch (ClassNotFoundException e) {
            // Unlike the JDBC and transaction helpers, a missing class throws here. Callers guard
            // with the mongoAvailable check.
            throw new IllegalStateException("MongoTemplate class not found", e);
        }
    }
    
    /**
     * Создает простой прокси для MongoTemplate, если NoopMongoTemplate недоступен.
     * 
     * @param mongoTemplateClass класс MongoTemplate
     * @param datastoreName имя datastore
     * @return прокси-объект MongoTemplate
     */
    private static Object createMongoTemplateProxy(Class<?> mongoTemplateClass, String datastoreName) {
        // toString, equals and hashCode are answered locally with identity semantics. Every other
        // call throws UnsupportedOperationException.
        return Proxy.newProxyInstance(
            mongoTemplateClass.getClassLoader(),
            new Class<?>[] { mongoTemplateClass },
            (proxy, method, args) -> {
                String methodName = method.getName();
                if ("toString".equals(methodName)) {
                    return "NoopMongoTemplate{datastore=" + datastoreName + "}";
                }
                // The one-argument check restricts this to Object.equals, not an overload with
                // another arity.
                if ("equals".equals(methodName) && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(methodName)) {
                    return System.identityHashCode(proxy);
                }
                // Любой вызов методов MongoTemplate вызывает исключение
                throw new UnsupportedOperationException(
                    "NoopMongoTemplate is a stub for context initialization only. "
                    + "Configure MongoDB in CONTAINER mode if you need actual database operations."
                );
            }
        );
    }
}
