package com.example.shop;

/**
 * Test fixture: a repository with no implementation, answered from traces.
 */
public interface PriceRepository {
    Long findPrice(Long id);
}
