package io.meldetro.replay.agent;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.agent.outgoing.OutgoingFeignBodyContext;
import io.meldetro.replay.spring.RestTemplateReplaySupport;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import lombok.Lombok;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;

/**
 * Installs the RestTemplate replay hooks: while RestTemplateReplaySupport.install is in force,
 * HttpAccessor.createRequest hands out a ReplayRequest served from recorded WEB_REQUEST traces,
 * and RestTemplate.httpEntityCallback captures the outgoing body for matching.
 */
public class ByteBuddyAgentRestTemplateWeb {

    /**
     * Advice only, so classes already loaded (RestTemplate usually is) are retransformed too.
     */
    public static AgentBuilder init(AgentBuilder agentBuilder) {
        return agentBuilder
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.named("org.springframework.http.client.support.HttpAccessor")
                        .or(ElementMatchers.named("org.springframework.web.client.RestTemplate")))
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> builder
                        .visit(Advice.to(CreateRequestAdvice.class).on(ElementMatchers.named("createRequest")))
                        .visit(Advice.to(RequestBodyAdvice.class).on(ElementMatchers.named("httpEntityCallback"))));
    }

    /**
     * The real request factory is skipped, so no connection is opened while replay is active.
     */
    public static class CreateRequestAdvice {
        @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
        public static ClientHttpRequest enter(@Advice.Argument(0) URI url, @Advice.Argument(1) HttpMethod method) {
            return RestTemplateReplaySupport.isActive() ? new ReplayRequest(method, url) : null;
        }

        @Advice.OnMethodExit
        public static void exit(@Advice.Enter ClientHttpRequest replay,
                                @Advice.Return(readOnly = false) ClientHttpRequest request) {
            if (replay != null) {
                request = replay;
            }
        }
    }

    /**
     * Pushes the body object (the HttpEntity's body), so the next ReplayRequest can match on it.
     */
    public static class RequestBodyAdvice {
        @Advice.OnMethodEnter
        public static void enter(@Advice.Argument(0) Object requestBody) {
            OutgoingFeignBodyContext.push(requestBody instanceof HttpEntity<?> entity ? entity.getBody() : requestBody);
        }
    }

    /**
     * Answers execute() from the matching trace, as FeignClientReplayInterceptor does: a recorded
     * error is thrown as is, and no matching trace throws IllegalStateException.
     */
    public static class ReplayRequest extends MockClientHttpRequest {
        public ReplayRequest(HttpMethod method, URI uri) {
            super(method, uri);
        }

        @Override
        protected ClientHttpResponse executeInternal() {
            String url = getURI().toString();
            StackTraceElement caller = ByteBuddyAgentFeignRequestWeb.FeignClientReplayInterceptor.findCaller();
            TestPlan.TraceDefinition trace = RestTemplateTraceReplayHandler.findMatchingTrace(
                    getMethod().name(),
                    url,
                    OutgoingFeignBodyContext.pop(),
                    caller != null ? caller.getClassName() : "",
                    caller != null ? caller.getMethodName() : ""
            );
            RestTemplateTraceReplayHandler.ReplayResponse replayResponse = RestTemplateTraceReplayHandler.buildResponse(trace);
            if (replayResponse == null) {
                throw new IllegalStateException("RestTemplate call to " + url + " has no matching trace. "
                        + "Either add WEB_REQUEST trace for this call or check URL/method matching logic.");
            }
            if (replayResponse.error != null) {
                throw Lombok.sneakyThrow(replayResponse.error);
            }
            byte[] body = replayResponse.body != null ? replayResponse.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            MockClientHttpResponse response = new MockClientHttpResponse(body, replayResponse.statusCode);
            response.getHeaders().putAll(replayResponse.headers);
            return response;
        }
    }
}
