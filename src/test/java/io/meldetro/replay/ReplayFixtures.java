package io.meldetro.replay;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Builds plans for the tests from JSON text; string fields that hold typed JSON are given as JSON
 * strings.
 */
final class ReplayFixtures {
    private ReplayFixtures() {}

    static TestPlan testPlan(String template, String... args) {
        Object[] quoted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            quoted[i] = args[i].startsWith("\"") ? args[i] : json(args[i]);
        }
        try {
            return TestPlan.MAPPER.readValue(String.format(template, quoted), TestPlan.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The text as a JSON string literal. */
    static String json(String text) {
        try {
            return TestPlan.MAPPER.writeValueAsString(text);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
