/*
 * Builds JDK HttpClient instances that share a 10-second connect timeout. One uses the default TLS
 * setup and the other uses a TLS context whose trust manager performs no checks.
 */
package io.meldetro.replay.rest;

import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Timeouts and HttpClient instances shared by HttpRequestBuilder and HttpRequestExecutor.
 */
public final class HttpClientConfig {
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * This timeout is not applied to the clients built here, because HttpClient.Builder only takes
     * a connect timeout and a request timeout is set on each HttpRequest.
     */
    public static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private HttpClientConfig() {}

    public static HttpClient createDefaultClient() {
        // Each call builds a new client, so a caller that wants reuse must keep the instance.
        return HttpClient.newBuilder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .build();
    }

    /**
     * Trusts every certificate, like HttpRequestExecutor's insecure path.
     */
    public static HttpClient createInsecureClient() {
        return HttpClient.newBuilder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .sslContext(createInsecureSslContext())
                .build();
    }

    /**
     * A TLS context that accepts every certificate; shared with HttpRequestExecutor.
     */
    static SSLContext createInsecureSslContext() {
        try {
            // The check methods return normally for any chain, and the accepted-issuers list is
            // empty.
            TrustManager[] trustAll = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers fall back to the provider default, while the trust array replaces
            // the default trust.
            sslContext.init(null, trustAll, new SecureRandom());
            return sslContext;
        } catch (GeneralSecurityException e) {
            // This is reached only when TLS is unavailable or init fails, and callers see an
            // unchecked exception.
            throw new IllegalStateException("Unable to initialize insecure SSL context", e);
        }
    }
}
