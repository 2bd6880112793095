package com.example.shop;

import org.springframework.beans.factory.annotation.Value;

/**
 * Test fixture: a bean whose @Value fields, constructor parameter and settings come from the
 * environment.
 */
public class LimitService {
    @Value("${shop.name}")
    private String name;
    @Value("${shop.region:EU}")
    private String region;
    @Value("${shop.missing}")
    private int missing;
    private final int limit;
    private final ShopProperties props;

    public LimitService(@Value("${shop.limit}") int limit, ShopProperties props) {
        this.limit = limit;
        this.props = props;
    }

    public String describe() {
        return name + "|" + region + "|" + missing + "|" + limit + "|" + props.getCurrency() + "|" + props.getTimeout();
    }
}
