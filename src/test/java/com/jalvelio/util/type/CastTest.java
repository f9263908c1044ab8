/*
 * Pins three Cast behaviours: ISO date text becomes a java.sql.Date, a non-zero fraction counts as
 * true, and BigDecimal, which has no valueOf(String), raises ClassCastException instead of giving
 * null.
 */
package com.jalvelio.util.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CastTest {
    @Test
    void castsDateTextToSqlDate() {
        java.sql.Date date = Cast.cast("2024-03-05", java.sql.Date.class);

        assertEquals("2024-03-05", date.toString());
    }

    @Test
    void fractionIsTrue() {
        assertTrue(Cast.toBoolean(0.5));
    }

    @Test
    void numberTypeWithoutValueOfStringFailsInsteadOfGivingNull() {
        assertThrows(ClassCastException.class, () -> Cast.cast("1.5", BigDecimal.class));
    }
}
