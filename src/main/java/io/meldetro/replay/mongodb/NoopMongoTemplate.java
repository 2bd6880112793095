package io.meldetro.replay.mongodb;

import com.mongodb.client.MongoClient;

import java.lang.reflect.Proxy;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * No-op implementation of MongoTemplate for in-memory/void datastore during tests.
 * Provides a stub MongoClient implementation that won't make real connections.
 */
public class NoopMongoTemplate extends MongoTemplate {

    private final String datastoreName;

    public NoopMongoTemplate(String datastoreName) {
        super(createNoopMongoClient(), "noop-db");
        this.datastoreName = datastoreName;
    }

    /**
     * Create a stub MongoClient that implements the interface without connecting.
     * Uses Java dynamic proxy to provide a no-op implementation.
     */
    private static MongoClient createNoopMongoClient() {
        return (MongoClient) Proxy.newProxyInstance(
                MongoClient.class.getClassLoader(),
                new Class[]{MongoClient.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        return null; // Don't throw on close
                    }
                    // For other methods, throw UnsupportedOperationException with helpful message
                    throw new UnsupportedOperationException(
                            "NoopMongoTemplate is a stub for context initialization only. " +
                                    "Configure MongoDB in CONTAINER mode if you need actual database operations."
                    );
                }
        );
    }

    @Override
    public String toString() {
        return "NoopMongoTemplate{datastore=" + datastoreName + "}";
    }
}
