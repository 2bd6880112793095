/*
 * Starts a Testcontainers container for each datastore in a Plan marked CONTAINER, choosing the
 * engine by a substring of the lower-cased datastore name. It collects Spring Boot property
 * overrides that point the application at the started containers. Started containers are recorded
 * in start order and closed in reverse by close(), so the caller should close this object after
 * startAndGetOverrides, including when starting fails part-way. Cassandra and Neo4j containers are
 * built and driven through reflection, so their Testcontainers modules can be absent from the
 * classpath.
 */
package io.meldetro.replay.tc;

import io.meldetro.replay.Plan;
import io.meldetro.replay.utils.ClassAvailabilityChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.MongoDBContainer;
import org.testcontainers.containers.PostgreSQLContainer;

public class Containers implements AutoCloseable {
    /**
     * Holds every container whose start() returned, in start order; close() walks it backwards.
     */
    private final List<AutoCloseable> started = new ArrayList<>();
    /**
     * Insertion-ordered property map that is returned to the caller as the same instance, so a
     * repeated call keeps adding to it.
     */
    private final Map<String,Object> overrides = new LinkedHashMap<>();
    /**
     * Counts Postgres and ClickHouse containers. The single-value fields below keep the last one's
     * connection details, which are used only when the count ends at exactly 1.
     */
    private int jdbcContainerCount = 0;
    private String singleJdbcUrl;
    private String singleJdbcUser;
    private String singleJdbcPass;

    /**
     * Names are tested in a fixed order, so a name containing both "postgres" and "mongo" gets
     * Postgres, and a name matching none of the substrings starts nothing. A null image in the
     * plan means the default image for that engine. A failure to start propagates out of forEach
     * and leaves earlier containers in the started list.
     */
    public Map<String,Object> startAndGetOverrides(Plan plan) {
        plan.datastores.forEach((name, ds) -> {
            switch (ds.mode) {
                case CONTAINER -> {
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    if (lowerName.contains("postgres")) {
                        PostgreSQLContainer<?> pg = new PostgreSQLContainer<>(
                                Optional.ofNullable(ds.image).orElse("postgres:17"));
                        // The container is added to started only after start() returns, so a
                        // container whose start fails is not closed later.
                        pg.start();
                        started.add(pg);
                        putJdbcOverrides(name, pg.getJdbcUrl(), pg.getUsername(), pg.getPassword());
                    } else if (lowerName.contains("clickhouse")) {
                        GenericContainer<?> ch = new GenericContainer<>(
                                Optional.ofNullable(ds.image).orElse("clickhouse/clickhouse-server:25.9"))
                                .withExposedPorts(8123);
                        ch.start(); started.add(ch);
                        String url = "jdbc:clickhouse://" + ch.getHost() + ":" + ch.getMappedPort(8123) + "/default";
                        putJdbcOverrides(name, url, "default", "");
                    } else if (lowerName.contains("mongo")) {
                        MongoDBContainer mongo = new MongoDBContainer(
                                Optional.ofNullable(ds.image).orElse("mongo:7.0"));
                        mongo.start(); started.add(mongo);
                        putMongoOverrides(name, mongo.getReplicaSetUrl());
                    } else if (lowerName.contains("cassandra")) {
                        // The availability check comes first, so a missing Cassandra module fails
                        // with a clear IllegalStateException instead of a reflection error.
                        if (ClassAvailabilityChecker.isCassandraContainerAvailable()) {
                            // Используем рефлексию для создания CassandraContainer
                            Object cassandra = createCassandraContainer(
                                    Optional.ofNullable(ds.image).orElse("cassandra:4.1"));
                            invokeMethod(cassandra, "start");
                            // Testcontainers containers implement AutoCloseable, which is what
                            // makes this cast hold for the reflectively built object.
                            started.add((AutoCloseable) cassandra);
                            String host = (String) invokeMethod(cassandra, "getHost");
                            // This resolves to the single-argument invokeMethod overload, so 9042
                            // is passed to getMappedPort as the container port to look up.
                            int port = (Integer) invokeMethod(cassandra, "getMappedPort", int.class, 9042);
                            String datacenter = (String) invokeMethod(cassandra, "getLocalDatacenter");
                            putCassandraOverrides(name, host, port, datacenter);
                        } else {
                            throw new IllegalStateException("CassandraContainer is not available in classpath. " +
                                    "Add testcontainers-cassandra dependency to use Cassandra containers.");
                        }
                    } else if (lowerName.contains("neo4j")) {
                        if (ClassAvailabilityChecker.isNeo4jContainerAvailable()) {
                            // Используем рефлексию для создания Neo4jContainer
                            Object neo4j = createNeo4jContainer(
                                    Optional.ofNullable(ds.image).orElse("neo4j:5"));
                            invokeMethod(neo4j, "start");
                            started.add((AutoCloseable) neo4j);
                            String boltUrl = (String) invokeMethod(neo4j, "getBoltUrl");
                            putNeo4jOverrides(name, boltUrl);
                        } else {
                            throw new IllegalStateException("Neo4jContainer is not available in classpath. " +
                                    "Add testcontainers-neo4j dependency to use Neo4j containers.");
                        }
                    } else if (lowerName.contains("redis")) {
                        GenericContainer<?> redis = new GenericContainer<>(
                                Optional.ofNullable(ds.image).orElse("redis:7-alpine"))
                                .withExposedPorts(6379);
                        redis.start(); started.add(redis);
                        putRedisOverrides(name, redis.getHost(), redis.getMappedPort(6379));
                    }
                }
                // Datastores in any other mode add no overrides here.
                default -> { }
            }
        });
        // With exactly one JDBC container, the plain spring.datasource keys are also filled so a
        // default single datasource finds it; putIfAbsent keeps any value already present. With
        // two or more, only the per-name keys exist.
        if (jdbcContainerCount == 1) {
            overrides.putIfAbsent("spring.datasource.url", singleJdbcUrl);
            overrides.putIfAbsent("spring.datasource.username", singleJdbcUser);
            overrides.putIfAbsent("spring.datasource.password", singleJdbcPass);
            overrides.putIfAbsent("spring.datasource.hikari.minimum-idle", 0);
            overrides.putIfAbsent("spring.datasource.hikari.initialization-fail-timeout", -1);
        }
        return overrides;
    }

    /**
     * Writes per-name keys; for example, the name "orders" yields spring.datasource.orders.url. A
     * minimum-idle of 0 and a negative initialization-fail-timeout let a Hikari pool be created
     * without an initial connection attempt and without idle connections.
     */
    private void putJdbcOverrides(String dsName, String url, String user, String pass) {
        overrides.put("spring.datasource." + dsName + ".url", url);
        overrides.put("spring.datasource." + dsName + ".username", user);
        overrides.put("spring.datasource." + dsName + ".password", pass);
        overrides.put("spring.datasource." + dsName + ".hikari.minimum-idle", 0);
        overrides.put("spring.datasource." + dsName + ".hikari.initialization-fail-timeout", -1);
        jdbcContainerCount++;
        // Overwritten on every call and only meaningful when jdbcContainerCount ends at 1.
        singleJdbcUrl = url; singleJdbcUser = user; singleJdbcPass = pass;
    }

    private void putMongoOverrides(String dsName, String uri) {
        // Spring Boot Mongo по умолчанию использует spring.data.mongodb.uri
        if (dsName.equalsIgnoreCase("mongodb") || dsName.equalsIgnoreCase("mongo")) {
            overrides.put("spring.data.mongodb.uri", uri);
        } else {
            overrides.put("spring.data.mongodb." + dsName + ".uri", uri);
        }
    }

    /**
     * The keys do not include the datastore name, so a second Cassandra datastore replaces the
     * first one's values. contact-points carries host and port together, such as localhost:32770,
     * and the port is also set on its own.
     */
    private void putCassandraOverrides(String dsName, String host, int port, String datacenter) {
        // Spring Boot Cassandra конфигурация
        // spring.cassandra.contact-points для одного контейнера
        overrides.put("spring.cassandra.contact-points", host + ":" + port);
        overrides.put("spring.cassandra.local-datacenter", datacenter);
        overrides.put("spring.cassandra.port", port);
    }

    /**
     * Uses fixed keys as well, so a later Neo4j datastore overwrites an earlier one.
     */
    private void putNeo4jOverrides(String dsName, String boltUrl) {
        // Spring Boot Neo4j конфигурация
        overrides.put("spring.neo4j.uri", boltUrl);
        // Empty credentials go with the withoutAuthentication call in createNeo4jContainer.
        overrides.put("spring.neo4j.authentication.username", "");
        overrides.put("spring.neo4j.authentication.password", "");
    }

    /**
     * Fixed keys: the last Redis datastore started wins.
     */
    private void putRedisOverrides(String dsName, String host, int port) {
        // Spring Boot Redis конфигурация
        overrides.put("spring.data.redis.host", host);
        overrides.put("spring.data.redis.port", port);
    }

    // Вспомогательные методы для работы с контейнерами через рефлексию

    private Object createCassandraContainer(String image) {
        // Loads the class by name so this code compiles and runs without the Cassandra module. Any
        // lookup or constructor failure is rethrown as a RuntimeException with the cause attached.
        try {
            Class<?> cassandraContainerClass = Class.forName("org.testcontainers.containers.CassandraContainer");
            Constructor<?> constructor = cassandraContainerClass.getConstructor(String.class);
            return constructor.newInstance(image);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create CassandraContainer", e);
        }
    }

    private Object createNeo4jContainer(String image) {
        try {
            Class<?> neo4jContainerClass = Class.forName("org.testcontainers.containers.Neo4jContainer");
            Constructor<?> constructor = neo4jContainerClass.getConstructor(String.class);
            Object container = constructor.newInstance(image);
            // Отключаем аутентификацию, если метод доступен
            try {
                Method withoutAuth = neo4jContainerClass.getMethod("withoutAuthentication");
                // withoutAuthentication returns the container, and that return value replaces the
                // reference. If the method is absent, the container keeps whatever authentication
                // it is configured with.
                container = withoutAuth.invoke(container);
            } catch (NoSuchMethodException e) {
                // Метод может отсутствовать в разных версиях
            }
            return container;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create Neo4jContainer", e);
        }
    }

    private Object invokeMethod(Object obj, String methodName, Class<?>... paramTypes) {
        // No-argument form: it passes a null argument array, which Method.invoke accepts for
        // methods without parameters.
        return invokeMethod(obj, methodName, paramTypes, null);
    }

    private Object invokeMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            // getMethod finds public methods, including inherited ones, on the runtime class. Any
            // lookup or invocation failure is wrapped in a RuntimeException that names the method
            // and class.
            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke method " + methodName + " on " + obj.getClass().getName(), e);
        }
    }

    private Object invokeMethod(Object obj, String methodName, Class<?> paramType, Object arg) {
        try {
            // Single-parameter form used for getMappedPort: getMethod matches the primitive
            // int.class, and invoke unboxes the Integer argument.
            Method method = obj.getClass().getMethod(methodName, paramType);
            return method.invoke(obj, arg);
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke method " + methodName + " on " + obj.getClass().getName(), e);
        }
    }

    /**
     * Closes in reverse start order and ignores each close failure, so one failing container does
     * not stop the rest. The reversal is done in place on the started list.
     */
    @Override public void close() {
        Collections.reverse(started);
        for (AutoCloseable c : started) try { c.close(); } catch (Exception ignore) {}
    }
}
