/*
 * Plan call kinds: WEB sends a real HTTP request, the others call a bean method.
 */
package io.meldetro.replay;

public enum TestCallType {
    METHOD,
    WEB,
    KAFKA_CONSUMER
}
