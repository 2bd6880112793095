/*
 * Carries one test result as a mutable bean whose fields get Lombok accessors and fixed Jackson
 * property names; TestResultSender serializes lists of it as the values of the collector map.
 */
package io.meldetro.replay.test_result;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Null fields are left out of the JSON, so a result with no error or verifyMessage produces no key
 * for it at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestResultDTO {
    @Getter
    @Setter
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("callTime")
    @Getter
    @Setter
    private OffsetDateTime callTime;

    @JsonProperty("isSuccess")
    @Getter
    @Setter
    private Boolean isSuccess;

    @JsonProperty("error")
    @Getter
    @Setter
    private String error;

    @JsonProperty("verifyMessage")
    @Getter
    @Setter
    private VerifyMessage verifyMessage;
    
    @JsonProperty("testCallId")
    @Getter
    @Setter
    private UUID testCallId;


}
