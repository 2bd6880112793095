/*
 * Immutable order row that OrderService reads to build its view.
 */
package com.example.orders;

public record Order(Long id, String item, int quantity) {
}
