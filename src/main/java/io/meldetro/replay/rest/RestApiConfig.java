package io.meldetro.replay.rest;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Конфигурация для REST API клиента.
 * 
 * Содержит endpoint'ы и настройки для взаимодействия с MeldeTro Replay REST API.
 * 
 */
public class RestApiConfig {
    
    // ==================== Base URL Configuration ====================
    
    /**
     * Базовый URL для REST API (устанавливается через builder).
     */
    @Getter
    @Setter
    private static String baseUrl;
    
    /**
     * Базовый путь для всех API endpoints (базовый путь без baseUrl).
     */
    private static final String API_BASE_PATH = "/monitoring-api";
    
    // ==================== Endpoint Paths ====================
    
    /**
     * Путь для отправки результатов тестов.
     * Полный URL: {baseUrl}/monitoring-api/testing/data-for-test/putLogsCallTest
     */
    public static final String TEST_RESULT_ENDPOINT = API_BASE_PATH + "/testing/data-for-test/putLogsCallTest";
    
    /**
     * Путь для получения конфигурации тестов.
     * Полный URL: {baseUrl}/monitoring-api/testing/data-for-test/getAllDataUnitTest
     */
    public static final String TEST_CONFIGURATION_ENDPOINT = API_BASE_PATH + "/testing/data-for-test/getAllDataUnitTest";
    
    // ==================== HTTP Headers ====================
    
    /**
     * Заголовок для API токена.
     */
    public static final String HEADER_ACCESS_TOKEN = "X-MeldeTro-Access-Token";

    public static final String HEADER_ACCESS_MODULE_NAME = "X-MeldeTro-Method-Module-Name";
    
    /**
     * Заголовок Content-Type.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    
    /**
     * Заголовок Accept.
     */
    public static final String HEADER_ACCEPT = "Accept";

    
    /**
     * Значение Content-Type для JSON.
     */
    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * This is static, so one token is shared by every client in the class loader. It is set
     * through the setter or through ConfigBuilder.mcpToken.
     */
    @Getter
    @Setter
    private static String accessToken;
    @Getter
    @Setter
    private static String moduleName;
    
    // ==================== Helper Methods ====================
    
    /**
     * Возвращает полный URL для endpoint отправки результатов тестов.
     * 
     * @return полный URL
     */
    public static String getTestResultEndpoint() {
        // The path is appended with no separator, so baseUrl must be set first and must not end
        // with "/". For example, "{baseUrl}" + TEST_RESULT_ENDPOINT gives
        // "{baseUrl}/monitoring-api/testing/data-for-test/putLogsCallTest".
        return baseUrl + TEST_RESULT_ENDPOINT;
    }
    
    /**
     * Возвращает полный URL для endpoint получения конфигурации тестов.
     * 
     * @return полный URL
     */
    public static String getTestConfigurationEndpoint() {
        return baseUrl + TEST_CONFIGURATION_ENDPOINT;
    }
    
    /**
     * Возвращает заголовки по умолчанию для HTTP запросов.
     * 
     * @return Map с заголовками
     */
    public static Map<String, String> getDefaultHeaders() {
        // A new map is built on every call, so callers may add or change headers without affecting
        // later calls.
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        headers.put(HEADER_ACCEPT, CONTENT_TYPE_JSON);
        return headers;
    }
    
    /**
     * Возвращает заголовки с токеном авторизации.
     * 
     * @return Map с заголовками включая авторизационный заголовок
     */
    public static Map<String, String> getAuthenticatedHeaders() {
        Map<String, String> headers = getDefaultHeaders();
        // The token header is sent only when a non-empty token is set. A null or "" token leaves
        // just the JSON headers, and the request goes without the token header.
        if (accessToken != null && !accessToken.isEmpty()) {
            headers.put(HEADER_ACCESS_TOKEN, accessToken);
        }
        return headers;
    }
    
    /**
     * Добавляет заголовки по умолчанию к существующим заголовкам.
     * 
     * @param headers существующие заголовки
     * @return Map с добавленными заголовками по умолчанию
     */
    public static Map<String, String> addDefaultHeaders(Map<String, String> headers) {
        // A null argument gets a fresh default map. Otherwise the caller's own map is changed in
        // place and returned, and putIfAbsent keeps any Content-Type or Accept the caller already
        // set.
        if (headers == null) {
            return getDefaultHeaders();
        }
        headers.putIfAbsent(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
        headers.putIfAbsent(HEADER_ACCEPT, CONTENT_TYPE_JSON);
        return headers;
    }
    
    // ==================== Builder Pattern ====================
    
    /**
     * Создает builder для конфигурации REST API.
     * 
     * @return ConfigBuilder
     */
    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }
    
    /**
     * Builder для конфигурации REST API.
     */
    public static class ConfigBuilder {
        /**
         * Both fields stay null until their setters are called, and null means "leave the current
         * static value as is".
         */
        private String builderBaseUrl;
        private String builderToken;
        
        /**
         * Устанавливает базовый URL для REST API.
         * 
         * @param url базовый URL
         * @return builder для цепочки вызовов
         */
        public ConfigBuilder baseUrl(String url) {
            this.builderBaseUrl = url;
            return this;
        }
        
        /**
         * Устанавливает токен авторизации для REST API.
         * 
         * @param token токен
         * @return builder для цепочки вызовов
         */
        public ConfigBuilder mcpToken(String token) {
            this.builderToken = token;
            return this;
        }
        
        /**
         * Применяет конфигурацию к REST API.
         */
        public void apply() {
            // apply writes process-wide static state. Because null values are skipped, apply never
            // clears a value set earlier. An empty token does overwrite it, and
            // getAuthenticatedHeaders then omits the header.
            if (builderBaseUrl != null) {
                setBaseUrl(builderBaseUrl);
            }
            if (builderToken != null) {
                setAccessToken(builderToken);
            }
        }
    }
}
