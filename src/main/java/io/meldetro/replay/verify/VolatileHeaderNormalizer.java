package io.meldetro.replay.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Removes the response headers that change from run to run, so that a ResponseEntity result
 * compares equal across runs.
 */
public final class VolatileHeaderNormalizer {

    private static final Set<String> VOLATILE_HEADERS =
            Set.of("date", "content-length", "transfer-encoding", "connection", "keep-alive");

    private VolatileHeaderNormalizer() {}

    /**
     * Changes the tree in place: every "headers" object loses its volatile keys, compared
     * case-insensitively. Any other node is left alone.
     */
    public static void normalizeVolatileHeaders(JsonNode node) {
        if (node == null) {
            return;
        }
        if (node instanceof ObjectNode objectNode) {
            JsonNode headers = objectNode.get("headers");
            if (headers instanceof ObjectNode headersNode) {
                Iterator<Map.Entry<String, JsonNode>> it = headersNode.fields();
                while (it.hasNext()) {
                    if (VOLATILE_HEADERS.contains(it.next().getKey().toLowerCase(Locale.ROOT))) {
                        it.remove();
                    }
                }
            }
        }
        for (JsonNode child : node) {
            normalizeVolatileHeaders(child);
        }
    }
}
