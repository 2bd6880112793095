/*
 * Checks that ReplayTestUtils.fromRestApiWithJsonContentConfigFile loads replay configurations
 * using server settings it reads from a YAML file on the test classpath. The YAML is written just
 * before the load, once the server's base URL is known, and it is deleted right after. The other
 * test therefore finds no file and expects a failure that names it.
 */
package io.meldetro.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.dto.ReplayTestUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Configurations loaded from the monitoring API with serverUrl, token, moduleName and packedScanner
 * taken from config-profiling-api.yml on the classpath; the file exists only while
 * getTestConfigurations reads it, since the server's port is a free one.
 */
class MonitoringApiConfigFileReplayTest extends ReplayTestBase {

    static final UUID ID = UUID.fromString("00000000-0000-0000-0000-0000000000c3");
    static final Path CONFIG_FILE = Path.of("target/test-classes/config-profiling-api.yml");

    @RegisterExtension
    static final MonitoringApiStandIn server = new MonitoringApiStandIn().withTestPlan(ID);

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        try {
            // The server's baseUrl is set in its beforeAll, which the static extension runs before
            // any test, so the file holds the live URL and the free port.
            Files.writeString(CONFIG_FILE, """
                    meldetro:
                      monitoring:
                        serverUrl: %s
                        token: %s
                        moduleName: %s
                        packedScanner: [com.example.shop]
                    """.formatted(server.baseUrl, MonitoringApiStandIn.TOKEN, MonitoringApiStandIn.MODULE));
            List<ReplayTestConfiguration> configs = ReplayTestUtils.fromRestApiWithJsonContentConfigFile(List.of(ID.toString()));
            // The server holds one configuration, the one for ID.
            assertEquals(1, configs.size(), "configurations from the server");
            return configs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Deleting in finally removes the file even when loading or the assertion fails, and
            // aMissingConfigFileFailsWithItsName relies on its absence.
            CONFIG_FILE.toFile().delete();
        }
    }

    @Test
    void aMissingConfigFileFailsWithItsName() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ReplayTestUtils.fromRestApiWithJsonContentConfigFile(List.of(ID.toString())));
        // The file name is looked for in the cause's message, so the thrown exception must wrap
        // the original error.
        assertTrue(e.getCause().getMessage().contains("config-profiling-api.yml"), e.getCause().getMessage());
    }
}
