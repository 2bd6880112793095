package com.example.component;

/**
 * Test fixture: a repository with no implementation in the app, answered from traces.
 */
public interface OrderRepository {
    Long findAmount(Long id);
}
