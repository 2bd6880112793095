package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.utils.TestUtils;

import java.util.List;

/**
 * COMPONENT replay of WEB calls: the app runs on its embedded server and the recorded request goes
 * over loopback; a 5xx with an expected exception passes as that exception; a percent-encoded
 * query reaches the handler decoded as recorded.
 */
class WebComponentReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        TestUtils.setPackedScanner(List.of("com.example.web"));
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"COMPONENT","context":{"mainClass":"com.example.web.WebApp"},"tests":[
                 {"name":"place order",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"POST"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"place",
                    "url":"http://10.0.0.5:8080/orders/7?currency=EUR","body":"{\\"note\\":\\"gift\\"}",
                    "headers":%s},
                  "traces":[{"typeTrace":"BD_DAO","className":"com.example.web.OrderRepository","method":"findStatus",
                    "placeCall":{"className":"com.example.web.OrderService","method":"status"},
                    "arguments":%s,"returnValue":"[\\"java.lang.String\\",\\"paid\\"]","order":1}],
                  "verification":{"expectedResult":"{\\"statusCode\\":201,\\"body\\":{\\"id\\":7,\\"status\\":\\"PAID\\",\\"note\\":\\"north|EUR|gift\\"}}"}},
                 {"name":"server error as expected exception",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"DELETE"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"cancel",
                    "url":"http://10.0.0.5:8080/orders/7"},
                  "expectException":"java.lang.IllegalStateException"},
                 {"name":"percent-encoded query",
                  "testConfig":{"mode":"COMPONENT","callType":"WEB","callTestType":"GET"},
                  "entrypoint":{"beanClass":"com.example.web.OrderController","method":"search",
                    "url":"http://10.0.0.5:8080/orders/search?q=a%%20b%%26c%%25&tag=x"},
                  "verification":{"expectedResult":"a b&c%%|x"}}]}""",
                WebFixtures.HEADERS, UnitReplayTest.ARGS_ID_7);
        return List.of(new ReplayTestConfiguration(plan, "component WEB replay"));
    }
}
