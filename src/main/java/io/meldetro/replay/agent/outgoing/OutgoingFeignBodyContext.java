package io.meldetro.replay.agent.outgoing;

/**
 * The body of the outgoing Feign or RestTemplate call, per thread: Encoder.encode (or
 * RestTemplate.httpEntityCallback) pushes it, Client.execute (or the replayed request) pops it.
 */
public final class OutgoingFeignBodyContext {
    private static final ThreadLocal<Object> BODY = new ThreadLocal<>();

    private OutgoingFeignBodyContext() {}

    public static void push(Object body) {
        BODY.set(body);
    }

    /**
     * Returns and clears what the last encode pushed; null when nothing was pushed.
     */
    public static Object pop() {
        Object body = BODY.get();
        BODY.remove();
        return body;
    }
}
