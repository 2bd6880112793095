/*
 * Replays recorded outbound HTTP calls. For a live request it picks one unused WEB_REQUEST trace
 * from the stub factory's trace list, then turns that trace into a status code, headers, body and
 * optional error. Candidates are narrowed by call site, with a retry for any call site when none
 * fits, then by HTTP method, URI and, when both sides have one, request body; the lowest order
 * among the rest wins. Each chosen trace goes into a per-thread identity set so it is not picked
 * again, and clearSession empties that set.
 */
package io.meldetro.replay.agent;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.utils.JsonConvert;
import io.meldetro.replay.utils.TestUtils;
import io.meldetro.replay.utils.ThrowableDeserializer;
import io.meldetro.replay.utils.UrlMatchNormalizer;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class RestTemplateTraceReplayHandler {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateTraceReplayHandler.class);

    /**
     * Read again on every URI comparison, so a changed property applies to the next match. Any
     * value other than PATH_AND_QUERY, including the STRICT default, also compares scheme and
     * authority.
     */
    private static String uriMatchMode() {
        return System.getProperty("meldetro.replay.rest.uri.matchMode", "STRICT").trim().toUpperCase(Locale.ROOT);
    }
    /**
     * Tracked by reference through IdentityHashMap, so two trace objects with equal fields are
     * consumed separately. Being thread-local, concurrent threads do not consume each other's
     * traces.
     */
    private static final ThreadLocal<Set<TestPlan.TraceDefinition>> USED_TRACES =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));


    /**
     * Returns null when there is no trace data or no candidate survives the filters. A non-null
     * result is marked used before returning.
     */
    public static TestPlan.TraceDefinition findMatchingTrace(String httpMethod,String url, Object requestBody,
                                                      String callerClass, String callerMethod) {

        List<TestPlan.TraceDefinition> traces = RepositoryStubFactory.getTraceData();
        if (traces == null || traces.isEmpty()) return null;
        Set<TestPlan.TraceDefinition> used = USED_TRACES.get();

        String normalizedMethod = normalizeHttpMethod(httpMethod);
        List<TestPlan.TraceDefinition> candidates = traces.stream()
                .filter(td -> td.typeTrace == TestPlan.TypeTrace.WEB_REQUEST)
                .filter(td -> td.restUri != null)
                .filter(td -> !used.contains(td))
                .filter(td -> {
                    // A trace with both caller class and method recorded matches only that exact
                    // caller. A trace with either one blank matches any caller.
                    if (td.placeCall != null && StringUtils.isNotBlank(td.placeCall.className) && StringUtils.isNotBlank(td.placeCall.method)) {
                        if (Objects.equals(td.placeCall.className, callerClass)
                                && Objects.equals(td.placeCall.method, callerMethod)) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                })
                .filter(td -> td.restMethod == null || Objects.equals(normalizeHttpMethod(td.restMethod), normalizedMethod))
                .filter(td -> uriMatches(td.restUri, url))
                .collect(Collectors.toList());

        // No trace recorded at this call site: retry without the caller restriction
        if (candidates.isEmpty()) {
            candidates = traces.stream()
                    .filter(td -> td.typeTrace == TestPlan.TypeTrace.WEB_REQUEST)
                    .filter(td -> td.restUri != null)
                    .filter(td -> !used.contains(td))
                    .filter(td -> td.restMethod == null || Objects.equals(normalizeHttpMethod(td.restMethod), normalizedMethod))
                    .filter(td -> uriMatches(td.restUri, url))
                    .collect(Collectors.toList());
        }

        if (candidates.isEmpty()) {
            return null;
        }


        // Bodies are compared only when both are present. A trace recorded with a body still
        // matches a call whose body is null, and a trace with a blank body matches any body.
        candidates = candidates.stream()
                .filter(td -> {
                    if (StringUtils.isBlank(td.restRequestBody)) return true;
                    if (requestBody == null) return true;
                    return compareBodies(td.restRequestBody, requestBody);
                })
                .collect(Collectors.toList());

        // When the body filter removes every candidate, no trace is returned, even if some trace
        // matched by URI alone.
        if (candidates.isEmpty()) {
            return null;
        }

        // Used traces are already filtered out, so repeated identical calls get the 1st, 2nd, 3rd…
        // recorded order: the lowest remaining order wins and unordered traces come last.
        TestPlan.TraceDefinition selected = candidates.stream()
                .sorted(Comparator.comparingInt(td -> td.order != null ? td.order : Integer.MAX_VALUE))
                .findFirst()
                .orElse(null);

        // Marking the trace here is what makes the next identical call move on to the next
        // remaining order.
        if (selected != null) {
            used.add(selected);
        }
        return selected;
    }


    /**
     * Result of buildResponse. error is non-null only when the trace held an error string that
     * deserialized.
     */
    public static class ReplayResponse {
        public final int statusCode;
        public final Map<String, List<String>> headers;
        public final String body;
        public final Throwable error;

        public ReplayResponse(int statusCode, Map<String, List<String>> headers, String body, Throwable error) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
            this.error = error;
        }
    }

    /**
     * Returns null for a null trace. A failed error deserialization is logged and leaves error
     * null, so a response is still built. The status falls back to 200 when the recorded status is
     * blank or not numeric.
     */
    public static ReplayResponse buildResponse(TestPlan.TraceDefinition trace) {
        if (trace == null) return null;

        Throwable error = null;
        if (StringUtils.isNotBlank(trace.error)) {
            try {
                error = ThrowableDeserializer.deserialize(trace.error);
            } catch (Exception e) {
                log.warn("Failed to deserialize error from trace: {}", e.getMessage());
            }
        }

        int statusCode = parseStatus(trace.restResponseStatusCode);
        Map<String, List<String>> headers = parseHeaders(trace.restResponseHeaders);

        String body = trace.restResponseBody;
        // Only a null body falls back to returnValue; an empty recorded body stays empty.
        if (body == null) {
            body = trace.returnValue;
        }
        body = normalizeBodyForHttp(body);

        return new ReplayResponse(statusCode, headers, body, error);
    }

    /**
     * Only text starting with '[' or '{' after trimming is re-serialised: it is read as typed JSON
     * and written back with the shared mapper. Blank text, other text and text that fails to parse
     * come back unchanged and untrimmed.
     */
    private static String normalizeBodyForHttp(String body) {
        if (StringUtils.isBlank(body)) {
            return body;
        }

        String trimmed = body.trim();
        if (!trimmed.startsWith("[") && !trimmed.startsWith("{")) {
            return body;
        }

        try {
            Object restored = JsonConvert.objectFromJsonWithType(trimmed);
            return JsonConvert.mapper.writeValueAsString(restored);
        } catch (Exception ignored) {
            return body;
        }
    }



    /**
     * Must run between replay sessions. Otherwise used traces carry over on a reused thread.
     */
    public static void clearSession() {
        // withInitial supplies a fresh empty set on the thread's next get.
        USED_TRACES.remove();
    }

    /**
     * If the recorded body cannot be parsed, the fallback Objects.equals is true only when the
     * actual body is a String equal to the recorded text.
     */
    private static boolean compareBodies(String traceBody, Object actualBody) {
        try {
            Object traceObj = JsonConvert.objectFromJsonWithType(traceBody);
            return TestUtils.comparableObjects(traceObj, actualBody);
        } catch (Exception e) {
            log.debug("Failed to parse bodies as JSON, using string comparison: {}", e.getMessage());
            return Objects.equals(traceBody, actualBody);
        }
    }

    /**
     * The recorded query acts as a subset: each recorded key must appear in the actual query, and
     * extra actual keys are ignored. Example: trace /items?id=5&page=* against
     * /items?page=2&id=5&x=1 matches, because id has the value 5 and page only needs to be
     * present. Query values are compared still percent-encoded. If either URI fails to parse, the
     * two canonical forms from UrlMatchNormalizer are compared instead.
     */
    private static boolean uriMatches(String traceUri, String actualUri) {
        if (StringUtils.isBlank(traceUri) || StringUtils.isBlank(actualUri)) return false;

        try {
            URI tUri = URI.create(traceUri.trim());
            URI aUri = URI.create(actualUri.trim());

            if ("PATH_AND_QUERY".equals(uriMatchMode())) {
                // This mode ignores scheme and host, so a recorded call to one host matches the
                // same path on another host.
                if (!Objects.equals(decodePath(tUri), decodePath(aUri))) return false;
            }else {
                String tBase = tUri.getScheme() + "://" + tUri.getAuthority() + decodePath(tUri);
                String aBase = aUri.getScheme() + "://" + aUri.getAuthority() + decodePath(aUri);
                if (!Objects.equals(tBase, aBase)) return false;
            }
            Map<String, List<String>> tQuery = parseQueryParams(tUri.getRawQuery());
            // A trace recorded without a query accepts any actual query.
            if (tQuery.isEmpty()) return true;

            Map<String, List<String>> aQuery = parseQueryParams(aUri.getRawQuery());
            for (var e : tQuery.entrySet()) {
                String key = e.getKey();
                List<String> expectedValues = e.getValue();

                List<String> actualValues = aQuery.get(key);
                // A key must be present even when its expected value is a wildcard.
                if (actualValues == null || actualValues.isEmpty()) return false;

                if (expectedValues == null || expectedValues.isEmpty()) continue;

                // One expected value matching any actual value for the key is enough. Example:
                // trace ?t=a&t=b matches actual ?t=b.
                boolean anyExpectedMatched = false;
                for (String expected : expectedValues) {
                    if (isWildcard(expected)) { anyExpectedMatched = true; break; }
                    for (String act : actualValues) {
                        if (Objects.equals(expected, act)) { anyExpectedMatched = true; break; }
                    }
                    if (anyExpectedMatched) break;
                }
                if (!anyExpectedMatched) return false;
            }

            return true;
        } catch (Exception e) {
            return Objects.equals(UrlMatchNormalizer.canonicalizeForMatch(traceUri),
                    UrlMatchNormalizer.canonicalizeForMatch(actualUri));
        }
    }

    private static String decodePath(URI uri) {
        String rawPath = uri.getRawPath();
        if (rawPath == null || rawPath.isBlank()) {
            return "";
        }
        try {
            return URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return rawPath;
        }
    }

    private static boolean isWildcard(String s) {
        if (s == null) return false;
        String t = s.trim();
        // Surrounding whitespace is ignored, so " * " also counts.
        return "*".equals(t) || "*****".equals(t);
    }

    /**
     * Splits on '&' and on the first '='. For example, "a=b=c&flag&a=d" gives a → [b=c, d] and
     * flag → [""]. Parts with a blank key are dropped, and a repeated key collects its values in
     * order. Every list holds at least one value, and insertion order is kept.
     */
    private static Map<String, List<String>> parseQueryParams(String rawQuery) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) return out;

        for (String part : rawQuery.split("&")) {
            if (part.isBlank()) continue;
            int idx = part.indexOf('=');
            final String k;
            final String v;
            if (idx < 0) {
                k = part;
                v = "";
            } else {
                k = part.substring(0, idx);
                v = part.substring(idx + 1);
            }

            if (k.isBlank()) continue;

            out.computeIfAbsent(k, __ -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String normalizeUri(String uri) {
        if (StringUtils.isBlank(uri)) return uri;
        try {
            URI u = URI.create(uri.trim());
            String base = new URI(u.getScheme(), u.getAuthority(), u.getPath(), null, null).toString();
            String q = u.getQuery();
            if (q == null) return base;

            List<String> parts = Arrays.stream(q.split("&"))
                    .filter(StringUtils::isNotBlank)
                    .sorted()
                    .toList();
            return base + "?" + String.join("&", parts);
        } catch (Exception e) {
            return uri.trim();
        }
    }

    /**
     * Null stays null, so a trace with no method and a call with no method both normalize to null.
     */
    private static String normalizeHttpMethod(String m) {
        return m == null ? null : m.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Any integer is accepted as is, even outside the HTTP status range.
     */
    private static int parseStatus(String s) {
        if (StringUtils.isBlank(s)) return HttpStatus.OK.value();
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return HttpStatus.OK.value();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> parseHeaders(String headersStr) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(headersStr)) return result;

        String trimmed = headersStr.trim();

        if (trimmed.contains("\"@class\"")) {
            try {
                Object obj = JsonConvert.objectFromJsonWithType(trimmed);
                if (obj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    for (Map.Entry<String, Object> e : map.entrySet()) {
                        String key = e.getKey();
                        if (key == null) continue;
                        Object value = e.getValue();
                        if (value instanceof Collection<?> c) {
                            List<String> values = new ArrayList<>();
                            for (Object v : c) values.add(Objects.toString(v, ""));
                            result.put(key, values);
                        } else if (e.getValue() != null) {
                            result.put(key, List.of(Objects.toString(e.getValue(), "")));
                        }
                    }
                    return result;
                }
                // Typed JSON that parses to something other than a map yields empty headers
                // without trying the other formats. If typed parsing throws, the plain JSON
                // attempt runs next.
                return result;
            } catch (Exception ignored) {}
        }

        try {
            Map<String, Object> map = JsonConvert.mapper.readValue(trimmed, Map.class);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                if (key == null) continue;
                Object value = e.getValue();

                if (value instanceof Collection<?> c) {
                    List<String> values = new ArrayList<>();
                    for (Object v : c) values.add(Objects.toString(v, ""));
                    result.put(key, values);
                } else if (e.getValue() != null) {
                    result.put(key, List.of(Objects.toString(e.getValue(), "")));
                }
            }
            return result;
        } catch (Exception e) {
            // Line parsing uses the untrimmed original text. Each name keeps one value, and a
            // later line with the same name overwrites the earlier one. Lines without a colon, or
            // starting with one, are skipped. For example, "Content-Type: text/plain" gives
            // Content-Type → [text/plain].
            for (String line : headersStr.split("\\r?\\n")) {
                int idx = line.indexOf(':');
                if (idx > 0) {
                    String k = line.substring(0, idx).trim();
                    String v = line.substring(idx + 1).trim();
                    if (!k.isEmpty()) {
                        result.put(k, List.of(v));
                    }
                }
            }
            return result;
        }
    }


}
