package com.example.plans;

/**
 * Test fixture: the service the plan files replay.
 */
public class StockService {
    private final StockRepository repository;

    public StockService(StockRepository repository) {
        this.repository = repository;
    }

    public Long stock() {
        return repository.count() + 1;
    }
}
