package com.example.web;

/**
 * Test fixture: the principal a replay hands to @AuthenticationPrincipal.
 */
public record Customer(String name) {
}
