package com.example.component;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Test fixture: a Kafka-style listener; topic and group come from the environment.
 */
@Component
public class OrderListener {
    @Value("${kafka.topic}")
    private String topic;
    @Value("${kafka.group.id}")
    private String group;

    public String onMessage(String payload, Map<String, Object> headers) {
        return topic + "|" + group + "|" + payload;
    }
}
