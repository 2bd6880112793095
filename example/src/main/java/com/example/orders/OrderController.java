/*
 * Serves GET /orders/{id} by passing the path id to OrderService.getOrder and returning the
 * resulting OrderView as the response body.
 */
package com.example.orders;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {
    private final OrderService service;

    public OrderController(OrderService service) {
        this.service = service;
    }

    @GetMapping("/orders/{id}")
    public OrderService.OrderView get(@PathVariable Long id) {
        return service.getOrder(id);
    }
}
