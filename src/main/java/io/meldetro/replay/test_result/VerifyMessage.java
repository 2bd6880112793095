package io.meldetro.replay.test_result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The verify block of a TestResultDTO: what was expected, what came back, and the failure message.
 */
@Getter
@AllArgsConstructor
public class VerifyMessage {
    private String expected;
    private String actual;
    private String message;
}
