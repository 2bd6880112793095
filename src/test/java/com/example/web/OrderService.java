/*
 * Returns the repository's status for an id in upper case; a null status makes toUpperCase throw
 * NullPointerException.
 */
package com.example.web;

import org.springframework.stereotype.Service;

/**
 * Test fixture: the service the controller calls.
 */
@Service
public class OrderService {
    private final OrderRepository repository;

    public OrderService(OrderRepository repository) {
        this.repository = repository;
    }

    public String status(Long id) {
        return repository.findStatus(id).toUpperCase();
    }
}
