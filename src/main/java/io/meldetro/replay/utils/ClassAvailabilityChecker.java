/*
 * Reports whether named classes can be loaded, to detect optional Spring Data, Spring JDBC, Spring
 * transaction and Testcontainers classes on the classpath. Every named check delegates to the
 * one-argument isClassAvailable, which probes with the loader of this checker class.
 */
package io.meldetro.replay.utils;

/**
 * Универсальный helper для проверки доступности классов в classpath
 */
public class ClassAvailabilityChecker {
    
    /**
     * Проверяет, доступен ли класс в classloader этого класса
     */
    public static boolean isClassAvailable(String className) {
        // Uses the loader that loaded this checker, so a class visible only to another loader,
        // such as a thread context loader, reports false.
        return isClassAvailable(className, ClassAvailabilityChecker.class.getClassLoader());
    }
    
    /**
     * Проверяет, доступен ли класс в указанном classloader
     */
    public static boolean isClassAvailable(String className, ClassLoader classLoader) {
        try {
            // initialize is false, so the class is loaded and linked as needed but its static
            // initializers are not run by the probe.
            Class.forName(className, false, classLoader);
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }
    
    /**
     * Проверяет доступность конкретных классов Spring Data
     */
    public static boolean isMongoTemplateAvailable() {
        return isClassAvailable("org.springframework.data.mongodb.core.MongoTemplate");
    }
    
    public static boolean isRedisTemplateAvailable() {
        return isClassAvailable("org.springframework.data.redis.core.RedisTemplate");
    }
    
    public static boolean isNeo4jTemplateAvailable() {
        return isClassAvailable("org.springframework.data.neo4j.core.Neo4jTemplate");
    }
    
    public static boolean isCassandraTemplateAvailable() {
        return isClassAvailable("org.springframework.data.cassandra.core.CassandraTemplate");
    }
    
    public static boolean isJdbcTemplateAvailable() {
        return isClassAvailable("org.springframework.jdbc.core.JdbcTemplate");
    }
    
    public static boolean isTransactionManagerAvailable() {
        return isClassAvailable("org.springframework.transaction.PlatformTransactionManager");
    }
    
    /**
     * Проверяет доступность конкретных классов Testcontainers
     */
    public static boolean isCassandraContainerAvailable() {
        return isClassAvailable("org.testcontainers.containers.CassandraContainer");
    }
    
    public static boolean isNeo4jContainerAvailable() {
        return isClassAvailable("org.testcontainers.containers.Neo4jContainer");
    }
    
    public static boolean isMongoDBContainerAvailable() {
        return isClassAvailable("org.testcontainers.containers.MongoDBContainer");
    }
}
