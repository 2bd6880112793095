package io.meldetro.replay.agent.outgoing;

import java.util.List;

/**
 * Recorded RANDOM values for the replay. UnitAgent puts this class into the bootstrap class loader,
 * so it may use JDK types only.
 *
 * <p>Each entry is {placeClassName, placeMethod, className, method, parsedValue, order}.
 */
public final class NowRandomSpyCache {
    public static volatile List<Object[]> RANDOM_REPLAY_TRACES;

    private NowRandomSpyCache() {}

    public static void clearRandomReplaySession() {
    }
}
