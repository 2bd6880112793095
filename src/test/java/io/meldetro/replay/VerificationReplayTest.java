/*
 * Runs one UNIT plan of ten ItemService tests through ReplayTestBase. Each test decides pass or
 * fail on the real result in a different way: a full expectedResult, a LENIENT partial match,
 * JSONPath assertions, snapshots named at top level or inside a verification block, and an
 * expected exception given by simple name or by recorded error JSON. fails() runs single-test
 * plans that must throw AssertionError and reads what TestResultCollector stored under that plan's
 * id. Snapshots go under SNAPSHOTS, which is cleared before the plan is built.
 */
package io.meldetro.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.test_result.TestResultCollector;
import io.meldetro.replay.test_result.TestResultDTO;
import io.meldetro.replay.test_result.VerifyMessage;
import io.meldetro.replay.verify.SnapshotManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Each verification mode decides pass/fail on the real result of a UNIT METHOD replay; snapshots
 * go to the directory the subclass names.
 */
class VerificationReplayTest extends ReplayTestBase {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final String SNAPSHOTS = "target/verification-snapshots";

    @Override
    protected String getSnapshotsDirectory() {
        return SNAPSHOTS;
    }

    /** One test of ItemService.method with the given verification fields ('…' for "…"). */
    static String test(String method, String verification) {
        // Every single quote becomes a double quote, so callers write JSON without escaping, and
        // no value can hold a literal single quote.
        return ("{'name':'" + method + "','entrypoint':{'beanClass':'com.example.verify.ItemService','method':'"
                + method + "'}," + verification + "}").replace('\'', '"');
    }

    static TestPlan plan(UUID id, String... tests) {
        // idScriptData is the key that TestResultCollector files results under, which fails()
        // relies on.
        return ReplayFixtures.testPlan("{\"idScriptData\":\"" + id + "\",\"testMode\":\"UNIT\",\"tests\":["
                + String.join(",", tests) + "]}");
    }

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        // Cleared before the plan is built, so no snapshot file from an earlier run is compared
        // against.
        FileSystemUtils.deleteRecursively(Path.of(SNAPSHOTS).toFile());
        // The boom errorJson is a JSON string whose quotes are escaped. After the quote swap it
        // reads "{\"exceptionType\":\"java.lang.IllegalStateException\",\"message\":\"boom\"}".
        return List.of(new ReplayTestConfiguration(plan(UUID.randomUUID(),
                test("item", "'expectedResult':{'name':'widget','qty':7,'tag':'new'}"),
                test("item", "'expectedResult':{'name':'widget'},'jsonCompareMode':'LENIENT'"),
                test("item", "'assertions':[{'type':'equals','path':'$.qty','value':7},"
                        + "{'type':'matches','path':'$.name','value':'wid.*'}]"),
                test("item", "'useSnapshot':true,'snapshotPath':'item'"),
                test("item", "'verification':{'useSnapshot':true,'snapshotPath':'item'}"),
                test("web", "'useSnapshot':true,'snapshotPath':'web'"),
                test("web", "'verification':{'useSnapshot':true,'snapshotPath':'web'}"),
                test("web", "'expectedResult':{'name':'widget','qty':7,'tag':'new'}"),
                test("boom", "'expectException':'IllegalStateException'"),
                test("boom", "'expectedError':{'errorJson':'{\\\"exceptionType\\\":\\\"java.lang.IllegalStateException\\\","
                        + "\\\"message\\\":\\\"boom\\\"}'}")),
                "verification"));
    }

    /** Runs a failing test and gives the verify block recorded for it. */
    private VerifyMessage fails(String test) {
        // A fresh id, so the collector entry read below holds only this run.
        UUID id = UUID.randomUUID();
        // A failed verification surfaces as AssertionError, and its result is still recorded.
        assertThrows(AssertionError.class, () -> executeTest(new ReplayTestConfiguration(plan(id, test), "failing")));
        TestResultDTO recorded = TestResultCollector.getMapTestResultDTO().get(id).get(0);
        assertEquals(Boolean.FALSE, recorded.getIsSuccess());
        return recorded.getVerifyMessage();
    }

    @Test
    void failingVerificationsFailAndAreRecorded() throws Exception {
        // Expected "gadget" against the actual "widget". The recorded block shows both sides and a
        // "Result mismatch" message.
        VerifyMessage wrong = fails(test("item", "'expectedResult':{'name':'gadget','qty':7,'tag':'new'}"));
        assertTrue(wrong.getExpected().contains("gadget"), wrong.getExpected());
        assertTrue(wrong.getActual().contains("widget"), wrong.getActual());
        assertTrue(wrong.getMessage().contains("Result mismatch"), wrong.getMessage());
        // Without LENIENT, a partial object fails where the same object passed in LENIENT mode
        // above.
        fails(test("item", "'expectedResult':{'name':'widget'}"));
        fails(test("web", "'expectedResult':{'name':'gadget'}"));
        fails(test("item", "'assertions':[{'type':'equals','path':'$.qty','value':8}]"));
        // An exception is thrown, but not the expected type.
        fails(test("boom", "'expectException':'IllegalArgumentException'"));
        // No exception is thrown where one is expected.
        assertTrue(fails(test("item", "'expectException':'IllegalStateException'"))
                .getMessage().contains("completed successfully"));
        Files.createDirectories(Path.of(SNAPSHOTS));
        // qty is 8 here while item returns 7. The snapshot comparison names the changed path as "~
        // $.qty".
        Files.writeString(Path.of(SNAPSHOTS, "changed.json"), "{\"name\":\"widget\",\"qty\":8,\"tag\":\"new\"}");
        assertTrue(fails(test("item", "'useSnapshot':true,'snapshotPath':'changed'")).getMessage().contains("~ $.qty"));
    }

    @Test
    void updateKeepsTheBackupBesideTheSnapshot() throws Exception {
        // A separate subdirectory keeps these files apart from the plan's snapshots.
        SnapshotManager snapshots = new SnapshotManager(SNAPSHOTS + "/update");
        snapshots.save(Map.of("qty", 7), "orders/current");
        snapshots.update(Map.of("qty", 8), "orders/current");
        // The slash in "orders/current" becomes an underscore in the file name, and the backup
        // sits beside the snapshot as .backup.json.
        assertTrue(Files.exists(Path.of(SNAPSHOTS, "update", "orders_current.backup.json")));
    }
}
