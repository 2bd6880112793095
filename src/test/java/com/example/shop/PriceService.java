package com.example.shop;

/**
 * Test fixture: the service a replay calls.
 */
public class PriceService {
    private final PriceRepository repository;

    public PriceService(PriceRepository repository) {
        this.repository = repository;
    }

    public Long total(Long id) {
        return repository.findPrice(id) * 2;
    }
}
