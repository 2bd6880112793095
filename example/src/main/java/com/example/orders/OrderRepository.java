package com.example.orders;

/**
 * Storage of orders; the replay answers it from the recorded traces.
 */
public interface OrderRepository {
    Order findOrder(Long id);
}
