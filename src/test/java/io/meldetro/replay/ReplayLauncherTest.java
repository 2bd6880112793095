/*
 * Starts one ReplayLauncher for the whole class from a plan file written to a temporary directory,
 * then checks that single started context twice: the value its entrypoint returns and the
 * environment start() builds from the plan's context properties and its applicationEnvironment.
 * The traces of the first ComponentReplayTest test are put into RepositoryStubFactory before the
 * launcher starts. close() shuts the launcher and resets ComponentReplayTest's shared state once
 * all tests have run, so the needed order is setTraceData, start, the tests, then close.
 */
package io.meldetro.replay;

import io.meldetro.replay.spring.RepositoryStubFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.env.Environment;

/**
 * ReplayLauncher used directly on a plan file: the entrypoint result, and the property rules of
 * start() seen in the started context's environment, where the forced config location and
 * exclusions stay.
 */
class ReplayLauncherTest {

    static ReplayLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Only the recorded traces of this test are used; the plan file below has no traces of its
        // own.
        TestPlan.TestDefinition recorded = new ComponentReplayTest().getTestConfigurations().get(0)
                .getTestPlanObject().tests.get(0);
        RepositoryStubFactory.setTraceData(recorded.traces);
        // shop.mode and server.port are set in both maps so the tests can see which one wins.
        // applicationEnvironment also carries a value of asterisks, a config-server URI, its own
        // config location and an exclusion. The args field holds typed JSON as a string, so
        // ARGS_ID_7 is written in as a JSON string literal.
        Path plan = Files.writeString(dir.resolve("plan.json"), """
                {"testMode":"COMPONENT",
                 "context":{"mainClass":"com.example.component.ComponentApp",
                   "properties":{"spring.main.web-application-type":"none","shop.mode":"plan",
                     "server.port":"8080","eureka.client.enabled":"true"}},
                 "applicationEnvironment":{"shop.mode":"env","shop.region":"north","shop.secret":"******",
                   "spring.cloud.config.uri":"http://config","server.port":"9090",
                   "spring.config.location":"optional:classpath:/elsewhere/",
                   "spring.autoconfigure.exclude":"org.springframework.boot.autoconfigure.gson.GsonAutoConfiguration"},
                 "entrypoint":{"beanClass":"com.example.component.OrderService","method":"total","args":%s}}"""
                .formatted(ReplayFixtures.json(ComponentReplayTest.ARGS_ID_7)));
        // The context that start() creates is the one the property test reads through
        // getContext().
        launcher = ReplayLauncher.fromJson(plan).start();
    }

    @AfterAll
    static void close() {
        launcher.close();
        ComponentReplayTest.reset();
    }

    @Test
    void invokesTheEntrypointOfAPlanFile() throws Throwable {
        // 120 is what the entrypoint returns for id 7 when its repository answers from the
        // installed traces.
        assertEquals(120L, launcher.invoke());
    }

    @Test
    void planPropertiesWinAndInfrastructureAndMaskedValuesAreDropped() {
        Environment env = launcher.getContext().getEnvironment();
        // In both maps; the plan's "plan" wins over the environment's "env".
        assertEquals("plan", env.getProperty("shop.mode"));
        // Only in applicationEnvironment, so it comes through unchanged.
        assertEquals("north", env.getProperty("shop.region"));
        // The value of asterisks is dropped, not passed on as text.
        assertNull(env.getProperty("shop.secret"));
        assertNull(env.getProperty("spring.cloud.config.uri"));
        // The plan says "true", but start() forces false.
        assertEquals("false", env.getProperty("eureka.client.enabled"));
        // Both 8080 from the plan and 9090 from the environment give way to 0.
        assertEquals("0", env.getProperty("server.port"));
        // The recorded location is replaced with this forced one.
        assertEquals("optional:classpath:/__meldetro_replay_no_config__/", env.getProperty("spring.config.location"));
        String exclude = env.getProperty("spring.autoconfigure.exclude");
        // The recorded Gson exclusion stays, and the security exclusion is added next to it.
        assertTrue(exclude.contains("GsonAutoConfiguration") && exclude.contains("SecurityAutoConfiguration"), exclude);
    }
}
