package io.meldetro.replay.spring;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.agent.RestTemplateTraceReplayHandler;
import io.meldetro.replay.agent.outgoing.OutgoingFeignBodyContext;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public final class RestTemplateReplaySupport {
    private static volatile boolean active;

    private RestTemplateReplaySupport() {}

    /**
     * Until the handle is closed, every RestTemplate call is answered by the agent's
     * ByteBuddyAgentRestTemplateWeb hook from the WEB_REQUEST traces RepositoryStubFactory holds
     * (the callers set them to these traces). Closing ends the replay session.
     */
    public static AutoCloseable install(List<TestPlan.TraceDefinition> traces) {
        boolean previous = active;
        active = true;
        return () -> {
            active = previous;
            RestTemplateTraceReplayHandler.clearSession();
            OutgoingFeignBodyContext.pop();
        };
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Each call returns a new RestTemplate; callers share no instance. Its calls are replayed while
     * install is in force.
     */
    public static RestTemplate createRestTemplate() {
        return new RestTemplate();
    }
}
