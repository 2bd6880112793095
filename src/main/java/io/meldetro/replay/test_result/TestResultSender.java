/*
 * Serializes a map of test results to JSON and POSTs it to a result endpoint, reporting the
 * outcome only through logs. The no-argument overload takes the shared map from
 * TestResultCollector and the endpoint from RestApiConfig and delegates to the two-argument form.
 * The mapper, executor and timeout are static and shared by all calls, and the mapper registers
 * JavaTimeModule so OffsetDateTime fields can be written.
 */
package io.meldetro.replay.test_result;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.meldetro.replay.rest.HttpRequestBuilder;
import io.meldetro.replay.rest.HttpRequestExecutor;
import io.meldetro.replay.rest.RestApiConfig;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestResultSender {

    private static final Logger log = LoggerFactory.getLogger(TestResultSender.class);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule());
    private static final HttpRequestExecutor HTTP_EXECUTOR = new HttpRequestExecutor();

    public static void sendTestResults(){
        TestResultSender.sendTestResults(TestResultCollector.getMapTestResultDTO(), RestApiConfig.getTestResultEndpoint());
    }
    public static void sendTestResults(
            final Map<UUID, List<TestResultDTO>> testResultCollector,
            final String endpoint) {
        try {
            // Сериализация с учетом Java 8 времени
            final String jsonBody = MAPPER.writeValueAsString(testResultCollector);
            // The whole body is logged at info level before sending, so the log line grows with
            // the number of collected results.
            log.info("sendTestResults {}",jsonBody);
            
            log.debug("Executing HTTP POST request to {}", endpoint);

            final HttpResponse<String> response = HttpRequestBuilder.postJson(endpoint, jsonBody)
                    .timeout(REQUEST_TIMEOUT)
                    .withMeldeTroHeaders()
                    .execute(HTTP_EXECUTOR);

            // Any 2xx status counts as success; other statuses are logged as a warning, and
            // nothing is retried or thrown.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                log.info("Test results sent successfully. Status: {}, Response: {}", response.statusCode(), response.body());
            } else {
                log.warn("Failed to send test results. Status: {}, Response: {}", response.statusCode(), response.body());
            }

        } catch (Exception e) { // Ловим любую неожиданную ошибку
            // Any Exception from serialization or the request stops here, so the caller gets no
            // exception and no result value from this method.
            log.error("Error sending test results to {} : {}", endpoint, e.getMessage(), e);
        }
    }

}
