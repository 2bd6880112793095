/*
 * Runs book inside a Spring transaction and calls LedgerWriter.write, which needs an active
 * transaction, so the write works only when reached through book's transactional proxy.
 */
package com.example.component;

import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Test fixture: a transactional call into a bean that needs the caller's transaction.
 */
@Service
public class LedgerService {
    private final LedgerWriter writer;

    public LedgerService(LedgerWriter writer) {
        this.writer = writer;
    }

    @Transactional
    public String book(Long id) {
        return writer.write(id);
    }

    @Component
    public static class LedgerWriter {
        /**
         * MANDATORY throws when no transaction is active, so calling write on the bean outside
         * book fails.
         */
        @Transactional(propagation = Propagation.MANDATORY)
        public String write(Long id) {
            return "booked " + id;
        }
    }
}
