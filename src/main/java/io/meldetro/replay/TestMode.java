/*
 * Plan test modes; only INTEGRATION stops the launcher from excluding datastore and Kafka
 * autoconfiguration.
 */
package io.meldetro.replay;

public enum TestMode {
    UNIT, COMPONENT, INTEGRATION
}
