/*
 * Parses boolean expressions over a test enum with Condition.parse and evaluates them against sets
 * of present tags, checking operator precedence, that blank text holds for an empty set, and that
 * an unknown tag or an unclosed parenthesis raises ConditionParseException.
 */
package com.talrotro.shared.fsmeta.model.condition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class ConditionTest {

    enum Platform { LINUX, OSX, WINDOWS }

    @Test
    void notBindsTighterThanAndThanOr() throws ConditionParseException {
        Condition<Platform> cond = Condition.parse("WINDOWS || LINUX && !OSX", Platform.class);

        assertTrue(cond.eval(EnumSet.of(Platform.WINDOWS, Platform.OSX)));
        assertTrue(cond.eval(EnumSet.of(Platform.LINUX)));
        // Read as WINDOWS || (LINUX && !OSX): OSX makes the right side false and WINDOWS is
        // absent, so the result is false.
        assertFalse(cond.eval(EnumSet.of(Platform.LINUX, Platform.OSX)));
        assertTrue(Condition.parse("  ", Platform.class).eval(EnumSet.noneOf(Platform.class)));
    }

    @Test
    void unknownTagAndUnclosedGroupFailToParse() {
        assertThrows(ConditionParseException.class, () -> Condition.parse("SOLARIS", Platform.class));
        assertThrows(ConditionParseException.class, () -> Condition.parse("(LINUX", Platform.class));
    }
}
