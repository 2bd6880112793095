package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.utils.TestUtils;

import java.util.List;

/**
 * COMPONENT replay of WEB calls: the app runs on its embedded server and the recorded request goes
 * over loopback; a 5xx with an expected exception passes as that exception; a percent-encoded
 * query reaches the handler decoded as recorded; the recorded principal passes the app's own
 * security chain and reaches @AuthenticationPrincipal.
 */
class WebComponentReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestUtils.setPackedScanner(List.of("com.example.web"));
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"COMPONENT","context":{"mainClass":"com.example.web.WebApp"},"tests":[
                 {"name":"place order",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"POST"},
                  "traces":[{"typeTrace":"BD_DAO","className":"com.example.web.OrderRepository","method":"findStatus",
                    "placeCall":{"className":"com.example.web.OrderService","method":"status"},
                    "arguments":%s,"returnValue":"[\\"java.lang.String\\",\\"paid\\"]","order":1}],
                """ + WebFixtures.PLACE_ORDER + """
                 },{"name":"server error as expected exception",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"DELETE"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"cancel",
                    "url":"http://recorded-host:8080/orders/7"},
                  "expectException":"java.lang.IllegalStateException"},
                 {"name":"percent-encoded query",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"GET"},
                """ + WebFixtures.SEARCH + """
                 },{"name":"principal through the app's own security chain",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"mine",
                    "url":"http://recorded-host:8080/orders/mine","args":%s},
                  "verification":{"expectedResult":"customer ann"}}]}""",
                UnitReplayTest.ARGS_ID_7, WebFixtures.HEADERS, WebFixtures.ARGS_CUSTOMER);
        return List.of(new ReplayTestConfiguration(plan, "component WEB replay"));
    }
}
