/*
 * Sends java.net.http HttpRequest objects through HttpURLConnection and rebuilds the reply as an
 * HttpResponse, so callers keep the HttpClient request and response types; PATCH requests go
 * straight to the secure HttpClient instead. For every other method a connection is opened, given
 * the method, timeouts and headers, and sent the request body after the BodyPublisher has been
 * drained into a byte array. The status, headers and full body are then read, and the bytes are
 * pushed synchronously through the caller's BodyHandler. Small private Flow and response classes
 * stand in for the subscription, response info and response that HttpClient would normally supply.
 */
package io.meldetro.replay.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes HTTP requests over HttpURLConnection, PATCH requests over HttpClient.
 * HTTPS requests are sent with certificate and hostname verification.
 *
 * @example
 * <pre>
 * HttpRequestExecutor executor = new HttpRequestExecutor();
 * HttpRequest request = HttpRequest.newBuilder()
 *     .uri(URI.create("https://api.example.com/data"))
 *     .GET()
 *     .build();
 * HttpResponse response = executor.execute(request);
 * </pre>
 */
public class HttpRequestExecutor {

    private static final Logger log = LoggerFactory.getLogger(HttpRequestExecutor.class);
    private static final HostnameVerifier NOOP_HOSTNAME_VERIFIER = (host, sslSession) -> true;
    private static final SSLSocketFactory INSECURE_SSL_SOCKET_FACTORY = createInsecureSslSocketFactory();

    /**
     * Client that carries PATCH requests in execute; every other method bypasses it and uses
     * HttpURLConnection.
     */
    private final HttpClient secureClient;
    private final HttpClient insecureClient;

    public HttpRequestExecutor() {
        this.secureClient = HttpClientConfig.createDefaultClient();
        this.insecureClient = HttpClientConfig.createInsecureClient();
    }

    /**
     * Takes both clients as given with no null check, so a null secureClient only surfaces as a
     * NullPointerException on the first PATCH request.
     */
    public HttpRequestExecutor(HttpClient secureClient, HttpClient insecureClient) {
        this.secureClient = secureClient;
        this.insecureClient = insecureClient;
    }
    /**
     * Execute HTTP request and return response as String.
     *
     * @param request The HTTP request to execute
     * @return HttpResponse with String body
     * @throws Exception if request fails
     */
    public HttpResponse<String> execute(HttpRequest request) throws Exception {
        // BodyHandlers.ofString decodes using the charset from the Content-Type header, falling
        // back to UTF-8 when none is given.
        return execute(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Execute HTTP request with custom body handler.
     *
     * @param request The HTTP request to execute
     * @param bodyHandler Handler for processing response body
     * @return HttpResponse with custom body type
     * @throws Exception if request fails
     */
    public <T> HttpResponse<T> execute(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler) throws Exception {
        String url = request.uri().toString();
        boolean insecure = false;
        log.debug("Executing HTTP {} request to {} (insecureSsl={})", request.method(), url, insecure);
        // HttpURLConnection rejects PATCH, so it goes through HttpClient.
        HttpResponse<T> response = "PATCH".equals(request.method())
                ? secureClient.send(request, bodyHandler)
                : executeWithConnection(request, bodyHandler, insecure);
        // Reached for any status the server returns, including 404 or 500, because readResponse
        // turns error statuses into normal responses rather than exceptions.
        log.debug("Request successful. Status: {}", response.statusCode());
        return response;
    }

    /**
     * Execute HTTP request asynchronously and return response as String.
     *
     * @param request The HTTP request to execute
     * @return CompletableFuture with HttpResponse
     */
    public CompletableFuture<HttpResponse<String>> executeAsync(HttpRequest request) {
        return executeAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Execute HTTP request asynchronously with custom body handler.
     *
     * @param request The HTTP request to execute
     * @param bodyHandler Handler for processing response body
     * @return CompletableFuture with HttpResponse
     */
    public <T> CompletableFuture<HttpResponse<T>> executeAsync(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so each call holds a
        // pool thread blocked for the whole request.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return execute(request, bodyHandler);
            } catch (Exception e) {
                // Checked exceptions cannot leave the Supplier, so they are wrapped; the future
                // then completes exceptionally with the original exception as its cause.
                throw new CompletionException(e);
            }
        });
    }

    private <T> HttpResponse<T> executeWithConnection(
            HttpRequest request,
            HttpResponse.BodyHandler<T> bodyHandler,
            boolean insecure
    ) throws Exception {
        // Declared outside the try so finally can disconnect it; it stays null, and nothing is
        // disconnected, when openConnection itself throws.
        HttpURLConnection connection = null;
        try {
            connection = openConnection(request, insecure);
            // Order matters: method, timeouts, headers and streaming mode must all be set before
            // getOutputStream or getResponseCode opens the connection, otherwise HttpURLConnection
            // rejects the change.
            applyRequestConfig(connection, request);
            writeRequestBody(connection, request);
            return readResponse(connection, request, bodyHandler);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(HttpRequest request, boolean insecure) throws IOException {
        // toURL throws IllegalArgumentException for a relative URI, and schemes such as file yield
        // a non-HTTP connection that the check below rejects.
        URLConnection rawConnection = request.uri().toURL().openConnection();
        if (!(rawConnection instanceof HttpURLConnection connection)) {
            throw new IllegalStateException("Only HTTP/HTTPS protocols are supported: " + request.uri());
        }
        if (insecure && connection instanceof HttpsURLConnection httpsConnection) {
            httpsConnection.setSSLSocketFactory(INSECURE_SSL_SOCKET_FACTORY);
            httpsConnection.setHostnameVerifier(NOOP_HOSTNAME_VERIFIER);
        }
        return connection;
    }

    private void applyRequestConfig(HttpURLConnection connection, HttpRequest request) throws Exception {
        // Accepts only HttpURLConnection's known verbs (GET, POST, HEAD, OPTIONS, PUT, DELETE,
        // TRACE); any other custom method name throws ProtocolException here.
        connection.setRequestMethod(request.method());
        connection.setConnectTimeout(toMillis(HttpClientConfig.DEFAULT_CONNECT_TIMEOUT));
        // The request timeout becomes a read timeout, which bounds each blocking read rather than
        // the whole exchange; the connect timeout always comes from HttpClientConfig.
        connection.setReadTimeout(toMillis(request.timeout().orElse(HttpClientConfig.DEFAULT_REQUEST_TIMEOUT)));

        // addRequestProperty appends instead of replacing, so a header with several values, such
        // as two Accept entries, is sent once per value.
        request.headers().map().forEach((name, values) -> {
            for (String value : values) {
                connection.addRequestProperty(name, value);
            }
        });
    }

    private void writeRequestBody(HttpURLConnection connection, HttpRequest request) throws Exception {
        // Builder GET() and DELETE() leave no publisher, so those requests return here without
        // ever enabling output.
        Optional<HttpRequest.BodyPublisher> bodyPublisherOpt = request.bodyPublisher();
        if (bodyPublisherOpt.isEmpty()) {
            return;
        }

        HttpRequest.BodyPublisher bodyPublisher = bodyPublisherOpt.get();
        // The whole body is buffered in memory before the connection is touched, so its length is
        // known when the streaming mode is chosen.
        byte[] payload = readBodyPublisher(bodyPublisher);

        connection.setDoOutput(true);
        // For ofString("abc") the length is 3, giving fixed-length mode with Content-Length 3; a
        // POST built with noBody() reports 0 and sends an empty fixed-length body; a publisher
        // reporting -1 (unknown) hits neither branch and keeps the default buffered mode.
        long contentLength = bodyPublisher.contentLength();
        if (contentLength >= 0 && contentLength <= Integer.MAX_VALUE) {
            connection.setFixedLengthStreamingMode((int) contentLength);
        } else if (contentLength > Integer.MAX_VALUE) {
            connection.setChunkedStreamingMode(8192);
        }

        // getOutputStream connects and sends the headers; try-with-resources closes the stream so
        // the body is complete before the response is read.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(payload);
            outputStream.flush();
        }
    }

    private <T> HttpResponse<T> readResponse(
            HttpURLConnection connection,
            HttpRequest request,
            HttpResponse.BodyHandler<T> bodyHandler
    ) throws Exception {
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line arrives, throwing IOException if no valid HTTP response comes back.
        int statusCode = connection.getResponseCode();
        HttpHeaders headers = toHttpHeaders(connection.getHeaderFields());
        byte[] responseBytes = readResponseBytes(connection, statusCode);
        T body = mapBody(responseBytes, statusCode, headers, bodyHandler);

        return new SimpleHttpResponse<>(
                statusCode,
                headers,
                body,
                request,
                request.uri(),
                HttpClient.Version.HTTP_1_1,
                extractSslSession(connection)
        );
    }

    private byte[] readResponseBytes(HttpURLConnection connection, int statusCode) throws IOException {
        InputStream responseStream = null;
        try {
            // HttpURLConnection's getInputStream throws for statuses of 400 and above, so for
            // example a 404 body is read from the error stream. If getInputStream throws anyway,
            // the error stream is tried, and the original exception is rethrown only when that is
            // null too.
            if (statusCode >= 400) {
                responseStream = connection.getErrorStream();
            } else {
                responseStream = connection.getInputStream();
            }
        } catch (IOException readException) {
            responseStream = connection.getErrorStream();
            if (responseStream == null) {
                throw readException;
            }
        }

        // getErrorStream returns null when the server sent no error body, which becomes an empty
        // array and thus an empty body for the handler.
        if (responseStream == null) {
            return new byte[0];
        }

        try (InputStream inputStream = responseStream) {
            return inputStream.readAllBytes();
        }
    }

    /**
     * getHeaderFields stores the status line under a null key, and HttpHeaders.of rejects null
     * names, so such entries are dropped. Values are copied into new lists. Names are compared
     * case-insensitively by HttpHeaders.of, so two keys differing only in case would make it throw
     * IllegalArgumentException.
     */
    private HttpHeaders toHttpHeaders(Map<String, List<String>> rawHeaderFields) {
        Map<String, List<String>> normalizedHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : rawHeaderFields.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            normalizedHeaders.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return HttpHeaders.of(normalizedHeaders, (name, value) -> true);
    }

    private <T> T mapBody(byte[] responseBytes, int statusCode, HttpHeaders headers, HttpResponse.BodyHandler<T> bodyHandler)
            throws Exception {
        // The version is reported as HTTP_1_1 for every response built here.
        HttpResponse.ResponseInfo responseInfo = new SimpleResponseInfo(statusCode, headers, HttpClient.Version.HTTP_1_1);
        HttpResponse.BodySubscriber<T> subscriber = bodyHandler.apply(responseInfo);
        // All bytes are pushed in one onNext regardless of requested demand, and onNext is skipped
        // for an empty body. For a 5-byte body "hello" with ofString, the subscriber gets one
        // buffer of 5 bytes and its body completes as "hello".
        subscriber.onSubscribe(new NoOpSubscription());
        if (responseBytes.length > 0) {
            subscriber.onNext(Collections.singletonList(ByteBuffer.wrap(responseBytes)));
        }
        subscriber.onComplete();
        try {
            // Unwrapping ExecutionException lets callers see the handler's own exception; a cause
            // that is not an Exception, such as an Error, is wrapped in RuntimeException.
            return subscriber.getBody().toCompletableFuture().get();
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag that get() cleared before rethrowing, so code higher up
            // the call stack still sees the interruption.
            Thread.currentThread().interrupt();
            throw interruptedException;
        } catch (ExecutionException executionException) {
            Throwable cause = executionException.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private byte[] readBodyPublisher(HttpRequest.BodyPublisher bodyPublisher) throws Exception {
        BodyCollectorSubscriber subscriber = new BodyCollectorSubscriber();
        // awaitBody blocks until the publisher signals onComplete or onError, so this works
        // whether the publisher delivers on this thread or another.
        bodyPublisher.subscribe(subscriber);
        return subscriber.awaitBody();
    }

    private Optional<SSLSession> extractSslSession(HttpURLConnection connection) {
        return Optional.empty();
    }

    /**
     * Null maps to 0, which HttpURLConnection treats as no timeout. A positive duration under one
     * millisecond, such as 500 microseconds, truncates to 0 and is raised to 1 so it does not turn
     * into an infinite wait; zero and negative durations also become 1. 30 seconds gives 30000,
     * and anything above Integer.MAX_VALUE milliseconds is clamped.
     */
    private int toMillis(Duration timeout) {
        if (timeout == null) {
            return 0;
        }
        long millis = timeout.toMillis();
        if (millis <= 0) {
            return 1;
        }
        return millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) millis;
    }

    private static SSLSocketFactory createInsecureSslSocketFactory() {
        return HttpClientConfig.createInsecureSslContext().getSocketFactory();
    }

    /**
     * Check if exception is SSL-related.
     */
    private boolean isSSLException(Throwable exception) {
        if (exception == null) {
            return false;
        }

        // Direct SSL exception
        if (exception instanceof SSLException) {
            return true;
        }

        // Check cause chain
        Throwable cause = exception.getCause();
        while (cause != null) {
            if (cause instanceof SSLException) {
                return true;
            }
            cause = cause.getCause();
        }

        // Check message for SSL-related keywords
        String message = exception.getMessage();
        if (message != null) {
            String lowerMessage = message.toLowerCase();
            return lowerMessage.contains("ssl") ||
                   lowerMessage.contains("certificate") ||
                   lowerMessage.contains("handshake") ||
                   lowerMessage.contains("pkix path building failed") ||
                   lowerMessage.contains("no subject alternative") ||
                   lowerMessage.contains("hostname");
        }

        return false;
    }

    /**
     * Get the secure client instance.
     */
    public HttpClient getSecureClient() {
        return secureClient;
    }

    /**
     * Get the insecure client instance.
     */
    public HttpClient getInsecureClient() {
        return insecureClient;
    }

    /**
     * Minimal ResponseInfo passed to BodyHandler.apply, so a handler can choose its subscriber
     * from the status and headers just as it would with HttpClient.
     */
    private static final class SimpleResponseInfo implements HttpResponse.ResponseInfo {
        private final int statusCode;
        private final HttpHeaders headers;
        private final HttpClient.Version version;

        private SimpleResponseInfo(int statusCode, HttpHeaders headers, HttpClient.Version version) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.version = version;
        }

        @Override
        public int statusCode() {
            return statusCode;
        }

        @Override
        public HttpHeaders headers() {
            return headers;
        }

        @Override
        public HttpClient.Version version() {
            return version;
        }
    }

    /**
     * Requests and cancellation can be ignored because mapBody pushes the whole body eagerly and
     * then completes.
     */
    private static final class NoOpSubscription implements Flow.Subscription {
        @Override
        public void request(long n) {
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Collects a request BodyPublisher's output into one byte array, exposed through a future that
     * completes on onComplete or fails on onError.
     */
    private static final class BodyCollectorSubscriber implements Flow.Subscriber<ByteBuffer> {
        private final CompletableFuture<byte[]> bodyFuture = new CompletableFuture<>();
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            // Unbounded demand lets the publisher send every buffer without further request calls.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(ByteBuffer item) {
            // A read-only view has its own position, so copying out the remaining bytes leaves the
            // publisher's buffer untouched.
            ByteBuffer copy = item.asReadOnlyBuffer();
            byte[] chunk = new byte[copy.remaining()];
            copy.get(chunk);
            buffer.write(chunk, 0, chunk.length);
        }

        @Override
        public void onError(Throwable throwable) {
            bodyFuture.completeExceptionally(throwable);
        }

        @Override
        public void onComplete() {
            bodyFuture.complete(buffer.toByteArray());
        }

        byte[] awaitBody() throws Exception {
            try {
                return bodyFuture.get();
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                throw interruptedException;
            } catch (ExecutionException executionException) {
                Throwable cause = executionException.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Immutable response assembled from the connection's results; previousResponse is always empty
     * and uri is the request's URI, even if HttpURLConnection followed a redirect.
     */
    private static final class SimpleHttpResponse<T> implements HttpResponse<T> {
        private final int statusCode;
        private final HttpHeaders headers;
        private final T body;
        private final HttpRequest request;
        private final URI uri;
        private final HttpClient.Version version;
        private final Optional<SSLSession> sslSession;

        private SimpleHttpResponse(
                int statusCode,
                HttpHeaders headers,
                T body,
                HttpRequest request,
                URI uri,
                HttpClient.Version version,
                Optional<SSLSession> sslSession
        ) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
            this.request = request;
            this.uri = uri;
            this.version = version;
            this.sslSession = sslSession;
        }

        @Override
        public int statusCode() {
            return statusCode;
        }

        @Override
        public HttpRequest request() {
            return request;
        }

        @Override
        public Optional<HttpResponse<T>> previousResponse() {
            return Optional.empty();
        }

        @Override
        public HttpHeaders headers() {
            return headers;
        }

        @Override
        public T body() {
            return body;
        }

        @Override
        public Optional<SSLSession> sslSession() {
            return sslSession;
        }

        @Override
        public URI uri() {
            return uri;
        }

        @Override
        public HttpClient.Version version() {
            return version;
        }
    }
}
