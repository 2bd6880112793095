package com.example.web;

/**
 * Test fixture: the body the controller reads and returns.
 */
public record Order(Long id, String status, String note) {
}
