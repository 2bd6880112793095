/*
 * Makes outgoing HTTP calls through the injected RestTemplate and QuoteClient and joins their
 * string bodies with "|". Each public method returns whatever those clients give back and does no
 * failure handling of its own.
 */
package com.example.outgoing;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Test fixture: the service a replay calls; its outgoing calls go to a port nothing answers.
 */
@Service
public class QuoteService {
    static final String BASE_URL = "http://127.0.0.1:9";

    private final RestTemplate restTemplate;
    private final QuoteClient quoteClient;

    public QuoteService(RestTemplate restTemplate, QuoteClient quoteClient) {
        this.restTemplate = restTemplate;
        this.quoteClient = quoteClient;
    }

    public String quote() {
        return restTemplate.getForObject(BASE_URL + "/api/quote?id=7&lang=en", String.class);
    }

    public String twoQuotes() {
        // Java evaluates the concatenation left to right, so the first quote() call supplies the
        // text before the "|" and the second the text after it.
        return quote() + "|" + quote();
    }

    public String orderAndQuote() {
        return quoteClient.create("{\"id\":7}") + "|" + quote();
    }
}
