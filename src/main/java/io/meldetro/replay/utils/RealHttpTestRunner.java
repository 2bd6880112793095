/*
 * Replays a recorded plan's entry request as a real HTTP call to the locally running embedded
 * server and returns the reply as a Spring ResponseEntity. executeRealHttpRequest takes the port
 * from the Spring Environment and points the recorded URL at localhost on that port through
 * replaceHostAndPort. It builds the request from the plan's method, body and headers, where the
 * headers are parsed by parseHeaders and filtered through HEADERS_TO_STRIP, then sends it with a
 * fresh HttpClient. Connect and I/O failures are rethrown as IllegalStateException carrying a
 * diagnostic hint, and the class keeps no mutable state between calls.
 */
package io.meldetro.replay.utils;

import io.meldetro.replay.CallTestType;
import io.meldetro.replay.Plan;
import io.meldetro.replay.rest.HttpClientConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * Выполняет реальные HTTP запросы к стартованному embedded серверу.
 * Используется для plan с callType="WEB".
 */
public class RealHttpTestRunner {

    private static final Logger log = LoggerFactory.getLogger(RealHttpTestRunner.class);

    // hop-by-hop и проблемные заголовки — выкидываем
    private static final Set<String> HEADERS_TO_STRIP = Set.of(
            "content-length", "transfer-encoding", "host", "connection", "keep-alive", "te", "upgrade"
    );

    /**
     * Requires plan.entrypoint and its url to be non-null, else fails before any network use; the
     * result is a ResponseEntity with a String or null body, returned as Object.
     */
    public static Object executeRealHttpRequest(Plan plan, Environment environment) throws Exception {
        if (plan.entrypoint == null || plan.entrypoint.url == null) {
            throw new IllegalStateException("entrypoint.url is required for WEB callType");
        }

        // Получаем порт сервера из environment
        // Сначала пробуем local.server.port (актуальный порт при использовании server.port=0)
        // Затем server.port (если задан явно)
        String port = environment.getProperty("local.server.port");
        // local.server.port wins when present, so with server.port=0 the real random port is used;
        // if neither property is set the port falls back to 8080.
        if (port == null) {
            port = environment.getProperty("server.port", "8080");
        }
        log.info("Using server port: {}", port);

        // Извлекаем путь из оригинального URL
        String originalUrl = plan.entrypoint.url;
        // Only scheme, raw path and raw query survive the rewrite; the recorded host and port are
        // replaced, while fragment and user-info are not carried over.
        String actualUrl = replaceHostAndPort(originalUrl, "localhost", port);

        // A missing callTestType means GET; the enum constant's name is passed verbatim as the
        // HTTP method token.
        String methodName = (plan.callTestType != null) ? plan.callTestType.name() : CallTestType.GET.name();

        log.info("Executing REAL HTTP {} request: {} -> {}", methodName, originalUrl, actualUrl);

        // Тело: только если есть текст; иначе noBody
        String body = plan.entrypoint.body;
        // An empty string counts as no body, exactly like null, here and in the Content-Type
        // checks below.
        HttpRequest.BodyPublisher bodyPublisher = (body != null && !body.isEmpty())
                ? HttpRequest.BodyPublishers.ofString(body)
                : HttpRequest.BodyPublishers.noBody();

        // URI.create runs outside the try below, so a malformed URL (for instance one returned
        // unchanged by replaceHostAndPort) escapes as IllegalArgumentException rather than the
        // hinted IllegalStateException.
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
                .uri(URI.create(actualUrl))
                .method(methodName, bodyPublisher)
                .timeout(HttpClientConfig.DEFAULT_REQUEST_TIMEOUT);

        // Добавляем заголовки, НЕ стартовые (host/content-length/transfer-encoding и т.п.)
        boolean hasContentType = false;
        // Headers are stored as a JSON string; if parsing fails parseHeaders yields an empty map,
        // so the request goes out with no recorded headers.
        if (plan.entrypoint.headers != null && !plan.entrypoint.headers.isEmpty()) {
            Map<String, List<String>> parsedHeaders = parseHeaders(plan.entrypoint.headers);
            for (Map.Entry<String, List<String>> entry : parsedHeaders.entrySet()) {
                String name = entry.getKey();
                List<String> values = entry.getValue();
                if (name == null) continue;
                String lower = name.toLowerCase();
                if (HEADERS_TO_STRIP.contains(lower)) continue;
                // Without a body a recorded Content-Type is dropped, so a bodiless request does
                // not announce a media type.
                if ((body == null || body.isEmpty()) && "content-type".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("content-type".equalsIgnoreCase(name)) {
                    hasContentType = true;
                }
                // Each value becomes its own header line, so multi-valued headers are repeated;
                // null values are skipped.
                for (String v : values) {
                    if (v != null) {
                        reqBuilder.header(name, v);
                    }
                }
            }
        }

        // A body with no recorded Content-Type gets application/json as the default.
        if (body != null && !body.isEmpty() && !hasContentType) {
            reqBuilder.header("Content-Type", "application/json");
        }

        HttpRequest httpRequest = reqBuilder.build();

        // A new client per call: the connect timeout lives on the client, while the overall
        // request timeout was set on the request.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(HttpClientConfig.DEFAULT_CONNECT_TIMEOUT)
                .build();

        try {
            // Blocks until the whole body is read as a String; InterruptedException is not caught
            // and leaves through the method's throws clause.
            HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            log.info("Received HTTP {} from {}", httpResponse.statusCode(), actualUrl);

            // Конвертируем заголовки в Spring HttpHeaders
            HttpHeaders responseHeaders = new HttpHeaders();
            httpResponse.headers().map().forEach((headerName, headerValues) -> {
                if (headerName != null) {
                    responseHeaders.put(headerName, headerValues);
                }
            });

            String responseBody = httpResponse.body();
            // An empty response body is turned into null, so callers see null rather than "" for
            // bodiless replies.
            if (responseBody != null && responseBody.isEmpty()) {
                responseBody = null;
            }

            return ResponseEntity.status(httpResponse.statusCode())
                    .headers(responseHeaders)
                    .body(responseBody);

        } catch (ConnectException e) {
            String hint = "Could not connect to embedded server at " + actualUrl
                    + ". Check that the server started successfully and is listening on port " + port + ".";
            log.error(hint, e);
            throw new IllegalStateException(hint, e);
        } catch (IOException e) {
            // IO во время send почти всегда значит, что сервер закрыл соединение или упал
            // при обработке запроса. Реальный 500/stacktrace в этом случае лежит в server-логах.
            String hint = "I/O error during HTTP " + methodName + " " + actualUrl
                    + ". The embedded server likely crashed during request processing. "
                    + "Check Tomcat / Spring MVC logs above for server-side exceptions. "
                    + "Common causes: missing trace data for outgoing HTTP calls, "
                    + "broken ObjectMapper / message converters, or a filter/interceptor failure.";
            log.error(hint, e);
            throw new IllegalStateException(hint, e);
        }
    }

    /**
     * Заменяет host и port в URL, сохраняя путь и query параметры
     */
    private static String replaceHostAndPort(String originalUrl, String newHost, String newPort) {
        try {
            URI uri = new URI(originalUrl);
            // A URL without a scheme, such as a bare path, is given http.
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            String path = uri.getRawPath() != null ? uri.getRawPath() : "";
            String query = uri.getRawQuery();

            // Собираем новый URL
            String newUrl = scheme + "://" + newHost + ":" + newPort + path;
            if (query != null && !query.isEmpty()) {
                newUrl += "?" + query;
            }
            return newUrl;
        } catch (Exception e) {
            // Если парсинг не удался, возвращаем URL как есть
            log.warn("Failed to parse URL: {}, using as-is", originalUrl, e);
            // On URISyntaxException the original URL is used, so the request would target the
            // recorded host instead of localhost.
            return originalUrl;
        }
    }

    /**
     * Парсит JSON строку headers в Map
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> parseHeaders(String headersJson) {
        try {
            // Any non-Map result yields an empty map; the cast is unchecked, so the value types
            // are not verified to be lists of strings here.
            Object parsed = JsonConvert.objectFromJsonWithType(headersJson);
            if (parsed instanceof Map) {
                return (Map<String, List<String>>) parsed;
            }
            return Map.of();
        } catch (Exception e) {
            log.warn("Failed to parse headers JSON: {}", e.getMessage());
            return Map.of();
        }
    }
}
