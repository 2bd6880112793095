package com.example.random;

import java.time.Instant;
import java.time.LocalDate;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

/**
 * Test fixture: a service that stamps ids, dates and random numbers.
 */
public class StampService {
    private static final Logger log = Logger.getLogger(StampService.class.getName());

    /** Logs first: the log record takes its own Instant.now(). */
    public String stamp() {
        log.info("stamping");
        return UUID.randomUUID() + "|" + LocalDate.now() + "|" + Instant.now();
    }

    public String twoIds() {
        return UUID.randomUUID() + "|" + UUID.randomUUID();
    }

    public String roll() {
        return ThreadLocalRandom.current().nextInt(1, 7) + "|" + new SplittableRandom().nextDouble();
    }

    /** Version 4 and a date after the recorded one only when the real methods ran. */
    public String fresh() {
        return UUID.randomUUID().version() + "|" + LocalDate.now().isAfter(LocalDate.of(2021, 3, 4));
    }
}
