/*
 * Records one WEB_REQUEST trace with a given URI through RepositoryStubFactory, then asks
 * findMatchingTrace whether a GET to another URL matches it; null means no match. After each test,
 * endSession clears the match-mode property and the handler's session so neither carries over.
 */
package io.meldetro.replay.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.spring.RepositoryStubFactory;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * URI rules of findMatchingTrace: the recorded query keys must be present with their values, and
 * meldetro.replay.rest.uri.matchMode=PATH_AND_QUERY ignores scheme, host and port.
 */
class RestTemplateTraceReplayHandlerTest {

    @AfterEach
    void endSession() {
        System.clearProperty("meldetro.replay.rest.uri.matchMode");
        RestTemplateTraceReplayHandler.clearSession();
    }

    @Test
    void recordedQueryKeysMustMatch() {
        record("http://items.example/api/items?id=1&tag=*");
        // The recorded tag key is missing, so there is no match.
        assertNull(find("http://items.example/api/items?id=1"));
        // id differs from the recorded 1.
        assertNull(find("http://items.example/api/items?id=2&tag=a"));
        // Query order does not matter, and the recorded tag=* accepts "a".
        assertNotNull(find("http://items.example/api/items?tag=a&id=1"));
    }

    @Test
    void pathAndQueryModeIgnoresTheHost() {
        record("http://recorded.example:8080/api/items?id=1");
        // The default mode compares host and port, so this misses.
        assertNull(find("http://127.0.0.1:9/api/items?id=1"));
        System.setProperty("meldetro.replay.rest.uri.matchMode", "PATH_AND_QUERY");
        assertNotNull(find("http://127.0.0.1:9/api/items?id=1"));
    }

    private static void record(String uri) {
        TestPlan.TraceDefinition trace = new TestPlan.TraceDefinition();
        trace.typeTrace = TestPlan.TypeTrace.WEB_REQUEST;
        trace.restUri = uri;
        RepositoryStubFactory.setTraceData(List.of(trace));
    }

    private static TestPlan.TraceDefinition find(String url) {
        return RestTemplateTraceReplayHandler.findMatchingTrace("GET", url, null, "", "");
    }
}
