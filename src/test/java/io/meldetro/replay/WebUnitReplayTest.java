package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;

/**
 * UNIT replay of WEB calls through MockMvc: the recorded request reaches the controller built with
 * its service answered from traces; a percent-encoded query reaches the handler decoded as
 * recorded; the principal recorded among the args reaches @AuthenticationPrincipal; a date result is
 * read back as a date.
 */
class WebUnitReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"UNIT","tests":[{"name":"place order",
                  "testConfig":{"callType":"WEB","callTestType":"POST"},
                  "traces":[{"typeTrace":"METHOD","className":"com.example.web.OrderService","method":"status",
                    "placeCall":{"className":"com.example.web.OrderController","method":"place"},
                    "arguments":%s,"returnValue":"[\\"java.lang.String\\",\\"PAID\\"]","order":1}],
                """ + WebFixtures.PLACE_ORDER + """
                 },{"name":"percent-encoded query",
                  "testConfig":{"callType":"WEB","callTestType":"GET"},
                """ + WebFixtures.SEARCH + """
                 },{"name":"authentication principal",
                  "testConfig":{"callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"mine",
                    "url":"http://recorded-host:8080/orders/mine","args":%s},
                  "verification":{"expectedResult":"customer ann"}},{"name":"date result",
                  "testConfig":{"callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"shipped",
                    "url":"http://recorded-host:8080/orders/7/shipped"},
                  "verification":{"expectedResult":"\\"2024-05-07\\""}}]}""",
                UnitReplayTest.ARGS_ID_7, WebFixtures.HEADERS, WebFixtures.ARGS_CUSTOMER);
        return List.of(new ReplayTestConfiguration(plan, "unit WEB replay"));
    }
}
