package io.meldetro.replay.spring;

import io.meldetro.replay.TestPlan;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public final class RestTemplateReplaySupport {
    private RestTemplateReplaySupport() {}

    // Always returns a no-op handle.
    public static AutoCloseable install(List<TestPlan.TraceDefinition> traces) {
        return () -> {};
    }

    /**
     * Each call returns a new, unconfigured RestTemplate; callers share no instance.
     */
    public static RestTemplate createRestTemplate() {
        return new RestTemplate();
    }
}
