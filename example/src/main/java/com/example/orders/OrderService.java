/*
 * Loads an order through OrderRepository and maps it to an OrderView whose bulk flag is derived
 * from the quantity.
 */
package com.example.orders;

import org.springframework.stereotype.Service;

@Service
public class OrderService {
    private final OrderRepository repository;

    public OrderService(OrderRepository repository) {
        this.repository = repository;
    }

    /** Orders of ten or more items ship in bulk. */
    public OrderView getOrder(Long id) {
        // findOrder must return an order, because a null result fails on the accessor calls below.
        Order order = repository.findOrder(id);
        // For example, quantity 10 gives bulk true and quantity 9 gives false.
        return new OrderView(order.id(), order.item(), order.quantity(), order.quantity() >= 10);
    }

    public record OrderView(Long id, String item, int quantity, boolean bulk) {
    }
}
