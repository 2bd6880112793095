/*
 * Replays one UNIT plan of four StampService tests. RANDOM traces feed recorded values to the
 * UUID, LocalDate, Instant, ThreadLocalRandom and SplittableRandom calls. Each expected result is
 * a JSON string, hence the escaped quotes.
 */
package io.meldetro.replay;

import io.meldetro.replay.dto.ReplayTestConfiguration;

import java.util.List;

/**
 * UNIT replay of RANDOM traces: the service under test gets the recorded UUID, now() and Random
 * values in order, only at the recorded place, and its logging takes none of them; without RANDOM
 * traces the real methods run.
 */
class RandomReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        // In the first test, stamp logs before calling randomUUID, so the traces ordered 1 to 3
        // must reach only the service's own calls. In the second test the list holds orders 2, 0
        // and 1, and the result is the order-1 value then the order-2 value, so the order field
        // decides and list position does not. The order-0 trace is placed in stamp and must stay
        // unused by twoIds. The third test stores 4 and 0.25 as text, which are converted to the
        // int and double the calls return. The fourth test has no traces, so fresh yields "4|true"
        // from the real methods.
        TestPlan plan = ReplayFixtures.testPlan("""
                {"testMode":"UNIT","tests":[{"name":"recorded id, date and instant",
                  "entrypoint":{"beanClass":"com.example.random.StampService","method":"stamp"},
                  "traces":[{"typeTrace":"RANDOM","className":"java.util.UUID","method":"randomUUID",
                     "placeCall":{"className":"com.example.random.StampService","method":"stamp"},
                     "returnValue":"c232ab00-9414-11ec-b3c8-9f6bdeced846","order":1},
                    {"typeTrace":"RANDOM","className":"java.time.LocalDate","method":"now","returnValue":"2021-03-04","order":2},
                    {"typeTrace":"RANDOM","className":"java.time.Instant","method":"now",
                     "returnValue":"2021-03-04T10:00:00Z","order":3}],
                  "verification":{"expectedResult":"\\"c232ab00-9414-11ec-b3c8-9f6bdeced846|2021-03-04|2021-03-04T10:00:00Z\\""}},
                 {"name":"two calls in order, only at the recorded place",
                  "entrypoint":{"beanClass":"com.example.random.StampService","method":"twoIds"},
                  "traces":[{"typeTrace":"RANDOM","className":"java.util.UUID","method":"randomUUID",
                     "placeCall":{"className":"com.example.random.StampService","method":"twoIds"},
                     "returnValue":"00000000-0000-4000-8000-000000000002","order":2},
                    {"typeTrace":"RANDOM","className":"java.util.UUID","method":"randomUUID",
                     "placeCall":{"className":"com.example.random.StampService","method":"stamp"},
                     "returnValue":"00000000-0000-4000-8000-000000000009","order":0},
                    {"typeTrace":"RANDOM","className":"java.util.UUID","method":"randomUUID",
                     "placeCall":{"className":"com.example.random.StampService","method":"twoIds"},
                     "returnValue":"00000000-0000-4000-8000-000000000001","order":1}],
                  "verification":{"expectedResult":"\\"00000000-0000-4000-8000-000000000001|00000000-0000-4000-8000-000000000002\\""}},
                 {"name":"Random values as the return type",
                  "entrypoint":{"beanClass":"com.example.random.StampService","method":"roll"},
                  "traces":[{"typeTrace":"RANDOM","className":"java.util.concurrent.ThreadLocalRandom","method":"nextInt",
                     "returnValue":"4","order":1},
                    {"typeTrace":"RANDOM","className":"java.util.SplittableRandom","method":"nextDouble",
                     "returnValue":"0.25","order":2}],
                  "verification":{"expectedResult":"\\"4|0.25\\""}},
                 {"name":"no RANDOM traces: real values",
                  "entrypoint":{"beanClass":"com.example.random.StampService","method":"fresh"},"traces":[],
                  "verification":{"expectedResult":"\\"4|true\\""}}]}""");
        // All four tests run under a single configuration.
        return List.of(new ReplayTestConfiguration(plan, "unit RANDOM replay"));
    }
}
