/*
 * Holds two settings that Spring Boot binds through the setters from properties under the
 * shop.props prefix; each getter returns null until its setter has run.
 */
package com.example.shop;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Test fixture: settings bound from the plan's applicationEnvironment.
 */
@ConfigurationProperties("shop.props")
public class ShopProperties {
    private String currency;
    private Duration timeout;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }
}
