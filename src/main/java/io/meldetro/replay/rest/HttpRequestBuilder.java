package io.meldetro.replay.rest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Fluent builder for building HTTP requests for replay tests.
 * Provides convenient methods for GET/POST/PUT/DELETE requests with JSON support.
 *
 * @example
 * <pre>
 * HttpRequest request = HttpRequestBuilder.post("http://api.example.com/data")
 *     .jsonBody("{\"key\": \"value\"}")
 *     .withMeldeTroHeaders()
 *     .build();
 * </pre>
 */
public class HttpRequestBuilder {

    private final String url;
    private final Map<String, String> headers;
    private String method;
    private String body;
    private Duration timeout;

    private HttpRequestBuilder(String url) {
        this.url = url;
        this.headers = new HashMap<>();
        this.method = "GET";
        this.timeout = HttpClientConfig.DEFAULT_REQUEST_TIMEOUT;
    }

    // ==================== Factory Methods ====================

    /**
     * Create a new request builder for any URL.
     */
    public static HttpRequestBuilder create(String url) {
        return new HttpRequestBuilder(url);
    }

    /**
     * Create a GET request builder.
     */
    public static HttpRequestBuilder get(String url) {
        return new HttpRequestBuilder(url).method("GET");
    }

    /**
     * Create a POST request builder.
     */
    public static HttpRequestBuilder post(String url) {
        return new HttpRequestBuilder(url).method("POST");
    }

    /**
     * Create a PUT request builder.
     */
    public static HttpRequestBuilder put(String url) {
        return new HttpRequestBuilder(url).method("PUT");
    }

    /**
     * Create a DELETE request builder.
     */
    public static HttpRequestBuilder delete(String url) {
        return new HttpRequestBuilder(url).method("DELETE");
    }

    /**
     * Create a JSON POST request builder.
     */
    public static HttpRequestBuilder postJson(String url, String json) {
        return new HttpRequestBuilder(url)
                .method("POST")
                .jsonBody(json);
    }

    // ==================== Configuration Methods ====================

    /**
     * Set the HTTP method.
     */
    public HttpRequestBuilder method(String method) {
        this.method = method.toUpperCase();
        return this;
    }

    /**
     * Set the request body.
     */
    public HttpRequestBuilder body(String body) {
        this.body = body;
        return this;
    }

    /**
     * Set JSON request body with Content-Type and Accept headers.
     */
    public HttpRequestBuilder jsonBody(String json) {
        this.body = json;
        return header(RestApiConfig.HEADER_CONTENT_TYPE, RestApiConfig.CONTENT_TYPE_JSON)
               .header(RestApiConfig.HEADER_ACCEPT, RestApiConfig.CONTENT_TYPE_JSON);
    }

    /**
     * Add a single header.
     */
    public HttpRequestBuilder header(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * Add multiple headers.
     */
    public HttpRequestBuilder headers(Map<String, String> additionalHeaders) {
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        return this;
    }

    /**
     * Add standard JSON headers (Content-Type and Accept).
     */
    public HttpRequestBuilder withJsonHeaders() {
        return header(RestApiConfig.HEADER_CONTENT_TYPE, RestApiConfig.CONTENT_TYPE_JSON)
               .header(RestApiConfig.HEADER_ACCEPT, RestApiConfig.CONTENT_TYPE_JSON);
    }

    /**
     * Add MeldeTro replay headers (X-MeldeTro-Access-Token and X-MeldeTro-Method-Module-Name).
     */
    public HttpRequestBuilder withMeldeTroHeaders() {
        return   header(RestApiConfig.HEADER_ACCESS_TOKEN, RestApiConfig.getAccessToken())
                .header(RestApiConfig.HEADER_ACCESS_MODULE_NAME, RestApiConfig.getModuleName());
    }

    /**
     * Set custom timeout for this request.
     */
    public HttpRequestBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    // ==================== Build Method ====================

    /**
     * Build the HTTP request.
     *
     * @return HttpRequest ready to be sent
     */
    public HttpRequest build() {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(timeout);

        // Add headers
        headers.forEach(requestBuilder::header);

        // Set body and method
        HttpRequest.BodyPublisher bodyPublisher = body != null && !body.isEmpty()
                ? HttpRequest.BodyPublishers.ofString(body)
                : HttpRequest.BodyPublishers.noBody();

        switch (method) {
            case "GET":
                requestBuilder.GET();
                break;
            case "POST":
                requestBuilder.POST(bodyPublisher);
                break;
            case "PUT":
                requestBuilder.PUT(bodyPublisher);
                break;
            case "DELETE":
                requestBuilder.DELETE();
                break;
            default:
                requestBuilder.method(method, bodyPublisher);
                break;
        }

        return requestBuilder.build();
    }

    /**
     * Build and execute the request immediately.
     *
     * @param executor The HTTP executor to use
     * @return HttpResponse
     * @throws Exception if execution fails
     */
    public HttpResponse<String> execute(HttpRequestExecutor executor) throws Exception {
        return executor.execute(build());
    }
}
