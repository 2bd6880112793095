package com.example.web;

/**
 * Test fixture: a repository with no implementation, answered from traces.
 */
public interface OrderRepository {
    String findStatus(Long id);
}
