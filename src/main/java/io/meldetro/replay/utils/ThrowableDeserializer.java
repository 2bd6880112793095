/*
 * Reads JSON text into a Throwable through one static ObjectMapper, set up once with
 * ThrowableDeserializerModule, and rethrows any failure from reading unchecked.
 */
package io.meldetro.replay.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.meldetro.replay.utils.simple_module.ThrowableDeserializerModule;

import lombok.Lombok;

public class ThrowableDeserializer {

    private static final ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        mapper.registerModule(new ThrowableDeserializerModule());
    }

    public static Throwable deserialize(String json) {
        try {
            return mapper.readValue(json, Throwable.class);
        } catch (Throwable e) {
            // sneakyThrow rethrows the caught Throwable itself, checked ones included, without
            // wrapping it or declaring it.
            throw Lombok.sneakyThrow(e);
        }
    }

}
