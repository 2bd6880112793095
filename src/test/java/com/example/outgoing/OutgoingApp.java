package com.example.outgoing;

import feign.Feign;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * Test fixture: the app of the COMPONENT replays, with its own RestTemplate and Feign client beans.
 */
@SpringBootApplication
public class OutgoingApp {
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public QuoteClient quoteClient() {
        return Feign.builder().target(QuoteClient.class, QuoteService.BASE_URL);
    }
}
