package io.meldetro.replay.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class HttpRequestExecutorTest {

    @Test
    void patchReachesTheServerWithItsBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items/7";
            assertEquals("PATCH {}", HttpRequestBuilder.create(url).method("PATCH").body("{}")
                    .execute(new HttpRequestExecutor()).body());
        } finally {
            server.stop(0);
        }
    }
}
