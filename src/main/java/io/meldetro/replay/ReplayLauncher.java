package io.meldetro.replay;

import io.meldetro.replay.spring.DatastoresInitializer;
import io.meldetro.replay.spring.ReplayAuthPrincipalInitializer;
import io.meldetro.replay.spring.ReplayPrincipalHolder;
import io.meldetro.replay.tc.Containers;
import io.meldetro.replay.utils.InvocationMaterializer;
import io.meldetro.replay.utils.RealHttpTestRunner;
import io.meldetro.replay.utils.SpringContextDebugger;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts the application context for a plan and invokes its entry point; close() shuts the context
 * down.
 */
public class ReplayLauncher implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ReplayLauncher.class);
    private final Plan plan;
    private ConfigurableApplicationContext ctx;
    private final Containers containers = new Containers();

    public ReplayLauncher(Plan plan) {
        this.plan = plan;
    }

    public static ReplayLauncher fromJson(Path planPath) {
        return new ReplayLauncher(Plan.fromJson(planPath));
    }

    // Свойства инфраструктуры, которые НЕ должны переноситься из applicationEnvironment
    // при replay-тесте: подключение к config-server/service-discovery Spring Cloud.
    private static final Set<String> INFRA_PROPERTY_PREFIXES = Set.of(
            // Spring Cloud Config
            "spring.config.import",
            "spring.cloud.config.",
            // Discovery / Service Registry
            "spring.cloud.discovery.",
            "spring.cloud.service-registry.",
            "spring.cloud.consul.",
            "spring.cloud.vault.",
            "spring.cloud.bootstrap.",
            "eureka."
    );

    // Значение, которым замаскированы секреты в applicationEnvironment; такие свойства пропускаются.
    private static final String SANITIZED_PLACEHOLDER = "******";

    /**
     * Prefixes ending in "." match sub-keys only: "eureka.client.enabled" matches "eureka.", but
     * "spring.cloud.config" alone does not match "spring.cloud.config.". Any key starting with
     * "spring.config.import" also matches.
     */
    private static boolean isInfrastructureProperty(String key) {
        for (String prefix : INFRA_PROPERTY_PREFIXES) {
            if (key.equals(prefix) || key.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Non-string values are compared via String.valueOf after trimming, so " ****** " counts as
     * masked; null never does.
     */
    private static boolean isSanitizedValue(Object value) {
        if (value == null) return false;
        return SANITIZED_PLACEHOLDER.equals(String.valueOf(value).trim());
    }

    public ReplayLauncher start() {

        // Начинаем с основных свойств из plan (без инфраструктурных — их отбрасываем целиком).
        Map<String, Object> allProperties = new HashMap<>(plan.props());
        // Plan properties under infrastructure prefixes are dropped too, so the defaults below
        // always apply to those keys. For example, a plan value for spring.cloud.config.enabled is
        // removed and replaced by "false".
        allProperties.keySet().removeIf(ReplayLauncher::isInfrastructureProperty);
        if (plan.applicationEnvironment != null && !plan.applicationEnvironment.isEmpty()) {
            plan.applicationEnvironment.forEach((k, v) -> {
                if (k == null || v == null) return;
                String key = k.trim();
                if (key.isEmpty()) return;
                // A key containing "=" cannot form a valid "--key=value" argument and is skipped,
                // as it is in buildArgsFromApplicationEnvironment.
                if (key.contains("=")) return; // защита от значений, вставленных как аргументы
                if (isInfrastructureProperty(key)) return;
                // замаскированные значения пропускаем
                if (isSanitizedValue(v)) return;
                // Plan properties win over applicationEnvironment; an environment entry only fills
                // a key that is still missing.
                if (!allProperties.containsKey(key)) {
                    allProperties.put(key, v);
                }
            });
        }

        // ── Дефолтные настройки для replay ──────────────────────────
        // putIfAbsent ставит ключ ТОЛЬКО если его нет в plan.properties / applicationEnvironment.

        // Внешние конфиги приложения и config import отключаются всегда.
        allProperties.put("spring.config.location", "optional:classpath:/__meldetro_replay_no_config__/");

        // This is a plain put, so any config import from the plan or environment is replaced with
        // an empty value, together with spring.config.location above.
        allProperties.put("spring.config.import", "");

        // Ленивая инициализация бинов.
        putIfAbsent(allProperties, "spring.main.lazy-initialization", "true");
        // Разрешаем переопределение бинов.
        putIfAbsent(allProperties, "spring.main.allow-bean-definition-overriding", "true");

        // Никакой инициализации схемы через SQL/Flyway/Liquibase.
        putIfAbsent(allProperties, "spring.sql.init.mode", "never");
        putIfAbsent(allProperties, "spring.liquibase.enabled", "false");
        putIfAbsent(allProperties, "spring.flyway.enabled", "false");
        // Настройки JPA для replay; JPA-репозитории отключены.
        putIfAbsent(allProperties, "spring.jpa.open-in-view", "false");
        putIfAbsent(allProperties, "spring.jpa.defer-datasource-initialization", "true");
        putIfAbsent(allProperties, "spring.jpa.properties.hibernate.hbm2ddl.auto", "none");
        putIfAbsent(allProperties, "spring.jpa.properties.hibernate.temp.use_jdbc_metadata_defaults", "false");
        putIfAbsent(allProperties, "spring.data.jpa.repositories.enabled", "false");

        // Spring Cloud Config / Discovery / Eureka на replay-старте отключены.
        putIfAbsent(allProperties, "spring.cloud.config.enabled", "false");
        putIfAbsent(allProperties, "spring.cloud.config.fail-fast", "false");
        putIfAbsent(allProperties, "spring.cloud.discovery.enabled", "false");
        putIfAbsent(allProperties, "spring.cloud.service-registry.auto-registration.enabled", "false");
        putIfAbsent(allProperties, "eureka.client.enabled", "false");
        putIfAbsent(allProperties, "eureka.client.register-with-eureka", "false");
        putIfAbsent(allProperties, "eureka.client.fetch-registry", "false");

        // Вне режима INTEGRATION исключаем автоконфигурации
        // DataSource/Hibernate/Spring Data/Redis/Neo4j/Mongo/Cassandra.
        TestMode effectiveTestMode = (plan != null && plan.testMode != null) ? plan.testMode : TestMode.COMPONENT;
        if (effectiveTestMode != TestMode.INTEGRATION) {
            // This is putIfAbsent. If the plan already sets spring.autoconfigure.exclude, none of
            // these data-store classes are added, while the security and Kafka classes below are
            // appended regardless.
            putIfAbsent(allProperties, "spring.autoconfigure.exclude", String.join(",",
                    "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration",
                    "org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.neo4j.Neo4jAutoConfiguration",
                    "org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration",
                    "org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.cassandra.CassandraDataAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.cassandra.CassandraReactiveDataAutoConfiguration",
                    "org.springframework.boot.autoconfigure.data.cassandra.CassandraRepositoriesAutoConfiguration"
            ));
        }

        // Security-автоконфигурации исключаются всегда.
        appendCommaSeparatedProperty(allProperties, "spring.autoconfigure.exclude",
                "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration",
                "org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration",
                // Needs SecurityProperties from SecurityAutoConfiguration once the app enables web security.
                "org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration",
                "org.springframework.boot.autoconfigure.security.oauth2.client.servlet.OAuth2ClientAutoConfiguration",
                "org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration",
                "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration"
        );

        // Заглушка issuer-uri для OAuth2 Resource Server.
        putIfAbsent(allProperties, "spring.security.oauth2.resourceserver.jwt.issuer-uri",
                "http://localhost/__meldetro_replay__/issuer");

        // Вне режима INTEGRATION KafkaAutoConfiguration исключается; для KAFKA_CONSUMER
        // топик и группа берутся из аргументов точки входа.
        if (effectiveTestMode != TestMode.INTEGRATION) {
            appendCommaSeparatedProperty(allProperties, "spring.autoconfigure.exclude",
                    "org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration");
            if (plan.callType == TestCallType.KAFKA_CONSUMER) {
                String kafkaTopic = extractKafkaField(plan.entrypoint != null ? plan.entrypoint.args : null, "kafka_receivedTopic");
                String kafkaGroup = extractKafkaField(plan.entrypoint != null ? plan.entrypoint.args : null, "kafka_groupId");
                // The topic is written under four names because the application's own property key
                // is not known; putIfAbsent keeps any explicit setting.
                if (kafkaTopic != null) {
                    putIfAbsent(allProperties, "spring.kafka.topic.name", kafkaTopic);
                    putIfAbsent(allProperties, "spring.kafka.topic", kafkaTopic);
                    putIfAbsent(allProperties, "kafka.topic.name", kafkaTopic);
                    putIfAbsent(allProperties, "kafka.topic", kafkaTopic);
                }
                if (kafkaGroup != null) {
                    putIfAbsent(allProperties, "spring.kafka.consumer.group-id", kafkaGroup);
                    putIfAbsent(allProperties, "kafka.group.id", kafkaGroup);
                    putIfAbsent(allProperties, "kafka.consumer.group-id", kafkaGroup);
                }
            }
            // These defaults apply outside INTEGRATION for every call type. Setting auto-startup
            // to "false" keeps listener containers from polling the broker.
            putIfAbsent(allProperties, "spring.kafka.bootstrap-servers", "localhost:9092");
            putIfAbsent(allProperties, "spring.kafka.consumer.auto-offset-reset", "earliest");
            putIfAbsent(allProperties, "spring.kafka.listener.auto-startup", "false");
        }

        // Отключаем health-индикаторы хранилищ и ослабляем старт пула HikariCP.
        putIfAbsent(allProperties, "management.health.mongo.enabled", "false");
        putIfAbsent(allProperties, "management.health.cassandra.enabled", "false");
        putIfAbsent(allProperties, "management.health.neo4j.enabled", "false");
        putIfAbsent(allProperties, "management.health.redis.enabled", "false");
        putIfAbsent(allProperties, "spring.datasource.hikari.minimum-idle", "0");
        // Hikari treats a negative initialization-fail-timeout as "skip the initial connection
        // attempt", and minimum-idle 0 holds no idle connections, so the context can start with no
        // database reachable.
        putIfAbsent(allProperties, "spring.datasource.hikari.initialization-fail-timeout", "-1");

        // Случайный порт всегда.
        putOrReplace(allProperties, "server.port", "0");

        // replayOverride первый в цепочке property sources.
        ConfigurableEnvironment env = new StandardEnvironment();
        // Spring Boot puts the command-line arguments from run(args) ahead of this source, so
        // arguments outrank replayOverride. This is why buildArgsFromApplicationEnvironment
        // filters ports, infrastructure keys, plan keys, the config location and the exclusions
        // again.
        env.getPropertySources().addFirst(new MapPropertySource("replayOverride", allProperties));

        // plan.mainClass() throws IllegalArgumentException when no main class can be found. The
        // "replay" profile is used only when context or its profile list is null; an empty list
        // adds no profile.
        SpringApplicationBuilder b = new SpringApplicationBuilder(plan.mainClass())
                .profiles(plan.context != null && plan.context.profiles != null ?
                        plan.context.profiles.toArray(String[]::new) : new String[]{"replay"})
                .environment(env)
                .initializers(
                        new DatastoresInitializer(plan, containers),
                        new ReplayAuthPrincipalInitializer() // регистрирует ArgumentResolver для @AuthenticationPrincipal
                );

        // Аргументы командной строки для Spring Boot из applicationEnvironment.
        String[] args = buildArgsFromApplicationEnvironment();

        this.ctx = b.run(args);
        if (ctx instanceof ConfigurableApplicationContext) {
            // Debug information about Spring context state after startup
            SpringContextDebugger.debugValidationContext(ctx);
        }
        return this;
    }

    /**
     * Returns the first string value of the field at any nesting depth, e.g.
     * {"kafka_receivedTopic":"orders"} gives "orders". Numbers, null and empty strings do not
     * match, and an escaped quote ends the value early. Pattern.quote keeps the field name
     * literal.
     */
    private static String extractKafkaField(String argsJson, String field) {
        if (argsJson == null || argsJson.isEmpty() || field == null) return null;
        try {
            Pattern p = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"([^\"]+)\"");
            Matcher m = p.matcher(argsJson);
            if (m.find()) return m.group(1);
        } catch (Exception ignore) { /* no-op */ }
        return null;
    }

    private static void putOrReplace(Map<String, Object> props, String key, String value) {
        // Для обязательных свойств, которые должны всегда присутствовать
        props.put(key, value);
    }

    private static void putIfAbsent(Map<String, Object> props, String key, String value) {
        // Для опциональных свойств, которые добавляются только если отсутствуют
        if (!props.containsKey(key)) {
            props.put(key, value);
        }
    }

    /**
     * Trims, drops empty items, removes duplicates and keeps order: existing "A, B" plus B and C
     * gives "A,B,C". When the result is empty the key is left untouched.
     */
    private static void appendCommaSeparatedProperty(Map<String, Object> props, String key, String... values) {
        String existing = props.containsKey(key) ? String.valueOf(props.get(key)) : "";
        List<String> items = new ArrayList<>();
        if (existing != null && !existing.isBlank()) {
            for (String part : existing.split(",")) {
                String t = part.trim();
                if (!t.isEmpty()) items.add(t);
            }
        }
        for (String v : values) {
            if (v == null) continue;
            String t = v.trim();
            if (!t.isEmpty() && !items.contains(t)) {
                items.add(t);
            }
        }
        if (!items.isEmpty()) {
            props.put(key, String.join(",", items));
        }
    }

    /**
     * Главный вызов. Возвращает непосредственно результат метода.
     * <p>
     * Для WEB callType: выполняет реальный HTTP-запрос и возвращает ответ приложения.
     */
    public Object invoke() throws Throwable {
        // Requires start() to have run first; until then ctx is null.
        Plan.Entrypoint ep = plan.entrypoint;
        if (ep == null) throw new IllegalStateException("plan.entrypoint is required");

        // Для WEB callType выполняем реальный HTTP-запрос и возвращаем ответ приложения
        if (plan.callType == TestCallType.WEB) {
            if (!(ctx instanceof WebApplicationContext)) {
                throw new IllegalStateException("WebApplicationContext is required for WEB callType");
            }
            // Извлекаем и устанавливаем принципал для @AuthenticationPrincipal
            extractAndSetPrincipal(plan);
            try {
                return RealHttpTestRunner.executeRealHttpRequest(plan, ctx.getEnvironment());
            } finally {
                // Очищаем принципал после выполнения запроса
                ReplayPrincipalHolder.clear();
            }
        }

        Object bean;
        // A bean name takes precedence over beanClass; abstractClassResolver is not consulted on
        // this path.
        if (ep.bean != null) {
            bean = ctx.getBean(ep.bean);
        } else if (ep.beanClass != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<Object> beanType = (Class<Object>) Class.forName(ep.beanClass);
                bean = ctx.getBean(beanType);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Bean class not found: " + ep.beanClass, e);
            }
        } else {
            throw new IllegalStateException("Either entrypoint.bean or entrypoint.beanClass is required");
        }

        InvocationMaterializer.MaterializedArgs mat = InvocationMaterializer.materializeArgs(plan.entrypoint.args);
        // The method is looked up on the runtime class of the bean, which can be a Spring proxy
        // subclass rather than beanClass itself.
        Method m = InvocationMaterializer.findMethod(bean.getClass(), ep.method, mat.argTypes(), mat.args());
        // Convert var-args to match method parameter count
        Object[] finalArgs = InvocationMaterializer.convertArgsForVarargs(m, mat.args());
        // invokeWithArguments rethrows the target's exception as is, not wrapped in
        // InvocationTargetException, which is why invoke() declares Throwable.
        return MethodHandles.lookup().unreflect(m).bindTo(bean).invokeWithArguments(finalArgs);
    }

    /**
     * Извлекает принципал из аргумента с аннотацией @AuthenticationPrincipal в параметрах метода контроллера
     * и устанавливает его в ReplayPrincipalHolder.
     */
    static void extractAndSetPrincipal(Plan plan) {
        // Every failure here is logged or silently ends the method; the HTTP request then runs
        // without a replayed principal.
        if (plan.entrypoint == null || plan.entrypoint.args == null) {
            return;
        }

        // Если method не указан, не можем найти метод контроллера
        if (plan.entrypoint.method == null) {
            return;
        }

        // Ищем класс аннотации через универсальный метод поиска
        Class<? extends Annotation> authenticationPrincipalAnnotation =
                ReplayAuthPrincipalInitializer.findAuthPrincipalAnnotation();
        if (authenticationPrincipalAnnotation == null) {
            return; // Аннотация не найдена
        }

        try {
            // Ищем класс контроллера и метод
            String controllerClassName = plan.entrypoint.effectiveBeanClass();
            if (controllerClassName == null) controllerClassName = plan.entrypoint.beanClass;
            if (controllerClassName == null) return;
            Class<?> controllerClass = Class.forName(controllerClassName);
            String methodName = plan.entrypoint.method;

            // Ищем среди методов с этим именем параметр с @AuthenticationPrincipal
            int principalParamIndex = -1;
            // Only methods declared on the controller class itself are searched, in no guaranteed
            // order; the first overload with an annotated parameter decides the index.
            for (Method method : controllerClass.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    Annotation[][] paramAnnotations = method.getParameterAnnotations();
                    for (int i = 0; i < paramAnnotations.length; i++) {
                        for (Annotation ann : paramAnnotations[i]) {
                            if (authenticationPrincipalAnnotation.isInstance(ann)) {
                                principalParamIndex = i;
                                break;
                            }
                        }
                        if (principalParamIndex >= 0) break;
                    }
                    if (principalParamIndex >= 0) break;
                }
            }

            // Если параметр не найден, выходим
            if (principalParamIndex < 0) {
                log.debug("No @AuthenticationPrincipal parameter found on {}.{}",
                        controllerClassName, methodName);
                return;
            }

            // Десериализуем аргументы
            InvocationMaterializer.MaterializedArgs mat = InvocationMaterializer.materializeArgs(plan.entrypoint.args);
            Object[] args = mat.args();

            // Извлекаем принципал из args[principalParamIndex]
            if (principalParamIndex < args.length && args[principalParamIndex] != null) {
                ReplayPrincipalHolder.set(args[principalParamIndex]);
                log.info("Extracted @AuthenticationPrincipal from args[{}]: {}",
                        principalParamIndex, args[principalParamIndex].getClass().getName());
            } else {
                log.debug("@AuthenticationPrincipal at index {} is null or out of bounds (args.length={})",
                        principalParamIndex, args.length);
            }
        } catch (ClassNotFoundException e) {
            log.warn("Controller class not found for principal extraction: {}", e.getMessage());
        } catch (Exception e) {
            log.warn("Failed to extract @AuthenticationPrincipal from args: {}", e.getMessage());
            // Не пробрасываем исключение
        }
    }

    public ConfigurableApplicationContext getContext() {
        return ctx;
    }

    @Override
    public void close() {
        // Exceptions from closing the context are swallowed, so close() never throws. The
        // containers bean is lazy and may never be created, so they are stopped here directly.
        try {
            if (ctx != null) ctx.close();
        } catch (Exception ignore) {
            /*                no-op */
        }
        containers.close();
    }

    /**
     * Формирует массив аргументов для Spring Boot из plan.applicationEnvironment.
     */
    private String[] buildArgsFromApplicationEnvironment() {
        // Every kept entry becomes "--key=value", e.g. {"app.mode":" x "} gives "--app.mode=x".
        // Arguments take precedence over replayOverride, so keys present in plan properties are
        // skipped: plan properties win. Blank values are dropped here, although start() keeps
        // them.
        if (plan.applicationEnvironment == null || plan.applicationEnvironment.isEmpty()) {
            return new String[0];
        }
        List<String> args = new ArrayList<>();
        Map<String, Object> planProps = plan.props();
        plan.applicationEnvironment.forEach((k, v) -> {
            if (k == null || v == null) return;
            String key = k.trim();
            if (key.isEmpty()) return;
            if (key.contains("=") || planProps.containsKey(key)) return;
            // Порты не пробрасываем, иначе они перекроют server.port=0 из replayOverride.
            if (key.equals("server.port") || key.equals("local.server.port")
                    || key.equals("management.server.port")) return;
            // Конфиг-локация и исключения задаются в replayOverride и тут не пробрасываются.
            if (key.equals("spring.config.location") || key.equals("spring.autoconfigure.exclude")) return;
            // Инфраструктурные свойства блокируем и тут, поскольку args-слой имеет приоритет.
            if (isInfrastructureProperty(key)) return;
            // Замаскированные значения не пробрасываем.
            if (isSanitizedValue(v)) return;
            String value = String.valueOf(v).trim();
            if (value.isEmpty()) return;
            args.add("--" + key + "=" + value);
        });
        return args.toArray(String[]::new);
    }
}
