package com.example.outgoing;

import feign.Headers;
import feign.RequestLine;

/**
 * Test fixture: the Feign client of the app.
 */
public interface QuoteClient {
    @RequestLine("POST /quotes")
    @Headers("Content-Type: application/json")
    String create(String body);
}
