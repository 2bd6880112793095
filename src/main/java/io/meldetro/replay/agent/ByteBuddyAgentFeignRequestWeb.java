/*
 * Makes outgoing Feign HTTP calls answer from recorded traces instead of the network, by
 * installing ByteBuddy interceptors on Feign types. The interceptor on Encoder.encode pushes the
 * request body object onto OutgoingFeignBodyContext. The interceptor on Client.execute then pops
 * that body and reads the URL and HTTP method from the request by reflection. It finds the first
 * application frame on the stack and asks RestTemplateTraceReplayHandler for a matching trace. A
 * hit becomes a feign.Response built by reflection; a miss throws, so the encode push is meant to
 * come before the execute pop for the same call.
 */
package io.meldetro.replay.agent;

import io.meldetro.replay.TestPlan;
import io.meldetro.replay.agent.outgoing.OutgoingFeignBodyContext;
import io.meldetro.replay.spring.RepositoryStubFactory;
import io.meldetro.replay.utils.TestUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.SuperMethod;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

public class ByteBuddyAgentFeignRequestWeb {


    /**
     * Chains two type transformations onto the given builder and returns the result. Both
     * Class.forName lookups sit in one try, so if either Feign type cannot be loaded the untouched
     * builder is returned and neither interception is installed.
     */
    public static AgentBuilder init(AgentBuilder agentBuilder) {
        try {
            // Feign types are only referenced by name and resolved here, so this class compiles
            // without Feign on the classpath.
            Class<?> clientClass = Class.forName("feign.Client");
            
            // Intercept Feign Client.execute() to replay WEB_REQUEST traces
            AgentBuilder clientAgentBuilder = agentBuilder.type(
                    ElementMatchers.isSubTypeOf(clientClass)
                            .and(ElementMatchers.not(ElementMatchers.nameContains("loadbalancer")))
            ).transform((builder, typeDescription, classLoader, module, protectionDomain) ->
                    builder
                            .method(ElementMatchers.named("execute"))
                            .intercept(MethodDelegation.to(FeignClientReplayInterceptor.class))
            );

            // Capture the request body passed to Encoder.encode(object, type, template)
            Class<?> encoderClass = Class.forName("feign.codec.Encoder");
            // Only the three-argument encode(object, bodyType, template) is matched; its first
            // argument is the body object that the interceptor captures.
            return clientAgentBuilder.type(ElementMatchers.isSubTypeOf(encoderClass))
                    .transform((builder, typeDescription, classLoader, module, protectionDomain) -> builder
                            .method(ElementMatchers.named("encode").and(ElementMatchers.takesArguments(3)))
                            .intercept(MethodDelegation.to(FeignEncoderInterceptor.class))
                    );
        } catch (Exception e) {
            System.err.println("Feign Client class not found in ClassLoader: " + e.getMessage());
            return agentBuilder;
        }
    }


    /**
     * Runs around every matched Encoder.encode and always delegates to the real encoder, so
     * encoding output is unchanged.
     */
    public static class FeignEncoderInterceptor {

        @RuntimeType
        public static Object intercept(
                @SuperCall Callable<?> zuper,
                @AllArguments Object[] args
        ) throws Throwable {
            try {
                // A null or absent body pushes nothing, so a body-less request leaves the context
                // untouched for the following pop.
                if (args != null && args.length > 0) {
                    Object bodyObj = args[0];
                    if (bodyObj != null) {
                        OutgoingFeignBodyContext.push(bodyObj);
                    }
                }
            } catch (Exception e) {
                // Body capture must not affect encoding
            }
            return zuper.call();
        }
    }


    /**
     * Replaces Client.execute: the response comes only from a matching trace, and every other
     * outcome ends in an exception.
     */
    public static class FeignClientReplayInterceptor {
        
        @RuntimeType
        public static Object intercept(
                @SuperCall Callable<Object> zuper,
                @SuperMethod Method superMethod,
                @This Object proxy,
                @AllArguments Object[] args
        ) throws Throwable {
            
            System.err.println("FeignClientReplayInterceptor.intercept() invoked");

            // args[0] is the feign.Request; url() and httpMethod() are looked up on its runtime
            // class so no Feign type is needed at compile time.
            Object request = args[0];
            
            String url = null;
            String httpMethod = null;
            
            Class<?> requestClass = request.getClass();
            Method urlMethod = requestClass.getMethod("url");
            Method httpMethodMethod = requestClass.getMethod("httpMethod");
            
            url = (String) urlMethod.invoke(request);
            Object httpMethodEnum = httpMethodMethod.invoke(request);
            // The enum's toString gives the plain method name, for example "GET", which is the
            // form passed to trace matching.
            httpMethod = httpMethodEnum != null ? httpMethodEnum.toString() : null;

            // Takes the body pushed by the encoder during this call so that trace matching can
            // compare request payloads as well as URL and method.
            Object requestBody = OutgoingFeignBodyContext.pop();

            StackTraceElement caller = findCaller();
            // With no configured scan packages or no matching frame, caller class and method
            // become empty strings instead of null.
            String callerClass = caller != null ? caller.getClassName() : "";
            String callerMethod = caller != null ? caller.getMethodName() : "";

            TestPlan.TraceDefinition trace = RestTemplateTraceReplayHandler.findMatchingTrace(
                    httpMethod,
                    url,
                    requestBody,
                    callerClass,
                    callerMethod
            );

            if (trace != null) {
                System.out.println("✓ Feign replay: Found trace for " + httpMethod + " " + url);
                RestTemplateTraceReplayHandler.ReplayResponse replayResponse =
                        RestTemplateTraceReplayHandler.buildResponse(trace);

                if (replayResponse != null) {
                    // A recorded failure is rethrown as-is, so the calling code sees the same
                    // exception path it saw when the trace was captured.
                    if (replayResponse.error != null) {
                        throw replayResponse.error;
                    }
                    return buildMockedFeignResponse(replayResponse, request);
                }
            }

            System.err.println("✗ Feign replay: NO trace found for " + httpMethod + " " + url);
            System.err.println("  Caller: " + callerClass + "." + callerMethod);
            System.err.println("  Available traces: " +
                    (RepositoryStubFactory.getTraceData() != null ? RepositoryStubFactory.getTraceData().size() : 0));

            // Failing fast keeps an untraced call from silently reaching a real service or
            // returning an empty result.
            throw new IllegalStateException(
                    "Feign call to " + url + " has no matching trace. " +
                    "Either add WEB_REQUEST trace for this call or check URL/method matching logic."
            );
        }

        /**
         * Walks the current stack from the top and returns the first frame that is outside agent,
         * ByteBuddy, Feign and JDK classes and inside one of the configured package prefixes.
         * Thread.getStackTrace itself appears as a java.lang.Thread frame and is skipped by the
         * "java." rule.
         */
        static StackTraceElement findCaller() {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            List<String> packedScannerRaw = TestUtils.getPackedScanner();
            if (packedScannerRaw == null || packedScannerRaw.isEmpty()) {
                return null;
            }

            List<String> packedScanner = new ArrayList<>(packedScannerRaw.size());
            for (String p : packedScannerRaw) {
                if (p == null || p.isBlank()) continue;
                // A trailing dot makes the match whole-package: "com.acme" becomes "com.acme.", so
                // "com.acmex.Foo" does not match while "com.acme.Foo" does.
                packedScanner.add(p.endsWith(".") ? p : p + ".");
            }
            if (packedScanner.isEmpty()) {
                return null;
            }
            
            for (StackTraceElement element : stackTrace) {
                String className = element.getClassName();
                
                if (className.startsWith("io.meldetro.replay.agent.")) continue;
                if (className.startsWith("net.bytebuddy.")) continue;
                if (className.startsWith("feign.")) continue;
                if (className.startsWith("java.")) continue;
                if (className.startsWith("sun.")) continue;
                
                for (String prefix : packedScanner) {
                    if (className.startsWith(prefix)) {
                        return element;
                    }
                }
            }
            
            return null;
        }

        /**
         * Looks up the exact key "Content-Type" (case-sensitive in a plain map) and scans each
         * value's semicolon-separated parts. For "application/json; charset=ISO-8859-1" the part "
         * charset=ISO-8859-1" is trimmed, and substring(8) yields "ISO-8859-1". A name
         * Charset.forName rejects, such as one still wrapped in quotes, is skipped and the scan
         * goes on; null means nothing usable was found.
         */
        private static Charset getContentTypeCharset(Map<String, Collection<String>> headers) {
            if (headers != null) {
                Collection<String> contentTypeHeaders = headers.get("Content-Type");
                if (contentTypeHeaders != null) {
                    for (String contentType : contentTypeHeaders) {
                        String[] parts = contentType.split(";");
                        for (String part : parts) {
                            if (part.trim().toLowerCase().startsWith("charset=")) {
                                String charsetName = part.trim().substring(8);
                                try {
                                    return Charset.forName(charsetName);
                                } catch (Exception e) {
                                    // Invalid charset, ignore
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        private static Object buildMockedFeignResponse(
                RestTemplateTraceReplayHandler.ReplayResponse replayResponse,
                Object originalRequest
        ) throws Exception {
            // The request's own loader resolves Feign classes as the application sees them; a null
            // loader, meaning bootstrap, falls back to the thread context loader.
            ClassLoader cl = (originalRequest != null && originalRequest.getClass().getClassLoader() != null)
                    ? originalRequest.getClass().getClassLoader()
                    : Thread.currentThread().getContextClassLoader();

            Class<?> feignResponseClass = Class.forName("feign.Response", false, cl);
            Class<?> responseBodyClass = Class.forName("feign.Response$Body", false, cl);
            Class<?> feignRequestClass = null;
            try {
                feignRequestClass = Class.forName("feign.Request", false, cl);
            } catch (Exception ignored) {
                // Without feign.Request the create() overload without Request is used.
            }

            int status = replayResponse.statusCode;
            Map<String, Collection<String>> responseHeaders = convertHeaders(replayResponse.headers);

            // Without a usable charset in the recorded headers the body is encoded and declared as
            // UTF-8.
            Charset responseCharset = getContentTypeCharset(responseHeaders) != null
                    ? getContentTypeCharset(responseHeaders)
                    : StandardCharsets.UTF_8;

            byte[] bodyBytes = toBytes(replayResponse.body, responseCharset);

            Object responseBody = null;
            // Three Response.Body.create signatures are tried in order: (byte[], Charset), then
            // (InputStream, Integer) with the array length, then (InputStream). If none exists
            // responseBody stays null, which only works if the builder path below can set raw
            // bytes.
            try {
                Method bodyCreateMethod = responseBodyClass.getMethod("create", byte[].class, Charset.class);
                responseBody = bodyCreateMethod.invoke(null, bodyBytes, responseCharset);
            } catch (NoSuchMethodException e1) {
                try {
                    Method bodyCreateMethod = responseBodyClass.getMethod("create", InputStream.class, Integer.class);
                    InputStream bodyStream = new ByteArrayInputStream(bodyBytes);
                    responseBody = bodyCreateMethod.invoke(null, bodyStream, bodyBytes.length);
                } catch (NoSuchMethodException e2) {
                    try {
                        Method bodyCreateMethod = responseBodyClass.getMethod("create", InputStream.class);
                        InputStream bodyStream = new ByteArrayInputStream(bodyBytes);
                        responseBody = bodyCreateMethod.invoke(null, bodyStream);
                    } catch (NoSuchMethodException e3) {
                        responseBody = null;
                    }
                }
            }

            // The five-argument create with the original Request is tried first. A missing Request
            // class or method falls to the four-argument create. If that is also missing, the
            // outer catch switches to the builder API.
            Object feignResponse = null;
            try {
                String reason = getReasonPhrase(status);
                try {
                    if (feignRequestClass == null) {
                        throw new NoSuchMethodException("feign.Request not available");
                    }
                    Method createMethod = feignResponseClass.getMethod(
                            "create",
                            int.class,
                            String.class,
                            Map.class,
                            responseBodyClass,
                            feignRequestClass
                    );
                    feignResponse = createMethod.invoke(null, status, reason, responseHeaders, responseBody, originalRequest);
                } catch (NoSuchMethodException ignored) {
                    Method createMethod = feignResponseClass.getMethod("create", int.class, String.class, Map.class, responseBodyClass);
                    feignResponse = createMethod.invoke(null, status, reason, responseHeaders, responseBody);
                }
            } catch (NoSuchMethodException e) {
                try {
                    // Builder path: status, reason and headers are set first, then the request if
                    // possible, then the body through whichever setter exists.
                    Method builderMethod = feignResponseClass.getMethod("builder");
                    Object builder = builderMethod.invoke(null);

                    Method statusMethod = builder.getClass().getMethod("status", int.class);
                    Method reasonMethod = builder.getClass().getMethod("reason", String.class);
                    Method headersMethod = builder.getClass().getMethod("headers", Map.class);
                    Method buildMethod = builder.getClass().getMethod("build");

                    statusMethod.invoke(builder, status);
                    reasonMethod.invoke(builder, getReasonPhrase(status));
                    headersMethod.invoke(builder, responseHeaders);

                    if (originalRequest != null && feignRequestClass != null) {
                        try {
                            Method requestMethod = builder.getClass().getMethod("request", feignRequestClass);
                            requestMethod.invoke(builder, originalRequest);
                        } catch (NoSuchMethodException ignored) {
                        }
                    }

                    // Byte-array setters are preferred because they do not depend on a
                    // Response.Body having been created above.
                    boolean bodySet = false;
                    try {
                        Method bodyBytesMethod = builder.getClass().getMethod("body", byte[].class, Charset.class);
                        bodyBytesMethod.invoke(builder, bodyBytes, responseCharset);
                        bodySet = true;
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (!bodySet) {
                        try {
                            Method bodyBytesOnlyMethod = builder.getClass().getMethod("body", byte[].class);
                            bodyBytesOnlyMethod.invoke(builder, new Object[]{bodyBytes});
                            bodySet = true;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                    // Response.Body is the last resort, and it needs one of the create calls above
                    // to have succeeded.
                    if (!bodySet) {
                        if (responseBody == null) {
                            throw new IllegalStateException(
                                    "Cannot set Feign response body - unsupported Feign version. " +
                                    "No builder.body(byte[], Charset)/body(byte[]) and Response.Body.create(...) not available"
                            );
                        }

                        // Fall back to builder.body(Response.Body)
                        Method bodyMethod = builder.getClass().getMethod("body", responseBodyClass);
                        bodyMethod.invoke(builder, responseBody);
                    }

                    feignResponse = buildMethod.invoke(builder);
                } catch (NoSuchMethodException e2) {
                    // Reached only when a builder method looked up here is missing, after both
                    // create forms have already failed.
                    throw new IllegalStateException(
                            "Cannot create Feign Response - unsupported Feign version. " +
                            "Tried create() and builder() patterns"
                    );
                }
            }

            return feignResponse;
        }

        /**
         * Copies entries into a new HashMap whose values are the same List objects, typed as
         * Collection for Feign's header map. Keys keep their recorded case, which matters for the
         * exact "Content-Type" lookup. Null input yields an empty immutable map.
         */
        private static Map<String, Collection<String>> convertHeaders(Map<String, List<String>> headers) {
            if (headers == null) {
                return Collections.emptyMap();
            }

            Map<String, Collection<String>> result = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        }

        /**
         * Null becomes an empty array, for example for a recorded 204. A byte[] is returned as the
         * same array. Strings and any other object, through toString, are encoded with the given
         * charset or UTF-8.
         */
        private static byte[] toBytes(Object body, Charset defaultCharset) {
            if (body == null) {
                return new byte[0];
            }
            if (body instanceof byte[]) {
                return (byte[]) body;
            }
            if (body instanceof String) {
                String s = (String) body;
                return s.getBytes(defaultCharset != null ? defaultCharset : StandardCharsets.UTF_8);
            }
            return body.toString().getBytes(defaultCharset != null ? defaultCharset : StandardCharsets.UTF_8);
        }

        /**
         * Only a fixed set of common status codes gets a phrase; any other, for example 202 or
         * 409, is reported as "Unknown".
         */
        private static String getReasonPhrase(int status) {
            switch (status) {
                case 200: return "OK";
                case 201: return "Created";
                case 204: return "No Content";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 500: return "Internal Server Error";
                case 502: return "Bad Gateway";
                case 503: return "Service Unavailable";
                default: return "Unknown";
            }
        }
    }
}
