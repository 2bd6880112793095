/*
 * Maps HTTP requests under /orders onto OrderService and plain values. place builds its answer
 * from the path, query, header and body, search echoes its query values, and shipped turns the id
 * into a date. mine reads the signed-in principal, and cancel always throws.
 */
package com.example.web;

import java.time.LocalDate;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test fixture: the controller WEB replays call.
 */
@RestController
@RequestMapping("/orders")
public class OrderController {
    private final OrderService service;

    public OrderController(OrderService service) {
        this.service = service;
    }

    @PostMapping("/{id}")
    public ResponseEntity<Order> place(@PathVariable Long id, @RequestParam String currency,
                                       @RequestHeader("X-Shop") String shop, @RequestBody Order draft) {
        // Answers 201 with a new Order whose status comes from the service and whose note joins
        // shop, currency and the draft's note with "|", e.g. "s|EUR|n".
        return ResponseEntity.status(201).body(new Order(id, service.status(id), shop + "|" + currency + "|" + draft.note()));
    }

    /**
     * tag defaults to the empty string, so /orders/search?q=a answers "a|".
     */
    @GetMapping("/search")
    public String search(@RequestParam String q, @RequestParam(defaultValue = "") String tag) {
        return q + "|" + tag;
    }

    @GetMapping("/{id}/shipped")
    public LocalDate shipped(@PathVariable Long id) {
        // The id becomes the day of the month, so only 1 to 31 give a date; any other value makes
        // LocalDate.of throw DateTimeException.
        return LocalDate.of(2024, 5, id.intValue());
    }

    @GetMapping("/mine")
    public String mine(@AuthenticationPrincipal Customer customer) {
        return "customer " + customer.name();
    }

    @DeleteMapping("/{id}")
    public void cancel(@PathVariable Long id) {
        // No DELETE completes normally; the exception message carries the id.
        throw new IllegalStateException("order " + id + " is shipped");
    }
}
