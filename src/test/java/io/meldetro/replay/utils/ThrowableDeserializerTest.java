/*
 * Restores an exception with ThrowableDeserializer from JSON holding exceptionType, message,
 * stackTrace and suppressed. The target class has only an int constructor.
 */
package io.meldetro.replay.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Restoring recorded exceptions: a class with none of the usual constructors is still a working
 * Throwable.
 */
class ThrowableDeserializerTest {

    public static class CodeException extends RuntimeException {
        public CodeException(int code) {
            // Building through this constructor would give "code N", but the recorded "boom" is
            // expected.
            super("code " + code);
        }
    }

    @Test
    void exceptionWithoutUsualConstructorsKeepsSuppressedAndStack() {
        Throwable t = ThrowableDeserializer.deserialize("""
                {"exceptionType":"io.meldetro.replay.utils.ThrowableDeserializerTest$CodeException","message":"boom",
                 "stackTrace":[{"class":"a.B","method":"m","line":3}],
                 "suppressed":[{"exceptionType":"java.lang.IllegalStateException","message":"later"}]}""");
        assertEquals("boom", t.getMessage());
        // Stack elements are read from their class, method and line fields.
        assertEquals("m", t.getStackTrace()[0].getMethodName());
        assertEquals("later", t.getSuppressed()[0].getMessage());
    }
}
