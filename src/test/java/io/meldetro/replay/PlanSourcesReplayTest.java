package io.meldetro.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.dto.ReplayTestUtils;
import io.meldetro.replay.spring.RepositoryStubFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plans from files: a plan with its trace file (one without a description), a TestPlan file, and
 * each suite form of ReplayTestUtils.fromFiles. stock() is the traced count plus one, so a plain
 * plan gives 41 only when its trace (count 40) answers the repository mock.
 */
class PlanSourcesReplayTest extends ReplayTestBase {

    static final String DIR = "src/test/resources/replay-plans/";

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        return ReplayTestUtils.fromFiles(List.of("com.example.plans"), DIR + "suite-paths.json",
                DIR + "suite-configs.json", DIR + "suite-content.json", DIR + "stock.json");
    }

    /** A plain plan carries no expected result: its result is checked here. */
    @Override
    protected void verifyTestResult(Object result, Throwable exception, TestPlan.TestDefinition test, Plan plan,
            ReplayLauncher launcher) throws Throwable {
        try {
            super.verifyTestResult(result, exception, test, plan, launcher);
            if (test.getExpectedResult() == null) {
                assertEquals(41L, result);
            }
        } finally {
            RepositoryStubFactory.setTraceData(null);
        }
    }

    @Test
    void emptyTraceFileAndMissingFileFail(@TempDir Path dir) throws Exception {
        Path empty = Files.writeString(dir.resolve("empty-traces.json"), "{\"traces\":[]}");
        AssertionError error = assertThrows(AssertionError.class,
                () -> executeTest(new ReplayTestConfiguration(DIR + "stock.json", empty.toString(), "empty")));
        assertTrue(error.getMessage().contains(empty.toString()), error.getMessage());
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> ReplayTestUtils.fromFiles(List.of(), DIR + "missing.json"));
        assertTrue(missing.getMessage().contains(DIR + "missing.json"), missing.getMessage());
    }
}
