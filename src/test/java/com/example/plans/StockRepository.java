package com.example.plans;

/**
 * Test fixture: a repository with no implementation, answered from traces.
 */
public interface StockRepository {
    Long count();
}
