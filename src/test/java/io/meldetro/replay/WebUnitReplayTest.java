package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;

/**
 * UNIT replay of WEB calls through MockMvc: the recorded request reaches the controller built with
 * its service answered from traces; a percent-encoded query reaches the handler decoded as
 * recorded; the principal recorded among the args reaches @AuthenticationPrincipal.
 */
class WebUnitReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"UNIT","tests":[{"name":"place order",
                  "testConfig":{"callType":"WEB","callTestType":"POST"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"place",
                    "url":"http://10.0.0.5:8080/orders/7?currency=EUR","body":"{\\"note\\":\\"gift\\"}",
                    "headers":%s},
                  "traces":[{"typeTrace":"METHOD","className":"com.example.web.OrderService","method":"status",
                    "placeCall":{"className":"com.example.web.OrderController","method":"place"},
                    "arguments":%s,"returnValue":"[\\"java.lang.String\\",\\"PAID\\"]","order":1}],
                  "verification":{"expectedResult":"{\\"statusCode\\":201,\\"body\\":{\\"id\\":7,\\"status\\":\\"PAID\\",\\"note\\":\\"north|EUR|gift\\"}}"}},
                 {"name":"percent-encoded query",
                  "testConfig":{"callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"search",
                    "url":"http://10.0.0.5:8080/orders/search?q=a%%20b%%26c%%25&tag=x"},
                  "verification":{"expectedResult":"a b&c%%|x"}},
                 {"name":"authentication principal",
                  "testConfig":{"callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"mine",
                    "url":"http://10.0.0.5:8080/orders/mine","args":%s},
                  "verification":{"expectedResult":"customer ann"}}]}""",
                WebFixtures.HEADERS, UnitReplayTest.ARGS_ID_7, WebFixtures.ARGS_CUSTOMER);
        return List.of(new ReplayTestConfiguration(plan, "unit WEB replay"));
    }
}
