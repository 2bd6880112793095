/*
 * Restores typed JSON with objectFromJsonWithType. Objects name their class in "@class" using the
 * binary name of the nested test types, and roots are written as ["type", value] pairs, the same
 * way nested values are.
 */
package io.meldetro.replay.utils;

import static io.meldetro.replay.utils.JsonConvert.objectFromJsonWithType;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Restoring recorded values: records, constructors and fields get the recorded values, a list
 * becomes a date only where the type says so, and root type names resolve like nested ones.
 */
class JsonConvertTest {

    /**
     * The '$' joins the outer and nested class names.
     */
    private static final String PREFIX = "{\"@class\":\"io.meldetro.replay.utils.JsonConvertTest$";

    record Money(long cents, int[] parts) {
        /**
         * This constructor passes 0 and null, yet the recorded 5 and [1,2,3] must still end up in
         * the record.
         */
        Money() {
            this(0, null);
        }
    }

    static class Order {
        /**
         * The initializer's "NEW" must be overwritten by the recorded "PAID".
         */
        String status = "NEW";
        int[] codes;
    }

    static class Flags {
        /**
         * Final and primitive, set only through the single-argument constructor; visible is a
         * boxed field set separately.
         */
        final boolean active;
        Boolean visible;

        Flags(boolean active) {
            this.active = active;
        }
    }

    @Test
    void recordedValuesReachRecordsConstructorsAndFields() {
        Money money = (Money) objectFromJsonWithType(PREFIX + "Money\",\"cents\":5,\"parts\":[1,2,3]}");
        assertEquals(5, money.cents());
        assertArrayEquals(new int[] {1, 2, 3}, money.parts());

        Order order = (Order) objectFromJsonWithType(PREFIX + "Order\",\"status\":\"PAID\",\"codes\":[1,2,3]}");
        assertEquals("PAID", order.status);
        assertArrayEquals(new int[] {1, 2, 3}, order.codes);

        Flags flags = (Flags) objectFromJsonWithType(PREFIX + "Flags\",\"active\":true,\"visible\":true}");
        assertTrue(flags.active && Boolean.TRUE.equals(flags.visible));
    }

    @Test
    void rootTypesResolveLikeNestedOnes() {
        // The root type name carries a generic parameter.
        assertEquals(List.of("a"), objectFromJsonWithType("[\"java.util.ArrayList<java.lang.String>\",[\"a\"]]"));
        // The list [2024,1,15] becomes a LocalDate only because the type names one.
        assertEquals(LocalDate.of(2024, 1, 15), objectFromJsonWithType("[\"java.time.LocalDate\",[2024,1,15]]"));
        // A Date is given as epoch milliseconds.
        assertEquals(new Date(1700000000000L), objectFromJsonWithType("[\"java.util.Date\",1700000000000]"));
    }
}
