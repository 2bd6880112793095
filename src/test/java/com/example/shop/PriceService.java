/*
 * Computes results from a PriceRepository answer and from its own arguments; total doubles the
 * looked-up price, so a price of 40 gives 80.
 */
package com.example.shop;

import java.util.LinkedList;
import java.util.TreeSet;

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

    /**
     * Prefixes the joined parts with their count: label("-", "a", "b") gives "2a-b", and no parts
     * give "0".
     */
    public String label(String sep, String... parts) {
        return parts.length + String.join(sep, parts);
    }

    public String firsts(TreeSet<String> sorted, LinkedList<String> linked) {
        return sorted.first() + linked.getFirst();
    }
}
