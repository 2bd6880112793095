package com.example.verify;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Test fixture: a service whose results the verification tests check.
 */
public class ItemService {
    private static long calls;

    public Map<String, Object> item() {
        return Map.of("name", "widget", "qty", 7L, "tag", "new");
    }

    /** The Date header differs on every call. */
    public ResponseEntity<Map<String, Object>> web() {
        HttpHeaders headers = new HttpHeaders();
        headers.setDate(System.currentTimeMillis() + 1000L * ++calls);
        return new ResponseEntity<>(item(), headers, HttpStatus.OK);
    }

    public Object boom() {
        throw new IllegalStateException("boom");
    }
}
