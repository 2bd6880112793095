package io.meldetro.replay.test_result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.meldetro.replay.TestMode;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans from @Bean methods: two configuration classes that need each other's beans are built once
 * each, the second need of a bean already being built gets a mock.
 */
class UnitTestRunnerTest {

    static class Alpha {}

    static class Beta {}

    @Configuration
    static class AlphaConfig {
        Beta beta;

        @Bean
        Alpha alpha() {
            return new Alpha();
        }
    }

    @Configuration
    static class BetaConfig {
        Alpha alpha;

        @Bean
        Beta beta() {
            return new Beta();
        }
    }

    @Test
    void configurationClassesNeedingEachOtherAreBuilt() throws Exception {
        System.setProperty("meldetro.replay.beanDiscovery.preferBean", "true");
        try {
            AlphaConfig config = (AlphaConfig) UnitTestRunner.createInstance(AlphaConfig.class, TestMode.UNIT, null);
            assertEquals(Beta.class, config.beta.getClass());
        } finally {
            System.clearProperty("meldetro.replay.beanDiscovery.preferBean");
        }
    }
}
