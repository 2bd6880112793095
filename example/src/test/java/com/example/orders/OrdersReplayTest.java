/*
 * Runs the recorded replay against the orders application by giving ReplayTestBase its
 * configurations and its snapshot folder.
 */
package com.example.orders;

import io.meldetro.replay.ReplayTestBase;
import io.meldetro.replay.dto.ReplayTestConfiguration;
import io.meldetro.replay.dto.ReplayTestUtils;

import java.util.List;

/**
 * Replays the recorded calls of replay/orders.json against this application.
 */
class OrdersReplayTest extends ReplayTestBase {

    @Override
    protected List<ReplayTestConfiguration> getTestConfigurations() {
        // The configurations are read from the JSON file, with com.example.orders passed as the
        // package list.
        return ReplayTestUtils.fromFiles(List.of("com.example.orders"), "src/test/resources/replay/orders.json");
    }

    @Override
    protected String getSnapshotsDirectory() {
        return "src/test/resources/snapshots";
    }
}
