/*
 * Checks ReplayTestUtils.fromRestApiWithJsonContent against a MonitoringApiStandIn that holds two
 * configurations. getTestConfigurations fetches both with valid headers and the com.example.shop
 * package, the base class replays them, and a later test reads the result posts the server stored.
 * Method-name order runs the error test first ("a") and runs resultsReach... after the base
 * class's generateTests, because "g" sorts before "r".
 */
package io.meldetro.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.dto.ReplayTestUtils;
import io.meldetro.replay.rest.RestApiConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Configurations loaded from the monitoring API (its stand-in): a TestPlan content and a single plan
 * with its traces replay through ReplayTestBase (generateTests), and when the factory stream closes
 * their results reach the server grouped by idScriptData (checked afterwards, by method name order).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MonitoringApiReplayTest extends ReplayTestBase {

    static final UUID TEST_PLAN_ID = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    static final UUID SINGLE_PLAN_ID = UUID.fromString("00000000-0000-0000-0000-0000000000b2");

    @RegisterExtension
    static final MonitoringApiStandIn server = new MonitoringApiStandIn()
            .withTestPlan(TEST_PLAN_ID).withSinglePlan(SINGLE_PLAN_ID);

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        // Both ids are requested in one call; the server requires the token and module-name
        // headers.
        List<ReplayTestConfiguration> configs = ReplayTestUtils.fromRestApiWithJsonContent(server.baseUrl,
                MonitoringApiStandIn.HEADERS, List.of(TEST_PLAN_ID.toString(), SINGLE_PLAN_ID.toString()),
                List.of("com.example.shop"));
        assertEquals(2, configs.size(), "configurations from the server");
        return configs;
    }

    @Test
    void resultsReachTheServerWhenTheFactoryStreamCloses() throws IOException {
        // Each file in the module's results folder is one post, so one element means generateTests
        // posted all results at once.
        List<JsonNode> posted = server.postedResults();
        assertEquals(1, posted.size(), "one post at the end of generateTests");
        JsonNode byScript = posted.get(0);
        // The post maps each idScriptData to its results, so two keys means one per configuration.
        assertEquals(2, byScript.size(), byScript.toString());
        for (UUID id : List.of(TEST_PLAN_ID, SINGLE_PLAN_ID)) {
            // path returns a missing node instead of null, so an absent entry reads as false and
            // fails the assertion instead of throwing.
            assertTrue(byScript.path(id.toString()).path(0).path("isSuccess").asBoolean(), byScript.toString());
        }
    }

    @Test
    void aNon200AnswerOrANonArrayBodyFailsWithTheUrl() throws IOException {
        // A wrong token makes the server answer 401; the cause's message must hold the full
        // endpoint URL and that status.
        RuntimeException unauthorized = assertThrows(RuntimeException.class, () -> ReplayTestUtils.fromRestApiWithJsonContent(
                server.baseUrl, Map.of(RestApiConfig.HEADER_ACCESS_TOKEN, "wrong"), null, null));
        assertTrue(unauthorized.getCause().getMessage().contains(
                server.baseUrl + RestApiConfig.TEST_CONFIGURATION_ENDPOINT + ". Status: 401"), unauthorized.getCause().getMessage());

        // Port 0 lets the system pick a free port; this server answers every path with a JSON
        // object, which the loader has to reject.
        HttpServer objectServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        objectServer.createContext("/", exchange -> {
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        objectServer.start();
        try {
            String url = "http://127.0.0.1:" + objectServer.getAddress().getPort();
            RuntimeException notArray = assertThrows(RuntimeException.class,
                    () -> ReplayTestUtils.fromRestApiWithJsonContent(url, Map.of(), null, null));
            // The outer message names the URL, and the cause says why the body was refused.
            assertTrue(notArray.getMessage().contains(url), notArray.getMessage());
            assertTrue(notArray.getCause().getMessage().contains("must be JSON array"), notArray.getCause().getMessage());
        } finally {
            // stop(0) shuts down at once; doing it in finally keeps a failed assertion from
            // leaving the server running.
            objectServer.stop(0);
        }
    }
}
