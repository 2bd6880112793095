package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.utils.TestUtils;

import java.util.List;

/**
 * Outgoing HTTP calls of com.example.outgoing.QuoteService answered from WEB_REQUEST traces: the
 * injected RestTemplate in UNIT, the app's RestTemplate and Feign client beans in COMPONENT. The
 * recorded query value "*" accepts id=7, and the actual extra parameter lang=en is ignored.
 */
class OutgoingHttpReplayTest extends ReplayTestBase {

    static final String QUOTE = "http://127.0.0.1:9/api/quote?id=*";
    static final String ORDER = "http://127.0.0.1:9/quotes";

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestUtils.setPackedScanner(List.of("com.example.outgoing"));
        String body7 = "[\"java.lang.String\",\"{\\\"id\\\":7}\"]";
        String body8 = "[\"java.lang.String\",\"{\\\"id\\\":8}\"]";
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"UNIT","context":{"mainClass":"com.example.outgoing.OutgoingApp"},"tests":[%s,%s,
                 {"name":"RestTemplate call without a matching trace fails",
                  "entrypoint":{"beanClass":"com.example.outgoing.QuoteService","method":"quote"},
                  "traces":[%s],"expectException":"java.lang.IllegalStateException"},
                 {"name":"COMPONENT: Feign and the app's RestTemplate are served, the body picks the trace",
                  "testConfig":{"mode":"COMPONENT"},
                  "entrypoint":{"beanClass":"com.example.outgoing.QuoteService","method":"orderAndQuote"},
                  "traces":[%s,%s,%s],"verification":{"expectedResult":"created|q"}},
                 {"name":"COMPONENT: Feign call without a matching trace fails","testConfig":{"mode":"COMPONENT"},
                  "entrypoint":{"beanClass":"com.example.outgoing.QuoteService","method":"orderAndQuote"},
                  "traces":[%s,%s],"expectException":"java.lang.IllegalStateException"}]}""".formatted(
                twoQuotes("two identical calls get their recorded responses in order"),
                twoQuotes("after the handle closed, the same traces serve the same calls"),
                web("GET", "http://127.0.0.1:9/api/other", 1, "x", null),
                web("POST", ORDER, 1, "wrong", body8), web("POST", ORDER, 2, "created", body7),
                web("GET", QUOTE, 3, "q", null),
                web("POST", ORDER, 1, "wrong", body8), web("GET", QUOTE, 2, "q", null)));
        // The same trace objects again: they are served only if closing the handle ended the session.
        plan.tests.get(1).traces = plan.tests.get(0).traces;
        return List.of(new ReplayTestConfiguration(plan, "outgoing HTTP replay"));
    }

    /** A WEB_REQUEST trace; body is the recorded request body as typed JSON, or null. */
    private static String web(String method, String uri, int order, String response, String body) {
        return """
                {"typeTrace":"WEB_REQUEST","restMethod":"%s","restUri":"%s","order":%d,"restResponseBody":"%s",\
                "restRequestBody":%s}""".formatted(method, uri, order, response,
                body == null ? "null" : ReplayFixtures.json(body));
    }

    /** Orders 1 and 2 serve the two calls; order 3 is left over. */
    private static String twoQuotes(String name) {
        return """
                {"name":"%s","entrypoint":{"beanClass":"com.example.outgoing.QuoteService","method":"twoQuotes"},
                 "traces":[%s,%s,%s],"verification":{"expectedResult":"first|second"}}""".formatted(name,
                web("GET", QUOTE, 2, "second", null), web("GET", QUOTE, 3, "third", null),
                web("GET", QUOTE, 1, "first", null));
    }
}
