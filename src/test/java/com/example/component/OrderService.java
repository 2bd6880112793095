package com.example.component;

import org.springframework.stereotype.Service;

/**
 * Test fixture: the service a replay calls; no bean provides its repository.
 */
@Service
public class OrderService {
    private final OrderRepository repository;

    public OrderService(OrderRepository repository) {
        this.repository = repository;
    }

    public Long total(Long id) {
        return repository.findAmount(id) * 3;
    }
}
